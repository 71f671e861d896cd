import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * HUD warnings as their events happen: falling behind (43, only when last), off road (47),
 * wall hit (42), wrong way (the sign while the car is turned around).
 */
public class RaceWarningsTest extends RaceCase {
    @Test
    public void warningsShowWhenTheirEventsHappen() throws Exception {
        Object scene = race(25);
        Object car = game.car();
        game.waitForGo();

        // Last (8th) for 10 s of driving: "Hurry up!".
        assertEquals(8, num(car, "rank"));
        // 200 ms short of the 10 s, so the warning has to come from driving on.
        game.between(() -> set(car, "driveTime", 9800));
        waitFor("falling behind", 2000, () -> num(scene, "messageId") == 43);

        // In the lead: no such warning however long the drive.
        game.placeCar(45);
        waitFor("the lead", 2000, () -> num(car, "rank") == 1 && num(scene, "messageId") == 46);
        waitFor("the message to go", 3000, () -> num(scene, "messageTimer") == 0);
        game.between(() -> set(car, "driveTime", 9800));
        Thread.sleep(1500);
        // After 1.5 s the 9800 has passed 10000, so the warning would be due if rank allowed it.
        assertTrue(num(car, "driveTime") > 10000);
        assertTrue("no falling-behind warning in the lead", num(scene, "messageId") != 43);

        // Steering off the straight: off road, then the wall.
        game.down(LEFT);
        waitFor("off road", 3000, () -> num(scene, "messageId") == 47);
        // Bit 4 of stateFlags is checked as off road.
        assertTrue((num(car, "stateFlags") & 4) != 0);
        waitFor("the wall", 3000, () -> num(scene, "messageId") == 42);
        game.up(LEFT);

        // Turned around on the road and driving on: wrong way; turned back: gone.
        assertFalse(is(car, "wrongWay"));
        game.placeCar(50);
        int heading = num(car, "heading");
        // 2048 is half of a 4096 turn, so the car faces back down the road.
        game.between(() -> call(car, "setHeading", heading + 2048));
        waitFor("wrong way", 2000, () -> is(car, "wrongWay"));
        game.between(() -> call(car, "setHeading", heading));
        waitFor("right way", 2000, () -> !is(car, "wrongWay"));
    }
}
