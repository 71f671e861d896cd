/*
 * Goes through the exit prompt twice with key presses: it answers no and checks the same MIDlet is
 * still current, then goes back to the prompt and answers yes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit (23) asks first; no returns to the main menu, yes ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        GameDriver game = GameDriver.startAtMenu();
        game.press(GameDriver.UP, GameDriver.FIRE);
        game.waitForState(23, 3000);
        assertEquals("the prompt opens on yes", 0, game.cursor());
        game.press(GameDriver.DOWN, GameDriver.FIRE);
        game.waitForState(1, 3000);
        // Gives a wrong exit on "no" time to happen before checking the MIDlet is still current.
        Thread.sleep(500);
        assertSame(game.midlet, MIDletBridge.getCurrentMIDlet());
        // Cursor 3 is the row whose confirm reopens the prompt; four presses at most keep the loop
        // from running forever.
        for (int i = 0; i < 4 && game.cursor() != 3; i++) {
            game.press(GameDriver.UP);
        }
        game.press(GameDriver.FIRE);
        game.waitForState(23, 3000);
        // The prompt opens on yes, so FIRE alone answers yes.
        game.press(GameDriver.FIRE);
        GameDriver.waitFor("the MIDlet to end", 10000, () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
    }
}
