import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 8, options in a race: switched to the manual scheme (its help: Left/Right steer, Up
 * accelerates, OK brakes), the race drives by it once resumed; no throttle without Up.
 */
public class ManualControlsTest extends RaceCase {
    @Test
    public void theManualSchemeDrivesAsItsHelpSays() throws Exception {
        Object scene = race(25);
        Object car = game.car();
        game.waitForGo();
        game.press(SOFT_LEFT);
        pauseItem(3);
        game.press(FIRE);
        game.press(FIRE);
        game.press(SOFT_RIGHT);
        game.press(SOFT_RIGHT);
        assertEquals(1, num(scene, "inputMode"));
        assertEquals(false, is(scene, "paused"));

        int speed = num(car, "speed");
        Thread.sleep(1000);
        assertTrue("no throttle without Up", num(car, "speed") < speed);
        speed = num(car, "speed");
        game.hold(UP, 1000);
        assertTrue("Up accelerates", num(car, "speed") > speed + 10);
        int heading = num(car, "heading");
        game.hold(RIGHT, 300);
        assertTrue("Right steers right", num(car, "heading") > heading + 50);
        game.down(FIRE);
        Thread.sleep(300);
        assertTrue("OK brakes", is(car, "brakeLights"));
        game.up(FIRE);
    }
}
