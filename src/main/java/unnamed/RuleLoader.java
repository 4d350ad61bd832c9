/*
 * Loads scripted event rules from a binary resource and runs them against a GameScreen. load calls
 * readRules, which fills the static rules table: one row per event group, and each row holds rules
 * made of typed conditions and actions, with arguments boxed into Vectors according to the layout
 * tables. runGroup later picks a row by group id and calls evaluate on its rules. evaluate runs a
 * rule's actions only when checkConditions passes. Both checkConditions and runActions send each
 * type code to a GameScreen method, so load must run before runGroup, and clear empties the table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class RuleLoader {
	// Argument type codes used in the layouts below
	private static final byte T_BYTE = 0;
	private static final byte T_INT = 1;
	private static final byte T_BOOL = 2;
	private static final byte T_CHAR = 3;
	private static final byte T_SHORT = 4;
	private static final byte T_LONG = 5;
	/**
	 * Strings are read with DataInputStream.readUTF, which reads a two-byte length and then
	 * modified UTF-8 bytes, so a string costs two bytes more than its encoded text.
	 */
	private static final byte T_STRING = 6;
	
	// How a condition's result combines with the others
	private static final byte NECESSARY = 0;
	private static final byte PROHIBITED = 1;
	/**
	 * A run of OPTIONAL conditions acts as one OR group, and the next NECESSARY or PROHIBITED
	 * condition closes it. Any other flag value lets the condition run but ignores its result.
	 */
	private static final byte OPTIONAL = 2;
	
	/**
	 * Condition type codes are read from the stream and index conditionArgLayouts directly, so
	 * code n must match row n of that table; the 26 rows cover 0 to 25.
	 */
	private static final byte C_PLAYER_AT = 0;
	private static final byte C_TALKING_TO = 1;
	private static final byte C_CONFIRM = 2;
	private static final byte C_FLAG_EQUAL = 3;
	private static final byte C_HAS_MEMBER = 4;
	private static final byte C_HP_AT_MOST = 5;
	private static final byte C_HAS_SKILL = 6;
	private static final byte C_FACING = 7;
	private static final byte C_FLAG_BELOW = 8;
	private static final byte C_OPEN_CHEST = 9;
	private static final byte C_STAT_TEST = 10;
	private static final byte C_FLAG_ABOVE = 11;
	private static final byte C_INFLICTS_DAMAGE = 12;
	private static final byte C_HAS_ITEM = 13;
	private static final byte C_HAS_COUNT = 14;
	private static final byte C_MEMBER_COUNT = 15;
	private static final byte C_IS_NAMED = 16;
	private static final byte C_IS_EQUIPPED = 17;
	private static final byte C_ALWAYS_TRUE = 18;
	private static final byte C_HOLDS_ITEM = 19;
	private static final byte C_UNIT_GONE = 20;
	private static final byte C_UNIT_X_BELOW = 21;
	private static final byte C_UNIT_X_ABOVE = 22;
	private static final byte C_UNIT_Y_BELOW = 23;
	private static final byte C_UNIT_Y_ABOVE = 24;
	private static final byte C_SET_FLAG = 25;
	
	/**
	 * Action type codes index actionArgLayouts directly; that table has 43 rows, so any code from
	 * 0 to 42 loads.
	 */
	private static final byte F_SHOW_MESSAGE = 0;
	private static final byte F_CHANGE_MAP = 1;
	private static final byte F_ADD_NPC = 2;
	private static final byte F_NPC_DIALOG = 3;
	private static final byte F_QUIT_CONVO = 4;
	private static final byte F_ADD_ITEM_TO_SHOP = 5;
	private static final byte F_OPEN_SHOP = 6;
	private static final byte F_SET_VAR = 7;
	private static final byte F_RECRUIT = 8;
	private static final byte F_RESTORE_HP = 9;
	private static final byte F_RESTORE_MP = 10;
	private static final byte F_END_GAME = 11;
	private static final byte F_SET_RENDER_MODE = 13;
	private static final byte F_PAUSE = 14;
	private static final byte F_SET_FACE = 15;
	private static final byte F_SET_FACING = 16;
	private static final byte F_MOVE_STEPS = 17;
	private static final byte F_REMOVE_UNIT = 18;
	private static final byte F_FOCUS_CAMERA = 19;
	private static final byte F_SET_ENEMY_TILE = 20;
	private static final byte F_ADJUST_ITEM = 21;
	private static final byte F_ADD_GOLD = 22;
	private static final byte F_MOVE_TO = 23;
	private static final byte F_SET_MAP_NAME = 24;
	private static final byte F_ADD_MONSTER = 25;
	private static final byte F_SET_UNIT_NAME = 26;
	private static final byte F_PLAY_MUSIC = 27;
	private static final byte F_STOP_MUSIC = 28;
	private static final byte F_REMOVE_MEMBER = 29;
	private static final byte F_ASK_CHOICE = 30;
	private static final byte F_FLAG_BY_GOLD = 31;
	private static final byte F_SET_EQUIP_SLOT = 33;
	private static final byte F_RANDOM_FLAG = 34;
	private static final byte F_SET_RACE = 35;
	private static final byte F_SAVE_GAME = 36;
	private static final byte F_SHOW_TOAST = 37;
	private static final byte F_LEAVE = 38;
	private static final byte F_GAIN_LEVELS = 39;
	private static final byte F_WALK_PATH = 40;
	private static final byte F_WAIT_MOVES = 41;
	private static final byte F_MOVE_UNIT = 42;
	
	// Argument types read for each condition type
	private static byte[][] conditionArgLayouts = {{T_BYTE,T_BYTE},{T_BYTE},{T_STRING},
	{T_BYTE,T_BYTE},{T_BYTE},{T_BYTE,T_BYTE},{T_BYTE},{T_BYTE,T_BYTE},
	{T_BYTE,T_BYTE},{T_BYTE,T_BYTE,T_BYTE,T_BYTE,T_SHORT},{T_BYTE,T_BYTE},
	{T_BYTE,T_BYTE},{T_BYTE},{T_BYTE,T_BYTE},{T_BYTE,T_BYTE},{T_BYTE},
	{T_STRING,T_BYTE},{T_BYTE,T_BYTE},{},{T_BYTE,T_BYTE},{T_BYTE},{T_BYTE,T_BYTE},
	{T_BYTE,T_BYTE},{T_BYTE,T_BYTE},{T_BYTE,T_BYTE},{T_BYTE,T_BYTE}};
	
	// Argument types read for each action type
	private static byte[][] actionArgLayouts = {{T_STRING},{T_BYTE,T_BYTE,T_BYTE,T_BYTE},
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
	
	/**
	 * Shared by every instance: the first index is the event group id passed to runGroup, the
	 * second is the rule's position, which sets the order in which runGroup tries rules.
	 */
	private static RuleLoader[][] rules;
	/**
	 * Every rule built by one readRules call gets the same handler, so checkConditions and
	 * runActions query and change that one screen.
	 */
	private GameScreen handler;
	private byte[] conditionTypes;
	private byte[] conditionFlags;
	/**
	 * One Vector per condition, holding boxed Byte, Short, Integer, Long, Boolean, Character or
	 * String values in layout order. checkConditions casts them by position, so a layout row and
	 * its case must agree or the cast throws.
	 */
	private Vector[] conditionArgs;
	private byte[] actionTypes;
	/**
	 * Built like conditionArgs, with actionArgLayouts as the source; runActions reads element i as
	 * the i-th layout entry.
	 */
	private Vector[] actionArgs;
	
	/**
	 * Called only from readRules; the type and argument arrays are filled by readRules right after
	 * construction.
	 */
	private RuleLoader(GameScreen handler) {
		
		this.handler = handler;
	}
	
	/**
	 * Any exception from reading is printed and not rethrown, so a caller cannot tell whether the
	 * load succeeded. The stream is closed in finally whether or not reading finished.
	 */
	public static void load(String fileName, GameScreen handler) {
		// The resource is looked up through the String class, so fileName is resolved by
		// Class.getResourceAsStream rules: a leading slash makes it absolute from the classpath
		// root.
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
	 * Stream layout, big-endian as DataInputStream reads it: a group count byte, then for each
	 * group a rule count byte, then for each rule a condition count, each condition's type byte,
	 * flag byte and arguments, then an action count and each action's type byte and arguments.
	 */
	private static void readRules(DataInputStream dis, GameScreen handler) throws IOException {
		// Counts are signed bytes, so at most 127 groups, rules, conditions or actions are
		// possible. A negative count throws NegativeArraySizeException from the array allocation.
		byte eventCount = dis.readByte();
		// The table is replaced before any rule is read, so a read that fails partway leaves the
		// rows after the failure null, and runGroup treats those groups as having no rules.
		RuleLoader.rules = new RuleLoader[eventCount][];
		for(int i = 0; i < eventCount; i++) {
			byte ruleCount = dis.readByte();
			RuleLoader.rules[i] = new RuleLoader[ruleCount];
			for(int j = 0; j < ruleCount; j++) {

					// Each rule is stored in the table before its data is read, so a failure
					// inside a rule leaves a partly filled instance in its slot.
					RuleLoader.rules[i][j] = new RuleLoader(handler);
					RuleLoader loaded = RuleLoader.rules[i][j];
					byte conditionCount = dis.readByte();

					loaded.conditionTypes = new byte[conditionCount];
					loaded.conditionFlags = new byte[conditionCount];
					loaded.conditionArgs = new Vector[conditionCount];

					for(int k = 0; k < conditionCount; k++) {
						loaded.conditionArgs[k] = new Vector();
						// The type byte indexes conditionArgLayouts directly. A type of 26 or above,
						// or a negative one, throws before any argument is read, and that ends the
						// whole load.
						loaded.conditionTypes[k] = dis.readByte();
						loaded.conditionFlags[k] = dis.readByte();
						
						// The row picked by the type byte fixes how many values follow and how
						// each is decoded. For example, type 9 reads four bytes and a short, which
						// is six bytes in total.
						int length = conditionArgLayouts[loaded.conditionTypes[k]].length;
						for(int l = 0; l < length; l++) {
							switch(conditionArgLayouts[loaded.conditionTypes[k]][l]) {
								case T_BYTE:
								// Values are boxed so that mixed types fit in one Vector; the
								// readers unbox with the matching wrapper cast.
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
								loaded.conditionArgs[k].addElement(dis.readUTF());
								break;
							}
						}
					}

					// Actions follow all of the rule's conditions in the stream, so every
					// condition's arguments must be fully consumed first.
					byte actionCount = dis.readByte();

					loaded.actionTypes = new byte[actionCount];
					loaded.actionArgs = new Vector[actionCount];

					for(int m = 0; m < actionCount; m++) {
						loaded.actionArgs[m] = new Vector();
						loaded.actionTypes[m] = dis.readByte();

						// The same indexing rule applies to actions against actionArgLayouts.
						// Codes 12 and 32 have entries here even though no F_ constant names them.
						int length2 = actionArgLayouts[loaded.actionTypes[m]].length;
						for(int n = 0; n < length2; n++) {
							// A layout entry that matches no T_ code reads nothing and adds
							// nothing. Row 38 holds the value 38, so action 38 consumes no
							// argument bytes.
							switch(actionArgLayouts[loaded.actionTypes[m]][n]) {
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
	 * After this, runGroup returns false for every group until load runs again.
	 */
	public static void clear() 
	{		
		RuleLoader.rules = null;
	}
	
	/**
	 * Returns true only when, in a group other than 0, some rule's conditions passed and its
	 * actions ran. A groupID that is negative or not below the loaded group count throws
	 * ArrayIndexOutOfBoundsException, which is not caught here.
	 */
	public static boolean runGroup(byte groupID) {
		// A null table, before load or after clear, and a group row left null by a failed load
		// both count as nothing to run.
		if(RuleLoader.rules == null || RuleLoader.rules[groupID] == null) return false; 
		int length = RuleLoader.rules[groupID].length;
		// Group 0 gives every rule a turn regardless of earlier results, so several rules can fire
		// in one call, and it always reports false.
		if(groupID == 0) {
			for(int i = 0; i < length; i++) {
				RuleLoader.rules[groupID][i].evaluate();
			}
					
			return false;
		}
			
		// Other groups stop at the first rule that fires, so rule order sets priority and later
		// rules in the row are not tried.
		for(int i = 0; i < length; i++) {
			if(RuleLoader.rules[groupID][i].evaluate()) {
				return true;
			}
		}
			
		return false;
	}
	
	/**
	 * The boolean means the conditions passed. It stays true even if an action throws partway,
	 * because runActions catches the exception and returns true.
	 */
	private boolean evaluate() {
		if(checkConditions(conditionTypes, conditionFlags, conditionArgs, handler)) {
			runActions(actionTypes, actionArgs, handler);
			return true;
		}
		return false;
	}
	
	/**
	 * Walks the conditions in order and returns as soon as the result is decided. With no
	 * conditions it returns true. For example, flags OPTIONAL, OPTIONAL, NECESSARY with results
	 * false, true, true give true, while results false, false, true give false, because the OR
	 * group had no true member when NECESSARY closed it.
	 */
	private static boolean checkConditions(byte[] conditionType, byte[] andOr, Vector[] arguments, GameScreen handler) {
		int i = 0;
		// necessary holds the OR of the open group's results, needOr records that an OPTIONAL
		// group is open, and previous holds the latest condition's result.
		boolean necessary = false;
		boolean needOr = false;
		boolean previous = false;
		try {
			for(int length = conditionType.length; i < length; i++) {
				switch(conditionType[i]) {
					case C_PLAYER_AT:
					previous = handler.isPlayerAt(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_TALKING_TO:
					previous = handler.isTalkingTo(((Byte)arguments[i].elementAt(0)).byteValue());
					break;
					case C_CONFIRM:
					// Because checking stops early, calls such as askYesNo, tryGiveReward or
					// setFlagTrue are reached only when no earlier condition has already failed
					// the rule.
					previous = handler.askYesNo((String)arguments[i].elementAt(0));
					break;
					case C_FLAG_EQUAL:
					previous = handler.isFlagEqual(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_HAS_MEMBER:
					previous = handler.hasMember(((Byte)arguments[i].elementAt(0)).byteValue());
					break;
					case C_HP_AT_MOST:
					previous = GameScreen.isHpAtMost(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_HAS_SKILL:
					((Byte)arguments[i].elementAt(0)).byteValue();
					// The result is fixed at false, so under NECESSARY this condition always fails
					// the rule and under PROHIBITED it never does. C_STAT_TEST and
					// C_INFLICTS_DAMAGE behave the same way.
					previous = false;
					break;
					case C_FACING:
					previous = GameScreen.isFacing(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_FLAG_BELOW:
					previous = handler.flagBelow(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_OPEN_CHEST:
					// The fifth argument is the Short from layout row 9; the other four are bytes
					// in stream order.
					previous = handler.tryGiveReward(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue(), ((Byte)arguments[i].elementAt(2)).byteValue(), ((Byte)arguments[i].elementAt(3)).byteValue(), ((Short)arguments[i].elementAt(4)).shortValue());
					break;
					case C_STAT_TEST:
					((Byte)arguments[i].elementAt(0)).byteValue();
					((Byte)arguments[i].elementAt(1)).byteValue();
					previous = false;
					break;
					case C_FLAG_ABOVE:
					previous = handler.flagAbove(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_INFLICTS_DAMAGE:
					((Byte)arguments[i].elementAt(0)).byteValue();
					previous = false;
					break;
					case C_HAS_ITEM:
					previous = handler.hasItemAtLeast(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_HAS_COUNT:
					previous = handler.hasCountAtLeast(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_MEMBER_COUNT:
					previous = handler.memberCountAtLeast(((Byte)arguments[i].elementAt(0)).byteValue());
					break;
					case C_IS_NAMED:
					String name = (String)arguments[i].elementAt(0);
					((Byte)arguments[i].elementAt(1)).byteValue();
					// The byte argument is read but not passed on; only the string reaches the
					// handler.
					previous = handler.confirmSmsSend(name);
					break;
					case C_IS_EQUIPPED:
					previous = GameScreen.isEquipped(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_ALWAYS_TRUE:
					previous = true;
					break;
					case C_HOLDS_ITEM:
					previous = handler.hasHeldItem(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_UNIT_GONE:
					previous = GameScreen.isUnitGone(((Byte)arguments[i].elementAt(0)).byteValue());
					break;
					case C_UNIT_X_BELOW:
					previous = GameScreen.unitXBelow(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_UNIT_X_ABOVE:
					previous = GameScreen.unitXAbove(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_UNIT_Y_BELOW:
					previous = GameScreen.unitYBelow(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_UNIT_Y_ABOVE:
					previous = GameScreen.unitYAbove(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					case C_SET_FLAG:
					previous = handler.setFlagTrue(((Byte)arguments[i].elementAt(0)).byteValue(), ((Byte)arguments[i].elementAt(1)).byteValue());
					break;
					

				}
				
				byte flags;
				// NECESSARY requires a true result, and PROHIBITED requires a false one. Either
				// flag also closes an open OR group, failing the rule unless at least one member
				// of that group was true.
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
					// An OPTIONAL result never fails the rule on its own; it only adds to the
					// group's OR.
					if(!needOr) needOr = true;
					necessary |= previous;
				}
			}
		}
		catch(Exception e) {
			// An exception ends the loop, and the result then comes from the state reached so far.
			// With no open OR group the rule passes, so its actions still run.
			System.out.println("error on conditionType:"+conditionType[i]);
			e.printStackTrace();
		}
		// A trailing OR group with no closing condition decides the result by itself: the rule
		// passes only if one of its members was true.
		if(needOr)
			return necessary;
		

		return true;
	}
	
	/**
	 * Runs the actions in stream order against the handler. An exception stops the rest of the
	 * list, and codes with no case, such as 12 and 32, do nothing.
	 */
	private static boolean runActions(byte[] type, Vector[] arguments, GameScreen handler) {
		int main = 0;
        
		try {
			for(int length = type.length; main < length; main++) {
				switch(type[main]) {
					case F_SHOW_MESSAGE:
					handler.notify((String)arguments[main].elementAt(0));
					break;
					case F_CHANGE_MAP:
					handler.changeMap(((Byte)arguments[main].elementAt(0)).byteValue(), ((Byte)arguments[main].elementAt(1)).byteValue(), ((Byte)arguments[main].elementAt(2)).byteValue(), ((Byte)arguments[main].elementAt(3)).byteValue());
					break;
					case F_ADD_NPC:
					String npcName = (String)arguments[main].elementAt(0);
					// The id is stored as a short but narrowed to its low 8 bits, so a stored 300
					// arrives as 44.
					byte npcId = ((Short)arguments[main].elementAt(1)).byteValue();
					byte npcSprite = ((Byte)arguments[main].elementAt(2)).byteValue();
					byte npcX = ((Byte)arguments[main].elementAt(3)).byteValue();
					byte npcY = ((Byte)arguments[main].elementAt(4)).byteValue();
					byte npcFacing = ((Byte)arguments[main].elementAt(5)).byteValue();
					boolean npcMoves = ((Boolean)arguments[main].elementAt(6)).booleanValue();
					byte npcFace = ((Byte)arguments[main].elementAt(7)).byteValue();
					GameScreen.addNpc(npcName, npcId, npcSprite, npcX, npcY, npcFacing, npcMoves, npcFace);
					break;
					case F_NPC_DIALOG:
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
					case F_RECRUIT:
					handler.recruitMember((String)arguments[main].elementAt(0), ((Byte)arguments[main].elementAt(1)).byteValue());
					break;
					case F_RESTORE_HP:
					byte hpValue = ((Byte)arguments[main].elementAt(0)).byteValue();
					handler.showHpGain(hpValue);
					break;
					case F_RESTORE_MP:
					byte mpValue = ((Byte)arguments[main].elementAt(0)).byteValue();
					handler.showMpGain(mpValue);
					break;
					case F_END_GAME:
					handler.showGameOver();
					break;
					case F_SET_RENDER_MODE:
					handler.setRenderMode(((Boolean)arguments[main].elementAt(0)).booleanValue());
					break;
					case F_PAUSE:
					// This is the only action that reads a Long, matching the T_LONG in row 14.
					GameScreen.pauseFor(((Long)arguments[main].elementAt(0)).longValue());
					break;
					case F_SET_FACE:
					GameScreen.setFace(((Byte)arguments[main].elementAt(0)).byteValue(), ((Byte)arguments[main].elementAt(1)).byteValue());
					break;
					case F_SET_FACING:
					GameScreen.setFacingOf(((Byte)arguments[main].elementAt(0)).byteValue(), ((Byte)arguments[main].elementAt(1)).byteValue());
					break;
					case F_MOVE_STEPS:
					handler.moveUnitSteps(((Byte)arguments[main].elementAt(0)).byteValue(), ((Boolean)arguments[main].elementAt(1)).booleanValue(), ((Byte)arguments[main].elementAt(2)).byteValue(), ((Byte)arguments[main].elementAt(3)).byteValue(), ((Byte)arguments[main].elementAt(4)).byteValue());
					break;
					case F_REMOVE_UNIT:
					GameScreen.removeActor(((Byte)arguments[main].elementAt(0)).byteValue());
					break;
					case F_FOCUS_CAMERA:
					byte focusId = ((Byte)arguments[main].elementAt(0)).byteValue();
					// The byte id is resolved to an Actor before the call, and the second byte is
					// passed with it.
					handler.updateCamera(Actor.findById(focusId), ((Byte)arguments[main].elementAt(1)).byteValue());
					break;
					case F_SET_ENEMY_TILE:
					((Short)arguments[main].elementAt(0)).shortValue();
					break;
					case F_ADJUST_ITEM:
					handler.adjustItem(((Byte)arguments[main].elementAt(0)).byteValue(), ((Byte)arguments[main].elementAt(1)).byteValue());
					break;
					case F_ADD_GOLD:
					handler.addGold(((Integer)arguments[main].elementAt(0)).intValue());
					break;
					case F_MOVE_TO:
					handler.moveUnitTo(((Byte)arguments[main].elementAt(0)).byteValue(), ((Boolean)arguments[main].elementAt(1)).booleanValue(), ((Byte)arguments[main].elementAt(2)).byteValue(), ((Byte)arguments[main].elementAt(3)).byteValue(), ((Byte)arguments[main].elementAt(4)).byteValue());
					break;
					case F_SET_MAP_NAME:
					handler.setMapName((String)arguments[main].elementAt(0));
					break;
					case F_ADD_MONSTER:
					String monsterName = (String)arguments[main].elementAt(0);
					byte monsterId = ((Byte)arguments[main].elementAt(1)).byteValue();
					byte monsterType = ((Byte)arguments[main].elementAt(2)).byteValue();
					byte monsterX = ((Byte)arguments[main].elementAt(3)).byteValue();
					byte monsterY = ((Byte)arguments[main].elementAt(4)).byteValue();
					byte monsterFacing = ((Byte)arguments[main].elementAt(5)).byteValue();
					boolean monsterMoves = ((Boolean)arguments[main].elementAt(6)).booleanValue();
					byte monsterFace = ((Byte)arguments[main].elementAt(7)).byteValue();
					byte respawnable = ((Byte)arguments[main].elementAt(8)).byteValue();
					GameScreen.addMonster(monsterName, monsterId, monsterType, monsterX, monsterY, monsterFacing, monsterMoves, monsterFace, respawnable);
					break;
					case F_SET_UNIT_NAME:
					GameScreen.setActorName(((Byte)arguments[main].elementAt(0)).byteValue(), (String)arguments[main].elementAt(1));
					break;
					case F_PLAY_MUSIC:
					GameScreen.playMusic(((Byte)arguments[main].elementAt(0)).byteValue(), ((Byte)arguments[main].elementAt(1)).byteValue());
					break;
					case F_STOP_MUSIC:
					byte stopCue = ((Byte)arguments[main].elementAt(0)).byteValue();
					GameScreen.stopMusic(stopCue);
					break;
					case F_REMOVE_MEMBER:
					byte roleId = ((Byte)arguments[main].elementAt(0)).byteValue();
					handler.removeMember(roleId);
					break;
					case F_ASK_CHOICE:
					handler.askChoice(((Byte)arguments[main].elementAt(0)).byteValue(), ((Byte)arguments[main].elementAt(1)).byteValue(), (String)arguments[main].elementAt(2), (String)arguments[main].elementAt(3));
					break;
					case F_FLAG_BY_GOLD:
					handler.setFlagByGold(((Short)arguments[main].elementAt(0)).shortValue(), ((Byte)arguments[main].elementAt(1)).byteValue(), ((Byte)arguments[main].elementAt(2)).byteValue());
					break;
					case F_SET_EQUIP_SLOT:
					// The byte is widened to int, so its sign is kept: a stored byte of -1 becomes
					// -1.
					int memberId = ((Byte)arguments[main].elementAt(0)).byteValue();
					byte skillId = ((Byte)arguments[main].elementAt(1)).byteValue();
					byte slotMode = ((Byte)arguments[main].elementAt(2)).byteValue();
					handler.setEquipSlot(memberId, skillId, slotMode);
					break;
					case F_RANDOM_FLAG:
					byte flagIndex = ((Byte)arguments[main].elementAt(0)).byteValue();
					byte maxValue = ((Byte)arguments[main].elementAt(1)).byteValue();
					handler.randomFlag(flagIndex, maxValue);
					break;
					case F_SET_RACE:
					((Byte)arguments[main].elementAt(0)).byteValue();
					((Byte)arguments[main].elementAt(1)).byteValue();
					break;
					case F_SAVE_GAME:
					handler.saveProgress();
					break;
					case F_SHOW_TOAST:
					handler.showToast((String)arguments[main].elementAt(0));
					break;
					case F_LEAVE:
					handler.onLeave();
					break;
					case F_GAIN_LEVELS:
					// The boxed Byte objects are passed as they are instead of being unboxed like
					// the other arguments.
					handler.gainLevels((Byte)arguments[main].elementAt(0), (Byte)arguments[main].elementAt(1));
					break;
					case F_WALK_PATH:
					handler.walkPath(((Byte)arguments[main].elementAt(0)).byteValue(), ((Byte)arguments[main].elementAt(1)).byteValue(), ((Byte)arguments[main].elementAt(2)).byteValue(), ((Byte)arguments[main].elementAt(3)).byteValue(), ((Byte)arguments[main].elementAt(4)).byteValue());
					break;
					case F_WAIT_MOVES:
					handler.waitForMovesEnd();
					break;
					case F_MOVE_UNIT:
					byte unitId = ((Byte)arguments[main].elementAt(0)).byteValue();
					byte unitX = ((Byte)arguments[main].elementAt(1)).byteValue();
					byte unitY = ((Byte)arguments[main].elementAt(2)).byteValue();
					GameScreen.moveActor(unitId, unitX, unitY);
					break;

				}
			} 
		}
		catch(Exception e) {
			// The failing action's type is printed, and the actions after it in the list are
			// skipped.
			System.out.println("error on funType:"+type[main]);
			e.printStackTrace();
		}
		// The result is always true, so callers cannot use it to detect a failed action.
		return true;
	}
}
