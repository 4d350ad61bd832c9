/*
 * Drives a save from the town's status menu by key presses, then checks it two ways. The first
 * test loads the slot back, both in the same session and from the title after a restart. The
 * second opens the slot's record store and reads the bytes, and rebuilds the hero from its record
 * to compare with the live hero. The shared save helper waits after each key until the widget
 * stack shows the expected screen, so the next key reaches the screen the last one opened.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class SaveTest {
    /** Saves into the first slot from the town's status menu. */
    private static void save(Game game) {
        game.key(Game.SOFT_LEFT);
        game.waitFor("the status menu", () -> game.topIs("OptionList"));
        // Three DOWN presses reach the fourth status-menu row, which opens the slot list; three
        // widgets are then stacked.
        game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        game.waitFor("the slots", () -> game.widgets().size() == 3);
        // FIRE on the list's first row saves into slot 0.
        game.key(Game.FIRE);
        game.waitFor("the save", () -> game.topIs("ScrollingTextBox"));
        assertEquals("记录已经保存!", game.boxText());
        game.key(Game.FIRE);
        // The save is over when the box and slot list have closed, leaving two widgets with an
        // option list on top.
        game.waitFor("the status menu again", () -> game.topIs("OptionList") && game.widgets().size() == 2);
    }

    @Test
    public void aSavedSlotLoadsBackFromTheStatusMenuAndTheTitle() {
        Game game = Game.newGame();
        // Item 0 holds the gold count. Setting it to 123 before saving lets the later change to 5
        // be told apart from the saved value.
        game.setItems(0, 123);
        save(game);
        byte[] settings = (byte[]) game.statik("unnamed.GameScreen", "settings");
        assertEquals(1, settings[1]);
        // A used slot 0 no longer shows the placeholder name.
        assertNotEquals("无", ((String[]) game.statik("unnamed.GameScreen", "slotNames"))[0]);

        game.setItems(0, 5);
        // One DOWN from the save row reaches the load entry.
        game.keys(Game.DOWN, Game.FIRE);
        game.waitFor("the slots", () -> game.widgets().size() == 3);
        game.key(Game.FIRE);
        // The load only counts as done once gold reads 123 again, which proves the slot replaced
        // the 5 held in memory.
        game.waitFor("the slot's world", () -> game.widgets().isEmpty() && game.get(game.screen(), "map") != null
            && game.items(0) == 123);

        Game again = Game.restart();
        // The first FIRE opens the title menu and the second picks its highlighted entry, which
        // lists the slots.
        again.keys(Game.FIRE, Game.FIRE);
        again.waitFor("the slots", () -> again.topIs("OptionList"));
        again.key(Game.FIRE);
        again.waitFor("the saved game", () -> again.screenIs("GameScreen") && again.get(again.screen(), "map") != null);
        assertEquals(123, again.items(0));
        // Row 37 is the starting row, so the hero's position came back from the record.
        assertEquals(37, again.number(again.hero(), "tileY"));
    }

    @Test
    public void theSaveRecordsHoldTheWorldAndTheHeroFieldByField() throws Exception {
        Game game = Game.newGame();
        // The hero starts facing a chest, so FIRE opens its reward box. Item 31 is set while the
        // box is up.
        game.key(Game.FIRE);
        game.waitFor("the chest", () -> game.topIs("ScrollingTextBox"));
        game.key(Game.FIRE);
        game.setItems(31, 7);
        game.waitFor("the chest to close", () -> game.widgets().isEmpty());
        save(game);

        Class<?> store = game.type("app.queue.RecordStoreHelper");
        // Record 1 of store "slot0" holds the world and record 2 holds the hero.
        Game.call(store, "openWithRecords", "slot0", 2, null);
        DataInputStream world = (DataInputStream) Game.call(store, "readStream", 1);
        DataInputStream heroRecord = (DataInputStream) Game.call(store, "readStream", 2);
        Game.call(store, "close");
        assertEquals("version", 1, world.readByte());
        assertEquals("map", 1, world.readByte());
        // Items are stored as ints from index 0. Gold is item 0; skipping 30 ints passes items 1
        // to 30, so the next int is item 31.
        world.skipBytes(148);
        assertEquals("gold", 200, world.readInt());
        world.skipBytes(30 * 4);
        assertEquals("medicine", 7, world.readInt());
        // 96 ints pass items 32 to 127; the 3 extra bytes come before the party count.
        world.skipBytes(96 * 4 + 3);
        assertEquals("members", 1, world.readByte());
        assertEquals("member id", 0, world.readByte());
        assertEquals("chests", 1, world.readByte());
        // The chest is packed as map 1 in the top byte, then x 18, y 38, and 1 in the low byte,
        // which gives 17966593.
        assertEquals("the opened chest", 1 << 24 | 18 << 16 | 38 << 8 | 1, world.readInt());

        Object hero = game.hero();
        Object copy = game.type("unnamed.SpecialUnit").getConstructor(DataInputStream.class, boolean.class)
            .newInstance(heroRecord, true);
        for (String field : new String[] {"id", "name", "level", "classId", "baseMaxHp", "hp", "baseMaxMp", "mp",
            "baseAttack", "baseDefense", "baseSpeed", "exp", "tileX", "tileY", "facing", "faceId"}) {
            assertEquals(field, Game.get(hero, field), Game.get(copy, field));
        }
        assertEquals(1, ((byte[]) Game.get(copy, "equipped"))[0]);
    }
}
