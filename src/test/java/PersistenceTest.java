/*
 * Drives one game run through the menus to change settings and unlock everything, exits it, then
 * starts a second run on the same record directory and checks that the new screen reads those
 * values back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Settings and unlocks come back on the next start from the same record store. */
public class PersistenceTest {
    @Test
    public void progressAndSettingsSurviveARestart() throws Exception {
        GameDriver game = GameDriver.startAtMenu();
        // Sound off (the prompt's answer), everything unlocked, German, control scheme 1; exit.
        game.press('2', '3', '1', '9');
        game.press(GameDriver.UP, GameDriver.FIRE);
        game.waitForState(22, 3000);
        // Row 2 opens the language list (40); two steps down from the first entry picks index 2,
        // which is checked after the restart.
        game.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        game.waitForState(40, 3000);
        game.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        game.waitForState(22, 3000);
        // Row 1 is the control scheme (29); confirm flips it and back keeps the one shown.
        game.press(GameDriver.UP, GameDriver.FIRE);
        game.waitForState(29, 3000);
        game.press(GameDriver.FIRE, GameDriver.SOFT_RIGHT);
        game.waitForState(22, 3000);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForState(1, 3000);
        // Back on the main menu the cursor is on options, so one step down reaches exit (23),
        // whose confirm ends the MIDlet.
        game.press(GameDriver.DOWN, GameDriver.FIRE);
        game.waitForState(23, 3000);
        game.press(GameDriver.FIRE);
        GameDriver.waitFor("the MIDlet to end", 10000, () -> MIDletBridge.getCurrentMIDlet() != game.midlet);

        // Same record directory, so the new run loads what the first one saved.
        GameDriver again = GameDriver.start(game.recordDir);
        again.waitForState(1, 30000);
        Object screen = again.screen();
        assertNotSame(game.screen(), screen);
        Class<?> gs = screen.getClass();
        assertEquals(0, GameDriver.num(gs, "soundOn"));
        assertEquals(2, GameDriver.num(gs, "languageIndex"));
        assertEquals("Ton einschalten?", ((String[][]) GameDriver.get(again.gameClass("Strings"), "strings"))[0][113]);
        boolean[] all = new boolean[5];
        Arrays.fill(all, true);
        assertArrayEquals(all, (boolean[]) GameDriver.get(screen, "unlockedCars"));
        assertArrayEquals(all, (boolean[]) GameDriver.get(screen, "rowsUnlocked"));
        assertEquals("career row 5 open", 1, ((short[][]) GameDriver.get(screen, "menuNodes"))[37][1]);
        assertEquals("control scheme", 1, GameDriver.num(gs, "controlScheme"));
    }
}
