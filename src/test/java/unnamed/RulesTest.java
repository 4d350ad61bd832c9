/*
 * Checks the game's rules through reflection on a running game. The tests cover how
 * RuleLoader.checkConditions combines necessary, prohibited and optional conditions, how a map
 * script loads into groups with typed arguments, and recruiting a member from a script thread.
 * They also cover TileMap.findPath around a pond, blow damage with levelling and drops, and the
 * shop's sell list. Fields and methods are looked up by name, so renaming them in the game breaks
 * these tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Vector;

import org.junit.Test;

public class RulesTest {
    /**
     * Condition flag values as passed to checkConditions.
     */
    private static final int NECESSARY = 0, PROHIBITED = 1, OPTIONAL = 2;

    /** Runs RuleLoader's combination over conditions given as (flag, result) pairs. */
    private static boolean combine(Game game, int... flagsAndResults) {
        // The values are read in pairs, so a trailing odd value is ignored.
        int n = flagsAndResults.length / 2;
        byte[] types = new byte[n];
        byte[] flags = new byte[n];
        Vector[] args = new Vector[n];
        for (int i = 0; i < n; i++) {
            flags[i] = (byte) flagsAndResults[2 * i];
            // condition 18 is always true; 6 (a skill check) is always false
            types[i] = (byte) (flagsAndResults[2 * i + 1] == 1 ? 18 : 6);
            args[i] = new Vector();
            // Every condition gets the same single byte argument, 0.
            args[i].addElement(Byte.valueOf((byte) 0));
        }
        return (Boolean) Game.call(game.type("unnamed.RuleLoader"), "checkConditions", types, flags, args, null);
    }

    @Test
    public void necessaryProhibitedAndOptionalConditionsCombine() {
        Game game = Game.start();
        assertTrue("no conditions", combine(game));
        assertTrue(combine(game, NECESSARY, 1));
        assertFalse(combine(game, NECESSARY, 0));
        assertFalse(combine(game, PROHIBITED, 1));
        assertTrue(combine(game, PROHIBITED, 0));
        // A run of optional conditions holds if any of them holds. Here the second optional one
        // rescues the group.
        assertTrue("one optional of a group holds", combine(game, OPTIONAL, 0, OPTIONAL, 1, NECESSARY, 1));
        assertFalse("no optional of the group holds", combine(game, OPTIONAL, 0, NECESSARY, 1));
        // The failed optional group decides the result even though the prohibited condition
        // passes.
        assertFalse(combine(game, OPTIONAL, 0, PROHIBITED, 0));
        assertFalse("an open group decides at the end", combine(game, NECESSARY, 1, OPTIONAL, 0, OPTIONAL, 0));
        assertTrue(combine(game, NECESSARY, 1, OPTIONAL, 0, OPTIONAL, 1));
    }

    @Test
    public void aMapScriptIsReadIntoItsGroupsWithTypedArguments() {
        Game game = Game.newGame();
        Class<?> rules = game.type("unnamed.RuleLoader");
        // Loads the script into RuleLoader's static rules array, which holds one array of rules
        // per group.
        Game.call(rules, "load", "/map/s1.dat", game.screen());
        Object groups = Game.get(rules, "rules");
        assertEquals(3, Array.getLength(groups));
        assertEquals(1, Array.getLength(Array.get(groups, 0)));
        assertEquals(4, Array.getLength(Array.get(groups, 1)));
        Object exit = Array.get(Array.get(groups, 2), 0);
        Vector[] conditionArgs = (Vector[]) Game.get(exit, "conditionArgs");
        // Numeric script arguments are stored as Byte or Short objects and flags as Boolean, so
        // comparisons must use the boxed type.
        assertEquals(Byte.valueOf((byte) 19), conditionArgs[0].elementAt(0));
        assertEquals(Byte.valueOf((byte) 37), conditionArgs[0].elementAt(1));
        Object entering = Array.get(Array.get(groups, 0), 0);
        Vector[] actionArgs = (Vector[]) Game.get(entering, "actionArgs");
        assertEquals("长老", actionArgs[1].elementAt(0));
        assertEquals(Short.valueOf((short) 1), actionArgs[1].elementAt(1));
        assertEquals(Boolean.FALSE, actionArgs[1].elementAt(6));

        Game.call(rules, "clear");
        // After clear, running group 1 reports false.
        assertFalse((Boolean) Game.call(rules, "runGroup", 1));
    }

    @Test
    public void aScriptRecruitsASecondMemberBesideTheLeader() throws Exception {
        Game game = Game.newGame();
        Object screen = game.screen();
        // with no screen the loop waits, as it does while a script's dialog runs on it
        Game.set(game.canvas(), "screen", null);
        // role 0's table is the only one the data holds
        Thread script = new Thread(() -> Game.call(screen, "recruitMember", null, 0));
        script.start();
        game.waitFor("the welcome", () -> game.topIs("ScrollingTextBox"));
        assertEquals("奥兰德加入了队伍", game.boxText());
        game.key(Game.FIRE);
        // Waits up to 5 seconds for the script to finish after the dialog closes.
        script.join(5000);
        assertEquals(2, game.number(screen, "memberCount"));
        assertEquals("奥兰德", Game.get(Array.get(Game.get(screen, "players"), 1), "name"));
    }

    @Test
    public void pathsGoRoundWallsAndReachNoBlockedTile() {
        Game game = Game.newGame();
        Object map = game.get(game.screen(), "map");
        byte[][] cells = (byte[][]) Game.get(map, "cells");
        // the pond on row 10 runs from x 3 to 8
        Vector path = (Vector) Game.call(map, "findPath", 5, 9, 5, 11);
        // Three moves west, two south and three east make 8 steps. With the start tile, that gives
        // 9 entries, and the first entry is the start.
        assertEquals("three west, two south, three east", 9, path.size());
        byte[] last = (byte[]) path.firstElement();
        assertEquals(5, last[0]);
        assertEquals(9, last[1]);
        for (int i = 1; i < path.size(); i++) {
            byte[] step = (byte[]) path.elementAt(i);
            // Each step moves exactly one tile along a row or column onto a cell that is not
            // negative.
            assertEquals(1, Math.abs(step[0] - last[0]) + Math.abs(step[1] - last[1]));
            assertTrue(cells[step[1]][step[0]] >= 0);
            last = step;
        }
        assertEquals(5, last[0]);
        assertEquals(11, last[1]);

        // An unreachable target yields an empty Vector, not null.
        assertTrue(((Vector) Game.call(map, "findPath", 5, 9, 0, 0)).isEmpty());
    }

    @Test
    public void blowsLevelsAndDrops() {
        Game game = Game.field();
        Object hero = game.hero();
        Game.call(game.type("unnamed.GameScreen"), "moveActor", 10, 5, 15);
        Object wolf = game.unit(10);

        // attack 12 against defense 2, give or take 4
        Game.set(wolf, "hp", (short) 100);
        Game.call(wolf, "attack", hero, null);
        int hp = game.number(wolf, "hp");
        // Damage of 10, give or take 4, leaves hp between 86 and 94.
        assertTrue("hp " + hp, hp >= 86 && hp <= 94);
        Game.set(wolf, "baseDefense", (short) 100);
        Game.call(wolf, "attack", hero, null);
        // With defense far above attack, the blow still removes 1 hp.
        assertEquals("a blow does at least 1", hp - 1, game.number(wolf, "hp"));

        // 50 exp pays for level 2 (10) and level 3 (26), with a sure drop of medicine
        Object medicine = Game.call(game.type("unnamed.Equipment"), "find", 31);
        // A quality of 100 makes the medicine drop certain. Exp 50 pays 10 for level 2 and 26 for
        // level 3, leaving 14.
        Game.set(medicine, "quality", (byte) 100);
        Game.set(wolf, "exp", (short) 50);
        Game.set(wolf, "hp", (short) 1);
        Game.set(wolf, "baseDefense", (short) 0);
        Game.call(wolf, "attack", hero, null);
        game.waitFor("the wolf to fall", () -> game.unit(10) == null);
        assertEquals(3, game.number(hero, "level"));
        assertEquals(50 - 10 - 26, game.number(hero, "exp"));
        byte[] equipped = (byte[]) Game.get(hero, "equipped");
        assertEquals(4, equipped[1]);
        // The skill-4 and skill-7 slots are filled as levels 2 and 3 are reached.
        assertEquals(7, equipped[2]);

        // The drop is unit -4, marked dead and left on the wolf's tile.
        Object drop = game.unit(-4);
        assertTrue((Boolean) Game.get(drop, "dead"));
        assertEquals(5, game.number(drop, "tileX"));
        // Moves the hero (unit 0) onto the drop's tile; fire then picks it up.
        Game.call(game.type("unnamed.GameScreen"), "moveActor", 0, 5, 15);
        game.key(Game.FIRE);
        game.waitFor("the pick-up", () -> game.items(31) == 1);
        assertNull(game.unit(-4));
        assertTrue(game.messages().contains("获得金创药"));
    }

    @Test
    public void theShopsSellListGrowsOncePerItemAndDropsWhatIsGone() throws Exception {
        Game game = Game.newGame();
        Object screen = game.screen();
        Object shop = game.type("unnamed.ShopMenu").getConstructor(screen.getClass(), game.canvas().getClass())
            .newInstance(screen, game.canvas());
        Class<?> equipment = game.type("unnamed.Equipment");
        Object medicine = Game.call(equipment, "find", 31);
        Object wine = Game.call(equipment, "find", 41);
        Object[][] lists = (Object[][]) Game.get(shop, "itemLists");

        Game.call(shop, "addItem", medicine);
        Game.call(shop, "addItem", medicine);
        Game.call(shop, "addItem", wine);
        // Adding the medicine twice still leaves two entries in list 1, one per item.
        assertEquals(2, lists[1].length);

        game.setItems(31, 0);
        game.setItems(41, 3);
        Game.set(shop, "cursor", 1);
        // Removes the medicine, whose count is now 0, and keeps the wine. The cursor, set to 1,
        // falls back to 0 when the list shrinks to one entry.
        Game.call(shop, "removeItem");
        assertEquals(1, lists[1].length);
        assertEquals(wine, lists[1][0]);
        assertEquals(0, game.number(shop, "cursor"));

        game.setItems(41, 0);
        Game.call(shop, "removeItem");
        // Once the last item is gone, the list becomes null rather than empty.
        assertNull(lists[1]);

        assertFalse("the sword needs level 2", (Boolean) Game.call(Game.call(equipment, "find", 51), "meetsRequirement", game.hero()));
    }
}
