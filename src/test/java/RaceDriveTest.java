import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Driving: 3-2-1-GO with the car held still, then auto-throttle, steering, traffic ahead,
 * braking, reverse, view change, boost; the rivals move.
 */
public class RaceDriveTest extends RaceCase {
    @Test
    public void countdownThenTheCarDrivesByTheKeys() throws Exception {
        Object scene = race(25);
        Object car = game.car();
        Object pos = get(car, "position");
        int z = num(pos, "z");
        int ticks = num(scene, "countdownTicks");
        int frame = num(game.screen(), "frameTick");
        // Above 30 rather than exactly 45, since some frames have already run by the time race()
        // returns.
        assertTrue("the countdown runs 45 frames", ticks > 30 && ticks <= 45);
        int image = 0;
        while (num(scene, "countdownTicks") > 0) {
            assertTrue("held still in the countdown", num(car, "speed") == 0 && num(pos, "z") == z);
            // Keeps the highest image seen; it is checked as the GO image (3) only at the end.
            image = Math.max(image, num(scene, "animFrame"));
            Thread.sleep(10);
        }
        // One countdown tick per frame, give or take 2 frames.
        assertEquals("a countdown tick a frame", ticks, num(game.screen(), "frameTick") - frame, 2);

        // Auto-throttle: it gets going with no key held, then steers.
        game.waitForGo();
        int heading = num(car, "heading");
        game.hold(LEFT, 250);
        int left = num(car, "heading");
        assertTrue("left turns the car", left < heading - 50);
        game.hold(RIGHT, 250);
        assertTrue("right turns it back", num(car, "heading") > left + 50);

        // Traffic is spawned ahead as the car nears a traffic stretch.
        Object[] pool = (Object[]) get(get(scene, "rivals"), "pool");
        waitFor("traffic ahead", 8000, () -> {
            for (Object t : pool) {
                if (is(t, "active") && num(t, "segmentIndex") > num(car, "trackPos")) {
                    return true;
                }
            }
            return false;
        });

        // Brake: to a stop within a second.
        game.down(FIRE);
        Thread.sleep(200);
        assertTrue("brake lights", is(car, "brakeLights"));
        waitFor("a stop", 1000, () -> num(car, "speed") == 0);
        Thread.sleep(300);
        game.up(FIRE);

        // Reverse held at a standstill: backing up in gear -1; let go: forward.
        int x = num(pos, "x");
        z = num(pos, "z");
        game.down(DOWN);
        // Bit 8 of stateFlags is checked as reverse.
        waitFor("reverse", 2000, () -> (num(car, "stateFlags") & 8) != 0);
        Thread.sleep(1500);
        assertEquals(-1, num(car, "gear"));
        Object forward = get(car, "forward");
        // Projects the move on the 4096-scaled forward vector; long keeps the product from
        // overflowing. Example: 200 units straight back with forward (0, 4096) gives -819200, and
        // /4096 gives -200.
        long along = (long) (num(pos, "x") - x) * num(forward, "x") + (long) (num(pos, "z") - z) * num(forward, "z");
        assertTrue("backs up", num(car, "speed") > 0 && along / 4096 < -100);
        game.up(DOWN);
        waitFor("forward again", 3000, () -> (num(car, "stateFlags") & 8) == 0 && num(car, "gear") == 1);

        // 0 changes the view and back.
        Object camera = get(scene, "camera");
        // 48 is the character code of '0'.
        game.press(48);
        assertEquals("bumper view", 1, num(camera, "mode"));
        game.press(48);
        assertEquals("chase view", 0, num(camera, "mode"));

        // 1 is GAME_A on this host, the race's key 7: it fires a stored boost on the straight.
        int top = ((int[][]) get(car, "gearTable"))[5][0];
        game.placeCar(76);
        game.between(() -> {
            set(car, "speed", top);
            set(car, "speedFine", top << 8);
            set(car, "gaugeTotal", 512);
        });
        game.press('1');
        // Bit 2 of stateFlags is checked as the boost.
        assertTrue("a boost", (num(car, "stateFlags") & 2) != 0 && num(car, "gaugeTotal") < 512);
        waitFor("speed past the normal top", 1500, () -> num(car, "speed") > top + 10);

        // The rivals have left their grid places (6, 12, .. segments ahead).
        Object[] rivals = (Object[]) get(get(scene, "rivals"), "trafficCars");
        for (int i = 0; i < rivals.length; i++) {
            // Rival i starts (length - i) * 6 segments ahead, and must be 3 past that. With 7
            // rivals, rival 0 starts at 42 and must be beyond 45.
            assertTrue("rival " + i + " moves", num(rivals[i], "trackPosition") > (rivals.length - i) * 6 + 3);
        }
        assertEquals("the GO image shows before the countdown ends", 3, image);
    }
}
