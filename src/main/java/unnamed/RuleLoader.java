package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Loads a binary rule table into static groups and runs them against a GameScreen. Each rule is a
 * list of conditions followed by a list of actions that run only when the conditions pass.
 */
public final class RuleLoader {
	// Argument type codes used in the layouts below
	private static final byte T_BYTE = 0;
	private static final byte T_INT = 1;
	private static final byte T_BOOL = 2;
	private static final byte T_CHAR = 3;
	private static final byte T_SHORT = 4;
	private static final byte T_LONG = 5;
	private static final byte T_STRING = 6;
	
	// How a condition's result combines with the others
	private static final byte NECESSARY = 0;
	private static final byte PROHIBITED = 1;
	private static final byte OPTIONAL = 2;
	
	private static final byte C_VAR_CHECK = 0;
	private static final byte C_HAS_LEVEL = 1;
	private static final byte C_HAS_FLAG = 2;
	private static final byte C_IN_RANGE = 3;
	private static final byte C_HAS_ITEM = 4;
	private static final byte C_STAT_CHECK = 5;
	private static final byte C_HAS_SKILL = 6;
	private static final byte C_TIMER_CHECK = 7;
	private static final byte C_ENEMY_CHECK = 8;
	private static final byte C_IN_AREA = 9;
	private static final byte C_STAT_TEST = 10;
	private static final byte C_TEST_ENEMY_COUNT = 11;
	private static final byte C_INFLICTS_DAMAGE = 12;
	private static final byte C_HAS_SKILL_RANK = 13;
	private static final byte C_HAS_ENOUGH_GOLD = 14;
	private static final byte C_HAS_PARTY_MEMBER = 15;
	private static final byte C_IS_NAMED = 16;
	private static final byte C_CHANCE = 17;
	private static final byte C_ALWAYS_TRUE = 18;
	private static final byte C_SPRITE_CHECK = 19;
	private static final byte C_STEP_CHECK = 20;
	private static final byte C_TEST_ALL_STATS = 21;
	private static final byte C_TEST_GOLD_RANGE = 22;
	private static final byte C_TEST_ALL_ENEMIES = 23;
	private static final byte C_TEST_ALL_TILES = 24;
	private static final byte C_FLAG_CHECK = 25;
	
	private static final byte F_SHOW_MESSAGE = 0;
	private static final byte F_SHOW_MESSAGE_BOX = 1;
	private static final byte F_RUN_CUSTOM_ACTION = 2;
	private static final byte F_SEND_ANSWER = 3;
	private static final byte F_QUIT_CONVO = 4;
	private static final byte F_ADD_ITEM_TO_SHOP = 5;
	private static final byte F_OPEN_SHOP = 6;
	private static final byte F_SET_VAR = 7;
	private static final byte F_RUN_BATTLE = 8;
	private static final byte F_ASSIGN_DAMAGE = 9;
	private static final byte F_ASSIGN_HEALING = 10;
	private static final byte F_END_GAME = 11;
	private static final byte F_SET_FLAG = 13;
	private static final byte F_SET_SEED = 14;
	private static final byte F_PARTY_MEMBER = 15;
	private static final byte F_SET_STAT_TYPE = 16;
	private static final byte F_OPEN_WINDOW = 17;
	private static final byte F_SET_USABLE_HP = 18;
	private static final byte F_SET_USER_TILE = 19;
	private static final byte F_SET_ENEMY_TILE = 20;
	private static final byte F_SET_RANK = 21;
	private static final byte F_SET_GOLD = 22;
	private static final byte F_SET_TIMER = 23;
	private static final byte F_LOG_MESSAGE = 24;
	private static final byte F_SET_SHOP = 25;
	private static final byte F_SET_MAP_NAME = 26;
	private static final byte F_SET_MAP_SIZE = 27;
	private static final byte F_SET_ROOTATION = 28;
	private static final byte F_SET_ORIGINAL_TILE = 29;
	private static final byte F_SET_NPC_DATA = 30;
	private static final byte F_SET_PAGE_DATA = 31;
	private static final byte F_RUN_SNES_FILTER = 33;
	private static final byte F_ADD_UNIT = 34;
	private static final byte F_SET_RACE = 35;
	private static final byte F_SAVE_GAME = 36;
	private static final byte F_SET_TYPE = 37;
	private static final byte F_LOAD_IMAGE = 38;
	private static final byte F_SET_MONSTER = 39;
	private static final byte F_SET_MONSTER_TILE = 40;
	private static final byte F_RESET_TIMERS = 41;
	private static final byte F_SEND_GLOBAL = 42;
	
	// Argument types read for each condition type
	private static byte[][] firstArgLayouts = {{T_BYTE,T_BYTE},{T_BYTE},{T_STRING},
	{T_BYTE,T_BYTE},{T_BYTE},{T_BYTE,T_BYTE},{T_BYTE},{T_BYTE,T_BYTE},
	{T_BYTE,T_BYTE},{T_BYTE,T_BYTE,T_BYTE,T_BYTE,T_SHORT},{T_BYTE,T_BYTE},
	{T_BYTE,T_BYTE},{T_BYTE},{T_BYTE,T_BYTE},{T_BYTE,T_BYTE},{T_BYTE},
	{T_STRING,T_BYTE},{T_BYTE,T_BYTE},{},{T_BYTE,T_BYTE},{T_BYTE},{T_BYTE,T_BYTE},
	{T_BYTE,T_BYTE},{T_BYTE,T_BYTE},{T_BYTE,T_BYTE},{T_BYTE,T_BYTE}};
	
	// Argument types read for each action type
	private static byte[][] secondArgLayouts = {{T_STRING},{T_BYTE,T_BYTE,T_BYTE,T_BYTE},
	{T_STRING,T_SHORT,T_BYTE,T_BYTE,T_BYTE,T_BYTE,T_BOOL,T_BYTE},
	{T_BYTE,T_STRING,T_BYTE},{},{T_BYTE,T_BYTE},{},{T_BYTE,T_BYTE},{T_STRING,T_BYTE},{T_BYTE},
	{T_BYTE},{},{},{T_BOOL},{T_LONG},{T_BYTE,T_BYTE},{T_BYTE,T_BYTE},
	{T_BYTE,T_BOOL,T_BYTE,T_BYTE,T_BYTE},{T_BYTE},{T_BYTE,T_BYTE},
	{T_SHORT},{T_BYTE,T_BYTE},{T_INT},{T_BYTE,T_BOOL,T_BYTE,T_BYTE,T_BYTE},
	{T_STRING},{T_STRING,T_BYTE,T_BYTE,T_BYTE,T_BYTE,T_BYTE,T_BOOL,T_BYTE,T_BYTE},
	{T_BYTE,T_STRING},{T_BYTE,T_BYTE},{T_BYTE},{T_BYTE},{T_BYTE,T_BYTE,T_STRING,T_STRING},
	{T_SHORT,T_BYTE,T_BYTE},{},{T_BYTE,T_BYTE,T_BYTE},{T_BYTE,T_BYTE},{T_BYTE,T_BYTE},
	{},{T_STRING},{38},{T_BYTE,T_BYTE},{T_BYTE,T_BYTE,T_BYTE,T_BYTE,T_BYTE},{},
	{T_BYTE,T_BYTE,T_BYTE}};
	
	private static RuleLoader[][] rules;
	private GameScreen handler;
	private byte[] conditionTypes;
	private byte[] conditionFlags;
	private Vector[] conditionArgs;
	private byte[] actionTypes;
	private Vector[] actionArgs;
	
	/**
	 * Only readRules creates instances. Every rule keeps the handler it was loaded with, so
	 * reloading is the only way to switch screens.
	 */
	private RuleLoader(GameScreen handler) {
		
		this.handler = handler;
	}
	
	/**
	 * Any read failure is printed and swallowed. The rules read before the failure stay in place,
	 * and the rest of the slots in rules are null.
	 */
	public static void load(String fileName, GameScreen handler) {
		// The stream comes from a String's class, so the resource path resolves against the
		// platform's class loader. A leading slash is needed for an absolute path. A missing
		// resource gives a null stream, which reaches the catch when it is read.
		DataInputStream dis = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
		try {
			readRules(dis, handler);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				dis.close();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * File layout: an event count byte, then per event a rule count byte, then per rule a
	 * condition count, the conditions, an action count and the actions. All counts are signed
	 * bytes, so 128 or more reads as negative and makes the array allocation throw.
	 */
	private static void readRules(DataInputStream dis, GameScreen handler) throws IOException {
		byte eventCount = dis.readByte();
		RuleLoader.rules = new RuleLoader[eventCount][];
		for(int i = 0; i < eventCount; i++) {
			// Every event slot is filled, so an event with a zero count gets an empty array rather
			// than null.
			byte ruleCount = dis.readByte();
			RuleLoader.rules[i] = new RuleLoader[ruleCount];
			for(int j = 0; j < ruleCount; j++) {

					RuleLoader.rules[i][j] = new RuleLoader(handler);
					RuleLoader loaded = RuleLoader.rules[i][j];
					byte conditionCount = dis.readByte();

					loaded.conditionTypes = new byte[conditionCount];
					loaded.conditionFlags = new byte[conditionCount];
					loaded.conditionArgs = new Vector[conditionCount];

					for(int k = 0; k < conditionCount; k++) {
						loaded.conditionArgs[k] = new Vector();
						// The type byte indexes firstArgLayouts directly. A type of 26 or above,
						// or a negative one, throws before any argument is read, and that ends the
						// whole load.
						loaded.conditionTypes[k] = dis.readByte();
						// The flag is stored as read. checkConditions only acts on 0, 1 and 2.
						loaded.conditionFlags[k] = dis.readByte();
						
						// The arguments are read in exactly the order and widths of the layout,
						// with no per-argument length. One layout that is wrong shifts every later
						// byte in the file.
						int length = firstArgLayouts[loaded.conditionTypes[k]].length;
						for(int l = 0; l < length; l++) {
							switch(firstArgLayouts[loaded.conditionTypes[k]][l]) {
								case T_BYTE:
								loaded.conditionArgs[k].addElement(new Byte(dis.readByte()));
								break;
								case T_INT:
								loaded.conditionArgs[k].addElement(new Integer(dis.readInt()));
								break;
								case T_BOOL:
								loaded.conditionArgs[k].addElement(new Boolean(dis.readBoolean()));
								break;
								case T_CHAR:
								loaded.conditionArgs[k].addElement(new Character(dis.readChar()));
								break;
								case T_SHORT:
								loaded.conditionArgs[k].addElement(new Short(dis.readShort()));
								break;
								case T_LONG:
								loaded.conditionArgs[k].addElement(new Long(dis.readLong()));
								break;
								case T_STRING:
								// Strings are in modified UTF-8 format: a two-byte length followed
								// by the bytes.
								loaded.conditionArgs[k].addElement(dis.readUTF());
								break;
							}
						}
					}

					byte actionCount = dis.readByte();

					loaded.actionTypes = new byte[actionCount];
					loaded.actionArgs = new Vector[actionCount];

					for(int m = 0; m < actionCount; m++) {
						loaded.actionArgs[m] = new Vector();
						loaded.actionTypes[m] = dis.readByte();

						// The same indexing rule applies to actions against secondArgLayouts.
						// Codes 12 and 32 have entries here even though no F_ constant names them.
						int length2 = secondArgLayouts[loaded.actionTypes[m]].length;
						for(int n = 0; n < length2; n++) {
							// Entry 38 in the tables uses the raw value 38 rather than a T_ code.
							// It matches no case in this switch, so nothing is read for it.
							switch(secondArgLayouts[loaded.actionTypes[m]][n]) {
								case T_BYTE:
								loaded.actionArgs[m].addElement(new Byte(dis.readByte()));
								break;
								case T_INT:
								loaded.actionArgs[m].addElement(new Integer(dis.readInt()));
								break;
								case T_BOOL:
								loaded.actionArgs[m].addElement(new Boolean(dis.readBoolean()));
								break;
								case T_CHAR:
								loaded.actionArgs[m].addElement(new Character(dis.readChar()));
								break;
								case T_SHORT:
								loaded.actionArgs[m].addElement(new Short(dis.readShort()));
								break;
								case T_LONG:
								loaded.actionArgs[m].addElement(new Long(dis.readLong()));
								break;
								case T_STRING:
								loaded.actionArgs[m].addElement(dis.readUTF());
								break;
							}
						}
					}
				}
		}
	}
	
	/**
	 * After this call, runGroup returns false for every group until load is run again.
	 */
	public static void clear() 
	{		
		RuleLoader.rules = null;
	}
	
	/**
	 * Group 0 evaluates every rule and always returns false. Every other group stops at the first
	 * rule whose conditions pass and returns true. An id past the loaded event count throws
	 * ArrayIndexOutOfBoundsException, because only null is guarded against.
	 */
	public static boolean runGroup(byte groupID) {
		if(RuleLoader.rules == null || RuleLoader.rules[groupID] == null) return false; 
		int length = RuleLoader.rules[groupID].length;
		if(groupID == 0) {
			for(int i = 0; i < length; i++) {
				RuleLoader.rules[groupID][i].evaluate();
			}
					
			return false;
		}
			
		for(int i = 0; i < length; i++) {
			if(RuleLoader.rules[groupID][i].evaluate()) {
				return true;
			}
		}
			
		return false;
	}
	
	/**
	 * The return value reports whether the conditions passed, not whether the actions succeeded.
	 */
	private boolean evaluate() {
		if(checkConditions(conditionTypes, conditionFlags, conditionArgs, handler)) {
			runActions(actionTypes, actionArgs, handler);
			return true;
		}
		return false;
	}
	
	/**
	 * The flag on each condition decides how its result combines with the rest. NECESSARY must be
	 * true and PROHIBITED must be false. Consecutive OPTIONAL conditions form an OR group, and at
	 * least one of them must be true. For example, with the flags OPT(false), OPT(true),
	 * NEC(true), the group is satisfied at NEC and the rule passes. With OPT(false), NEC(true), it
	 * fails.
	 */
	private static boolean checkConditions(byte[] conditionType, byte[] andOr, Vector[] arguments, GameScreen handler) {
		int i = 0;
		boolean necessary = false;
		boolean needOr = false;
		boolean previous = false;
		try {
			// i is declared outside the loop so the catch can report which condition failed.
			for(int length = conditionType.length; i < length; i++) {
				// Some cases unpack an argument and discard it. This keeps the cast check on the
				// layout, so a mismatched argument type still throws.
				switch(conditionType[i]) {
					case C_VAR_CHECK:
					previous = handler.isPlayerAt(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_HAS_LEVEL:
					previous = handler.isTalkingTo(((Byte)arguments[i].elementAt(0)).byteValue());
					break;
					case C_HAS_FLAG:
					previous = handler.confirmPayment((String)arguments[i].elementAt(0));
					break;
					case C_IN_RANGE:
					previous = handler.isFlagEqual(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_HAS_ITEM:
					previous = handler.hasMember(((Byte)arguments[i].elementAt(0)).byteValue());
					break;
					case C_STAT_CHECK:
					previous = GameScreen.isHpAtMost(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_HAS_SKILL:
					((Byte)arguments[i].elementAt(0)).byteValue();
					previous = false;
					break;
					case C_TIMER_CHECK:
					previous = GameScreen.isFacing(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_ENEMY_CHECK:
					previous = handler.flagBelow(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_IN_AREA:
					previous = handler.tryGiveReward(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue(), ((Byte)arguments[i].elementAt(2)).byteValue(), ((Byte)arguments[i].elementAt(3)).byteValue(), ((Short)arguments[i].elementAt(4)).shortValue());
					break;
					case C_STAT_TEST:
					((Byte)arguments[i].elementAt(0)).byteValue();
					((Byte)arguments[i].elementAt(1)).byteValue();
					previous = false;
					break;
					case C_TEST_ENEMY_COUNT:
					previous = handler.flagAbove(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_INFLICTS_DAMAGE:
					((Byte)arguments[i].elementAt(0)).byteValue();
					previous = false;
					break;
					case C_HAS_SKILL_RANK:
					previous = handler.hasItemAtLeast(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_HAS_ENOUGH_GOLD:
					previous = handler.hasCountAtLeast(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_HAS_PARTY_MEMBER:
					previous = handler.memberCountAtLeast(((Byte)arguments[i].elementAt(0)).byteValue());
					break;
					case C_IS_NAMED:
					String name = (String)arguments[i].elementAt(0);
					((Byte)arguments[i].elementAt(1)).byteValue();
					previous = handler.confirmSmsSend(name);
					break;
					case C_CHANCE:
					previous = GameScreen.isEquipped(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_ALWAYS_TRUE:
					previous = true;
					break;
					case C_SPRITE_CHECK:
					previous = handler.hasHeldItem(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_STEP_CHECK:
					previous = GameScreen.isUnitGone(((Byte)arguments[i].elementAt(0)).byteValue());
					break;
					case C_TEST_ALL_STATS:
					previous = GameScreen.unitXBelow(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_TEST_GOLD_RANGE:
					previous = GameScreen.unitXAbove(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_TEST_ALL_ENEMIES:
					previous = GameScreen.unitYBelow(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_TEST_ALL_TILES:
					previous = GameScreen.unitYAbove(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_FLAG_CHECK:
					previous = handler.setFlagTrue(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					

				}
				
				byte flags;
				// A NECESSARY or PROHIBITED entry closes any open OR group, so an OR group can
				// only span adjacent OPTIONAL entries.
				if((flags = andOr[i]) == NECESSARY) {
					if(!previous) return false;
					if(needOr) {
						if(necessary) {
							needOr = false;
							necessary = false;
						}
						else
							return false;
					}
				}
				else if(flags == PROHIBITED) {
					if(previous) return false;
					if(needOr) {
						if(!necessary) return false;
						needOr = false;
						necessary = false;
					}
				}
				else if(flags == OPTIONAL) {
					// necessary collects the OR of the open group. It is reset only when a
					// NECESSARY or PROHIBITED entry closes the group.
					if(!needOr) needOr = true;
					necessary |= previous;
				}
			}
		}
		catch(Exception e) {
			// A ClassCastException or a missing argument breaks out of the loop. The code then
			// falls through to the result below rather than failing the rule, so the conditions
			// checked before the failure decide the outcome.
			System.out.println("error on conditionType:"+conditionType[i]);
			e.printStackTrace();
		}
		// An OR group still open at the end decides the result. With no conditions at all, the
		// method returns true.
		if(needOr)
			return necessary;
		

		// This is also reached after an exception when no OR group is open, so a failing condition
		// can still let the rule pass.
		return true;
	}
	
	/**
	 * Actions run in file order, and an exception stops the remaining actions in the list. The
	 * return value is always true.
	 */
	private static boolean runActions(byte[] type, Vector[] arguments, GameScreen handler) {
		int main = 0;
        
		try {
			for(int length = type.length; main < length; main++) {
				switch(type[main]) {
					case F_SHOW_MESSAGE:
					handler.notify((String)arguments[main].elementAt(0));
					break;
					case F_SHOW_MESSAGE_BOX:
					handler.changeMap(((Byte)arguments[main].elementAt(0)).byteValue(), ((Byte)arguments[main].elementAt(1)).byteValue(), ((Byte)arguments[main].elementAt(2)).byteValue(), ((Byte)arguments[main].elementAt(3)).byteValue());
					break;
					case F_RUN_CUSTOM_ACTION:
					String methodName = (String)arguments[main].elementAt(0);
					// The second argument is laid out as a short and is narrowed to a byte here.
					// Values outside -128 to 127 wrap.
					byte defaultReturn = ((Short)arguments[main].elementAt(1)).byteValue();
					byte customFirst = ((Byte)arguments[main].elementAt(2)).byteValue();
					byte customSecond = ((Byte)arguments[main].elementAt(3)).byteValue();
					byte customThird = ((Byte)arguments[main].elementAt(4)).byteValue();
					byte customFourth = ((Byte)arguments[main].elementAt(5)).byteValue();
					boolean customFlag = ((Boolean)arguments[main].elementAt(6)).booleanValue();
					byte customLast = ((Byte)arguments[main].elementAt(7)).byteValue();
					GameScreen.addNpc(methodName, defaultReturn, customFirst, customSecond, customThird, customFourth, customFlag, customLast);
					break;
					case F_SEND_ANSWER:
					handler.showNpcDialog(((Byte)arguments[main].elementAt(0)).byteValue(), (String)arguments[main].elementAt(1), ((Byte)arguments[main].elementAt(2)).byteValue());
					break;
					case F_QUIT_CONVO:
					handler.clearNpcOwner();
					break;
					case F_ADD_ITEM_TO_SHOP:
					byte itemID = ((Byte)arguments[main].elementAt(0)).byteValue();
					((Byte)arguments[main].elementAt(1)).byteValue();
					handler.addShopItem(itemID);
					break;
					case F_OPEN_SHOP:
					handler.showShop();
					break;
					case F_SET_VAR:
					handler.setFlag(((Byte)arguments[main].elementAt(0)).byteValue(), ((Byte)arguments[main].elementAt(1)).byteValue());
					break;
					case F_RUN_BATTLE:
					handler.recruitMember((String)arguments[main].elementAt(0), ((Byte)arguments[main].elementAt(1)).byteValue());
					break;
					case F_ASSIGN_DAMAGE:
					byte hpValue = ((Byte)arguments[main].elementAt(0)).byteValue();
					// The widening keeps the sign, so a stored byte of 0xFF arrives as -1.
					handler.showHpGain(hpValue);
					break;
					case F_ASSIGN_HEALING:
					byte mpValue = ((Byte)arguments[main].elementAt(0)).byteValue();
					handler.showMpGain(mpValue);
					break;
					case F_END_GAME:
					handler.showGameOver();
					break;
					case F_SET_FLAG:
					handler.setRenderMode(((Boolean)arguments[main].elementAt(0)).booleanValue());
					break;
					case F_SET_SEED:
					GameScreen.pauseFor(((Long)arguments[main].elementAt(0)).longValue());
					break;
					case F_PARTY_MEMBER:
					GameScreen.setFace(((Byte)arguments[main].elementAt(0)).byteValue(), ((Byte)arguments[main].elementAt(1)).byteValue());
					break;
					case F_SET_STAT_TYPE:
					GameScreen.setFacingOf(((Byte)arguments[main].elementAt(0)).byteValue(), ((Byte)arguments[main].elementAt(1)).byteValue());
					break;
					case F_OPEN_WINDOW:
					handler.moveUnitSteps(((Byte)arguments[main].elementAt(0)).byteValue(), ((Boolean)arguments[main].elementAt(1)).booleanValue(), ((Byte)arguments[main].elementAt(2)).byteValue(), ((Byte)arguments[main].elementAt(3)).byteValue(), ((Byte)arguments[main].elementAt(4)).byteValue());
					break;
					case F_SET_USABLE_HP:
					GameScreen.removeActor(((Byte)arguments[main].elementAt(0)).byteValue());
					break;
					case F_SET_USER_TILE:
					byte userId2 = ((Byte)arguments[main].elementAt(0)).byteValue();
					handler.updateCamera(Actor.findById(userId2), ((Byte)arguments[main].elementAt(1)).byteValue());
					break;
					case F_SET_ENEMY_TILE:
					((Short)arguments[main].elementAt(0)).shortValue();
					break;
					case F_SET_RANK:
					handler.adjustItem(((Byte)arguments[main].elementAt(0)).byteValue(), ((Byte)arguments[main].elementAt(1)).byteValue());
					break;
					case F_SET_GOLD:
					handler.addGold(((Integer)arguments[main].elementAt(0)).intValue());
					break;
					case F_SET_TIMER:
					handler.moveUnitTo(((Byte)arguments[main].elementAt(0)).byteValue(), ((Boolean)arguments[main].elementAt(1)).booleanValue(), ((Byte)arguments[main].elementAt(2)).byteValue(), ((Byte)arguments[main].elementAt(3)).byteValue(), ((Byte)arguments[main].elementAt(4)).byteValue());
					break;
					case F_LOG_MESSAGE:
					handler.setMapName((String)arguments[main].elementAt(0));
					break;
					case F_SET_SHOP:
					String varToCompare = (String)arguments[main].elementAt(0);
					byte row = ((Byte)arguments[main].elementAt(1)).byteValue();
					byte column = ((Byte)arguments[main].elementAt(2)).byteValue();
					byte shopThird = ((Byte)arguments[main].elementAt(3)).byteValue();
					byte shopFourth = ((Byte)arguments[main].elementAt(4)).byteValue();
					byte shopFifth = ((Byte)arguments[main].elementAt(5)).byteValue();
					boolean shopFlag = ((Boolean)arguments[main].elementAt(6)).booleanValue();
					byte shopSixth = ((Byte)arguments[main].elementAt(7)).byteValue();
					byte shopLast = ((Byte)arguments[main].elementAt(8)).byteValue();
					GameScreen.addMonster(varToCompare, row, column, shopThird, shopFourth, shopFifth, shopFlag, shopSixth, shopLast);
					break;
					case F_SET_MAP_NAME:
					GameScreen.setActorName(((Byte)arguments[main].elementAt(0)).byteValue(), (String)arguments[main].elementAt(1));
					break;
					case F_SET_MAP_SIZE:
					GameScreen.playMusic(((Byte)arguments[main].elementAt(0)).byteValue(), ((Byte)arguments[main].elementAt(1)).byteValue());
					break;
					case F_SET_ROOTATION:
					byte rotation = ((Byte)arguments[main].elementAt(0)).byteValue();
					GameScreen.stopMusic(rotation);
					break;
					case F_SET_ORIGINAL_TILE:
					byte nullTile = ((Byte)arguments[main].elementAt(0)).byteValue();
					handler.removeMember(nullTile);
					break;
					case F_SET_NPC_DATA:
					handler.askChoice(((Byte)arguments[main].elementAt(0)).byteValue(), ((Byte)arguments[main].elementAt(1)).byteValue(), (String)arguments[main].elementAt(2), (String)arguments[main].elementAt(3));
					break;
					case F_SET_PAGE_DATA:
					handler.setFlagByGold(((Short)arguments[main].elementAt(0)).shortValue(), ((Byte)arguments[main].elementAt(1)).byteValue(), ((Byte)arguments[main].elementAt(2)).byteValue());
					break;
					case F_RUN_SNES_FILTER:
					// The index is a signed byte widened to int, so the range reaches only -128 to
					// 127.
					int pixelIndex = (int)((Byte)arguments[main].elementAt(0)).byteValue();
					byte pixelFirst = ((Byte)arguments[main].elementAt(1)).byteValue();
					byte pixelSecond = ((Byte)arguments[main].elementAt(2)).byteValue();
					handler.setEquipSlot(pixelIndex, pixelFirst, pixelSecond);
					break;
					case F_ADD_UNIT:
					byte cameraTarget = ((Byte)arguments[main].elementAt(0)).byteValue();
					byte left = ((Byte)arguments[main].elementAt(1)).byteValue();
					handler.randomFlag(cameraTarget, left);
					break;
					case F_SET_RACE:
					((Byte)arguments[main].elementAt(0)).byteValue();
					((Byte)arguments[main].elementAt(1)).byteValue();
					break;
					case F_SAVE_GAME:
					handler.onMenuCancel();
					break;
					case F_SET_TYPE:
					handler.showToast((String)arguments[main].elementAt(0));
					break;
					case F_LOAD_IMAGE:
					handler.onLeave();
					break;
					case F_SET_MONSTER:
					// The boxed Bytes are passed as they are, unlike the other cases.
					handler.gainLevels((Byte)arguments[main].elementAt(0), (Byte)arguments[main].elementAt(1));
					break;
					case F_SET_MONSTER_TILE:
					handler.walkPath(((Byte)arguments[main].elementAt(0)).byteValue(), ((Byte)arguments[main].elementAt(1)).byteValue(), ((Byte)arguments[main].elementAt(2)).byteValue(), ((Byte)arguments[main].elementAt(3)).byteValue(), ((Byte)arguments[main].elementAt(4)).byteValue());
					break;
					case F_RESET_TIMERS:
					handler.waitForMovesEnd();
					break;
					case F_SEND_GLOBAL:
					byte updateScreen = ((Byte)arguments[main].elementAt(0)).byteValue();
					byte updateMusic = ((Byte)arguments[main].elementAt(1)).byteValue();
					byte isQuickSave = ((Byte)arguments[main].elementAt(2)).byteValue();
					GameScreen.moveActor(updateScreen, updateMusic, isQuickSave);
					break;

				}
			} 
		}
		catch(Exception e) {
			// main survives the loop for the same reason as i in checkConditions.
			System.out.println("error on funType:"+type[main]);
			e.printStackTrace();
		}
		return true;
	}
}
