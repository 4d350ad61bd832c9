/*
 * Drives the status menu's inventory, equipment and skills pages by keys and checks the game state
 * each action changes. open raises the status menu with the left soft key; choose presses FIRE on
 * a page to raise its small menu. Both hand off to pick, which waits for the option list, moves
 * down the given number of rows, confirms, and waits until the named page is on top again. Items,
 * settings and hero fields are seeded through reflection before the menu opens, so the counts are
 * known in advance.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatusMenuTest {
    /** Opens the status menu and the entry at the given row. */
    private static void open(Game game, int row, String page) {
        game.key(Game.SOFT_LEFT);
        pick(game, row, page);
    }

    /** Picks an entry of the small menu that select opens on a page. */
    private static void choose(Game game, int row, String page) {
        game.key(Game.FIRE);
        pick(game, row, page);
    }

    private static void pick(Game game, int row, String page) {
        game.waitFor("the choices", () -> game.topIs("OptionList"));
        // Row 0 confirms the first entry without moving.
        for (int i = 0; i < row; i++) {
            game.key(Game.DOWN);
        }
        game.key(Game.FIRE);
        // Waiting for the page keeps the next key from reaching the closing option list.
        game.waitFor(page, () -> game.topIs(page));
    }

    @Test
    public void theInventoryUsesBindsDiscardsAndEquipsItems() {
        Game game = Game.newGame();
        byte[] settings = (byte[]) game.statik("unnamed.GameScreen", "settings");
        settings[9] = 0;
        game.setItems(31, 3);
        game.setItems(41, 2);
        game.setItems(61, 1);
        // Low hp makes the heal visible.
        Game.set(game.hero(), "hp", (short) 10);
        open(game, 0, "InventoryScreen");

        // Using the first item (31) drops its count from 3 to 2 and raises hp from 10 to 40.
        choose(game, 0, "InventoryScreen");
        assertEquals(2, game.items(31));
        assertEquals(40, game.number(game.hero(), "hp"));

        game.key(Game.DOWN);
        // DOWN moves to item 41; the third row of its menu binds it to #.
        choose(game, 2, "InventoryScreen");
        assertEquals("# now uses the wine", 41, settings[9]);

        // The second row discards item 41's whole stack of 2, while item 31 is untouched.
        choose(game, 1, "InventoryScreen");
        assertEquals(0, game.items(41));
        assertEquals(2, game.items(31));
        game.pause(200);
        // The pause gives the page time to rebuild its list, which now holds items 31 and 61.
        assertEquals(2, ((java.util.Vector) Game.get(game.topWidget(), "items")).size());

        // DOWN reaches armour 61, and the first choice equips it into equipment slot 1.
        game.keys(Game.DOWN, Game.FIRE);
        game.waitFor("the choices", () -> game.topIs("OptionList"));
        game.key(Game.FIRE);
        game.waitFor("the armour on", () -> game.topIs("ScrollingTextBox"));
        assertEquals("张无忌已经装备了布甲", game.boxText());
        assertEquals(61, ((byte[]) Game.get(game.screen(), "equipSlots"))[1]);
    }

    @Test
    public void theEquipmentPageWearsArmourAndAWeapon() {
        Game game = Game.newGame();
        // the sword asks for level 2
        Game.call(game.screen(), "gainLevels", 0, 1);
        game.setItems(51, 1);
        game.setItems(61, 1);
        // Row 1 of the status menu is the equipment page.
        open(game, 1, "EquipScreen");
        byte[] slots = (byte[]) Game.get(game.screen(), "equipSlots");

        // DOWN selects slot 1, the armour slot.
        game.key(Game.DOWN);
        choose(game, 0, "EquipScreen");
        assertEquals(61, slots[1]);
        assertEquals(0, game.items(61));
        // The defence is the base 10, plus 2 per level at level 2, plus the armour's 5, which
        // makes 19.
        assertEquals("level 2 and the armour", 10 + 2 * 2 + 5, ((Number) Game.call(game.hero(), "getDefense")).intValue());

        // Choosing the worn slot again takes the armour off and returns it to the items.
        choose(game, 0, "EquipScreen");
        assertEquals(0, slots[1]);
        assertEquals(1, game.items(61));

        // UP moves back to slot 0, the weapon slot, which takes sword 51.
        game.key(Game.UP);
        choose(game, 0, "EquipScreen");
        assertEquals(51, slots[0]);
        // Two right soft keys back out to the map. The attack is then read: 12 + 2 × 3 + 8 = 26.
        game.keys(Game.SOFT_RIGHT, Game.SOFT_RIGHT);
        game.waitFor("the map", () -> game.widgets().isEmpty());
        game.waitForIdle();
        assertEquals("level 2 and the sword", 12 + 2 * 3 + 8, ((Number) Game.call(game.hero(), "getAttack")).intValue());
    }

    @Test
    public void theSkillsPageShowsTheHerosSkillsAndCloses() {
        Game game = Game.newGame();
        open(game, 2, "SkillScreen");
        // The new hero knows exactly one skill.
        Object[] skills = (Object[]) Game.get(game.topWidget(), "skills");
        assertEquals(1, skills.length);
        assertEquals("太极神功", Game.get(skills[0], "name"));
        game.key(Game.FIRE);
        game.waitFor("the menu", () -> game.topIs("OptionList"));
        game.key(Game.SOFT_RIGHT);
        game.waitFor("the map", () -> game.widgets().isEmpty());
        // Closing the menu drops the game screen's reference to the status screen.
        assertTrue(game.get(game.screen(), "statusScreen") == null);
    }
}
