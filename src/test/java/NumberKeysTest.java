import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5, the number keys of the control help (scheme 0): 7 fires a stored boost (flagBoost for
 * boostDurationFrames, one boost off the gauge, speed above the normal top), 4 steers.
 */
public class NumberKeysTest extends RaceCase {
    @Test
    public void sevenBoostsAndFourSteers() throws Exception {
        race(25);
        Object car = game.car();
        game.waitForGo();

        // At its normal top speed on the long straight, two boosts stored.
        int top = ((int[][]) get(car, "gearTable"))[5][0];
        game.placeCar(76);
        game.between(() -> {
            set(car, "speed", top);
            set(car, "speedFine", top << 8);
            set(car, "gaugeTotal", 512);
        });
        game.press(55);
        assertTrue("a boost on 7", (num(car, "stateFlags") & 2) != 0);
        int timer = num(car, "boostTimer");
        assertTrue(timer > 0 && timer < 36);
        int gauge = num(car, "gaugeTotal");
        assertTrue("one boost used", gauge >= 256 && gauge < 256 + 60);
        waitFor("speed above the normal top", 1500, () -> num(car, "speed") > top + 10);
        waitFor("the boost to end", 3000, () -> (num(car, "stateFlags") & 2) == 0 && num(car, "boostTimer") == 0);
        waitFor("back to the normal top", 3000, () -> num(car, "speed") <= top);

        int heading = num(car, "heading");
        game.hold(52, 250);
        assertTrue("4 turns the car left", num(car, "heading") < heading - 50);
    }
}
