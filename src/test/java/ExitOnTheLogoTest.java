import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The phone's -11 key, before the game data is loaded, ends the MIDlet. A
 * class of its own, as the logo lasts only on a first start: the host keeps the record folder of
 * its first start for the JVM.
 */
public class ExitOnTheLogoTest {
    @Test
    public void exitKeyOnTheLogoEndsTheMidlet() throws Exception {
        // A fresh record folder makes this a first start, so the logo is shown.
        GameDriver game = GameDriver.start(Files.createTempDirectory("rms").toString());
        // Waits until keyLock is 0, so the key is not ignored.
        GameDriver.waitFor("keys on the logo", 10000, () -> game.state() == 0 && GameDriver.num(game.screen().getClass(), "keyLock") == 0);
        // Called directly on the screen with -11.
        GameDriver.call(game.screen(), "keyReleased", -11);
        GameDriver.waitFor("the MIDlet to end", 10000, () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
    }
}
