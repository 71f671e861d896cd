/*
 * Plays the unlock keys into the main menu: first broken by a wrong key, then by a 2.3 s gap, and
 * both times car 0 stays locked. Then it plays them 1 s apart and checks every unlock flag array
 * and the listed menu nodes. Last, a cop chase pick with car 0 and the third track shows the
 * unlocks can be used.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Keys 2, 3, 1, 9, each within 2 s of the last, unlock every car, track and mode. */
public class UnlockComboTest {
    @Test
    public void sequenceUnlocksEverythingAndRestartsOnAWrongKeyOrAPause() throws Exception {
        GameDriver game = GameDriver.startAtMenu();
        Object screen = game.screen();
        // The '7' after 2, 3 breaks the sequence, so the 1 and 9 that follow do not complete it.
        game.press('2', '3', '7', '1', '9');
        assertFalse("a wrong key restarts the sequence", ((boolean[]) GameDriver.get(screen, "unlockedCars"))[0]);
        game.press('2', '3');
        Thread.sleep(2300);
        game.press('1', '9');
        assertFalse("a pause over 2 s restarts it", ((boolean[]) GameDriver.get(screen, "unlockedCars"))[0]);
        for (int key : new int[] {'2', '3', '1', '9'}) {
            game.press(key);
            Thread.sleep(1000);
        }
        for (String name : new String[] {"unlockedCars", "tracksUnlocked", "modesUnlocked", "rowsUnlocked"}) {
            for (boolean b : (boolean[]) GameDriver.get(screen, name)) {
                assertTrue(name, b);
            }
        }
        short[][] nodes = (short[][]) GameDriver.get(screen, "menuNodes");
        // Column 1 of each listed node must now be 1.
        for (int node : new int[] {4, 5, 6, 7, 22, 23, 24, 33, 34, 35, 36, 37}) {
            assertEquals("menu node " + node + " open", 1, nodes[node][1]);
        }

        // The player can now pick cop chase, the first car and the third track.
        for (int i = 0; i < 4 && game.cursor() != 0; i++) {
            game.press(GameDriver.UP);
        }
        game.press(GameDriver.FIRE);
        game.waitForState(20, 3000);
        game.press(GameDriver.UP, GameDriver.FIRE);
        game.waitForState(2, 3000);
        assertEquals(27, GameDriver.num(screen, "levelType"));
        assertEquals(0, GameDriver.num(GameDriver.get(screen, "carRoster"), "selected"));
        game.press(GameDriver.FIRE);
        game.waitForState(4, 3000);
        game.press(GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals(2, game.cursor());
    }
}
