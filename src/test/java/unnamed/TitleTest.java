/*
 * Checks the title screen through key presses. The title shows in state 1 and any key moves it to
 * state 2, its menu. The menu has six entries that wrap at both ends, and LEFT and RIGHT move
 * through them. The tests cover settings that must outlast a restart, then the help, credits and
 * exit entries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest {
    @Test
    public void startsOnTheTitleAndAnyKeyOpensItsMenu() {
        Game game = Game.start();
        assertEquals(1, game.number(game.screen(), "state"));
        // '0' + 5 is the code of digit key 5, showing that a key other than FIRE also opens the
        // menu.
        game.key('0' + 5);
        assertEquals(2, game.number(game.screen(), "state"));
    }

    @Test
    public void leftAndRightGoRoundTheMenu() {
        Game game = Game.start();
        game.key(Game.FIRE);
        Object title = game.screen();
        int first = game.number(title, "selectedIndex");
        game.key(Game.LEFT);
        // One step left wraps round six entries, so (first + 5) % 6 maps 0 to 5.
        assertEquals((first + 5) % 6, game.number(title, "selectedIndex"));
        game.keys(Game.RIGHT, Game.RIGHT);
        assertEquals((first + 1) % 6, game.number(title, "selectedIndex"));
        // Moving through the menu opens no widget.
        assertTrue(game.widgets().isEmpty());
    }

    @Test
    public void soundAndSpeedSettingsSurviveARestart() {
        Game game = Game.start();
        // Two RIGHT presses reach the settings entry. The first list confirms its top row, and the
        // reopened list confirms its second row after one DOWN.
        game.keys(Game.FIRE, Game.RIGHT, Game.RIGHT, Game.FIRE);
        game.waitFor("the settings", () -> game.topIs("OptionList"));
        game.key(Game.FIRE);
        game.waitFor("the settings to close", () -> game.widgets().isEmpty());
        game.key(Game.FIRE);
        game.waitFor("the settings", () -> game.topIs("OptionList"));
        game.keys(Game.DOWN, Game.FIRE);
        game.waitFor("the settings to close", () -> game.widgets().isEmpty());

        Game again = Game.restart();
        byte[] settings = (byte[]) again.statik("unnamed.GameScreen", "settings");
        // Bit 0 of settings[0] is the sound flag; speed 2 is the fast setting.
        assertEquals("sound off", 0, settings[0] & 1);
        assertEquals("fast", 2, settings[4]);
    }

    @Test
    public void helpCreditsAndExit() {
        Game game = Game.start();
        // Three LEFT presses from the menu's start reach help.
        game.keys(Game.FIRE, Game.LEFT, Game.LEFT, Game.LEFT, Game.FIRE);
        game.waitFor("the help", () -> game.topIs("ScrollingTextBox"));
        assertTrue(game.boxText().startsWith("故事简介"));
        game.key(Game.FIRE);
        assertTrue("select only scrolls the help", game.topIs("ScrollingTextBox"));
        game.key(Game.SOFT_RIGHT);
        game.waitFor("the help to close", () -> game.widgets().isEmpty());

        // One RIGHT from help reaches the credits.
        game.keys(Game.RIGHT, Game.FIRE);
        game.pause(300);
        Object title = game.screen();
        // blinkTimer serves as a probe: it stands still while the credits hold the title and moves
        // again once they end.
        int blink = game.number(title, "blinkTimer");
        game.pause(300);
        assertEquals("the credits hold the title", blink, game.number(title, "blinkTimer"));
        game.key(Game.FIRE);
        game.pause(300);
        assertNotEquals("a key ends the credits", blink, game.number(title, "blinkTimer"));

        // The next entry asks a question. Confirming it ends the game, which shows as the
        // emulator's current MIDlet changing.
        game.keys(Game.RIGHT, Game.FIRE);
        game.waitFor("the question", () -> game.topIs("ScrollingTextBox"));
        game.key(Game.FIRE);
        game.waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
    }
}
