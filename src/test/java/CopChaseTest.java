import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Cops spawn ahead; while one is in range the catch countdown runs down from 40 and a catch
 * counts, the cop respawns ahead; the chase ends won on the target count, lost when the clock
 * runs out.
 */
public class CopChaseTest extends RaceCase {
    private int playerSegment() throws Exception {
        // 181 is the segment count of the first track, matching the course position the cop uses.
        return num(game.car(), "trackPos") + num(game.car(), "lapsDone") * 181;
    }

    /**
     * Puts the car at speed on the long straight, so the game sends the cop 7 segments ahead, and
     * stays close behind it as a player does (braking when closing in) until it is caught.
     * Returns the catch countdown with the cop ahead out of range, and the lowest one seen.
     */
    private int[] catchTheCop(Object cop) throws Exception {
        Object scene = game.scene();
        Object car = game.car();
        int caught = num(scene, "copsCaught");
        game.placeCar(78);
        game.between(() -> {
            set(car, "speed", 220);
            set(car, "speedFine", 220 << 8);
        });
        // The cop must be at least 5 segments ahead before the starting countdown is read.
        waitFor("a cop ahead", 2000, () -> is(cop, "active") && num(cop, "trackPosition") - playerSegment() >= 5);
        int start = num(scene, "catchProgress");
        int lowest = start;
        boolean braking = false;
        long until = System.currentTimeMillis() + 8000;
        while (num(scene, "copsCaught") == caught && System.currentTimeMillis() < until) {
            // Brakes when within 4 segments and over 20 faster than the cop. Without this the car
            // could pass the cop by more than 7 segments, and the cop would drop out.
            boolean brake = num(cop, "trackPosition") - playerSegment() < 4 && num(car, "speed") > num(cop, "speed") + 20;
            if (brake != braking) {
                // Only a change of braking sends a key event.
                game.key(FIRE, braking = brake);
            }
            lowest = Math.min(lowest, num(scene, "catchProgress"));
            Thread.sleep(30);
        }
        // Releases FIRE in case the loop ended while braking.
        game.up(FIRE);
        assertEquals("a catch", caught + 1, num(scene, "copsCaught"));
        return new int[] {start, lowest};
    }

    @Test
    public void copsAreCaughtUntilTheTargetOrTheClock() throws Exception {
        Object scene = race(27);
        Object cop = ((Object[]) get(get(scene, "rivals"), "trafficCars"))[0];
        assertTrue("the cop starts ahead", num(cop, "trackPosition") > 0);
        game.waitForGo();

        int[] countdown = catchTheCop(cop);
        assertEquals(40, countdown[0]);
        assertTrue("the countdown ran down", countdown[1] <= 3);
        assertEquals("the chase clock restarts", 0, num(view(), "elapsedTime"), 83 * 4);
        waitFor("the cop back", 1000, () -> is(cop, "active") && !is(cop, "cleared"));
        // Allows 2 segments either way, as both cars move before this is read.
        assertEquals("7 segments ahead", 7, num(cop, "trackPosition") - playerSegment(), 2);

        // The last cop of the target: the chase is won.
        int target = num(view(), "targetCopCount");
        // Set between frames so the loop does not race the change.
        game.between(() -> set(scene, "copsCaught", target - 1));
        countdown = catchTheCop(cop);
        waitForResults();
        assertTrue("won", (Boolean) call(scene, "isWon"));
        assertEquals(target, num(scene, "copsCaught"));

        // Retry; the chase clock runs out with no catch: lost.
        Object again = retry();
        assertEquals(0, num(again, "copsCaught"));
        game.waitForGo();
        // 300 short of the limit, so the clock runs out soon after the race resumes.
        game.between(() -> set(view(), "elapsedTime", num(view(), "chaseTimeLimit") - 300));
        waitForResults();
        assertFalse("lost", (Boolean) call(again, "isWon"));
        // The countdown read at the second catch also started at 40.
        assertEquals("the next cop's countdown starts at 40 again", 40, countdown[0]);
    }
}
