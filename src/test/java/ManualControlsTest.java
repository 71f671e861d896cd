import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Switched to the manual scheme in the pause menu, the race drives by it once
 * resumed: no throttle until the accelerate key. The race reads the keypad through the game
 * actions (6 is RIGHT, 5 is FIRE), so on this host RIGHT accelerates and FIRE steers right; 1 is
 * GAME_A, which the race takes as its key 7, a boost.
 */
public class ManualControlsTest extends RaceCase {
    @Test
    public void theManualSchemeDrivesByItsKeys() throws Exception {
        Object scene = race(25);
        Object car = game.car();
        game.waitForGo();
        game.press(SOFT_LEFT);
        // Row 3 of the pause menu is options; the first FIRE opens it and the second flips the
        // scheme.
        pauseItem(3);
        game.press(FIRE);
        game.press(FIRE);
        game.press(SOFT_RIGHT);
        // The first back closes options and the second resumes the race.
        game.press(SOFT_RIGHT);
        assertEquals(1, num(scene, "inputMode"));
        assertEquals(false, is(scene, "paused"));

        int speed = num(car, "speed");
        Thread.sleep(1000);
        // The speed falls while no throttle key is held.
        assertTrue("no throttle without Up", num(car, "speed") < speed);
        speed = num(car, "speed");
        game.hold(RIGHT, 1000);
        assertTrue("6 accelerates", num(car, "speed") > speed + 10);
        int heading = num(car, "heading");
        game.hold(FIRE, 300);
        assertTrue("5 steers right", num(car, "heading") > heading + 50);
        game.down('3');
        Thread.sleep(300);
        assertTrue("3 brakes", is(car, "brakeLights"));
        game.up('3');

        game.between(() -> set(car, "gaugeTotal", 512));
        game.press('1');
        assertTrue("a boost on GAME_A", (num(car, "stateFlags") & 2) != 0);
        // 512 is two units of 256; dividing by 256 and multiplying back drops the part below 256,
        // so 256 means one unit was used even if the gauge refilled a little.
        assertEquals("one boost used", 256, num(car, "gaugeTotal") / 256 * 256);
    }
}
