/*
 * Runs the map-play screen of a tile-based role-playing game on Java ME. It loads maps, the party
 * and rule scripts, draws tiles, units and the HUD, and turns key and pointer input into hero
 * actions. It also keeps global settings and three save slots in record stores, and offers many
 * small helpers that rule scripts call. setOwner loads skills and calls startNewGame, which builds
 * the TileMap and runs rule group 0; after that, each onKeyPressed call updates cooldowns, moves
 * the hero, updates all actors, runs rule group 2 and repaints. The static settings and slotNames
 * mirror the global record, while flags, itemCounts, equipSlots, memberSlots and boxItems make up
 * the per-slot state written by the save command.
 */
package unnamed;

import app.ui.ImageLoader;
import app.ui.Screen;
import app.ui.SelectionListener;
import app.ui.Sprite;
import app.ui.Widget;
import app.queue.ByteUtil;
import app.queue.RecordStoreHelper;
import app.queue.StringTable;
import app.ui2.OptionList;
import app.ui2.ScrollingTextBox;
import app.ui2.TextDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements SelectionListener, Screen, Runnable {
	/**
	 * Each label's index is the command id handled by onMenuSelected, and labelsFor looks labels
	 * up by those ids. The empty strings hold ids that have no label, so inserting or removing an
	 * entry shifts every later command.
	 */
	private String[] menuLabels = new String[] {
			"人物", "物品", "技能", "系统", "保存", "加载", "选项", "退出", "", "", "", "",
			"", "", "声音-已开", "声音-已关", "移动速度-慢", "移动速度-快", "", "", "", "",
			"使用", "丢弃", "装备", "购买", "攻击", "技能", "物品", "状态", "休息", "逃跑",
			"", "", "", "", "开通永久双倍经验", "购买刻录光盘", "购买倚天石", "购买屠龙石",
			"连升3级", "物品掉落翻倍", "购买10000两游戏币", "购买避怪戒指"
	};

	ImageLoader canvasHost;
	private GameMIDlet midlet;
	private TileMap map;
	private OptionList optionMenu;
	private byte saveMode = 0;
	int scrWidth;
	int scrHeight;
	int sX;
	int sY;
	private MessageBox infoBox;
	private HeroStatusScreen statusScreen;
	private ShopMenu shopMenu;
	private Graphics graphics;
	/**
	 * Party actors. Index 0 is the hero the player controls; the other entries follow memberSlots,
	 * and only the first memberCount entries are valid.
	 */
	SpecialUnit[] players;
	private byte[] memberSlots;
	private byte memberCount = 1;
	/**
	 * Script state saved with each slot. Indices 128 and up hold purchase counters that
	 * incrementCounter maps from command ids 36 and above; the lower indices are set by the rule
	 * helpers.
	 */
	private byte[] flags = new byte[148];
	/**
	 * Packed records of boxes and chests already opened, one int each: map id in the top byte,
	 * tile x, tile y, then the box state in the low byte.
	 */
	private int[] boxItems;
	/**
	 * Inventory counts indexed by item id (0 to 127). Entry 0 holds money, which is why gold
	 * rewards and addGold add straight to itemCounts[0].
	 */
	int[] itemCounts = new int[128];
	/**
	 * Worn items, indexed as slot * 3 + (equipment type - 1). With three entries, only slot 0 has
	 * valid indices.
	 */
	byte[] equipSlots = new byte[3];
	/**
	 * Defeated actors waiting to respawn. onKeyPressed registers each one again once respawnDelay
	 * has passed since its deathTime.
	 */
	Vector pendingObjects = new Vector();
	/**
	 * Index of the save slot the running game came from, or -1 for a new game that has not been
	 * saved yet.
	 */
	static byte currentSlot = -1;
	/**
	 * Labels shown in the save and load menus. Saving replaces a slot's label with the time it was
	 * saved.
	 */
	static String[] slotNames = new String[] {
			"无", "无", "无"
	};
	/**
	 * Global settings, persisted by saveGlobalData. Bit 0 of entry 0 is sound on, entries 1 to 3
	 * mark save slots in use, entry 4 is the move speed setting (1 or 2), and entries 8 and 9 are
	 * the item ids bound to the two quick-use keys.
	 */
	static byte[] settings = new byte[] {
			0x11, 0x00, 0x00, 0x00, 0x01, 0x01, 0x04, 0x00, 0x1f, 0x29, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00
	};

	Image uplevelImage;
	private Image skillFrame;
	private Image statusBar;
	private Image[] skillIcons;
	private Image[] hpMpIcons;
	private Image[] hpMpGrayIcons;
	private Image clickIcon;
	/**
	 * Per-slot cooldown state. Slots 0 to 3 are the equipped skills and 4 and 5 are the quick
	 * items. cooldownEnds holds the milliseconds left (0 means ready) and is recomputed from
	 * cooldownStarts on each key press.
	 */
	long[] cooldownEnds;
	long[] cooldownStarts;
	/**
	 * The last requested track and volume are kept even while sound is off, so setSoundOn can
	 * start the right music when sound is switched back on.
	 */
	private static byte bgmId;
	private static byte bgmVolume;
	/**
	 * Set by releaseResources so that the next startNewGame rebuilds the hero's animations, which
	 * the sprite cache clear has dropped.
	 */
	private boolean reloadSprites;
	private Sprite talkSprite;
	private byte mapId;
	private byte startMapId = 1;
	boolean inTown;
	/**
	 * The actor the hero is walking toward. When the walk ends, onKeyPressed turns the hero to
	 * face it and may run talk rules.
	 */
	private Actor pendingTarget;
	private boolean hasPendingMove;
	/**
	 * Kept true while infoBox still has messages, so onPaint keeps drawing the box until it
	 * empties.
	 */
	private boolean messagesPending;
	/**
	 * Text appended to the end of every purchase prompt.
	 */
	private String suffixText = "";
	private boolean equipChanged = true;
	/**
	 * Party index whose HP or MP showHpGain and showMpGain change.
	 */
	private byte activeMember;
	/**
	 * Price per message. Each purchase sends 2 / smsPrice messages, so 2 messages at price 1 and 1
	 * message at price 2.
	 */
	private byte smsPrice = 1;
	private Vector effectList = new Vector();
	int tipCount = 6;
	private String[] tipLines;
	private byte lastTipIndex = -1;
	private long lastTipTime;
	private int numberCacheKey = -1;
	Image numberImage;
	Image critNumberImage;
	private int digitWidth = 5;
	private int digitHeight = 8;
	/**
	 * transitionTicks is static so the static drawTransitionFrame can read it. transitionPhase
	 * runs from 0 to 3 within one fade, and both fade loops set it back to 0 when they finish.
	 */
	private static int transitionTicks;
	private int transitionPhase;
	boolean transitioning;
	private byte pendingFacing;
	/**
	 * Shop stock collected by addShopItem, then used and discarded by showShop.
	 */
	private Vector itemQueue;
	/**
	 * Members who left the party, keyed by role id. recruitMember restores them from here, and
	 * saving writes their records.
	 */
	private Hashtable tempMembers;
	/**
	 * 0 draws the map layers; 2 skips them and leaves only the HUD over black.
	 */
	private byte renderMode = 0;
	/**
	 * Actors given scripted walks by walkPath, whose speeds waitForMovesEnd restores.
	 */
	private Vector pendingMoves;
	boolean movesRunning;
	private boolean paused;

	/**
	 * Loads the HUD images, cutting the icon strips into 37x35 skill cells and 26x37 item cells.
	 * If a save slot was chosen beforehand, loadSlot fills flags, inventory and startMapId now,
	 * before setOwner starts the map.
	 */
	public GameScreen() {
		ImageLoader.loadImage("/miss.png");
		uplevelImage = ImageLoader.loadImage("/uplevel.png");
		skillFrame = ImageLoader.loadImage("/skillFrame.png");
		statusBar = ImageLoader.loadImage("/status.png");
		skillIcons = ImageLoader.splitImage(ImageLoader.loadImage("/skillgray.png"), 37, 35);
		hpMpIcons = ImageLoader.splitImage(ImageLoader.loadImage("/hpmp.png"), 26, 37);
		hpMpGrayIcons = ImageLoader.splitImage(ImageLoader.loadImage("/hpmpgray.png"), 26, 37);
		clickIcon = ImageLoader.loadImage("/click.png");
		cooldownEnds = new long[6];
		cooldownStarts = new long[6];
		// room for the whole party: the leader (id 0) and roles 1 to 3, whom recruitMember adds
		memberSlots = new byte[4];
		// currentSlot is static, so a load chosen before this screen existed is honoured here.
		if (currentSlot != -1) {
			loadSlot(currentSlot);
		}
	}

	/**
	 * Reads the global record: version byte 4, a settings count, that many setting bytes, then
	 * three UTF slot names. On any other version the current defaults are written back. A count
	 * larger than settings throws, and the catch only prints the error, leaving earlier entries
	 * changed.
	 */
	public static void loadGlobalData(DataInputStream dataInputStream) {
		try {
			byte version = dataInputStream.readByte();
			if (version == 4) {
				byte settingCount = dataInputStream.readByte();

				for (int i = 0; i < settingCount; i++) {
					settings[i] = dataInputStream.readByte();
				}

				// The array is replaced only after all settings bytes were read, so a failing read
				// leaves the old names in place.
				slotNames = new String[3];

				for (int i = 0; i < slotNames.length; i++) {
					slotNames[i] = dataInputStream.readUTF();
				}
			} else {
				System.out.println("invalid global rms version! save new data");
				saveGlobalData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the same layout that loadGlobalData reads into record 1 of whichever store is open,
	 * so every caller opens the global store before calling and closes it after.
	 */
	private static void saveGlobalData() {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			dataOutputStream.writeByte(4);
			dataOutputStream.writeByte(settings.length);

			for (int i = 0; i < settings.length; i++) {
				dataOutputStream.writeByte(settings[i]);
			}

			for (int i = 0; i < slotNames.length; i++) {
				dataOutputStream.writeUTF(slotNames[i]);
			}

			RecordStoreHelper.writeRecord(byteArrayOutputStream.toByteArray(), 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isSoundOn() {
		return (settings[0] & 1) != 0;
	}

	public static boolean isSpeedBoosted() {
		return settings[4] == 2;
	}

	/**
	 * Stores the whole byte in settings[0], saves it, and then either restarts the remembered
	 * track or fades out the current one.
	 */
	public static void setSoundOn(byte value) {
		settings[0] = value;
		RecordStoreHelper.openWithRecords("examplestudio_arpg002", 1, null);
		saveGlobalData();
		RecordStoreHelper.close();
		if ((settings[0] & 1) != 0) {
			playMusic(bgmId, bgmVolume);
		} else {
			MidiPlayer.fadeOut(10);
		}
	}

	/**
	 * Item id bound to the left quick key. onPaint shows that item's icon only while its count is
	 * not zero.
	 */
	public static byte getKeyBindingA() {
		return settings[8];
	}

	public static void setKeyBindingA(byte key) {
		settings[8] = key;
		RecordStoreHelper.openWithRecords("examplestudio_arpg002", 1, null);
		saveGlobalData();
		RecordStoreHelper.close();
	}

	public static byte getKeyBindingB() {
		return settings[9];
	}

	public static void setKeyBindingB(byte key) {
		settings[9] = key;
		RecordStoreHelper.openWithRecords("examplestudio_arpg002", 1, null);
		saveGlobalData();
		RecordStoreHelper.close();
	}

	/**
	 * Saves the setting, then rescales every registered actor's speed. For example, going from 1
	 * to 2 turns a moveSpeed of 4 into 8, and going back turns it into 4 again.
	 */
	public static void setMoveSpeed(byte speed) {
		settings[4] = speed;
		RecordStoreHelper.openWithRecords("examplestudio_arpg002", 1, null);
		saveGlobalData();
		RecordStoreHelper.close();
		if (Actor.unitsById != null) {
			Enumeration enumeration = Actor.unitsById.elements();

			while (enumeration.hasMoreElements()) {
				Actor actor = (Actor) enumeration.nextElement();
				// scrollOffsetX holds the previous setting here. Raising it doubles moveSpeed,
				// lowering it halves it, and re-selecting the same value leaves speed unchanged.
				if (speed > actor.scrollOffsetX) {
					actor.moveSpeed <<= 1;
				} else if (speed < actor.scrollOffsetX) {
					actor.moveSpeed /= 2;
				}

				actor.scrollOffsetX = speed;
			}
		}
	}

	/**
	 * The id is stored before the sound check, so a track asked for while muted is the one played
	 * later. The file name is "/" + id + ".mid".
	 */
	public static void playMusic(byte byteArg, byte byteArg2) {
		bgmId = byteArg;
		bgmVolume = byteArg2;
		if ((settings[0] & 1) != 0) {
			MidiPlayer.play("/" + byteArg + ".mid", byteArg2);
		}
	}

	public static void stopMusic(byte id) {
		MidiPlayer.fadeOut(id);
	}

	/**
	 * Reads record 1 of the slot's store: version 1, map id, all flags, 128 item counts as ints,
	 * equipSlots, member count with role ids, then an unsigned box count and that many packed box
	 * ints. Member actors come from records 2 + role id later, in startNewGame. On a wrong version
	 * currentSlot returns to -1, so the game starts fresh. The store is closed on both the success
	 * and the exception path.
	 */
	private void loadSlot(int slot) {
		try {
			RecordStoreHelper.openWithRecords("slot" + slot, 2, null);
			DataInputStream dataInputStream = RecordStoreHelper.readStream(1);
			byte version = dataInputStream.readByte();
			if (version == 1) {
				startMapId = dataInputStream.readByte();
				int flagsLen = flags.length;

				for (int i = 0; i < flagsLen; i++) {
					flags[i] = dataInputStream.readByte();
				}

				// Equipment data is loaded here if it is not loaded yet.
				if (Equipment.count() == 0) {
					Equipment.loadAll();
				}

				for (int i = 0; i < 128; i++) {
					itemCounts[i] = dataInputStream.readInt();
				}

				for (int i = 0; i < equipSlots.length; i++) {
					equipSlots[i] = dataInputStream.readByte();
				}

				memberCount = dataInputStream.readByte();

				for (int i = 0; i < memberCount; i++) {
					memberSlots[i] = dataInputStream.readByte();
				}

				// The count was written with ByteUtil.toSigned, so reading it back unsigned lets
				// up to 255 boxes round-trip through one byte.
				int boxNum = ByteUtil.toUnsigned(dataInputStream.readByte());
				System.out.println("boxNum: " + boxNum);
				if (boxNum > 0) {
					boxItems = new int[boxNum];

					for (int i = 0; i < boxNum; i++) {
						boxItems[i] = dataInputStream.readInt();
					}
				}
			} else {
				System.out.println("invalid base rms version,skiped!");
				currentSlot = -1;
			}

			RecordStoreHelper.close();
		} catch (Exception e) {
			RecordStoreHelper.close();
			e.printStackTrace();
		}
	}

	/**
	 * Must run before any play. It binds the canvas graphics and screen size, loads four effect
	 * sprite sets and skills 1 to 12 from /skill.dat into Skill.skillTable keyed by Byte, and
	 * starts the map only when none exists yet. So attaching this screen again resumes the game
	 * instead of restarting it.
	 */
	public final void setOwner(ImageLoader imageLoader) {
		canvasHost = imageLoader;
		graphics = imageLoader.getGraphics();
		midlet = (GameMIDlet) imageLoader.getMidlet();
		scrWidth = ImageLoader.screenWidth;
		scrHeight = ImageLoader.screenHeight;
		infoBox = new MessageBox(imageLoader);
		if (Equipment.count() == 0) {
			Equipment.loadAll();
		}

		try {
			Skill.camera = this;
			Skill.effectTable = new Hashtable();
			Skill.skillTable = new Hashtable();

			// The static Skill.camera and both tables are set before skills are built, since Skill
			// reads them.
			for (int i = 0; i < 4; i++) {
				Sprite.load("eff_" + i, Skill.effectTable, false);
			}

			StringTable stringTable = new StringTable("/skill.dat");

			for (byte skillId = 1; skillId <= 12; skillId++) {
				String[] skillData = stringTable.get("" + skillId);
				Skill skill = new Skill(skillId, skillData);
				Skill.skillTable.put(new Byte(skillId), skill);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (map == null) {
			startNewGame(startMapId);
		}

		imageLoader.clearKeys();
		imageLoader.setSoftKeys((byte) 3, (byte) -1);
	}

	/**
	 * Maps command ids to their labels through menuLabels, in the same order.
	 */
	private String[] labelsFor(int[] ids) {
		String[] result = new String[ids.length];

		for (int i = 0; i < result.length; i++) {
			result[i] = menuLabels[ids[i]];
		}

		return result;
	}

	/**
	 * Reads /role<id>.dat: a count byte followed by 6-byte rows, and goal is 1-based. For goal 3
	 * the loop skips 12 bytes and returns the third row. It returns null if goal is past the count
	 * or a read fails; the stream is closed in every case.
	 */
	final byte[] readRoleData(int roleId, int goal) {
		DataInputStream dataInputStream = new DataInputStream(
				this.getClass().getResourceAsStream("/role" + roleId + ".dat"));
		try {
			goal--;
			byte count = dataInputStream.readByte();

			for (int i = 0; i < count; i++) {
				System.out.println("goal: " + goal + " --> " + i);
				if (i == goal) {
					byte[] tmp = new byte[6];
					dataInputStream.readFully(tmp);
					return tmp;
				}

				dataInputStream.skip(6L);
			}

			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				dataInputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a map. Actor gets the game and map before RuleLoader loads the script, because the
	 * script's spawns register actors on that map. The party is created only while players is
	 * null: a new hero at tile (18, 37) facing 1, or members read from records 2 + memberSlots[i]
	 * of the current slot. Then the hero is registered, the camera is centred, opened boxes are
	 * restored and rule group 0 runs. Maps 1 and 4 count as towns.
	 */
	private void startNewGame(byte mapIdArg) {
		inTown = false;
		MidiPlayer.fadeOut(2);
		sX = 0;
		sY = 0;
		mapId = mapIdArg;
		String mapName = mapIdArg + "";
		map = new TileMap(mapName, this);
		System.gc();
		sleep(50L);
		// Respawn entries belong to the previous map, so they are dropped before the new rules add
		// actors.
		pendingObjects.removeAllElements();
		Actor.setGame(this);
		Actor.setMap(map);
		RuleLoader.load("/map/s" + mapIdArg + ".dat", this);
		System.gc();
		sleep(50L);
		if (players == null) {
			players = new SpecialUnit[4];
			if (currentSlot == -1) {
				try {
					System.out.println("create a new player!");
					byte[] roleData = readRoleData(0, 1);
					players[0] = new SpecialUnit((byte) 0, "张无忌", (byte) 0, roleData, true);
					players[0].tileX = 18;
					players[0].tileY = 37;
					players[0].facing = 1;
					players[0].updatePixelPos();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					System.out.println("read player from slot" + currentSlot + " memberNum:" + memberCount);
					RecordStoreHelper.openWithRecords("slot" + currentSlot, 2, null);

					for (int i = 0; i < memberCount; i++) {
						DataInputStream dataInputStream = RecordStoreHelper.readStream(2 + memberSlots[i]);
						players[i] = new SpecialUnit(dataInputStream, i == 0);
					}

					RecordStoreHelper.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// releaseResources cleared the hero's animations, so they are rebuilt and the facing is
		// reapplied before drawing.
		if (reloadSprites) {
			System.out.println("从新加载Sprite");
			players[0].initAnimationsDefault();
			players[0].setFacing(players[0].facing);
			reloadSprites = false;
		}

		Sprite.load("attack", null, false);
		talkSprite = Sprite.load("talk", null, false);
		// The number of visible tiles plus spares for partly visible tiles. A 240-pixel-wide
		// screen gives 240 / 16 + 1 = 16 columns.
		map.cellWidth = scrWidth / 16 + 1;
		map.cellHeight = scrHeight / 16 + 2;
		Actor.register(players[0]);
		players[0].resetIdleAnim();
		updateCamera(players[0], 0);
		placeSpecialTiles();
		// Rule group 0 runs last, after the hero is registered and the camera is set, so its rules
		// see the final positions.
		RuleLoader.runGroup((byte) 0);
		transitioning = false;
		if (mapId == 1 || mapId == 4) {
			inTown = true;
		}
	}

	/**
	 * Only boxes of the current map with state 1 are redrawn, using map.lastTile. For example,
	 * 0x02050A01 is map 2, tile (5, 10), state 1.
	 */
	private void placeSpecialTiles() {
		if (boxItems != null && boxItems.length > 0) {
			for (int i = 0; i < boxItems.length; i++) {
				if (boxItems[i] >>> 24 == mapId && (boxItems[i] & 255) == 1) {
					int posX = ByteUtil.toUnsigned(boxItems[i] >> 16 & 255);
					int posY = ByteUtil.toUnsigned(boxItems[i] >> 8 & 255);
					map.setTile(posX, posY, map.lastTile);
				}
			}
		}
	}

	/**
	 * Blocking camera pan. The squared distance goes through a bitwise integer square root, and
	 * then progress grows by speed on each 20 ms frame, with both axes clamped at the end point.
	 * From (0, 0) to (30, 40) the distance is 50, so speed 10 gives 5 frames. A distance of 0
	 * draws no frames.
	 */
	private void animateMove(int startX, int startY, int endX, int endY, int speed) {
		long distSq = (endX - startX) * (endX - startX) + (endY - startY) * (endY - startY);
		long root = 0L;

		// integer square root of the squared distance
		for (long bit = 4611686018427387904L; bit > 0L; bit >>= 2) {
			if (distSq >= root + bit) {
				distSq -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
		}

		int distance = (int) root;

		int progress = 0;
		while (progress < distance) {
			progress += speed;
			int xStep = (endX - startX) * progress / distance;
			int yStep = (endY - startY) * progress / distance;
			int currentX = startX + xStep;
			int currentY = startY + yStep;
			if (startX > endX) {
				if (currentX < endX) {
					currentX = endX;
				}
			} else if (currentX > endX) {
				currentX = endX;
			}

			if (startY > endY) {
				if (currentY < endY) {
					currentY = endY;
				}
			} else if (currentY > endY) {
				currentY = endY;
			}

			map.setCamera(currentX, currentY);
			Actor.updateAll();
			onPaint(graphics);
			canvasHost.flushGraphics();
			sleep(20L);
		}

	}

	/**
	 * Puts the camera on the actor's tile. speed is doubled and used only for the optional pan,
	 * and the view height leaves out the 48-pixel skill bar. When the centred window fits inside
	 * the map, the actor is drawn at the window centre; otherwise the view is clamped. For
	 * example, a 240-wide window, a hitbox 16 wide and tileX 3 give cameraX 48 and offsetX -64, so
	 * renderX is 0 and the actor is drawn at x 48.
	 */
	final void updateCamera(Actor actor, int speed) {
		speed <<= 1;
		if (actor == null) {
			return;
		}

		int winWidth = scrWidth;
		int winHeight = scrHeight - 48;
		int cameraX = actor.tileX << 4;
		int cameraY = actor.tileY << 4;
		int offsetX = cameraX - (winWidth / 2 - actor.hitboxW / 2);
		int offsetY = cameraY - (winHeight / 2 - actor.hitboxH / 2);
		// The offsets are cleared first because the centred path returns early without setting
		// them.
		actor.scrollOffsetX = 0;
		actor.scrollOffsetY = 0;
		if (offsetX >= 0 && offsetX + winWidth < map.pixelWidth && offsetY >= 0
				&& offsetY + winHeight < map.pixelHeight) {
			if (speed > 0) {
				animateMove(sX, sY, offsetX, offsetY, speed);
			}

			map.setCamera(offsetX, offsetY);
			actor.setPixelX(winWidth / 2 - actor.hitboxW / 2);
			actor.setPixelY(winHeight / 2 - actor.hitboxH / 2);
			return;
		}

		int renderX;
		int renderY;
		int targetX;
		int targetY;
		// Near a map edge the view is clamped and the actor is drawn off-centre. scrollOffsetX and
		// scrollOffsetY keep how far it sits from the centre.
		if (offsetX < 0) {
			renderX = 0;
			targetX = cameraX;
			actor.scrollOffsetX = -(winWidth / 2 - actor.hitboxW / 2 - targetX);
		} else if (offsetX + winWidth >= map.pixelWidth) {
			renderX = map.pixelWidth - winWidth;
			actor.scrollOffsetX = cameraX - (renderX + (winWidth / 2 - actor.hitboxW / 2));
			targetX = actor.scrollOffsetX + (winWidth / 2 - actor.hitboxW / 2);
		} else {
			renderX = offsetX;
			targetX = winWidth / 2 - actor.hitboxW / 2;
		}

		if (offsetY < 0) {
			if (map.pixelHeight < winHeight) {
				// A map shorter than the window gets a negative origin that centres it vertically.
				// A 160-pixel map in a 272-pixel window gives (160 - 272) >> 1 = -56.
				renderY = map.pixelHeight - winHeight >> 1;
				targetY = cameraY - renderY;
			} else {
				renderY = 0;
				targetY = cameraY;
			}

			actor.scrollOffsetY = -(winHeight / 2 - actor.hitboxH / 2 - targetY);
		} else if (offsetY + winHeight >= map.pixelHeight) {
			if (map.pixelHeight < winHeight) {
				renderY = map.pixelHeight - winHeight >> 1;
			} else {
				renderY = map.pixelHeight - winHeight;
			}

			actor.scrollOffsetY = cameraY - (renderY + (winHeight / 2 - actor.hitboxH / 2));
			targetY = actor.scrollOffsetY + (winHeight / 2 - actor.hitboxH / 2);
		} else {
			renderY = offsetY;
			targetY = winHeight / 2 - actor.hitboxH / 2;
		}

		// Truncates each offset toward zero to a multiple of moveSpeed. -64 with speed 6 gives -64
		// - (-4) = -60.
		actor.scrollOffsetX -= actor.scrollOffsetX % actor.moveSpeed;
		actor.scrollOffsetY -= actor.scrollOffsetY % actor.moveSpeed;
		if (speed > 0) {
			animateMove(sX, sY, renderX, renderY, speed);
		}

		map.setCamera(renderX, renderY);
		actor.setPixelX(targetX);
		actor.setPixelY(targetY);
	}

	/**
	 * Considers the four tiles next to the target in the order up, right, down, left. A tile
	 * qualifies if it is inside the map, its cell is not negative, and it is empty or holds this
	 * actor or a dead unit. The one with the smallest squared distance from the start wins, and
	 * ties keep the earlier one. Returns {-1, -1} when none qualifies.
	 */
	final byte[] nearestFreeTile(Actor actor, byte startX, byte startY, byte targetX, byte targetY) {
		byte[][] neighbors = new byte[][] {
				{
						targetX, (byte) (targetY - 1)
				}, {
				(byte) (targetX + 1), targetY
		}, {
				targetX, (byte) (targetY + 1)
		}, {
				(byte) (targetX - 1), targetY
		}
		};
		int shortestDistance = Integer.MAX_VALUE;
		int bestIndex = -1;

		for (int i = 0; i < 4; i++) {
			byte neighborX = neighbors[i][0];
			byte neighborY = neighbors[i][1];
			if (neighborX >= 0 && neighborX < map.widthTiles && neighborY >= 0 && neighborY < map.heightTiles && map.cells[neighborY][neighborX] >= 0 && (Actor.unitGrid[neighborY][neighborX] == null || Actor.unitGrid[neighborY][neighborX] == actor
					|| Actor.unitGrid[neighborY][neighborX].dead)) {
				int distance = (neighborX - startX) * (neighborX - startX)
						+ (neighborY - startY) * (neighborY - startY);
				if (shortestDistance > distance) {
					bestIndex = i;
					shortestDistance = distance;
				}
			}
		}

		if (bestIndex == -1) {
			return new byte[] {
					-1, -1
			};
		} else {
			return neighbors[bestIndex];
		}
	}

	/**
	 * Matches on actor id, not on party index; returns null for ids not in the current party.
	 */
	private SpecialUnit findMemberById(int id) {
		for (int i = 0; i < memberCount; i++) {
			if (players[i].id == id) {
				return players[i];
			}
		}

		return null;
	}

	private void clearDialog() {
		canvasHost.clearWidgets();
		statusScreen = null;
	}

	/**
	 * Synchronized because messages can be added while painting. The flag makes onPaint draw the
	 * box.
	 */
	final synchronized void showMessage(String messageId) {
		infoBox.addMessage(messageId);
		messagesPending = true;
	}

	final void addItemCount(int itemId, int amount) {
		itemCounts[itemId] += amount;
	}

	/**
	 * An amount of 0 clears the item completely; any other amount subtracts, with the count never
	 * going below zero.
	 */
	final void useItemCount(int itemId, int amount) {
		if (amount == 0) {
			itemCounts[itemId] = 0;
		} else {
			itemCounts[itemId] -= amount;
			if (itemCounts[itemId] < 0) {
				itemCounts[itemId] = 0;
			}
		}
	}

	/**
	 * Does nothing unless at least one of the item is owned. For types 1 to 3, the previous item
	 * of that type goes back to the inventory through unequipItem before the new id is stored.
	 * Equipment.find must return an item here.
	 */
	final void equipItem(int slot, int itemId) {
		if (itemCounts[itemId] <= 0) {
			return;
		}

		Equipment equipment = Equipment.find((byte) itemId);
		if (equipment.type == 1) {
			unequipItem((byte) slot, (byte) 1);
			equipSlots[slot * 3] = (byte) itemId;
		} else if (equipment.type == 2) {
			unequipItem((byte) slot, (byte) 2);
			equipSlots[slot * 3 + 1] = (byte) itemId;
		} else if (equipment.type == 3) {
			unequipItem((byte) slot, (byte) 3);
			equipSlots[slot * 3 + 2] = (byte) itemId;
		}

		itemCounts[itemId]--;
		equipChanged = true;
	}

	/**
	 * Returns the removed item to the inventory, then clamps the member's HP and MP, since losing
	 * the item can lower the maximums below the current values. slot is passed to findMemberById
	 * as a member id.
	 */
	final void unequipItem(byte slot, byte equipSlotType) {
		byte itemId = 0;
		if (equipSlotType == 1) {
			itemId = equipSlots[slot * 3];
			equipSlots[slot * 3] = 0;
		} else if (equipSlotType == 2) {
			itemId = equipSlots[slot * 3 + 1];
			equipSlots[slot * 3 + 1] = 0;
		} else if (equipSlotType == 3) {
			itemId = equipSlots[slot * 3 + 2];
			equipSlots[slot * 3 + 2] = 0;
		}

		if (itemId != 0) {
			addItemCount(itemId, 1);
			Actor actor = findMemberById(slot);
			if (actor.hp > actor.getMaxHp()) {
				actor.hp = actor.getMaxHp();
			}

			if (actor.mp > actor.getMaxMp()) {
				actor.mp = actor.getMaxMp();
			}
		}

		equipChanged = true;
	}

	/**
	 * Handles every menu command by its menuLabels index. Ids 0, 1, 2, 5 and 6 do nothing here, 3
	 * opens the system submenu (ids 4 to 7), 8 to 10 save, 11 to 13 load, 14 to 17 change
	 * settings, and 36 to 43 run purchases.
	 */
	final void onMenuSelected(byte command) {
		switch (command) {
			case 0:
				return;
			case 1:
				return;
			case 2:
				return;
			case 3:
				showOptionMenu(new int[]{ 4, 5, 6, 7 }, menuLabels[3]);
				return;
			case 4:
				showSaveMenu();
				return;
			case 5:
				return;
			case 6:
				return;
			case 7:
				// Quitting pops two widgets, plays the fade-out and leaves through onLeave. If the
				// player declines, control falls through to the default case, which does nothing.
				if (askConfirm("你确定要退出游戏吗？", (byte) 0, (byte) 1, true, true, true) == 0) {
					canvasHost.popWidget();
					canvasHost.popWidget();
					this.runIntro(graphics);
					this.onLeave();
					return;
				}
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			default:
				break;
			case 8:
			case 9:
			case 10:
				// Saves to slot command - 8. settings[slot + 1] == 1 marks a used slot, which
				// needs an overwrite confirmation; an answer of 1 skips the save. With no current
				// slot a new two-record store is opened; a different slot gets the current store
				// copied to it first; the same slot is opened as it is.
				byte slot = (byte) (command - 8);
				if (settings[slot + 1] != 1
						|| askConfirm("你确定要覆盖原来的记录吗?", (byte) 0, (byte) 1, true, true, true) != 1) {
					try {
						if (currentSlot == -1) {
							RecordStoreHelper.openWithCount("slot" + slot, 2);
						} else if (currentSlot != slot) {
							RecordStoreHelper.copyStore("slot" + currentSlot, "slot" + slot);
						} else {
							RecordStoreHelper.openWithRecords("slot" + slot, 2, null);
						}

						// The layout of record 1 must match what loadSlot reads, field by field
						// and in the same order.
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
						dataOutputStream.writeByte(1);
						dataOutputStream.writeByte(mapId);

						for (int i = 0; i < flags.length; i++) {
							dataOutputStream.writeByte(flags[i]);
						}

						for (int i = 0; i < 128; i++) {
							dataOutputStream.writeInt(itemCounts[i]);
						}

						for (int i = 0; i < equipSlots.length; i++) {
							dataOutputStream.writeByte(equipSlots[i]);
						}

						dataOutputStream.writeByte(memberCount);

						for (int i = 0; i < memberCount; i++) {
							dataOutputStream.writeByte(memberSlots[i]);
						}

						if (boxItems == null) {
							dataOutputStream.writeByte(0);
						} else {
							// Converted so that counts from 128 to 255 still fit the signed byte
							// that loadSlot reads back unsigned.
							dataOutputStream.writeByte(ByteUtil.toSigned(boxItems.length));

							for (int i = 0; i < boxItems.length; i++) {
								dataOutputStream.writeInt(boxItems[i]);
							}
						}

						RecordStoreHelper.writeRecord(byteArrayOutputStream.toByteArray(), 1);

						// Each member goes to record 2 + its actor id. Members waiting in
						// tempMembers are written too, so a later recruitMember can read them from
						// the save.
						for (int i = 0; i < memberCount; i++) {
							ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
							DataOutputStream dataOutputStream2 = new DataOutputStream(byteArrayOutputStream2);
							players[i].writeTo(dataOutputStream2);
							RecordStoreHelper.writeRecord(byteArrayOutputStream2.toByteArray(), 2 + players[i].id);
						}

						if (tempMembers != null) {
							Enumeration enumeration = tempMembers.elements();

							while (enumeration.hasMoreElements()) {
								Actor actor = (SpecialUnit) enumeration.nextElement();
								ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
								actor.writeTo(new DataOutputStream(byteArrayOutputStream2));
								RecordStoreHelper.writeRecord(byteArrayOutputStream2.toByteArray(), 2 + actor.id);
							}
						}

						RecordStoreHelper.close();
						// Marks the slot used, then names it with the local time in the form
						// "h:m:s year-month-day" without zero padding; minute 5 shows as ":5".
						// Calendar fields 2 and 5 are MONTH (counted from 0) and DAY_OF_MONTH.
						settings[slot + 1] = 1;
						RecordStoreHelper.openWithRecords("examplestudio_arpg002", 1, null);
						TimeZone timeZone = TimeZone.getDefault();
						Calendar calendar = Calendar.getInstance(timeZone);
						String year = String.valueOf(calendar.get(1));
						String month = String.valueOf(calendar.get(2) + 1);
						String day = String.valueOf(calendar.get(5));
						String hour = String.valueOf(calendar.get(11));
						String minute = String.valueOf(calendar.get(12));
						String second = String.valueOf(calendar.get(13));
						String time = hour + ":" + minute + ":" + second + " ";
						if (calendar.get(2) + 1 <= 9 && calendar.get(5) <= 9) {
							time = time + year + "-" + month + "-" + day;
						} else if (calendar.get(2) + 1 > 9 && calendar.get(5) > 9) {
							time = time + year + "-" + month + "-" + day;
						} else if (calendar.get(2) + 1 <= 9 && calendar.get(5) > 9) {
							time = time + year + "-" + month + "-" + day;
						} else if (calendar.get(2) + 1 > 9 && calendar.get(5) <= 9) {
							time = time + year + "-" + month + "-" + day;
						}

						slotNames[slot] = time;
						saveGlobalData();
						RecordStoreHelper.close();
						askConfirm("记录已经保存!", (byte) 0, (byte) -1, true, true, true);
						currentSlot = slot;
					} catch (Exception e) {
						RecordStoreHelper.close();
						e.printStackTrace();
					}
				}

				// Runs whether or not the save went ahead.
				if (tempMembers != null) {
					tempMembers.clear();
					tempMembers = null;
				}

				return;
			case 11:
			case 12:
			case 13:
				// Loads slot command - 11, and only if that slot is marked used. It fades out,
				// pops both menus, nulls players and boxItems so startNewGame rebuilds them from
				// the slot, releases map resources and zeroes the inventory before loadSlot
				// refills it.
				byte slotIndex = (byte) (command - 11);
				if (settings[slotIndex + 1] != 1) {
					return;
				}

				this.runIntro(graphics);
				canvasHost.popWidget();
				canvasHost.popWidget();
				players = null;
				boxItems = null;
				this.releaseResources();

				for (int i = 0; i < 128; i++) {
					itemCounts[i] = 0;
				}

				currentSlot = slotIndex;
				loadSlot(slotIndex);
				startNewGame(startMapId);
				canvasHost.setSoftKeys((byte) 3, (byte) -1);
				if (tempMembers != null) {
					tempMembers.clear();
					tempMembers = null;
				}

				return;
			// The menu shows id 14 while sound is on, so picking it turns sound off, and id 15
			// does the opposite.
			case 14:
				setSoundOn((byte) 0);
				return;
			case 15:
				setSoundOn((byte) 1);
				return;
			// After a speed change the hero's animation is reset and the camera is re-centred,
			// because updateCamera rounds the edge offsets to moveSpeed.
			case 16:
				setMoveSpeed((byte) 2);
				players[0].resetAnimation();
				this.updateCamera(players[0], 0);
				return;
			case 17:
				setMoveSpeed((byte) 1);
				players[0].resetAnimation();
				this.updateCamera(players[0], 0);
				return;
			case 32:
			case 33:
			case 34:
			case 35:
				return;
			// Purchase flow used by ids 36 to 43, each with its own channel. Sending needs 2 /
			// smsPrice messages, and TimeStore.getTimeDelta gives the number still to send, so
			// extraCost is how many were already sent. After each successful send the running
			// total is stored, so an interrupted purchase resumes; finishing stores 0 and grants
			// the reward. A failed send offers a retry that does not count, and declining the
			// prompt opens the service menu instead. This channel's reward raises counter 36,
			// which then hides the offer.
			case 36:
				int doubleExpCost = 2 / smsPrice;
				int count1 = TimeStore.getTimeDelta(10, doubleExpCost);
				int extraCost = doubleExpCost - count1;
				if (askConfirm(6, "是否觉得升级慢呢？连续发送" + count1 + "条短信("
						+ smsPrice + "元/条，不含通信费)" + "开通双倍经验后，将满足您的快速冲级欲望，是否付费？"
						+ suffixText, (byte) 0, (byte) 1, false) == 0) {
					int sent = 0;
					while (sent < count1) {
						byte code = new NetworkConfig((GameMIDlet) canvasHost.getMidlet()).connect((byte) 10,
								(byte) 1);
						if (code != 0) {
							if (askConfirm("发送失败，是否再试试？", (byte) 0, (byte) 1, true, true,
									false) == 0) {
								continue;
							}
							break;
						}
						sent++;
						if (sent == count1) {
							this.incrementCounter((byte) 36);
							askConfirm("付费成功，所有角色双倍经验功能已经开通！注意保持进度！！！", (byte) 0, (byte) 1,
									true, true, false);
							TimeStore.saveTime(10, 0);
						} else {
							TimeStore.saveTime(10, extraCost + sent);
							if (askConfirm("发送成功！还需发送" + (count1 - sent) + "条短信(" + smsPrice
									+ "元/条，不含通信费)，是否继续？", (byte) 0, (byte) 1, true, true,
									false) != 0) {
								return;
							}
						}
					}
				} else {
					this.showServicePrompt();
				}

				return;
			// Same flow on channel 11; the reward is 50 of item 120, the item useEquipItem spends
			// to open the save menu.
			case 37:
				doubleExpCost = 2 / smsPrice;
				count1 = TimeStore.getTimeDelta(11, doubleExpCost);
				extraCost = doubleExpCost - count1;
				int count = count1;
				if (askConfirm(6, "想在任意位置保存游戏吗？连续发送" + count + "条短信(" + smsPrice
						+ "元/条，不含通信费)" + "您将获得50个刻录光盘，使用它可在任意位置保存游戏！"
						+ suffixText, (byte) 0, (byte) 1, false) == 0) {
					int sent = 0;
					while (sent < count) {
						byte result = new NetworkConfig((GameMIDlet) canvasHost.getMidlet()).connect((byte) 11,
								(byte) 1);
						if (result != 0) {
							if (askConfirm("发送失败，是否再试试？", (byte) 0, (byte) 1, true, true,
									false) == 0) {
								continue;
							}
							break;
						}
						sent++;
						if (sent == count) {
							this.addItemCount(120, 50);
							askConfirm("付费成功，你获得50个刻录光盘！注意保存进度！！！", (byte) 0, (byte) 1, true, true,
									false);
							TimeStore.saveTime(11, 0);
						} else {
							TimeStore.saveTime(11, extraCost + sent);
							if (askConfirm("发送成功！还需发送" + (count - sent) + "条短信(" + smsPrice
									+ "元/条，不含通信费)，是否继续？", (byte) 0, (byte) 1, true, true,
									false) != 0) {
								return;
							}
						}
					}
				} else {
					this.showServicePrompt();
				}

				return;
			// Same flow on channel 12; the reward is 100 of item 21.
			case 38:
				doubleExpCost = 2 / smsPrice;
				count1 = TimeStore.getTimeDelta(12, doubleExpCost);
				extraCost = doubleExpCost - count1;
				count = count1;
				if (askConfirm(6, "连续发送" + count + "条短信(" + smsPrice + "元/条，不含通信费)"
						+ "您将获得100个倚天宝石！" + suffixText, (byte) 0, (byte) 1, false) == 0) {
					int sent = 0;
					while (sent < count) {
						byte result = new NetworkConfig((GameMIDlet) canvasHost.getMidlet()).connect((byte) 12,
								(byte) 1);
						if (result != 0) {
							if (askConfirm("发送失败，是否再试试？", (byte) 0, (byte) 1, true, true,
									false) == 0) {
								continue;
							}
							break;
						}
						sent++;
						if (sent == count) {
							this.addItemCount(21, 100);
							askConfirm("付费成功，你获得100个倚天宝石！注意保持进度！！！", (byte) 0, (byte) 1, true, true,
									false);
							TimeStore.saveTime(12, 0);
						} else {
							TimeStore.saveTime(12, extraCost + sent);
							if (askConfirm("发送成功！还需发送" + (count - sent) + "条短信(" + smsPrice
									+ "元/条，不含通信费)，是否继续？", (byte) 0, (byte) 1, true, true,
									false) != 0) {
								return;
							}
						}
					}
				} else {
					this.showServicePrompt();
				}

				return;
			// Same flow on channel 13; the reward is 100 of item 22.
			case 39:
				doubleExpCost = 2 / smsPrice;
				count1 = TimeStore.getTimeDelta(13, doubleExpCost);
				extraCost = doubleExpCost - count1;
				count = count1;
				if (askConfirm(6, "连续发送" + count + "条短信(" + smsPrice + "元/条，不含通信费)"
						+ "您将获得100个屠龙宝石！" + suffixText, (byte) 0, (byte) 1, false) == 0) {
					int sent = 0;
					while (sent < count) {
						byte result = new NetworkConfig((GameMIDlet) canvasHost.getMidlet()).connect((byte) 13,
								(byte) 1);
						if (result != 0) {
							if (askConfirm("发送失败，是否再试试？", (byte) 0, (byte) 1, true, true,
									false) == 0) {
								continue;
							}
							break;
						}
						sent++;
						if (sent == count) {
							this.addItemCount(22, 100);
							askConfirm("付费成功，你获得100个屠龙宝石！注意保持进度！！！", (byte) 0, (byte) 1, true, true,
									false);
							TimeStore.saveTime(13, 0);
						} else {
							TimeStore.saveTime(13, extraCost + sent);
							if (askConfirm("发送成功！还需发送" + (count - sent) + "条短信(" + smsPrice
									+ "元/条，不含通信费)，是否继续？", (byte) 0, (byte) 1, true, true,
									false) != 0) {
								return;
							}
						}
					}
				} else {
					this.showServicePrompt();
				}

				return;
			// Same flow on channel 14; the reward is three levels for member 0, capped by
			// gainLevels at 30.
			case 40:
				doubleExpCost = 2 / smsPrice;
				count1 = TimeStore.getTimeDelta(14, doubleExpCost);
				extraCost = doubleExpCost - count1;
				count = count1;
				if (askConfirm(6, "升级太慢吗？连续发送" + count + "条短信(" + smsPrice + "元/条，不含通信费)"
						+ "，你的人物等级将连升3级！" + suffixText, (byte) 0, (byte) 1, false) == 0) {
					int sent = 0;
					while (sent < count) {
						byte result = new NetworkConfig((GameMIDlet) canvasHost.getMidlet()).connect((byte) 14,
								(byte) 1);
						if (result != 0) {
							if (askConfirm("发送失败，是否再试试？", (byte) 0, (byte) 1, true, true,
									false) == 0) {
								continue;
							}
							break;
						}
						sent++;
						if (sent == count) {
							this.gainLevels((byte) 0, (byte) 3);
							askConfirm("付费成功，人物等级升到了" + players[0].level + "级！", (byte) 0, (byte) 1, true,
									true, false);
							TimeStore.saveTime(14, 0);
						} else {
							TimeStore.saveTime(14, extraCost + sent);
							if (askConfirm("发送成功！还需发送" + (count - sent) + "条短信(" + smsPrice
									+ "元/条，不含通信费)，是否继续？", (byte) 0, (byte) 1, true, true,
									false) != 0) {
								return;
							}
						}
					}
				} else {
					this.showServicePrompt();
				}

				return;
			// Same flow on channel 15; the reward raises counter 41, which hides this offer
			// afterwards.
			case 41:
				doubleExpCost = 2 / smsPrice;
				count1 = TimeStore.getTimeDelta(15, doubleExpCost);
				extraCost = doubleExpCost - count1;
				count = count1;
				if (askConfirm(6, "是否觉得物品掉落概率太小了？发送" + count + "条短信(" + smsPrice
						+ "元/条，不含通信费)" + "，您的钱包将鼓鼓的！" + suffixText, (byte) 0, (byte) 1, false) == 0) {
					int sent = 0;
					while (sent < count) {
						byte result = new NetworkConfig((GameMIDlet) canvasHost.getMidlet()).connect((byte) 15,
								(byte) 1);
						if (result != 0) {
							if (askConfirm("发送失败，是否再试试？", (byte) 0, (byte) 1, true, true,
									false) == 0) {
								continue;
							}
							break;
						}
						sent++;
						if (sent == count) {
							this.incrementCounter((byte) 41);
							askConfirm("付费成功，物品掉落概率翻倍了！注意保持进度！！！", (byte) 0, (byte) 1, true, true,
									false);
							TimeStore.saveTime(15, 0);
						} else {
							TimeStore.saveTime(15, extraCost + sent);
							if (askConfirm("发送成功！还需发送" + (count - sent) + "条短信(" + smsPrice
									+ "元/条，不含通信费)，是否继续？", (byte) 0, (byte) 1, true, true,
									false) != 0) {
								return;
							}
						}
					}
				} else {
					this.showServicePrompt();
				}

				return;
			// Same flow on channel 16; the reward adds 10000 to the money count in itemCounts[0].
			case 42:
				doubleExpCost = 2 / smsPrice;
				count1 = TimeStore.getTimeDelta(16, doubleExpCost);
				extraCost = doubleExpCost - count1;
				count = count1;
				if (askConfirm(6, "连续发送" + count + "条短信(" + smsPrice + "元/条，不含通信费)"
						+ "您将获得10000两游戏币！" + suffixText, (byte) 0, (byte) 1, false) == 0) {
					int sent = 0;
					while (sent < count) {
						byte result = new NetworkConfig((GameMIDlet) canvasHost.getMidlet()).connect((byte) 16,
								(byte) 1);
						if (result != 0) {
							if (askConfirm("发送失败，是否再试试？", (byte) 0, (byte) 1, true, true,
									false) == 0) {
								continue;
							}
							break;
						}
						sent++;
						if (sent == count) {
							itemCounts[0] += 10000;
							askConfirm("付费成功，你获得10000两游戏币！注意保持进度！！！", (byte) 0, (byte) 1, true, true,
									false);
							TimeStore.saveTime(16, 0);
						} else {
							TimeStore.saveTime(16, extraCost + sent);
							if (askConfirm("发送成功！还需发送" + (count - sent) + "条短信(" + smsPrice
									+ "元/条，不含通信费)，是否继续？", (byte) 0, (byte) 1, true, true,
									false) != 0) {
								return;
							}
						}
					}
				} else {
					this.showServicePrompt();
				}

				return;
			// Same flow on channel 17; the reward is one of item 121.
			case 43:
				doubleExpCost = 2 / smsPrice;
				count1 = TimeStore.getTimeDelta(17, doubleExpCost);
				extraCost = doubleExpCost - count1;
				count = count1;
				if (askConfirm(6, "是否觉得某些怪物烦人而不想去打呢？连续发送" + count + "条短信(" + smsPrice
						+ "元/条，不含通信费)" + "购买避怪戒指装备后，将满足您的需求！" + suffixText, (byte) 0, (byte) 1,
						false) == 0) {
					int sent = 0;
					while (sent < count) {
						byte result = new NetworkConfig((GameMIDlet) canvasHost.getMidlet()).connect((byte) 17,
								(byte) 1);
						if (result != 0) {
							if (askConfirm("发送失败，是否再试试？", (byte) 0, (byte) 1, true, true,
									false) == 0) {
								continue;
							}
							break;
						}
						sent++;
						if (sent == count) {
							this.addItemCount(121, 1);
							askConfirm("付费成功，获得避怪戒指一枚！注意保持进度！！！", (byte) 0, (byte) 1, true, true,
									false);
							TimeStore.saveTime(17, 0);
						} else {
							TimeStore.saveTime(17, extraCost + sent);
							if (askConfirm("发送成功！还需发送" + (count - sent) + "条短信(" + smsPrice
									+ "元/条，不含通信费)，是否继续？", (byte) 0, (byte) 1, true, true,
									false) != 0) {
								return;
							}
						}
					}
				} else {
					this.showServicePrompt();
				}
		}

	}

	/**
	 * Forwards to the five-argument form with dialog kind 3. The result is 0 when the dialog
	 * returns true and 1 otherwise, so callers test against 0 for yes.
	 */
	private int askConfirm(String text, byte defaultOption, byte optionsMask, boolean styleFlag,
						   boolean layoutFlag, boolean rollMessage) {
		return this.askConfirm(3, text, (byte) 0, optionsMask, rollMessage);
	}

	private int askConfirm(int kind, String prompt, byte cancelValue, byte textOffsetX,
						   boolean rollMessage) {
		boolean result = TextDialog.runTextDialog(prompt, kind, cancelValue, textOffsetX, (byte) 0,
				canvasHost, rollMessage);
		return result ? 0 : 1;
	}

	/**
	 * An interrupted sleep is printed and ignored.
	 */
	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * For the shop, this event triggers a trade; the status screen ignores it.
	 */
	public final void onPrevious(Widget currentWidget) {
		if (currentWidget != statusScreen) {
			if (currentWidget == shopMenu) {
				shopMenu.trade();
			} else if (currentWidget == null) {
				int selectedId = ((OptionList) null).getSelectedValue();
				this.pendingTarget = Actor.findById(selectedId);
				if (this.pendingTarget != null) {
					this.hasPendingMove = true;
					byte[] freeTile = this.nearestFreeTile(this.players[0], (byte) this.players[0].tileX,
							(byte) this.players[0].tileY, (byte) this.pendingTarget.tileX,
							(byte) this.pendingTarget.tileY);
					if (freeTile[0] != -1) {
						this.players[0].planPath(freeTile[0], freeTile[1]);
					}
				}

				this.optionMenu = null;
				canvasHost.popWidget();
			}
		}
	}

	/**
	 * Drops the hero's cached sprite entries so that initAnimationsDefault rebuilds them with the
	 * newly loaded weapon image.
	 */
	private static void clearRoleSprites() {
		Sprite.removeLoadedSprite("r_0");

		for (int i = 0; i < 16; i += 4) {
			Sprite.removeSprite("r0_0");
			Sprite.removeSprite("r0_1");
			Sprite.removeSprite("r0_2");
			Sprite.removeSprite("r0_3");
		}

	}

	/**
	 * Closing the status screen applies equipment changes: if slot 0 holds an item, its image
	 * /sword/<id> is stored as "j0" and the hero's animations are rebuilt, and then the map fades
	 * back in. Closing the shop also ends the conversation with the NPC.
	 */
	public final void onNext(Widget currentWidget) {
		if (currentWidget == statusScreen) {
			if (equipChanged) {
				equipChanged = false;
				if (equipSlots[0] != 0) {
					Sprite.putImage("j0", ImageLoader.loadImage("/sword/" + equipSlots[0]));
					clearRoleSprites();
					players[0].initAnimationsDefault();
				}
			}

			statusScreen = null;
			canvasHost.popWidget();
			this.runTransition(graphics, false);
		} else if (currentWidget == shopMenu) {
			shopMenu = null;
			canvasHost.popWidget();
			this.clearNpcOwner();
		} else if (currentWidget == null) {
			this.optionMenu = null;
			canvasHost.popWidget();
		}
	}

	/**
	 * Widgets other than scrolling text boxes treat select the same as onPrevious.
	 */
	public final void onSelect(Widget currentWidget) {
		if (!(currentWidget instanceof ScrollingTextBox)) {
			onPrevious(currentWidget);
		}
	}

	public final void onShow() {
		canvasHost.setSoftKeys((byte) 3, (byte) -1);
	}

	public final void onHide() {
		this.releaseResources();
		if (tempMembers != null) {
			tempMembers.clear();
			tempMembers = null;
		}

	}

	/**
	 * Frees the current map. It fades the music, clears the sprite cache, cuts each actor's
	 * animation references, empties the actor registry and the rules, then drops the map's tile
	 * arrays and the map itself. Afterwards map is null, so nothing may paint until startNewGame
	 * runs; reloadSprites tells that call to rebuild the hero.
	 */
	private void releaseResources() {
		MidiPlayer.fadeOut(100);
		Sprite.clearCache();
		reloadSprites = true;
		Enumeration enumeration = Actor.unitsById.elements();

		while (enumeration.hasMoreElements()) {
			Actor actor = (Actor) enumeration.nextElement();
			actor.currentAnim = null;
			if (actor.animations != null) {
				for (int i = 0; i < actor.animations.length; i++) {
					actor.animations[i] = null;
				}

				actor.animations = null;
			}
		}

		Actor.clearAll();
		RuleLoader.clear();
		map.tileImages = null;
		map.cells = null;
		map.animFrames = null;
		map.animInfo = null;
		System.gc();
		map = null;
		this.numberImage = null;
		System.gc();
	}

	/**
	 * Appends owned items (count not zero) whose Equipment entry has the given type, in item-id
	 * order; type -1 accepts every type. Ids with no Equipment entry are skipped, and a null
	 * vector argument gets a new one.
	 */
	final Vector getItemsOfType(Vector itemIdsArg, byte type) {
		Vector result = itemIdsArg != null ? itemIdsArg : new Vector();

		for (int itemId = 0; itemId < 128; itemId++) {
			if (itemCounts[itemId] != 0) {
				Equipment equipment = Equipment.find((byte) itemId);
				if (equipment != null && (equipment.type == type || type == -1)) {
					result.addElement(equipment);
				}
			}
		}

		return result;
	}

	/**
	 * Always acts on the leader. A type 0 item uses bonusHp for an HP gain and bonusDefense for an
	 * MP gain, then costs one item. Types 1 to 3 are equipped only when the leader meets the
	 * item's requirement. Item 120 is checked only when the type is none of 0 to 3; it is spent
	 * and opens the save menu.
	 */
	final void useEquipItem(byte slot, byte itemId) {
		Equipment equipment = Equipment.find(itemId);
		SpecialUnit specialUnit = players[0];
		activeMember = 0;
		if (equipment.type == 0) {
			if (equipment.bonusHp != 0) {
				showHpGain(equipment.bonusHp);
			}

			if (equipment.bonusDefense != 0) {
				showMpGain(equipment.bonusDefense);
			}

			useItemCount(itemId, 1);
		} else if (equipment.type == 1 || equipment.type == 3 || equipment.type == 2) {
			if (equipment.meetsRequirement(specialUnit)) {
				this.equipItem(specialUnit.id, itemId);
				askConfirm(specialUnit.name + "已经装备了" + equipment.name, (byte) 0, (byte) -1, true, true, true);
			} else {
				askConfirm(specialUnit.name + "没有达到装备" + equipment.name + "的条件！", (byte) 0, (byte) -1, false,
						false, true);
			}
		} else if (equipment.itemId == 120) {
			useItemCount(itemId, 1);
			this.showSaveMenu();
		}

	}

	/**
	 * Blocking walk. The path is built with PathFinder when none is passed in, and entries equal
	 * to the actor's current tile are skipped. For each step, frames run every 20 ms until the
	 * actor's state returns to 0; scrollCamera also calls tryStep on each frame. The actor ends
	 * idle.
	 */
	private void moveAlongPath(byte[][] pathArg, Actor actor, byte targetX, byte targetY, Vector pathVector, boolean scrollCamera) {
		if (pathVector == null) {
			PathFinder pathFinder = new PathFinder((byte) map.widthTiles, (byte) map.heightTiles, map.cells, this);
			pathVector = pathFinder.buildPath(null, (byte) actor.tileX, (byte) actor.tileY, targetX, targetY);
		}

		int posCount = pathVector.size();

		for (int i = 0; i < posCount; i++) {
			byte[] posCoords = (byte[]) pathVector.elementAt(i);
			if (posCoords[0] != actor.tileX || posCoords[1] != actor.tileY) {
				actor.beginWalk(directionTo((byte) actor.tileX, (byte) actor.tileY, posCoords[0], posCoords[1]));

				while (actor.state != 0) {
					sleep(20L);
					if (scrollCamera) {
						actor.tryStep();
					}

					actor.update();
					this.onPaint(graphics);
					canvasHost.flushGraphics();
				}
			}
		}

		actor.state = 0;
		actor.resetIdleAnim();
		sleep(20L);
	}

	/**
	 * Returns 0 for up (y decreasing), 1 for down, 2 for left and 3 for right. A diagonal gives 0,
	 * and the same tile gives 1, because y1 > dy is false.
	 */
	static int directionTo(int x1, int y1, int dx, int dy) {
		if (x1 == dx) {
			return y1 > dy ? 0 : 1;
		} else if (y1 == dy) {
			return x1 > dx ? 2 : 3;
		} else {
			return 0;
		}
	}

	/**
	 * The menu is three quarters of the screen wide, and its item count includes a title row. The
	 * selection feeds straight back into onMenuSelected, so submenus nest through recursion.
	 */
	private void showOptionMenu(int[] optionIds, String title) {
		String[] labels = labelsFor(optionIds);
		int itemCount = labels.length + (title != null ? 1 : 0);
		OptionList menu = new OptionList((scrWidth >> 1) + (scrWidth >> 2), itemCount, title, labels, null,
				optionIds, canvasHost);
		menu.setHotkeys((byte) 0, (byte) 1);
		int selectedId = OptionList.runOptionSelect(true, menu, canvasHost);
		this.onMenuSelected((byte) selectedId);
	}

	/**
	 * Offers the three slot labels under command ids 8 to 10.
	 */
	final void showSaveMenu() {
		String[] options = new String[] {
				slotNames[0], slotNames[1], slotNames[2]
		};
		int[] optionIds = new int[] {
				8, 9, 10
		};
		OptionList menu = new OptionList((scrWidth >> 1) + (scrWidth >> 2), options.length + 1, this.menuLabels[4],
				options, null, optionIds, canvasHost);
		menu.setHotkeys((byte) 0, (byte) 1);
		int id = OptionList.runOptionSelect(true, menu, canvasHost);
		this.onMenuSelected((byte) id);
	}

	/**
	 * Offers the three slot labels under command ids 11 to 13; unused slots are ignored once
	 * chosen.
	 */
	final void showLoadMenu() {
		String[] saveNames = new String[] {
				slotNames[0], slotNames[1], slotNames[2]
		};
		int[] optionIds = new int[] {
				11, 12, 13
		};
		OptionList menu = new OptionList((scrWidth >> 1) + (scrWidth >> 2), saveNames.length + 1, this.menuLabels[5],
				saveNames, null, optionIds, canvasHost);
		menu.setHotkeys((byte) 0, (byte) 1);
		int id = OptionList.runOptionSelect(true, menu, canvasHost);
		this.onMenuSelected((byte) id);
	}

	/**
	 * Each entry shows the command that toggles the current setting: 14 while sound is on, and 17
	 * while the speed setting is 2.
	 */
	final void showSettingsMenu() {
		int[] optionIds = new int[] {
				isSoundOn() ? 14 : 15, isSpeedBoosted() ? 17 : 16
		};
		String[] labels = labelsFor(optionIds);
		OptionList menu = new OptionList((scrWidth >> 1) + (scrWidth >> 2), labels.length + 1, this.menuLabels[6],
				labels, null, optionIds, canvasHost);
		menu.setHotkeys((byte) 0, (byte) 1);
		int selected = OptionList.runOptionSelect(true, menu, canvasHost);
		this.onMenuSelected((byte) selected);
	}

	/**
	 * Only the first entry of the actor's drops is granted.
	 */
	final void collectDrop(Actor actor) {
		Equipment equipment = Equipment.find(actor.drops[0]);
		itemCounts[equipment.itemId]++;
		this.showMessage("获得" + equipment.name);
	}

	/**
	 * Takes the first unused id counting down from -4 and uses sprite 10 + the equipment type. The
	 * chest's single drop is the item collectDrop later grants.
	 */
	static void spawnChest(int chestX, int chestY, Equipment equipment) {
		int id = -4;

		while (Actor.findById(id) != null) {
			id--;
		}

		TurnHero specialTile = new TurnHero("宝箱", (byte) id, (byte) (10 + equipment.type), (byte) chestX, (byte) chestY, (byte) 0,
				false, true);
		specialTile.drops = new byte[] {
				equipment.itemId
		};
		Actor.register(specialTile);
	}

	/**
	 * Maps purchase command ids onto the saved flag area: 36 maps to flags[128] and 41 to
	 * flags[133].
	 */
	private void incrementCounter(byte index) {
		flags[index + 128 - 36]++;
	}

	final byte getCounter(byte counterId) {
		return flags[counterId + 128 - 36];
	}

	/**
	 * Offers 36 and 41 only while their counters are zero, and 37 to 40 and 42 always.
	 */
	private void showServicePrompt() {
		Vector visibleOptions = new Vector();
		if (this.getCounter((byte) 36) == 0) {
			visibleOptions.addElement(new Byte((byte) 36));
		}

		visibleOptions.addElement(new Byte((byte) 37));
		visibleOptions.addElement(new Byte((byte) 38));
		visibleOptions.addElement(new Byte((byte) 39));
		visibleOptions.addElement(new Byte((byte) 40));
		if (this.getCounter((byte) 41) == 0) {
			visibleOptions.addElement(new Byte((byte) 41));
		}

		visibleOptions.addElement(new Byte((byte) 42));
		int[] visibleIds = new int[visibleOptions.size()];

		for (int i = 0; i < visibleIds.length; i++) {
			visibleIds[i] = ((Byte) visibleOptions.elementAt(i)).byteValue();
		}

		this.showOptionMenu(visibleIds, "增值服务");
	}

	/**
	 * False for an empty slot. Otherwise the skill is ready when its cooldown has run out and the
	 * hero's MP is at least skill.power.
	 */
	final boolean isSkillReady(int slot) {
		byte skillId = players[0].equipped[slot];
		if (skillId == 0) {
			return false;
		} else {
			Skill skill = Skill.find(skillId);
			return this.cooldownEnds[slot] == 0L && players[0].mp >= skill.power;
		}
	}

	final boolean isBoostReady() {
		return this.cooldownEnds[4] == 0L;
	}

	final boolean isSecondBoostReady() {
		return this.cooldownEnds[5] == 0L;
	}

	/**
	 * Taps in the bottom 48 pixels map to six equal columns that press the key codes for '*', '1',
	 * '3', '7', '9' and '#'. On a 240-wide screen, x = 100 falls in column 2, which gives '3'. A
	 * tap near the right edge just above the bar presses 64, which opens the service menu. Other
	 * taps return false.
	 */
	public final boolean onPointer(int x, int y) {
		if (y > scrHeight - 48) {
			int key = x / (scrWidth / 6);
			if (key == 0) {
				canvasHost.pressKey(42);
			} else if (key == 1) {
				canvasHost.pressKey(49);
			} else if (key == 2) {
				canvasHost.pressKey(51);
			} else if (key == 3) {
				canvasHost.pressKey(55);
			} else if (key == 4) {
				canvasHost.pressKey(57);
			} else if (key == 5) {
				canvasHost.pressKey(35);
			}

			return true;
		} else if (x > scrWidth - 30 && y > scrHeight - 78) {
			canvasHost.pressKey(64);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Handles one input step. Cooldowns are recomputed only here, as the cooldown minus the time
	 * since it started: a 3000 ms cooldown started 1200 ms ago leaves 1800. Then the key acts: 32
	 * opens the status screen, 64 the service menu, and anything else goes to the hero, whose
	 * state 10 instead continues a step. After that, actors update, rule group 2 runs, a pending
	 * approach is settled, the screen is painted and due respawns are registered.
	 */
	public final void onKeyPressed(int keyCode) {
		for (int i = 0; i < 4; i++) {
			byte skillId = this.players[0].equipped[i];
			if (skillId != 0) {
				long cooldownEnd = this.cooldownEnds[i];
				if (cooldownEnd != 0L) {
					Skill skill = Skill.find(skillId);
					// Reads cooldown and cooldownStarts together, so each start must be set when a
					// skill is used.
					this.cooldownEnds[i] = skill.cooldown - (System.currentTimeMillis() - this.cooldownStarts[i]);
					if (this.cooldownEnds[i] < 0L) {
						this.cooldownEnds[i] = 0L;
					}
				}
			}
		}

		if (this.cooldownEnds[4] != 0L) {
			this.cooldownEnds[4] = 3000L - (System.currentTimeMillis() - this.cooldownStarts[4]);
			if (this.cooldownEnds[4] < 0L) {
				this.cooldownEnds[4] = 0L;
			}
		}

		if (this.cooldownEnds[5] != 0L) {
			this.cooldownEnds[5] = 3000L - (System.currentTimeMillis() - this.cooldownStarts[5]);
			if (this.cooldownEnds[5] < 0L) {
				this.cooldownEnds[5] = 0L;
			}
		}

		if (keyCode == 32) {
			statusScreen = new HeroStatusScreen(this, canvasHost, scrWidth, scrHeight);
			runIntro(graphics);
			canvasHost.setWidget(statusScreen);
			statusScreen.showMenu();
		} else if (keyCode == 64) {
			showServicePrompt();
		} else {
			SpecialUnit hero = this.players[0];

			if (hero.state == 10) {
				hero.tryStep();
			} else {
				hero.handleKey(keyCode);
			}
		}

		Actor.updateAll();
		RuleLoader.runGroup((byte) 2);
		// The queued approach finishes only when the path is done. Talk rules (RuleLoader.runGroup(1))
		// run only for non-enemy targets (unitType != 2). While still walking, the path is
		// re-planned in case the target moved.
		if (this.hasPendingMove && this.players[0].state == 0) {
			if (this.players[0].moveQueue.isEmpty()) {
				this.players[0].setFacing(
						directionTo(this.players[0].tileX, this.players[0].tileY, this.pendingTarget.tileX, this.pendingTarget.tileY));
				if (this.pendingTarget.unitType == 2) {
					this.hasPendingMove = false;
					this.pendingTarget = null;
				} else {
					RuleLoader.runGroup((byte) 1);

					this.hasPendingMove = false;
					this.pendingTarget = null;
				}
			} else {
				byte[] freeTile = this.nearestFreeTile(this.players[0], (byte) this.players[0].tileX,
						(byte) this.players[0].tileY, (byte) this.pendingTarget.tileX, (byte) this.pendingTarget.tileY);
				if (freeTile[0] != -1) {
					this.players[0].planPath(freeTile[0], freeTile[1]);
				}
			}
		}

		this.onPaint(graphics);
		// State 60 leads to the game-over sequence.
		if (this.players[0].state == 60) {
			this.showGameOver();
		}

		// Removal shifts later entries down, so the index stays the same and the size shrinks; an
		// actor whose id is already registered is dropped without being added again.
		int size = this.pendingObjects.size();
		int index = 0;

		while (index < size) {
			Actor pendingObject = (Actor) this.pendingObjects.elementAt(index);
			if (System.currentTimeMillis() - pendingObject.deathTime >= pendingObject.respawnDelay) {
				if (Actor.findById(pendingObject.id) == null) {
					Actor.register(pendingObject);
				}

				this.pendingObjects.removeElementAt(index);
				size--;
				continue;
			}

			index++;
		}

	}

	/**
	 * Places the effect 8 pixels right of and below the actor's pixel position.
	 */
	final void addEffect(Actor actor, Skill skill) {
		skill.x = actor.pixelX + 8;
		skill.y = actor.pixelY + 8;
		this.effectList.addElement(skill);
	}

	/**
	 * Draws the frame in layers. First the screen is cleared; when renderMode is 0, flat tiles
	 * (height 16) are drawn, and then the rows are drawn again from the top, two rows further
	 * down, with tall tiles, then units, and the hero last in its row. Tile animations advance
	 * every 500 ms. The HUD follows: status bar, target frame, experience bar, skill and
	 * quick-item icons, the message box, skill effects and the tap icon. A cell value with its low
	 * seven bits equal to 127 is empty, and anchor 20 is TOP|LEFT.
	 */
	public final void onPaint(Graphics gc) {
		gc.setColor(0);
		gc.fillRect(0, 0, scrWidth, scrHeight);
		if (this.renderMode == 0) {
			TileMap tileMap = map;
			Graphics g = gc;
			int endRow = tileMap.startY + tileMap.cellHeight;
			if (endRow > tileMap.heightTiles) {
				endRow = tileMap.heightTiles;
			}

			int endCol = tileMap.startX + tileMap.cellWidth;
			if (endCol > tileMap.widthTiles) {
				endCol = tileMap.widthTiles;
			}

			int drawY = tileMap.offsetY + 16;
			int row = tileMap.startY;
			Actor rendered = null;

			// ground tiles first
			while (row < endRow) {
				if (row >= 0) {
					int col = tileMap.startX;
					int drawX = tileMap.offsetX;

					while (col < endCol) {
						int index;
						if (col >= 0 && (index = tileMap.cells[row][col] & 127) != 127
								&& tileMap.tileHeights[index] == 16) {
							g.drawImage(tileMap.tileImages[index], drawX, drawY - 16, 20);
						}

						++col;
						drawX += 16;
					}
				}

				++row;
				drawY += 16;
			}

			// tall tiles and units row by row, the player drawn last in its row
			row = tileMap.startY;
			// The extra two rows let tall tiles and units whose base lies below the view still
			// reach into it.
			int bottomLimit = endRow + 2 > tileMap.heightTiles ? tileMap.heightTiles : endRow + 2;
			drawY = tileMap.offsetY + 16;

			while (row < bottomLimit) {
				if (row >= 0) {
					int col = tileMap.startX;
					int drawX = tileMap.offsetX;

					while (col < endCol) {
						int index;
						if (col >= 0 && (index = tileMap.cells[row][col] & 127) != 127
								&& tileMap.tileHeights[index] > 16) {
							g.drawImage(tileMap.tileImages[index], drawX, drawY - tileMap.tileHeights[index], 20);
						}

						++col;
						drawX += 16;
					}

					for (int unitCol = tileMap.startX; unitCol < endCol; ++unitCol) {
						Actor actor;
						if (unitCol >= 0 && (actor = Actor.unitGrid[row][unitCol]) != null && actor.visible) {
							if (actor.unitType == 0) {
								rendered = actor;
							} else {
								actor.draw(g);
							}
						}
					}

					if (rendered != null) {
						rendered.draw(g);
						rendered = null;
					}
				}

				++row;
				drawY += 16;
			}

			long now;
			// Each animated tile cycles through its frames, with animInfo[i] holding the current
			// frame, the frame count and the tile index it replaces.
			if (map.animFrames != null && (now = System.currentTimeMillis()) - map.lastTime >= 500L) {
				int count = map.animFrames.length;

				for (int i = 0; i < count; ++i) {
					byte frameNo = map.animInfo[i][0];
					map.tileImages[map.animInfo[i][2]] = map.animFrames[i][frameNo];
					byte nextFrame = (byte) (frameNo + 1);
					if (nextFrame >= map.animInfo[i][1]) {
						nextFrame = 0;
					}

					map.animInfo[i][0] = nextFrame;
				}

				map.lastTime = now;
			}
		}

		int hpLim = this.players[0].getMaxHp();
		int mpLim = this.players[0].getMaxMp();
		int infoY = 0;
		// With the hero in the top four rows, the status bar moves down to sit above the skill
		// bar.
		if (this.players[0].tileY < 4) {
			infoY = this.scrHeight - 48 - 32;
		}

		gc.drawImage(this.statusBar, 0, infoY, 20);
		// Bar widths scale to 95 pixels. HP 50 of 200 gives 95 * 50 * 1000 / 200 / 1000 = 23.
		drawBar(27, infoY + 13, 95 * this.players[0].hp * 1000 / hpLim / 1000, 3, 15833998, 16711680, gc);
		drawBar(27, infoY + 21, 95 * this.players[0].mp * 1000 / mpLim / 1000, 2, 9690111, 170, gc);
		drawNumbers(this.players[0].level + "", 137, infoY + 11, 0, 13, 17);
		if (this.players[0].attackTarget != null) {
			int targetHpLim = this.players[0].attackTarget.getMaxHp();
			int barH = ImageLoader.fontHeight + 12;
			Widget.drawFrame(this.scrWidth - 81, infoY + 1, 81, barH, gc);
			gc.setClip(0, 0, this.scrWidth, this.scrHeight);
			gc.setColor(16767074);
			gc.drawString(this.players[0].attackTarget.name, this.scrWidth - 40, infoY + 3, 17);
			drawBar(this.scrWidth - 71 - 5, infoY + barH - 5 - Widget.getBorderY(),
					71 * this.players[0].attackTarget.hp * 1000 / targetHpLim / 1000 - 2, 3, 15833998, 16711680, gc);
			// The target's frame stays up for 3000 ms after targetTime, then the target is
			// cleared.
			if (System.currentTimeMillis() - this.players[0].targetTime >= 3000L) {
				this.players[0].attackTarget = null;
			}
		}

		int skillBarY = this.scrHeight - 48;
		gc.drawImage(this.skillFrame, 0, skillBarY, 20);
		drawBar(2, skillBarY + 43, 236 * this.players[0].exp * 1000 / this.players[0].expForNextLevel() / 1000, 4,
				16773977, 14294276, gc);
		int skillX = 31;
		int skillY = skillBarY + 3;

		for (int i = 0; i < 4; i++) {
			byte skillId = this.players[0].equipped[i];
			Skill skill = Skill.find(skillId);
			if (skillId != 0 && this.players[0].mp >= skill.power) {
				// The gray icon is clipped to a width that matches the remaining cooldown out of
				// 37 pixels: 1500 ms left of 3000 gives 18. An empty slot, or MP below the skill's
				// power, shows it at the full 37.
				drawSkillSlot(skillX, skillY, (int) (this.cooldownEnds[i] * 10000L * 37 / skill.cooldown) / 10000, 35,
						i, gc);
			} else {
				drawSkillSlot(skillX, skillY, 37, 35, i, gc);
			}

			skillX += 47;
		}

		// Quick-item icons appear only while the bound item is owned. The gray overlay's height
		// follows the fixed 3000 ms item cooldown.
		if (itemCounts[settings[8]] != 0) {
			gc.setClip(0, 0, scrWidth, scrHeight);
			gc.drawImage(hpMpIcons[1], 0, this.scrHeight - 48 + 3, 20);
			if (this.cooldownEnds[4] != 0L) {
				int grayHeight = (int) (this.cooldownEnds[4] * 10000L * 37 / 3000L) / 10000;
				this.drawItemCooldown(0, this.scrHeight - 48 + 3, 26, grayHeight, 0, gc);
			}
		}

		if (itemCounts[settings[9]] != 0) {
			gc.setClip(0, 0, this.scrWidth, this.scrHeight);
			gc.drawImage(hpMpIcons[0], 214, this.scrHeight - 48 + 3, 20);
			if (this.cooldownEnds[5] != 0L) {
				int grayHeight = (int) (this.cooldownEnds[5] * 10000L * 37 / 3000L) / 10000;
				this.drawItemCooldown(214, this.scrHeight - 48 + 3, 26, grayHeight, 0, gc);
			}
		}

		gc.setClip(0, 0, scrWidth, scrHeight);
		if (this.messagesPending) {
			this.infoBox.draw(gc);
			this.messagesPending = this.infoBox.messages.size() > 0;
		}

		// Each effect advances one frame per owner.moveDelay, checks for hits on every advance,
		// and is reset and removed when it reaches its last frame. The index does not grow after a
		// removal.
		int effectIndex = 0;

		while (effectIndex < this.effectList.size()) {
			Skill fx = (Skill) this.effectList.elementAt(effectIndex);
			fx.draw(gc);
			long ts = System.currentTimeMillis();
			if (fx.lastUsed == 0L) {
				fx.lastUsed = ts;
			}

			if (ts - fx.lastUsed >= fx.owner.moveDelay) {
				this.applyEffect(fx);
				fx.lastUsed = ts;
				fx.effect.advanceFrame();
				if (fx.effect.currentFrame == fx.effect.frameCount) {
					fx.reset();
					this.effectList.removeElementAt(effectIndex);
					continue;
				}
			}

			++effectIndex;
		}

		// Anchor 40 is TOP|RIGHT, so the icon's right edge sits at the screen width.
		gc.drawImage(this.clickIcon, this.scrWidth, this.scrHeight - 48, 40);
	}

	/**
	 * Only skills owned by the hero (unitType 0) deal damage. They hit enemies (unitType 2) in the
	 * visible cells that are not in state 59 and pass hitTest.
	 */
	private void applyEffect(Skill skill) {
		if (skill.owner.unitType == 0) {
			for (int row = map.startY; row < map.startY + map.cellHeight && row < map.heightTiles; ++row) {
				for (int col = map.startX; col < map.startX + map.cellWidth && col < map.widthTiles; ++col) {
					Actor target = Actor.unitGrid[row][col];
					if (target != null && target.unitType == 2 && target.state != 59 && skill.hitTest(target)) {
						target.attack(this.players[0], skill);
					}
				}
			}
		}

	}

	/**
	 * Only the clip width changes, so a narrower width shows less of the gray icon.
	 */
	private void drawSkillSlot(int x, int y, int width, int height, int slotIndex, Graphics gc) {
		gc.setClip(x, y, width, 35);
		gc.drawImage(this.skillIcons[slotIndex], x, y, 20);
	}

	private void drawItemCooldown(int x, int y, int width, int height, int unused, Graphics gc) {
		gc.setClip(x, y, 26, height);
		gc.drawImage(this.hpMpGrayIcons[0], x, y, 20);
	}

	private static void drawBar(int x, int y, int width, int height, int borderColor, int fillColor, Graphics gc) {
		ImageLoader.drawGauge(borderColor, fillColor, x, y, width, height, 0, 0, false, gc);
	}

	/**
	 * Wraps the tip again only when its index changes and at least 5 s have passed since the last
	 * one; otherwise the cached lines are reused. Lines are drawn upward from the bottom. When
	 * total is not zero, a progress bar is drawn and the frame flushed: 30 of 60 on a 232-pixel
	 * bar fills 116 pixels.
	 */
	final void showTip(int tipIdx, int progress, int total) {
		if (tipIdx != this.lastTipIndex && System.currentTimeMillis() - this.lastTipTime >= 5000L) {
			Vector lines = new Vector();
			String[] tips = new String[] {
					"物品栏的血和果汁可以设置为星号快捷键使用", "物品栏的酒类可以设置为井号快捷键使用", "太极神功快捷键是数字键1", "七伤大法快捷键是数字键3",
					"九阳神功快捷键是数字键7", "乾坤大挪移快捷键是数字键9"
			};
			ImageLoader.wrapText(lines, tips[tipIdx], this.scrWidth - 4);
			this.tipLines = new String[lines.size()];

			for (int i = 0; i < this.tipLines.length; i++) {
				this.tipLines[i] = (String) lines.elementAt(i);
			}

			this.lastTipIndex = (byte) tipIdx;
			this.lastTipTime = System.currentTimeMillis();
		}

		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, this.scrWidth, this.scrHeight);
		int baseY = this.scrHeight - ImageLoader.fontHeight;
		int barWidth = this.scrWidth - 8;
		this.graphics.setColor(16777215);

		for (int i = this.tipLines.length - 1; i >= 0; i--) {
			this.graphics.drawString(this.tipLines[i], 4, baseY - 4, 36);
			baseY -= ImageLoader.fontHeight + 1;
		}

		if (total != 0) {
			baseY = this.scrHeight - ImageLoader.fontHeight;
			this.graphics.setColor(298556);
			this.graphics.fillRect(4, baseY, barWidth, 6);
			barWidth = progress * barWidth / total;
			this.graphics.setColor(13955732);
			this.graphics.fillRect(5, baseY + 1, barWidth - 2, 4);
			canvasHost.flushGraphics();
		}

	}

	/**
	 * Loads /num0.png when it is not cached and splits it into 13 equal cells: digits 0 to 9, then
	 * '/', '+' and '-'. Returns the x just past the last character.
	 */
	final int drawNumbers(String text, int startX, int startY, int unused1, int unused2, int align) {
		if (this.numberImage == null || this.numberCacheKey != 0) {
			byte cellsPerStrip = 13;
			byte stripIndex = 0;
			this.numberImage = ImageLoader.loadImage("/num" + stripIndex + ".png");
			this.digitWidth = this.numberImage.getWidth() / cellsPerStrip;
			this.digitHeight = this.numberImage.getHeight();
			this.numberCacheKey = stripIndex;
		}

		return drawNumberString(text, this.numberImage, startX, startY, this.digitWidth, this.digitHeight, align);
	}

	/**
	 * Each character is drawn by clipping to one cell and drawing the whole strip shifted left by
	 * that cell's offset. Align 17 centres the text and 24 right-aligns it, so "12" with 5-pixel
	 * digits centred at 137 starts at 132. A character outside the 13 reuses the previous cell.
	 */
	final int drawNumberString(String text, Image numberImage, int startX, int startY, int digitWidth, int digitHeight,
							   int align) {
		int col = startX;
		int length = text.length();
		int index = 0;
		if (align == 17) {
			col = startX - (length * digitWidth >> 1);
		} else if (align == 24) {
			col = startX - length * digitWidth;
		}

		for (int i = 0; i < length; i++) {
			char ch = text.charAt(i);
			if (ch >= '0' && ch <= '9') {
				index = (ch - 48) * digitWidth;
			} else if (ch == '/') {
				index = 10 * digitWidth;
			} else if (ch == '+') {
				index = 11 * digitWidth;
			} else if (ch == '-') {
				index = 12 * digitWidth;
			}

			this.graphics.setClip(col, startY, digitWidth, digitHeight);
			this.graphics.drawImage(numberImage, col - index, startY, 20);
			col += digitWidth;
		}

		this.graphics.setClip(0, 0, this.scrWidth, this.scrHeight);
		return col;
	}

	/**
	 * Blocking fade-out in frames of at least 20 ms. Black rectangles grow from the centres of a 6
	 * by 9 grid over the live scene until they cover it. The phase and tick count are reset at the
	 * end, so the next fade starts from phase 0.
	 */
	private void runIntro(Graphics gc) {
		while (transitionPhase < 3) {
			long frameStart = System.currentTimeMillis();
			Actor.updateAll();
			this.onPaint(gc);
			switch (transitionPhase) {
				case 0:
					transitionTicks = 0;
					transitionPhase = 1;
					break;
				case 1:
					if (drawTransitionFrame(gc, this.scrWidth, this.scrHeight, 9, 6, 0, 20, true)) {
						transitionPhase = 3;
						transitionTicks = 0;
						gc.setColor(0);
						gc.fillRect(0, 0, this.scrWidth, this.scrHeight);
					}
					break;
				case 2:
					transitionPhase = 3;
					break;
				default:
					break;
			}

			++transitionTicks;
			canvasHost.flushGraphics();
			long elapsed = System.currentTimeMillis() - frameStart;
			if (elapsed < 20L) {
				sleep(20L - elapsed);
			}
		}

		transitionTicks = 0;
		transitionPhase = 0;
		gc.setColor(0);
		gc.fillRect(0, 0, this.scrWidth, this.scrHeight);
	}

	/**
	 * Blocking fade-in: phase 1 paints once and blanks the screen, and phase 2 shrinks the black
	 * grid over the redrawn scene. With showMapName, the loop also lasts at least one second and
	 * until scroll reaches 48, drawing the map name on a black band at a quarter of the screen
	 * height.
	 */
	private void runTransition(Graphics gc, boolean showMapName) {
		int textHeight = 0;
		int scrollStep = 0;
		long startTime = 0L;
		if (showMapName) {
			textHeight = (Widget.getBorderY() << 1) + ImageLoader.fontHeight + 2;
			scrollStep = 10;
			startTime = System.currentTimeMillis();
		}

		int scroll = -textHeight;

		while (this.transitionPhase < 3 || showMapName && (scroll < 48 || System.currentTimeMillis() - startTime < 1000L)) {
			long frameStart = System.currentTimeMillis();
			switch (this.transitionPhase) {
				case 0:
					transitionTicks = 0;
					transitionPhase = 1;
					break;
				case 1:
					Actor.updateAll();
					this.onPaint(gc);
					this.transitionPhase = 2;
					transitionTicks = 0;
					gc.setColor(0);
					gc.fillRect(0, 0, this.scrWidth, this.scrHeight);
					break;
				case 2:
					Actor.updateAll();
					this.onPaint(gc);
					if (drawTransitionFrame(gc, this.scrWidth, this.scrHeight, 9, 6, 0, 20, false)) {
						this.transitionPhase = 3;
					}
					break;
				default:
					break;
			}

			if (showMapName) {
				int centerX = this.scrWidth >> 1;
				int centerY = this.scrHeight >> 2;
				gc.setColor(0);
				gc.fillRect(0, centerY - ImageLoader.textPadding - 2, this.scrWidth, ImageLoader.fontHeight + 4);
				gc.setColor(16777215);
				gc.drawString(this.map.mapName, centerX, centerY - ImageLoader.textPadding, 17);
				scroll += scrollStep;
				if (scrollStep > 3) {
					scrollStep -= 2;
				}

				++transitionTicks;
				canvasHost.flushGraphics();
				if (scroll == 0) {
					long elapsed = System.currentTimeMillis() - frameStart;
					if (elapsed < 20L) {
						sleep(20L - elapsed);
					}
				}
				continue;
			}

			++transitionTicks;
			canvasHost.flushGraphics();
			long elapsed = System.currentTimeMillis() - frameStart;
			if (elapsed < 20L) {
				sleep(20L - elapsed);
			}
		}

		transitionTicks = 0;
		transitionPhase = 0;
	}

	/**
	 * Draws one frame of the grid fade. Each step is 1/40 of a cell, and at least 1 pixel. With a
	 * width of 240 and 6 columns, cells are 40 wide and step 1, so an inverted fade grows 2 pixels
	 * per tick from the cell centre and reports done after 20 ticks. It returns true, without
	 * drawing, once the rectangles cover or vanish.
	 */
	private static boolean drawTransitionFrame(Graphics gc, int width, int height, int rows, int cols, int offsetX,
											   int offsetY, boolean invert) {
		gc.setColor(0);
		int cellW = width / cols;
		int cellH = height / rows;
		int stepX = cellW / 40;
		int stepY = cellH / 40;
		if (stepX < 1) {
			stepX = 1;
		}

		if (stepY < 1) {
			stepY = 1;
		}

		int drawX;
		int drawY;
		int curW;
		int curH;
		if (invert) {
			drawX = cellW / 2 - transitionTicks * stepX;
			drawY = cellH / 2 - transitionTicks * stepY;
			curW = 2 * transitionTicks * stepX;
			curH = 2 * transitionTicks * stepY;
			if (drawX <= 0 && drawY <= 0) {
				return true;
			}
		} else {
			drawX = transitionTicks * stepX;
			drawY = transitionTicks * stepY;
			curW = cellW - 2 * transitionTicks * stepX;
			curH = cellH - 2 * transitionTicks * stepY;
			if (curW <= 0 && curH <= 0) {
				return true;
			}
		}

		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				gc.fillRect(drawX + col * cellW, drawY + row * cellH, curW, curH);
			}
		}

		return false;
	}

	/**
	 * True only during a transition while the idle hero stands on the tile.
	 */
	final boolean isPlayerAt(byte x, byte y) {
		if (this.transitioning && this.players[0].state == 0
				&& this.players[0].tileX == x && this.players[0].tileY == y) {
			return true;
		}

		return false;
	}

	/**
	 * The registered actor with this id is cast to TurnHero.
	 */
	final boolean isTalkingTo(byte roleId) {
		TurnHero unitById = (TurnHero) Actor.findById(roleId);
		if (unitById != null) {
			if (this.players[0].target == unitById) {
				return true;
			}

			return false;
		} else {
			return false;
		}
	}

	final boolean askYesNo(String question) {
		return askConfirm(question, (byte) 0, (byte) 1, false, false, true) == 0;
	}

	final boolean isFlagEqual(byte flagIndex, byte value) {
		if (flags[flagIndex] == value) {
			return true;
		}

		return false;
	}

	final boolean hasMember(byte roleId) {
		for (int i = 0; i < memberCount; i++) {
			if (memberSlots[i] == roleId) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A positive targetHp is an absolute HP limit; zero or a negative value is a percentage of
	 * baseMaxHp, so -30 with base 200 gives a limit of 60. A unit that is not registered counts as
	 * true.
	 */
	static boolean isHpAtMost(byte roleId, byte targetHp) {
		Actor role = Actor.findById(roleId);
		if (role == null) {
			return true;
		} else if (targetHp > 0) {
			if (role.hp <= targetHp) {
				return true;
			}

			return false;
		} else {
			byte percent = (byte) (-targetHp);
			int absHp = percent * role.baseMaxHp * 10000 / 100 / 10000;
			if (role.hp <= absHp) {
				return true;
			}

			return false;
		}
	}

	static boolean isFacing(byte roleId, byte facing) {
		Actor role = Actor.findById(roleId);
		if (role.facing == facing) {
			return true;
		}

		return false;
	}

	final boolean flagBelow(byte flagIndex, byte value) {
		if (flags[flagIndex] < value) {
			return true;
		}

		return false;
	}

	final boolean flagAbove(byte flagIndex, byte value) {
		if (flags[flagIndex] > value) {
			return true;
		}

		return false;
	}

	/**
	 * Grants a box's contents only if the box is on the tile in front of the hero, inside the map.
	 * A box already recorded with state 1 or 2 gives nothing. Otherwise it is appended to
	 * boxItems, and money (item 0) or the item is added. State 1 also swaps the tile for
	 * map.lastTile. Returns true only when a reward was given.
	 */
	final boolean tryGiveReward(byte boxX, byte boxY, byte boxType, byte itemId, short amount) {
		String msg;
		int checkCol = players[0].tileX;
		int checkRow = players[0].tileY;
		int dir = players[0].facing;
		if (dir == 0) {
			if (--checkRow < 0) {
				return false;
			}
		} else if (dir == 1) {
			if (++checkRow >= map.heightTiles) {
				return false;
			}
		} else if (dir == 2) {
			if (--checkCol < 0) {
				return false;
			}
		} else if (dir == 3 && ++checkCol >= map.widthTiles) {
			return false;
		}

		if (boxX == checkCol && boxY == checkRow) {
			// map id, tile x and tile y in the upper bytes, box state in the lowest byte
			int posCode = mapId << 24 | ByteUtil.toSigned(boxX) << 16 | ByteUtil.toSigned(boxY) << 8;
			// For example, map 2, tile (5, 10) and state 1 pack to 0x02050A01, the form that
			// placeSpecialTiles decodes.
			if (boxItems == null) {
				boxItems = new int[1];
				boxItems[0] = posCode | boxType;
			} else {
				int openBit = posCode | 1;
				int closedBit = posCode | 2;

				for (int i = 0; i < boxItems.length; i++) {
					if (boxItems[i] == openBit || boxItems[i] == closedBit) {
						return false;
					}
				}

				int[] grown = new int[boxItems.length + 1];
				System.arraycopy(boxItems, 0, grown, 0, boxItems.length);
				grown[grown.length - 1] = posCode | boxType;
				boxItems = grown;
			}

			msg = "你获得";
			if (itemId == 0) {
				itemCounts[0] += amount;
				msg = msg + amount + "两";
			} else {
				Equipment equipment = Equipment.find(itemId);
				System.out.println(itemId + " : " + (equipment == null));
				this.addItemCount(itemId, amount);
				msg = msg + equipment.name + amount + "个";
			}

			if (boxType == 1) {
				map.setTile(boxX, boxY, map.lastTile);
			}

			askConfirm(msg, (byte) 0, (byte) -1, false, false, true);
			return true;
		}

		return false;
	}

	final boolean hasItemAtLeast(byte itemId, byte amount) {
		if (itemCounts[itemId] >= amount) {
			return true;
		}

		return false;
	}

	final boolean hasCountAtLeast(byte itemId, byte amount) {
		if (itemCounts[itemId] >= amount) {
			return true;
		}

		return false;
	}

	final boolean hasHeldItem(byte slot, byte itemId) {
		if (equipSlots[slot * 3] != itemId && equipSlots[slot * 3 + 1] != itemId
				&& equipSlots[slot * 3 + 2] != itemId) {
			return false;
		}

		return true;
	}

	final boolean memberCountAtLeast(byte memberCount) {
		if (this.memberCount >= memberCount) {
			return true;
		}

		return false;
	}

	/**
	 * Runs the same resumable sending loop as the purchase menu, on channel 19. Returns true only
	 * after every message was sent, and false if the player declines or gives up after a failure.
	 */
	final boolean confirmSmsSend(String actionText) {
		int neededSms = 2 / smsPrice;
		int chunks = TimeStore.getTimeDelta(19, neededSms);
		int startIndex = neededSms - chunks;
		int totalSms = chunks;
		if (askConfirm(6, actionText + "需连续发送" + totalSms + "条短信(" + smsPrice
				+ "元/条，不含通信费)" + suffixText, (byte) 0, (byte) 1, false) == 0) {
			int sent = 0;
			while (sent < totalSms) {
				byte sendResult = new NetworkConfig((GameMIDlet) canvasHost.getMidlet()).connect((byte) 19,
						(byte) 1);
				if (sendResult == 0) {
					sent++;
					if (sent == totalSms) {
						TimeStore.saveTime(19, 0);
						continue;
					}

					TimeStore.saveTime(19, startIndex + sent);
					if (askConfirm("还需发送" + (totalSms - sent) + "条短信(" + smsPrice
							+ "元/条，不含通信费)，是否继续？", (byte) 0, (byte) 1, true, true,
							false) != 0) {
						return false;
					}
					continue;
				}

				if (askConfirm("发送失败，是否再试试？", (byte) 0, (byte) 1, true, true,
						false) != 0) {
					return false;
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Searches the actor's equipped array; a missing actor gives false.
	 */
	static boolean isEquipped(byte roleId, byte itemId) {
		Actor actor = Actor.findById(roleId);
		if (actor == null) {
			return false;
		} else {
			byte[] equipped = actor.equipped;
			int count = equipped.length;

			for (int i = 0; i < count; i++) {
				if (equipped[i] == itemId) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Always returns true.
	 */
	final boolean setFlagTrue(byte index, byte value) {
		flags[index] = value;
		return true;
	}

	static boolean isUnitGone(byte unitId) {
		Actor unit = Actor.findById(unitId);
		return unit == null;
	}

	/**
	 * These position checks compare tile coordinates strictly and return false for an unregistered
	 * unit.
	 */
	static boolean unitXBelow(int unitId, int xLimit) {
		Actor unit = Actor.findById(unitId);
		if (unit != null) {
			if (unit.tileX < xLimit) {
				return true;
			}

			return false;
		} else {
			return false;
		}
	}

	static boolean unitXAbove(int unitId, int xLimit) {
		Actor unit = Actor.findById(unitId);
		if (unit != null) {
			if (unit.tileX > xLimit) {
				return true;
			}

			return false;
		} else {
			return false;
		}
	}

	static boolean unitYBelow(int unitId, int yLimit) {
		Actor unit = Actor.findById(unitId);
		if (unit != null) {
			if (unit.tileY < yLimit) {
				return true;
			}

			return false;
		} else {
			return false;
		}
	}

	static boolean unitYAbove(int unitId, int yLimit) {
		Actor unit = Actor.findById(unitId);
		if (unit != null) {
			if (unit.tileY > yLimit) {
				return true;
			}

			return false;
		} else {
			return false;
		}
	}

	final void notify(String message) {
		this.showMessage(message);
	}

	/**
	 * Fades out and frees the old map, then sets the hero's tile and facing before startNewGame,
	 * because the party survives the change and startNewGame registers the hero at that tile.
	 */
	final void changeMap(byte mapId, int spawnX, int spawnY, byte facing) {
		this.pendingFacing = facing;
		canvasHost.clearKeys();
		this.runIntro(graphics);
		this.releaseResources();
		System.gc();
		sleep(250L);
		this.players[0].tileX = spawnX;
		this.players[0].tileY = spawnY;
		this.players[0].facing = this.pendingFacing;
		this.players[0].updatePixelPos();
		this.startNewGame(mapId);
		this.clearDialog();
	}

	/**
	 * Sprite id -1 makes the NPC invisible while it stays registered.
	 */
	static void addNpc(String name, byte npcId, byte spriteId, byte tileX, byte tileY, byte direction, boolean autoMove, byte faceId) {
		TurnHero npc = new TurnHero(name, npcId, spriteId, tileX, tileY, direction, autoMove, true);
		npc.faceId = faceId;
		if (spriteId == -1) {
			npc.visible = false;
		}

		Actor.register(npc);
		System.out.println("addNpc: " + npc.name + " faceicon:" + faceId);
		System.gc();
	}

	/**
	 * An id that is already registered is left as it is. /monster.dat is loaded once, and field 1
	 * of the monster's row gives its sprite id.
	 */
	static void addMonster(String name, byte unitId, byte monsterType, byte tileX, byte tileY, byte direction,
						   boolean autoMove, byte faceId, byte respawnable) {
		if (Actor.findById(unitId) != null) {
			return;
		}

		try {
			if (Monster.dataTable == null) {
				Monster.dataTable = new StringTable("/monster.dat");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String[] monsterData = Monster.dataTable.get(monsterType + "");
		Monster monster = new Monster(name, unitId, Byte.parseByte(monsterData[1]), tileX, tileY, direction, autoMove,
				true, monsterData);
		monster.faceId = faceId;
		Actor.register(monster);
		monster.respawnable = respawnable;
		System.gc();
	}

	/**
	 * Blocking conversation. The talk marker shows under the NPC while keys scroll the text; key
	 * 16 closes the box only when the text is at its end. If the NPC is missing, the method only
	 * waits and clears widgets.
	 */
	final void showNpcDialog(int actorId, String text, byte anchor) {
		Actor npc = Actor.findById(actorId);
		if (npc != null) {
			ScrollingTextBox textBox = new ScrollingTextBox(canvasHost);
			textBox.setListener(this);
			Image face = null;
			if (npc.spriteSet != -1) {
				face = npc.loadFaceImage();
			}

			textBox.setIconText(text, 3, anchor, face, npc.name);
			textBox.setPosition(0, scrHeight - textBox.getHeight());
			npc.setBottomEffect(talkSprite);
			canvasHost.setWidget(textBox);
			int loop = 1;

			while (loop != 0) {
				onPaint(graphics);
				int key = canvasHost.readKey();
				if (key == 16 && textBox.isAtEnd()) {
					canvasHost.popWidget();
					loop = 0;
				} else {
					textBox.onKeyAction(key);
				}

				canvasHost.flushGraphics();
				sleep(20L);
			}

			npc.clearBottomEffect();
			talkSprite.setFrame((byte) 0);
		}

		sleep(200L);
		this.clearDialog();
	}

	/**
	 * Ends the talk state of the NPC the hero is talking to, then clears widgets.
	 */
	final void clearNpcOwner() {
		if (this.players[0].target != null) {
			((TurnHero) this.players[0].target).endTalk();
			this.players[0].target = null;
		}

		this.clearDialog();
	}

	final void addShopItem(byte itemId) {
		if (this.itemQueue == null) {
			this.itemQueue = new Vector();
		}

		this.itemQueue.addElement(new Byte(itemId));
	}

	/**
	 * The buy list comes from the queued stock and the sell list from every owned item; an empty
	 * list is passed as null. The queue is discarded afterwards, so itemQueue must be filled again
	 * before the next showShop.
	 */
	final void showShop() {
		Equipment[] buyItems = new Equipment[this.itemQueue.size()];

		for (int i = 0; i < this.itemQueue.size(); i++) {
			buyItems[i] = Equipment.find(((Byte) this.itemQueue.elementAt(i)).byteValue());
		}

		Vector sellVector = this.getItemsOfType(null, (byte) -1);
		Equipment[] sellItems = new Equipment[sellVector.size()];
		sellVector.copyInto(sellItems);
		if (buyItems.length == 0) {
			buyItems = null;
		}

		if (sellItems.length == 0) {
			sellItems = null;
		}

		this.shopMenu = new ShopMenu(this, canvasHost);
		this.shopMenu.itemLists[0] = buyItems;
		this.shopMenu.itemLists[1] = sellItems;
		this.shopMenu.refreshDescription();
		this.shopMenu.setHotkeys((byte) 0, (byte) 1);
		this.shopMenu.setListener(this);
		canvasHost.setWidget(this.shopMenu);
		this.itemQueue.removeAllElements();
		this.itemQueue = null;
	}

	final void setFlag(byte flagIndex, byte value) {
		this.flags[flagIndex] = value;
	}

	/**
	 * Takes the member from tempMembers if that role left earlier; otherwise from record 2 +
	 * roleId of the current slot, when it holds more than one byte; otherwise builds a fresh role
	 * from the name table and role data row 1. roleId indexes the four names, so it must be 0 to
	 * 3.
	 */
	final void recruitMember(String message, byte roleId) {
		try {
			byte memberSlot = roleId;
			DataInputStream dataInputStream;
			if (currentSlot == -1) {
				dataInputStream = null;
			} else {
				RecordStoreHelper.openWithRecords("slot" + currentSlot, 2, null);
				byte[] recordData = RecordStoreHelper.readRecord(memberSlot + 2);
				RecordStoreHelper.close();
				dataInputStream = recordData != null && recordData.length > 1
						? new DataInputStream(new ByteArrayInputStream(recordData))
						: null;
			}

			if (tempMembers != null && tempMembers.containsKey(new Byte(roleId))) {
				System.out.println("get role from tmpRole!");
				players[memberCount] = (SpecialUnit) tempMembers.remove(new Byte(roleId));
			} else if (dataInputStream == null) {
				System.out.println("get role from role.s!");
				String[] names = new String[] {
						"奥兰德", "杰西卡", "莱特", "麦斯"
				};
				players[memberCount] = new SpecialUnit(roleId, names[roleId], roleId, readRoleData(roleId, 1), false);
			} else {
				System.out.println("get role from rms!");
				players[memberCount] = new SpecialUnit(dataInputStream, false);
			}

			players[memberCount].faceId = players[memberCount].spriteSet;
			memberSlots[memberCount] = roleId;
			memberCount++;
			this.runIntro(graphics);
			sleep(500L);
			this.runTransition(graphics, false);
			if (message == null || message.equals("")) {
				message = players[memberCount - 1].name + "加入了队伍";
			}

			this.askConfirm(message, (byte) 0, (byte) -1, true, true, false);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Restores HP on players[activeMember] and floats the amount above the leader, one pixel
	 * higher on each of 16 frames. If the status screen is open, it is reshown at the inventory.
	 */
	final void showHpGain(int hp) {
		Actor target = this.players[this.activeMember];
		canvasHost.clearWidgets();
		int gained = target.restoreHp(hp);
		Actor caster = this.players[0];
		int ticks = 0;
		boolean running = true;

		while (running) {
			this.onPaint(graphics);
			if (ticks >= 16) {
				running = false;
			} else {
				int drawX = caster.pixelX + 8 - this.sX;
				int drawY = caster.pixelY + 8 - this.sY;
				++ticks;
				graphics.setClip(0, 0, this.scrWidth, this.scrHeight);
				String text = gained > 0 ? "+" + gained : "" + gained;
				ImageLoader.drawOutlinedString(text, drawX, drawY - ticks, 16777215, 16711680, 33, graphics);
			}

			canvasHost.flushGraphics();
			sleep(20L);
		}

		if (this.statusScreen != null) {
			canvasHost.setWidget(this.statusScreen);
			this.statusScreen.showMenu();
			this.statusScreen.openInventory();
		}

	}

	/**
	 * Same as showHpGain but for MP, with a green outline.
	 */
	final void showMpGain(int mp) {
		Actor target = this.players[this.activeMember];
		canvasHost.clearWidgets();
		int amount = target.restoreMp(mp);
		Actor caster = this.players[0];
		int ticks = 0;
		boolean running = true;

		while (running) {
			this.onPaint(graphics);
			if (ticks >= 16) {
				running = false;
			} else {
				int drawX = caster.pixelX + 8 - this.sX;
				int drawY = caster.pixelY + 8 - this.sY;
				++ticks;
				graphics.setClip(0, 0, this.scrWidth, this.scrHeight);
				String text = amount > 0 ? "+" + amount : "" + amount;
				ImageLoader.drawOutlinedString(text, drawX, drawY - ticks, 16777215, 52224, 33, graphics);
			}

			canvasHost.flushGraphics();
			sleep(20L);
		}

		if (this.statusScreen != null) {
			canvasHost.setWidget(this.statusScreen);
			this.statusScreen.showMenu();
			this.statusScreen.openInventory();
		}

	}

	/**
	 * Pauses, plays the lose track, then types a randomly picked quote character by character
	 * while black lines creep down the screen. Key 32 or 16 shows the full text at once, and a
	 * second press exits. A paid revival follows: on success the hero goes to map 1 from maps 2, 3
	 * and 6, or to map 4 from any other, and gains a level; otherwise the game leaves through
	 * showGame(1).
	 */
	final void showGameOver() {
		pauseFor(1000L);
		String loseMusic = "/lose.mid";
		GameScreen.bgmVolume = 1;
		if ((settings[0] & 1) != 0) {
			MidiPlayer.play(loseMusic, 1);
		}

		this.askConfirm("游戏结束", (byte) 0, (byte) -1, true, true, true);
		this.onPaint(graphics);
		String[] quotes = new String[]{
				"\u81ea\u6765\u82f1\u96c4\u800c\u4e3a\u5f53\u4e16\u94a6\u4ef0\u3001\u540e\u4eba\u8ffd\u6155,\u5fc5\u662f\u4e3a\u6c11\u9020\u798f\u3001\u7231\u62a4\u767e\u59d3\u4e4b\u4eba.\u4ee5\u6211\u4e4b\u89c1,\u6740\u5f97\u4eba\u591a\u5374\u672a\u5fc5\u7b97\u662f\u82f1\u96c4.\n\u2015\u2015\u90ed\u9756",
				"\u4eba\u751f\u5728\u4e16,\u4f1a\u5f53\u7545\u60c5\u9002\u610f,\u8fde\u9152\u4e5f\u4e0d\u80fd\u559d,\u5973\u4eba\u4e0d\u80fd\u60f3,\u4eba\u5bb6\u6b3a\u5230\u5934\u4e0a\u4e0d\u80fd\u8fd8\u624b,\u8fd8\u505a\u751a\u4e48\u4eba\uff1f\u4e0d\u5982\u53ca\u65e9\u6b7b\u4e86,\u6765\u5f97\u723d\u5feb.\n\u2015\u2015\u4ee4\u72d0\u51b2",
				"\u8fd9\u6b63\u90aa\u4e24\u5b57,\u539f\u672c\u96be\u5206,\u6b63\u6d3e\u5f1f\u5b50\u82e5\u662f\u5fc3\u672f\u4e0d\u6b63,\u4fbf\u662f\u90aa\u5f92,\u90aa\u6d3e\u4e2d\u4eba\u53ea\u8981\u4e00\u5fc3\u5411\u5584,\u4fbf\u662f\u6b63\u4eba\u541b\u5b50.\n\u2015\u2015\u5f20\u4e09\u4e30",
				"\u5927\u4e08\u592b\u884c\u4e8b,\u7231\u600e\u6837\u4fbf\u600e\u6837,\u884c\u4e91\u6d41\u6c34,\u4efb\u610f\u6240\u81f3,\u751a\u4e48\u6b66\u6797\u89c4\u77e9,\u95e8\u6d3e\u6559\u6761,\u5168\u90fd\u662f\u653e\u4ed6\u5988\u7684\u72d7\u81ed\u5c41!\n\u2015\u2015\u98ce\u6e05\u626c",
				"\u6b32\u7ec3\u795e\u529f,\u5fc5\u5148\u81ea\u5bab\n\u2015\u2015\u300a\u8475\u82b1\u5b9d\u5178\u300b",
				"\u711a\u6211\u6b8b\u8eaf\uff0c\u718a\u718a\u5723\u706b\uff0c\u751f\u4ea6\u4f55\u6b22\uff0c\u6b7b\u4ea6\u4f55\u82e6\uff1f\u4e3a\u5584\u9664\u6076\uff0c\u552f\u5149\u660e\u6545\u3002\u559c\u4e50\u60b2\u6101\uff0c\u7686\u5f52\u5c18\u571f\u3002\u601c\u6211\u4e16\u4eba\uff0c\u5fe7\u60a3\u5b9e\u591a\uff01\u601c\u6211\u4e16\u4eba\uff0c\u5fe7\u60a3\u5b9e\u591a\uff01 \n\u2015\u2015\u660e\u6559\u6559\u65e8",
				"\u4e00\u4e2a\u4eba\u7684\u6b66\u529f\u5206\u4e86\u6d3e\u522b,\u5df2\u81ea\u843d\u4e86\u4e0b\u4e58\u3002 \n\u2015\u2015\u6768\u900d",
				"\u5b69\u513f\uff0c\u4f60\u957f\u5927\u4e86\u4e4b\u540e\uff0c\u8981\u63d0\u9632\u5973\u4eba\u9a97\u4f60\uff0c\u8d8a\u662f\u597d\u770b\u7684\u5973\u4eba\u8d8a\u4f1a\u9a97\u4eba\u3002 \n\u2015\u2015\u6bb7\u7d20\u7d20",
				"\u8fd9\u4e9b\u96ea\u82b1\u843d\u4e0b\u6765,\u591a\u4e48\u767d,\u591a\u4e48\u597d\u770b\u3002\u8fc7\u51e0\u5929\u592a\u9633\u51fa\u6765,\u6bcf\u4e00\u7247\u96ea\u82b1\u90fd\u53d8\u5f97\u65e0\u5f71\u65e0\u8e2a\u3002\u5230\u5f97\u660e\u5e74\u51ac\u5929\uff0c\u53c8\u6709\u8bb8\u8bb8\u591a\u591a\u7684\u96ea\u82b1\uff0c\u53ea\u4e0d\u8fc7\u5df2\u4e0d\u662f\u4eca\u5e74\u8fd9\u4e9b\u96ea\u82b1\u7f62\u4e86\u3002\n\u2015\u2015\u5c0f\u9f99\u5973",
				"\u8001\u592b\u751f\u5e73\u6253\u8d4c\u6ca1\u6709\u628a\u63e1,\u6740\u4eba\u5374\u6709\u628a\u63e1\u3002 \u6740\u9ad8\u624b\u6ca1\u6709\u628a\u63e1,\u6740\u9ad8\u624b\u7684\u7236\u6bcd\u59bb\u513f,\u5927\u8001\u5a46\u5c0f\u8001\u5a46 \u5374\u633a\u6709\u628a\u63e1\u3002\n\u2015\u2015\u4efb\u6211\u884c",
				"\u6211\u5988\u8bf4,\u5973\u4eba\u5e74\u7eaa\u6bd4\u6211\u5927\u5f97\u591a\u7684,\u53eb\u5979\u963f\u5a46,\u963f\u59e8,\u548c\u6211\u5dee\u4e0d\u591a\u7684,\u53eb\u5979\u59ca\u59ca\n\u2015\u2015\u77f3\u7834\u5929"
		};
		// The absolute value of the remainder stays between 0 and length - 1.
		int quoteIndex = Math.abs(new Random().nextInt() % quotes.length);
		Vector vector = new Vector();
		ImageLoader.wrapText(vector, quotes[quoteIndex], this.scrWidth - 8);
		String texts[] = new String[vector.size()];
		vector.copyInto(texts);
		canvasHost.setSoftKeys((byte) 0, (byte) -1);
		int vCnt = 0;
		int vPos = 0;
		int drawY = (this.scrHeight - ((ImageLoader.fontHeight << 2) + 24 * (texts.length - 1)) >> 1) + ImageLoader.textPadding;
		canvasHost.clearKeys();
		int curtain = 0;
		int lastLine = texts.length - 1;

		// the text is typed out character by character while the screen darkens line by line
		while (true) {
			int lineY = drawY;
			graphics.setColor(0);

			for (int y = 0; y < curtain; y += 2) {
				graphics.drawLine(0, y, this.scrWidth, y);
			}

			if (curtain <= this.scrHeight + 10) {
				curtain += 10;
			}

			graphics.setColor(16777215);
			for (int line = 0; line <= vCnt; ++line) {
				if (line == vCnt) {
					graphics.setColor(0);
					graphics.fillRect(0, lineY, this.scrWidth, ImageLoader.fontHeight);
					graphics.setColor(16777215);
					graphics.drawString(texts[line].substring(0, vPos),
							this.scrWidth - ImageLoader.font.stringWidth(texts[line]) >> 1, lineY, 20);
				} else {
					graphics.setColor(0);
					graphics.fillRect(0, lineY, this.scrWidth, ImageLoader.fontHeight);
					graphics.setColor(16777215);
					graphics.drawString(texts[line],
							this.scrWidth - ImageLoader.font.stringWidth(texts[line]) >> 1, lineY, 20);
				}

				lineY += 24;
			}

			int key = canvasHost.readKey();
			if (key != 32 && key != 16) {
				if (vCnt < lastLine) {
					++vPos;
					if (vPos >= texts[vCnt].length()) {
						++vCnt;
						vPos = 0;
					}
				} else if (vPos < texts[vCnt].length()) {
					++vPos;
				}

				canvasHost.flushGraphics();
				sleep(80L);
				continue;
			}

			// The first skip press completes the text and the curtain, and the next press ends the
			// loop.
			if (vCnt >= lastLine) {
				break;
			}

			vCnt = lastLine;
			vPos = texts[lastLine].length();
			curtain = this.scrHeight + 10;
			canvasHost.clearKeys();
		}

		canvasHost.clearWidgets();
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.scrWidth, curtain);

		// 1 / 1 or 2 / 2 both ask for one message.
		int smsBase = 1;
		if (smsPrice == 2) {
			smsBase = 2;
		}

		int smsCount = smsBase / smsPrice;
		if (askConfirm(6, "还有希望，发送" + smsCount + "条短信(" + smsPrice
				+ "元/条，不含通信费)" + "，您将死亡复活，且马上升一级以应对下面的对挑战，同意付费吗？"
				+ suffixText, (byte) 0, (byte) 1, false) == 0
				&& new NetworkConfig((GameMIDlet) canvasHost.getMidlet())
				.connect((byte) 18, (byte) smsCount) == 0) {
			this.players[0].state = 0;
			this.players[0].buffEffect = null;
			if (this.mapId != 2 && this.mapId != 3 && this.mapId != 6) {
				this.changeMap((byte) 4, 4, 27, (byte) 1);
			} else {
				this.changeMap((byte) 1, 9, 26, (byte) 1);
			}

			this.gainLevels((byte) 0, (byte) 1);
			return;
		}

		this.askConfirm("角色已死，大侠请提进度", (byte) 0, (byte) -1, true, true, false);
		this.midlet.showGame((byte) 1);
	}

	/**
	 * false sets mode 2, which hides the map layers; returning to mode 0 fades the map back in.
	 */
	final void setRenderMode(boolean render) {
		byte lastMode = this.renderMode;
		this.renderMode = (byte) (render ? 0 : 2);
		if (lastMode != 0 && this.renderMode == 0) {
			this.runTransition(this.graphics, false);
		}

	}

	static void pauseFor(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The "faces" sprite set is loaded only when the face is not cached. The actor must be
	 * registered.
	 */
	static void setFace(byte roleId, byte faceResource) {
		Actor actor = Actor.findById(roleId);
		Sprite face = Sprite.get("f" + faceResource, false);
		if (face == null) {
			Sprite.load("faces", null, false);
			face = Sprite.get("f" + faceResource, false);
		}

		actor.setTopEffect(face);
	}

	static void setFacingOf(byte unitId, byte facing) {
		Actor actor = Actor.findById(unitId);
		if (actor != null) {
			actor.setFacing(facing);
		}
	}

	/**
	 * Builds a straight path of steps tiles in the given direction, walks it at twice speed
	 * through moveAlongPath, then puts the speed back. An unknown direction gives an empty path.
	 */
	final void moveUnitSteps(byte unitId, boolean sync, byte dir, byte steps, byte speed) {
		byte doubledSpeed = (byte) (speed << 1);
		Actor actor = Actor.findById(unitId);
		Vector path = new Vector();
		byte targetX = (byte) actor.tileX;
		byte targetY = (byte) actor.tileY;
		switch (dir) {
			case 0:
				for (int i = 0; i < steps; ++i) {
					--targetY;
					path.addElement(new byte[]{
							targetX, targetY
					});
				}

				break;
			case 1:
				for (int i = 0; i < steps; ++i) {
					++targetY;
					path.addElement(new byte[]{
							targetX, targetY
					});
				}

				break;
			case 2:
				for (int i = 0; i < steps; ++i) {
					--targetX;
					path.addElement(new byte[]{
							targetX, targetY
					});
				}

				break;
			case 3:
				for (int i = 0; i < steps; ++i) {
					++targetX;
					path.addElement(new byte[]{
							targetX, targetY
					});
				}

				break;
			default:
				break;
		}

		int oldSpeed = actor.moveSpeed;
		actor.moveSpeed = doubledSpeed;
		this.moveAlongPath(null, actor, targetX, targetY, path, sync);
		actor.moveSpeed = oldSpeed;
	}

	/**
	 * Walks the map's path to the goal at twice speed, starting from zero step progress. Errors
	 * are printed together with the unit id.
	 */
	final void moveUnitTo(byte unitId, boolean sync, byte goalX, byte goalY, byte speed) {
		try {
			byte doubledSpeed = (byte) (speed << 1);
			Actor actor = Actor.findById(unitId);
			Vector path = map.findPath(actor.tileX, actor.tileY, goalX, goalY);
			int oldSpeed = actor.moveSpeed;
			actor.moveSpeed = doubledSpeed;
			actor.moveProgress = 0;
			this.moveAlongPath(null, actor, goalX, goalY, path, sync);
			actor.moveSpeed = oldSpeed;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("error on role:" + unitId);
		}
	}

	static void removeActor(byte unitId) {
		Actor actor = Actor.findById(unitId);
		if (actor != null) {
			Actor.unregister(actor);
		}

	}

	public final void run() {
	}

	/**
	 * hand selects type entry 0, 1 or 2 inside the slot's group of three.
	 */
	final Equipment getHeldItem(int slot, int hand) {
		return Equipment.find(equipSlots[slot * 3 + hand]);
	}

	/**
	 * A negative amount removes items, never going below zero; zero and positive amounts add.
	 */
	final void adjustItem(byte itemId, byte amount) {
		if (amount < 0) {
			this.useItemCount(itemId, -amount);
		} else {
			this.addItemCount(itemId, amount);
		}

	}

	final void addGold(int gold) {
		itemCounts[0] += gold;
	}

	/**
	 * The name banner runs only while the map is being drawn.
	 */
	final void setMapName(String printText) {
		map.mapName = printText;
		if (this.renderMode == 0) {
			this.runTransition(this.graphics, true);
		}

	}

	static void setActorName(byte id, String name) {
		Actor actor = Actor.findById(id);
		if (actor != null) {
			actor.name = name;
		}

	}

	/**
	 * Searching starts at index 1, so the leader is never removed. The member goes into
	 * tempMembers for a later recruitMember; later members shift down to close the gap, and -127
	 * marks the freed slot.
	 */
	final void removeMember(byte roleId) {
		for (int i = 1; i < memberCount; i++) {
			if (memberSlots[i] == roleId) {
				this.runIntro(graphics);
				players[i].animations = null;
				players[i].currentAnim = null;
				if (tempMembers == null) {
					tempMembers = new Hashtable();
				}

				tempMembers.put(new Byte(roleId), players[i]);
				String name = players[i].name;
				players[i] = null;
				memberSlots[i] = -127;
				memberCount--;
				int j = i;

				// shift the remaining members down to close the gap
				for (int k = i + 1; k < memberCount + 1 && players[k] != null; k++) {
					players[j] = players[k];
					memberSlots[j] = memberSlots[k];
					players[k] = null;
					memberSlots[k] = -127;
					j++;
				}

				this.runTransition(graphics, false);
				askConfirm(name + "离开了队伍!", (byte) 0, (byte) -1, true, true, true);
			}
		}

	}

	/**
	 * Splits the text at '#' into options and numbers them from baseCode + 1. "A#B" with base 10
	 * gives ids 11 and 12. The selection returned by runOptionWithPreview is stored in
	 * flags[flag].
	 */
	final void askChoice(byte flag, byte baseCode, String dialogSpeaker, String variant) {
		int optionCount = 1;
		Vector lines = new Vector();
		int startTemp = 0;

		int sepIndex;
		for (sepIndex = 0; sepIndex < variant.length(); sepIndex++) {
			if (variant.charAt(sepIndex) == '#') {
				optionCount++;
				lines.addElement(variant.substring(startTemp, sepIndex));
				startTemp = sepIndex + 1;
			}
		}

		if (optionCount == 1) {
			lines.addElement(variant);
		} else {
			lines.addElement(variant.substring(startTemp, variant.length()));
		}

		String[] lineStrings = new String[optionCount];
		int[] optionIds = new int[optionCount];

		for (sepIndex = 0; sepIndex < optionCount; sepIndex++) {
			lineStrings[sepIndex] = (String) lines.elementAt(sepIndex);
			optionIds[sepIndex] = baseCode + 1 + sepIndex;
		}

		OptionList gameDialog = new OptionList(scrWidth, optionCount, null, lineStrings, null, optionIds, canvasHost);
		gameDialog.setHotkeys((byte) 0, (byte) -1);
		gameDialog.setPosition(0, 0);
		String[] labelArray = new String[optionIds.length];

		for (sepIndex = 0; sepIndex < optionIds.length; sepIndex++) {
			labelArray[sepIndex] = dialogSpeaker;
		}

		byte selection = OptionList.runOptionWithPreview(true, gameDialog, labelArray, canvasHost);
		this.flags[flag] = selection;
	}

	/**
	 * Sets the flag to npcState + 2 when the money covers the price and to npcState + 1 otherwise.
	 * No money is taken.
	 */
	final void setFlagByGold(short goldRequired, byte npcId, byte npcState) {
		if (itemCounts[0] >= goldRequired) {
			flags[npcId] = (byte) (npcState + 2);
		} else {
			flags[npcId] = (byte) (npcState + 1);
		}

	}

	/**
	 * Mode 1 puts the skill in slot skillId / 3, so skill 7 goes to slot 2; mode -1 removes it.
	 * Ids not in the party are ignored.
	 */
	final void setEquipSlot(int memberId, byte skillId, byte mode) {
		Actor member = null;

		for (int i = 0; i < this.memberCount; ++i) {
			if (this.players[i].id == memberId) {
				member = this.players[i];
				break;
			}
		}

		if (member == null) {
			return;
		}

		if (mode == 1) {
			int slot = skillId / 3;
			member.equipped[slot] = skillId;
			return;
		}

		if (mode == -1) {
			member.removeEquip(skillId);
		}
	}

	/**
	 * Stores a value from 1 to maxVal.
	 */
	final void randomFlag(byte flagIndex, byte maxVal) {
		Random randomGen = new Random();
		int randomValue = Math.abs(randomGen.nextInt() % maxVal) + 1;
		flags[flagIndex] = (byte) randomValue;
	}

	/**
	 * Opens the same save menu as the system menu's save entry.
	 */
	public final void saveProgress() {
		this.onMenuSelected((byte) 4);
	}

	public final void showToast(String message) {
		canvasHost.showNotice(message, 40L);
	}

	public final void onLeave() {
		this.setRenderMode(false);
		canvasHost.setScreen((byte) 1);
	}

	/**
	 * Raises the member one level at a time, stopping at 30. Each new level applies its role data
	 * row, and a last byte that is not zero is a skill to add. memberIndex serves as both member
	 * id and role file id.
	 */
	public final void gainLevels(byte memberIndex, byte levels) {
		Actor member;
		if ((member = this.findMemberById(memberIndex)) == null) {
			return;
		}

		for (int i = 0; i < levels; ++i) {
			if (member.level == 30) {
				return;
			}

			++member.level;
			byte[] levelData = this.readRoleData(memberIndex, member.level);
			member.applyLevelUp(levelData);
			byte newSkill;
			if ((newSkill = levelData[levelData.length - 1]) != 0) {
				member.addEquip(newSkill);
			}
		}

	}

	/**
	 * Queues a scripted walk without blocking: it pushes one direction per step of the map path,
	 * switches to the scripted speed and records the actor for waitForMovesEnd.
	 */
	final void walkPath(byte actorId, byte goalX, byte goalY, byte dir, byte speed) {
		Actor actor = Actor.findById(actorId);
		if (actor == null) {
			return;
		}

		Vector path = map.findPath(actor.tileX, actor.tileY, goalX, goalY);
		int count = path.size();
		int prevX = actor.tileX;
		int prevY = actor.tileY;
		// The normal speed is kept in savedMoveSpeed while the scripted speed is in use.
		// waitForMovesEnd puts it back, so every walkPath must be followed by waitForMovesEnd.
		actor.pendingMove = true;
		actor.savedMoveSpeed = actor.moveSpeed;
		actor.moveSpeed = speed;
		actor.pendingDir = dir;

		for (int i = 0; i < count; i++) {
			byte[] step = (byte[]) path.elementAt(i);
			if (step[0] != prevX || step[1] != prevY) {
				int facing = directionTo((byte) prevX, (byte) prevY, step[0], step[1]);
				actor.moveQueue.push(new Byte((byte) facing));
				prevX = step[0];
				prevY = step[1];
			}
		}

		if (this.pendingMoves == null) {
			this.pendingMoves = new Vector();
		}

		this.pendingMoves.addElement(actor);
	}

	/**
	 * Keeps updating and painting until no queued actor has pendingMove set, then restores each
	 * saved speed and empties the list. It expects walkPath to have queued at least one actor.
	 */
	final void waitForMovesEnd() {
		this.movesRunning = true;

		while (true) {
			boolean allDone = true;
			if (this.pendingMoves != null) {
				for (int i = 0; i < this.pendingMoves.size(); i++) {
					Actor actor = (Actor) this.pendingMoves.elementAt(i);
					if (actor.pendingMove) {
						allDone = false;
						break;
					}
				}
			}

			if (allDone) {
				break;
			}

			sleep(20L);
			Actor.updateAll();
			this.onPaint(graphics);
			canvasHost.flushGraphics();
		}

		for (int i = 0; i < this.pendingMoves.size(); i++) {
			Actor actor = (Actor) this.pendingMoves.elementAt(i);
			actor.moveSpeed = actor.savedMoveSpeed;
		}

		this.pendingMoves.removeAllElements();
		this.pendingMoves = null;
		this.movesRunning = false;
	}

	/**
	 * Moves the unit straight to the tile, without walking, and updates its pixel position.
	 */
	static void moveActor(byte unitId, byte targetX, byte targetY) {
		Actor actor = Actor.findById(unitId);
		if (actor != null) {
			Actor.moveUnit(actor, targetX, targetY);
			actor.updatePixelPos();
		}

	}

	/**
	 * Does nothing unless paused. It fetches the graphics context again and resumes music only
	 * when sound is on.
	 */
	public final void onResume() {
		if (!this.paused) {
			return;
		}

		graphics = canvasHost.getGraphics();
		if ((settings[0] & 1) != 0) {
			MidiPlayer.resume();
		}

		this.paused = false;
	}

	/**
	 * Pausing twice has no further effect.
	 */
	public final void onPause() {
		if (this.paused) {
			return;
		}

		MidiPlayer.pause();
		this.paused = true;
	}
}
