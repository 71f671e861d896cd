import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options (22): sound, language, reset progress, credits, control scheme. */
public class OptionsTest {
    /** Moves down (wrapping) to the row, then confirms it. */
    private static void open(GameDriver game, int row, int state) throws Exception {
        // At most five presses, which covers every options row with the wrap; the loop stops as
        // soon as the cursor is on the row.
        for (int i = 0; i < 5 && game.cursor() != row; i++) {
            game.press(GameDriver.DOWN);
        }
        game.press(GameDriver.FIRE);
        game.waitForState(state, 3000);
    }

    @Test
    public void everyOptionActsAndIsSaved() throws Exception {
        GameDriver game = GameDriver.startAtMenu();
        Object screen = game.screen();
        Class<?> gs = screen.getClass();
        // Progress for the reset to undo: the unlock-all keys ('2' also moves the cursor to exit).
        game.press('2', '3', '1', '9');
        assertTrue("precondition: unlock-all keys", ((boolean[]) GameDriver.get(screen, "unlockedCars"))[0]);
        // '2' left the cursor on exit (row 3), so one up reaches options (row 2).
        game.press(GameDriver.UP, GameDriver.FIRE);
        game.waitForState(22, 3000);

        // Sound (row 0) toggles, is saved and the menu stays open (opening a MIDI line that this
        // machine lacks takes a while).
        game.press(GameDriver.FIRE);
        // Up to 10 s because opening the MIDI line is slow; the state must still be 22 afterwards.
        game.waitForState(22, 10000);
        assertEquals(1, GameDriver.num(gs, "soundOn"));
        // Byte 2 of the saved header holds the sound setting.
        assertEquals(1, GameDriver.savedHeader()[2]);
        game.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.num(gs, "soundOn"));
        assertEquals(0, GameDriver.savedHeader()[2]);

        // Language (row 2): the list opens on English; French reloads the strings and is saved.
        open(game, 2, 40);
        assertEquals(0, game.cursor());
        // Down from English (0) to French (1).
        game.press(GameDriver.DOWN, GameDriver.FIRE);
        game.waitForState(22, 3000);
        assertEquals(2, game.cursor());
        assertEquals(1, GameDriver.num(gs, "languageIndex"));
        // Id 113 of table 0 now reads in French.
        assertEquals("Activer le son ?", ((String[][]) GameDriver.get(game.gameClass("Strings"), "strings"))[0][113]);
        // Byte 5 of the saved header holds the language.
        assertEquals(1, GameDriver.savedHeader()[5]);

        // Reset progress (row 3): "no" keeps the progress, "yes" restores and saves the defaults.
        open(game, 3, 30);
        // Down to "no"; the later FIRE without a move answers "yes".
        game.press(GameDriver.DOWN, GameDriver.FIRE);
        game.waitForState(22, 3000);
        assertTrue(((boolean[]) GameDriver.get(screen, "unlockedCars"))[0]);
        open(game, 3, 30);
        game.press(GameDriver.FIRE);
        game.waitForState(22, 3000);
        // The defaults leave only car 1 unlocked.
        boolean[] cars = {false, true, false, false, false};
        assertArrayEquals(cars, (boolean[]) GameDriver.get(screen, "unlockedCars"));
        assertArrayEquals(new boolean[] {true, false, false}, (boolean[]) GameDriver.get(screen, "tracksUnlocked"));
        assertArrayEquals(new boolean[] {true, true, true, false}, (boolean[]) GameDriver.get(screen, "modesUnlocked"));
        assertArrayEquals(new boolean[] {true, false, false, false, false}, (boolean[]) GameDriver.get(screen, "rowsUnlocked"));
        assertFalse((Boolean) GameDriver.call(GameDriver.get(screen, "carRoster"), "isUnlocked", 0));
        // Column 1 of menu node 7 is 0 while cop chase is locked.
        assertEquals("cop chase locked again", 0, ((short[][]) GameDriver.get(screen, "menuNodes"))[7][1]);
        // Record 1 holds the same five car flags.
        assertArrayEquals(new byte[] {0, 1, 0, 0, 0}, GameDriver.saved(1));

        // Credits (row 4) scroll up and return to the options by themselves.
        open(game, 4, 55);
        Thread.sleep(1000);
        assertEquals(55, game.state());
        // After 1 s the credits are still showing and have scrolled.
        assertTrue(GameDriver.num(screen, "scrollY") > 20);
        game.waitForState(22, 60000);
        assertEquals(4, game.cursor());
        // Past 320, the height of the 240x320 menu image, before returning by themselves.
        assertTrue(GameDriver.num(screen, "scrollY") > 320);

        // Control scheme (row 1): the screen opens on the current scheme, confirm flips it, back
        // keeps the one shown.
        open(game, 1, 29);
        // The screen opens on the current scheme, 0.
        assertEquals(0, game.cursor());
        game.press(GameDriver.FIRE);
        assertEquals(1, game.cursor());
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForState(22, 3000);
        assertEquals(1, GameDriver.num(gs, "controlScheme"));
        // Byte 1 of the saved header holds the scheme.
        assertEquals("control scheme saved", 1, GameDriver.savedHeader()[1]);
    }
}
