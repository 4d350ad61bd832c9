/*
 * Loads equipment records from the item.dat resource into a static table keyed by item id, and
 * derives stat bonuses and description text from each record. loadAll must run before find or
 * count return anything. It reads a record count, then builds one Equipment per record, and each
 * constructor consumes exactly one record from the shared stream. The calc methods combine stored
 * fields into bonuses, and describe appends upgrade text to the description built at load.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class Equipment
{
	/**
	 * Indexed by requiredJob, so a job value other than -1 must be 0 to 2 or the constructor
	 * throws.
	 */
	private static String jobNames[] = new String[]{"战士", "法师", "牧师"};

	byte itemId;
	String name;
	String description;
	/**购买价格*/
	short price;
	/**要求职业*/
	private byte requiredJob;
	/**要求等级*/
	private byte requiredLevel;
	/**装备类型*/
	byte type;
	byte quality;
	/**防御力加成*/
	short bonusDefense;
	/**血加成*/
	short bonusHp;
	/**命中加成*/
	private short bonusHit;
	/**装备等级*/
	short level;
	private short baseHp;
	private short baseMp;
	/**最小攻击力加成*/
	short minAttack;
	/**最小防御力加成*/
	short minDefense;
	/**装备升级需要的材料*/
	short upgradeCost;
	/**耐久度*/
	short durability;

	private static Hashtable items = new Hashtable();

	/**
	 * Reads fields in the fixed order of the data file; the discarded reads keep the stream
	 * aligned for the next field and the next record.
	 */
	private Equipment(DataInputStream dis) throws IOException
	{
		itemId = dis.readByte();
		name = dis.readUTF();
		type = dis.readByte();

		dis.readByte();

		price = dis.readShort();
		requiredJob = dis.readByte();
		requiredLevel = dis.readByte();
		description = dis.readUTF();
		quality = dis.readByte();

		minAttack = dis.readShort();
		minDefense = dis.readShort();

		baseHp = dis.readShort();
		dis.readShort();

		baseMp = dis.readShort();
		dis.readShort();

		bonusHp = dis.readShort();
		level = dis.readShort();
		bonusDefense = dis.readShort();
		bonusHit = dis.readShort();
		upgradeCost = dis.readShort();
		durability = dis.readShort();

		description += "\n要求等级:" + requiredLevel + "级";
		// A value of -1 means no job limit, so no job line is appended.
		if (requiredJob != -1)
		{
			description += "\n要求职业:" + jobNames[requiredJob];
		}
	}

	/**判断属性要求是否满足*/
	final boolean meetsRequirement(Actor unit)
	{
		// A requiredJob of -1 accepts any class; for example, requiredLevel 5 with requiredJob 1
		// passes a level 6 unit only if its classId is 1.
		return (unit.level >= requiredLevel &&
				(requiredJob == -1 ||
				 requiredJob == unit.classId));
	}

	final short calcHpBonus()
	{
		// Level adds 8 hp per level: minAttack 10 at level 3 gives 34; the short cast can
		// wrap.
		return (short) (minAttack + (level << 3));
	}

	final short calcMpBonus()
	{
		// For example, minDefense 5 with bonusDefense 2 gives 5 + 12 = 17; like the other bonuses,
		// the short cast can wrap.
		return (short) (minDefense + bonusDefense * 6);
	}

	final short calcAttackBonus()
	{
		return (short) (baseHp + bonusHp * 3);
	}

	final short calcDefenseBonus()
	{
		// The level is doubled here: baseMp 4 at level 3 gives 10.
		return (short) (baseMp + (level << 1));
	}

	final short getSpeedBonus()
	{
		return bonusHit;
	}

	/**描述装备属性*/
	final String describe()
	{
		// Builds a new string, so repeated calls never change the stored description.
		String ret = description;
		if (upgradeCost != 0)
		{
			ret += "\n升级需屠龙石:" + upgradeCost;
		}
		else
		{
			ret += "\n不可升级！";
		}
		return ret;
	}

	public static void loadAll()
	{
		DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/item.dat"));
		try
		{
			// Signed byte, so at most 127 records load and a negative count loads none.
			byte count = dis.readByte();
			for (byte i = 0; i < count; i++)
			{
				Equipment item = new Equipment(dis);
				System.out.println(item.name + ":" + item.description + " id:" + item.itemId +
				                    " type:" + item.type);
				// A repeated id replaces the earlier record.
				items.put(new Byte(item.itemId), item);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				dis.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static Equipment find(byte itemId)
	{
		// Returns null for an id that was never loaded.
		return (Equipment) items.get(new Byte(itemId));
	}

	public static int count()
	{
		return items.size();
	}
}
