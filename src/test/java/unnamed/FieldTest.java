/*
 * Plays the field through the emulated game. The tests fight the wolf, which is unit 10, until it
 * falls and then wait for it to respawn; cast skills at nothing and at the wolf; use the * and #
 * quick-item keys; touch the skill bar; and die into the game-over box and back to the title. Each
 * test starts its own game through Game and waits on state read by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class FieldTest {
    /** Puts the wolf (unit 10) right in front of the hero, who arrives facing east. */
    private static Object wolfAhead(Game game) {
        // Moves unit 10 to the tile just east of the hero, on row 15.
        Game.call(game.type("unnamed.GameScreen"), "moveActor", 10, game.number(game.hero(), "tileX") + 1, 15);
        return game.unit(10);
    }

    private static int mp(Game game) {
        return game.number(game.hero(), "mp");
    }

    @Test
    public void aFightToTheDeathGivesExpALevelAndTheMonsterComesBack() {
        Game game = Game.field();
        Object wolf = wolfAhead(game);
        // Presses fire at most 60 times, stopping as soon as unit 10 is gone.
        for (int i = 0; i < 60 && game.unit(10) != null; i++) {
            game.key(Game.FIRE);
        }
        game.waitFor("the wolf to fall", () -> game.unit(10) == null);
        Object hero = game.hero();
        assertEquals(2, game.number(hero, "level"));
        // The wolf's 12 exp, less the 10 that level 2 costs, leaves 2.
        assertEquals(12 - 10, game.number(hero, "exp"));
        assertEquals(4, ((byte[]) Game.get(hero, "equipped"))[1]);

        // The same object comes back, at full hp and at tile x 6.
        game.waitFor("the wolf to come back", () -> game.unit(10) == wolf);
        assertEquals(30, game.number(wolf, "hp"));
        assertEquals(6, game.number(wolf, "tileX"));
    }

    @Test
    public void aSkillAtNothingSaysSoForAWhileAndCostsNothing() {
        Game game = Game.newGame();
        int before = mp(game);
        game.key('1');
        game.waitFor("the message", () -> game.messages().contains("无攻击目标！"));
        assertEquals(before, mp(game));
        game.waitFor("the message to fade", () -> game.messages().isEmpty());

        // pressed during a swing at nothing, the key waits for the swing and then says the same
        game.key(Game.UP);
        // Facing up and holding fire starts a swing at nothing, so the skill key is pressed while
        // the hero's state is nonzero.
        game.press(Game.FIRE, 60);
        game.waitFor("the swing", () -> game.number(game.hero(), "state") != 0);
        game.key('1');
        game.waitFor("the message again", () -> game.messages().contains("无攻击目标！"));
        assertEquals(before, mp(game));
    }

    @Test
    public void aSkillAtAMonsterCostsMpAndHurtsIt() {
        Game game = Game.field();
        Object wolf = wolfAhead(game);
        int before = mp(game);
        game.key('1');
        game.waitFor("the skill to hurt the wolf", () -> game.number(wolf, "hp") < 30 || game.unit(10) == null);
        // The slot-1 skill costs 5 mp, and its cooldown start is recorded in slot 0.
        assertEquals(before - 5, mp(game));
        assertTrue(((long[]) game.get(game.screen(), "cooldownStarts"))[0] > 0);
    }

    @Test
    public void theQuickItemKeysUseMedicineAndWine() {
        Game game = Game.newGame();
        Object hero = game.hero();
        // Two of item 31 and one of item 41, with hp and mp lowered so that both keys have
        // something to restore.
        game.setItems(31, 2);
        game.setItems(41, 1);
        Game.set(hero, "hp", (short) 10);
        Game.set(hero, "mp", (short) 0);

        game.key(Game.STAR);
        game.waitFor("the medicine", () -> game.number(hero, "hp") == 40);
        assertEquals(1, game.items(31));
        game.key(Game.STAR);
        game.waitForIdle();
        // A second * press within the cooldown leaves the count at 1.
        assertEquals("* waits for its cooldown", 1, game.items(31));

        game.key(Game.POUND);
        game.waitFor("the wine", () -> mp(game) == ((Number) Game.call(hero, "getMaxMp")).intValue());
        assertEquals(0, game.items(41));
    }

    @Test
    public void touchingTheSkillBarCastsTheSkillOfThatSlot() {
        Game game = Game.field();
        wolfAhead(game);
        int before = mp(game);
        // six zones across the bar at the foot of the screen: *, 1, 3, 7, 9, #
        int x = game.number(game.screen(), "scrWidth") * 3 / 12;
        int y = game.number(game.screen(), "scrHeight") - 10;
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
        // The touch costs the same 5 mp as pressing 1.
        game.waitFor("the cast", () -> mp(game) == before - 5);
    }

    @Test
    public void deathEndsTheGameAndAnUnpaidRevivalGoesBackToTheTitle() {
        Game game = Game.field();
        // With 1 hp, the wolf's first blow fells the hero.
        Game.set(game.hero(), "hp", (short) 1);
        wolfAhead(game);
        game.waitFor("the hero to fall", () -> game.number(game.hero(), "state") == 60);
        game.waitFor("game over", () -> game.topIs("ScrollingTextBox"));
        assertEquals("游戏结束", game.boxText());
        // Up to 30 fire presses, 200 ms apart, step through the game-over box and the revival
        // offer until the title returns.
        for (int i = 0; i < 30 && !game.screenIs("TitleMenu"); i++) {
            game.key(Game.FIRE);
            game.pause(200);
        }
        assertTrue(game.screenIs("TitleMenu"));
        assertFalse(Game.get(game.screen(), "titleImage") == null);
    }
}
