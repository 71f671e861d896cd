import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.nio.file.Files;

import org.junit.Test;

/**
 * Logo, load bar, then the sound prompt on a first run; the main menu with the saved
 * settings on the next.
 */
public class StartUpTest {
    @Test
    public void firstRunLoadsEverythingAndAsksForSound() throws Exception {
        GameDriver game = GameDriver.start(Files.createTempDirectory("rms").toString());
        // A key released on the logo (state 0) is no exit: loading goes on.
        GameDriver.waitFor("the logo", 10000, () -> game.state() == 0);
        // Pressed on the logo to show that a key there does not end loading.
        game.press(GameDriver.LEFT);
        game.waitForState(69, 30000);
        Object screen = game.screen();
        // Loading is complete once the prompt shows.
        assertEquals(100, GameDriver.num(screen, "loadProgress"));
        Class<?> strings = game.gameClass("Strings");
        String[][] tables = (String[][]) GameDriver.get(strings, "strings");
        assertEquals("Enable sound?", tables[0][113]);
        assertNotNull(GameDriver.get(screen.getClass(), "titleFont"));
        // The right soft key says no: sound off, and the main menu opens.
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForState(1, 5000);
        // Answering no leaves soundOn at 0.
        assertEquals(0, GameDriver.num(screen.getClass(), "soundOn"));
    }
}
