import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Laps and finish: a lap counts when the car passes segment 0; after the third the finish,
 * the results (a top-3 place wins) and the results menu with retry and menu.
 */
public class RaceFinishTest extends RaceCase {
    @Test
    public void lapsFinishResultsAndResultsMenu() throws Exception {
        Object scene = race(25);
        game.waitForGo();
        crossTheLine(0);
        Thread.sleep(200);
        // lapCount is the lap now driven, so it is 2 once lap 1 is done.
        assertEquals("lap 1 done", 2, num(scene, "lapCount"));
        assertTrue("lap banner", num(scene, "bannerTimer") > 0);
        assertEquals(0, num(view(), "finishProgress"));

        // Lap 3: the finish. The clock stops, the car runs out, then the results.
        crossTheLine(2);
        waitFor("the finish", 2000, () -> is(scene, "finishedRace"));
        // Read at the finish and compared once the results show, so the clock must not run on.
        int time = num(view(), "elapsedTime");
        waitForResults();
        assertEquals("the clock stops", time, num(view(), "elapsedTime"));
        waitFor("the car to run out", 1000, () -> num(game.car(), "speed") == 0);
        assertEquals(1, num(scene, "playerPosition"));
        assertTrue("1st wins", (Boolean) call(scene, "isWon"));
        assertEquals("retry, menu", 2, num(scene, "menuSize"));

        // Retry: the same race from its countdown.
        Object again = retry();
        assertEquals(25, num(again, "gameMode"));
        assertTrue(num(again, "countdownTicks") > 0);

        // Finishing behind every rival, 8th, loses. Then the menu entry.
        game.waitForGo();
        for (Object rival : (Object[]) get(get(again, "rivals"), "trafficCars")) {
            // Each rival is set between frames, far enough ahead that all of them rank before the
            // player.
            game.between(() -> set(rival, "trackPosition", 4 * 181));
        }
        crossTheLine(2);
        waitForResults();
        assertEquals(8, num(again, "playerPosition"));
        assertFalse("8th loses", (Boolean) call(again, "isWon"));
        game.press(DOWN);
        assertEquals(1, num(again, "menuCursor"));
        game.press(FIRE);
        // The menu entry leads to state 20, with the race scene gone.
        game.waitForState(20, 5000);
        assertNull(game.scene());
    }
}
