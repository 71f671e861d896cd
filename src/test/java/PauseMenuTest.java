import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The soft key pauses a race (it holds); resume; restart asks first and restarts; sound
 * toggles; options toggles the control scheme; quit goes back to the main menu.
 */
public class PauseMenuTest extends RaceCase {
    @Test
    public void pauseMenuItems() throws Exception {
        Object scene = race(25);
        Class<?> screen = game.screen().getClass();
        game.waitForGo();

        game.press(SOFT_LEFT);
        assertTrue(is(scene, "paused"));
        assertEquals(0, num(scene, "menuIndex"));
        // elapsedTime is read on the race class through view().
        int time = num(view(), "elapsedTime");
        Thread.sleep(500);
        assertEquals("the clock holds", time, num(view(), "elapsedTime"));

        game.press(FIRE);
        assertFalse("resumed", is(scene, "paused"));
        assertTrue("the race runs on", num(view(), "elapsedTime") > time);

        // Restart asks first; back keeps the race; yes restarts it from the countdown.
        game.press(SOFT_RIGHT);
        pauseItem(1);
        game.press(FIRE);
        assertTrue("the restart prompt", is(scene, "subMenuOpen"));
        game.press(SOFT_RIGHT);
        assertFalse(is(scene, "subMenuOpen"));
        // Back on the prompt keeps the same scene object.
        assertSame(scene, game.scene());
        game.press(FIRE);
        // retry() gives the new scene that restart created.
        Object again = retry();
        // The countdown started over.
        assertTrue(num(again, "countdownTicks") > 0);
        assertEquals(25, num(again, "gameMode"));
        game.waitForGo();

        // Sound on.
        game.press(SOFT_LEFT);
        pauseItem(2);
        int sound = num(screen, "soundOn");
        game.press(FIRE);
        // 1 - sound flips 0 and 1.
        assertEquals(1 - sound, num(screen, "soundOn"));

        // Options: the control scheme flips, for the game and the race; back closes it.
        pauseItem(3);
        game.press(FIRE);
        assertTrue(is(again, "optionsOpen"));
        game.press(FIRE);
        // The new scheme is set both on the game and in the running race.
        assertEquals(1, num(screen, "controlScheme"));
        assertEquals(1, num(again, "inputMode"));
        game.press(SOFT_RIGHT);
        assertFalse(is(again, "optionsOpen"));
        // Closing options leaves the race paused.
        assertTrue(is(again, "paused"));

        // Quit: the main menu.
        pauseItem(4);
        game.press(FIRE);
        game.waitForState(1, 5000);
        // Back in the main menu no scene remains.
        assertNull(game.scene());
    }
}
