/*
 * Plays the town and field maps through keys and timed presses and checks the world state they
 * change. The tests cover the starting town and its people, walking until blocked, a talk with the
 * elder, a chest that pays once, and the shop's buying and selling. The last test covers the field
 * reached through the east gap. Between steps the tests wait on the widget stack, the hero's tile
 * or an idle game, so each check reads the state after the action has finished.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TownTest {
    @Test
    public void aNewGameStartsInTheTownWithItsPeople() {
        Game game = Game.newGame();
        Object town = game.screen();
        assertEquals(1, game.number(town, "mapId"));
        assertEquals("小镇", Game.get(game.get(town, "map"), "mapName"));
        // The hero starts on tile (18, 37).
        assertEquals(18, game.number(game.hero(), "tileX"));
        assertEquals(37, game.number(game.hero(), "tileY"));
        // Unit ids 1 and 2 are the town's two named people.
        assertEquals("长老", Game.get(game.unit(1), "name"));
        assertEquals("店主", Game.get(game.unit(2), "name"));
        assertTrue((Boolean) Game.get(town, "inTown"));
    }

    @Test
    public void aHeldDirectionWalksUntilSomethingBlocks() {
        Game game = Game.newGame();
        // Held for 1500 ms, LEFT walks from x 18 and stops at 16, beside the shopkeeper.
        game.press(Game.LEFT, 1500);
        // the shopkeeper stands at (15, 37)
        game.waitForHero(16, 37);
        game.press(Game.DOWN, 400);
        game.waitForIdle();
        // a chest stands at (16, 38); the hero only turns to it
        assertEquals(37, game.number(game.hero(), "tileY"));
        // Facing 1 is down, toward the chest.
        assertEquals(1, game.number(game.hero(), "facing"));
    }

    @Test
    public void theElderTalksUntilHisLinesAreReadAndLetsGo() {
        Game game = Game.newGame();
        // The first UP turns the hero and the step then moves one tile up to face the elder.
        game.key(Game.UP);
        game.step(Game.UP, 18, 36);
        game.key(Game.FIRE);
        game.waitFor("the talk box", () -> game.topIs("ScrollingTextBox"));
        Object elder = game.unit(1);
        assertEquals(elder, Game.get(game.hero(), "target"));
        assertTrue(game.boxText().startsWith("年轻人"));
        Object box = game.topWidget();
        // The talk holds more lines than the box shows at once, so it must scroll before it can
        // close.
        assertTrue(game.number(box, "lineCount") > game.number(box, "linesVisible"));
        // At most 10 presses are made, stopping early once the box closes.
        for (int i = 0; i < 10 && !game.widgets().isEmpty(); i++) {
            game.key(Game.FIRE);
            game.pause(300);
        }
        game.waitFor("the talk to end", () -> game.widgets().isEmpty());
        assertTrue((Boolean) Game.get(box, "scrollingForward") || game.number(box, "firstLine") > 0);
        // Ending the talk clears the hero's target.
        assertNull(Game.get(game.hero(), "target"));
    }

    @Test
    public void aChestGivesItsGoldOnce() {
        Game game = Game.newGame();
        // The hero starts facing the chest at (18, 38).
        game.key(Game.FIRE);
        game.waitFor("the reward", () -> game.topIs("ScrollingTextBox"));
        assertEquals("你获得200两", game.boxText());
        game.key(Game.FIRE);
        game.waitFor("the box to close", () -> game.widgets().isEmpty());
        assertEquals(200, game.items(0));
        byte[][] cells = (byte[][]) Game.get(game.get(game.screen(), "map"), "cells");
        // Once opened, the chest's cell reads 6 with its top bit masked off.
        assertEquals(6, cells[38][18] & 127);

        // A second FIRE on the opened chest opens no box and leaves the gold at 200.
        game.key(Game.FIRE);
        game.waitForIdle();
        assertTrue(game.widgets().isEmpty());
        assertEquals(200, game.items(0));
    }

    @Test
    public void theShopSellsOnlyWhatTheGoldPaysForAndBuysBackAtHalfPrice() {
        Game game = Game.newGame();
        game.key(Game.LEFT);
        // Two steps from x 18 bring the hero to 16, facing the shopkeeper at 15.
        game.step(Game.LEFT, 17, 37);
        game.step(Game.LEFT, 16, 37);
        game.key(Game.FIRE);
        game.waitFor("the shop", () -> game.topIs("ShopMenu"));
        Object shop = game.topWidget();

        game.key(Game.FIRE);
        game.waitFor("the buy options", () -> game.topIs("OptionList"));
        boolean[] greyed = (boolean[]) Game.get(game.topWidget(), "disabled");
        // With no gold all three buy options are greyed, and picking one buys nothing.
        assertTrue(greyed[0] && greyed[1] && greyed[2]);
        game.key(Game.FIRE);
        game.waitFor("the options to close", () -> game.topWidget() == shop);
        assertEquals(0, game.items(31));

        game.setItems(0, 100);
        game.key(Game.FIRE);
        game.waitFor("the buy options", () -> game.topIs("OptionList"));
        // The second option buys 5 of item 31 for 50 gold, so 100 becomes 50 and each costs 10.
        game.keys(Game.DOWN, Game.FIRE);
        game.waitFor("the purchase", () -> game.items(31) == 5);
        assertEquals(50, game.items(0));

        game.keys(Game.RIGHT, Game.FIRE);
        game.waitFor("the sell options", () -> game.topIs("OptionList"));
        // The sell tab's first option sells one back at half price, 5, so gold goes from 50 to 55.
        game.key(Game.FIRE);
        game.waitFor("the sale", () -> game.items(31) == 4);
        assertEquals(55, game.items(0));
        game.key(Game.FIRE);
        game.waitFor("the sell options", () -> game.topIs("OptionList"));
        // UP picks the option that sells all four remaining, adding 20.
        game.keys(Game.UP, Game.FIRE);
        game.waitFor("selling them all", () -> game.items(31) == 0);
        assertEquals(55 + 4 * 5, game.items(0));
        // With nothing left to sell, the shop's sell list becomes null.
        assertNull(((Object[][]) Game.get(shop, "itemLists"))[1]);

        game.key(Game.SOFT_RIGHT);
        game.waitFor("the shop to close", () -> game.widgets().isEmpty());
        assertNull(Game.get(game.hero(), "target"));
    }

    @Test
    public void theEastGapLeadsToTheFieldAndItsMonsters() {
        // Entering through the east gap puts the hero at the field's west edge, on (1, 15).
        Game game = Game.field();
        Object field = game.screen();
        assertEquals("野外", Game.get(game.get(field, "map"), "mapName"));
        assertEquals(1, game.number(game.hero(), "tileX"));
        assertEquals(15, game.number(game.hero(), "tileY"));
        // Units 10 to 13 are the field's monsters, each of unit type 2; the elder's id 1 is absent
        // here.
        for (int id = 10; id <= 13; id++) {
            assertNotNull(game.unit(id));
            assertEquals(2, game.number(game.unit(id), "unitType"));
        }
        assertFalse((Boolean) Game.get(field, "inTown"));
        assertNull(game.unit(1));

        // a monster wandering from the top row keeps the game going
        Object wolf = game.unit(10);
        Game.set(wolf, "homeX", 6);
        Game.set(wolf, "homeY", 0);
        Game.set(wolf, "moveRange", 1);
        game.waitForIdle();
        // Unit 10 is moved onto row 0 at its home, where its range of 1 keeps its wandering. After
        // three seconds the hero must still be able to step right.
        Game.call(game.type("unnamed.GameScreen"), "moveActor", 10, 6, 0);
        Game.pause(3000);
        game.step(Game.RIGHT, 2, 15);
    }
}
