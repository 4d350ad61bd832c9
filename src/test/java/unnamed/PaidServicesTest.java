/*
 * Opens the offers list with the right soft key, takes the first offer and confirms its question.
 * It then checks that the emulator's failed send is reported, the widgets close back to the map,
 * and counter 36 is still 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PaidServicesTest {
    @Test
    public void anOfferAsksThenReportsTheUnpaidSend() {
        Game game = Game.newGame();
        game.key(Game.SOFT_RIGHT);
        game.waitFor("the offers", () -> game.topIs("OptionList"));
        game.key(Game.FIRE);
        game.waitFor("the question", () -> game.topIs("ScrollingTextBox") && game.boxText().contains("双倍经验"));
        game.key(Game.FIRE);
        game.waitFor("the failed send", () -> game.topIs("ScrollingTextBox") && game.boxText().startsWith("发送失败"));
        game.key(Game.SOFT_RIGHT);
        game.waitFor("the map", () -> game.widgets().isEmpty());
        assertEquals(0, ((Number) Game.call(game.screen(), "getCounter", 36)).intValue());
        assertTrue(game.screenIs("GameScreen"));
    }
}
