import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu (state 1) and the menus it opens: cursor, disabled rows, confirm, back. */
public class MainMenuTest {
    @Test
    public void cursorWrapsSkipsDisabledRowsConfirmsAndGoesBack() throws Exception {
        GameDriver game = GameDriver.startAtMenu();
        // Four open rows (arcade, career, options, exit): up from the first wraps to the last.
        assertEquals(0, game.cursor());
        game.press(GameDriver.UP);
        // Up from row 0 lands on 3: the menu has four open rows.
        assertEquals(3, game.cursor());
        game.press(GameDriver.DOWN);
        assertEquals(0, game.cursor());
        // The digits move the cursor as the game actions do: 8 down twice, then 2 up once, ending
        // on row 1.
        game.press('8', '8', '2');
        assertEquals(1, game.cursor());
        game.press(GameDriver.UP);
        // Back on the main menu itself does nothing.
        game.press(GameDriver.SOFT_RIGHT);
        assertEquals(1, game.state());
        assertEquals(0, game.cursor());

        // Arcade: cop chase (row 3) is locked at first, so the cursor steps over it both ways.
        game.press(GameDriver.FIRE);
        game.waitForState(20, 3000);
        assertEquals(0, game.cursor());
        game.press(GameDriver.UP);
        // Up from 0 lands on 2, skipping the locked row 3.
        assertEquals(2, game.cursor());
        game.press(GameDriver.DOWN);
        assertEquals(0, game.cursor());
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForState(1, 3000);
        // Back returns to the main menu on the arcade row.
        assertEquals(0, game.cursor());

        // Career: the left soft key confirms; its first confirm ('5') only closes the intro panel.
        // Only the first row is open, so up and down stay on it; back returns to the career row.
        game.press(GameDriver.DOWN, GameDriver.SOFT_LEFT);
        game.waitForState(21, 3000);
        game.press('5');
        // The intro panel closed, but the career menu (21) is still showing.
        assertEquals(21, game.state());
        game.press(GameDriver.DOWN);
        assertEquals(0, game.cursor());
        game.press(GameDriver.UP);
        assertEquals(0, game.cursor());
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForState(1, 3000);
        assertEquals(1, game.cursor());
    }
}
