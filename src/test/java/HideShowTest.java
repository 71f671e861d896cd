import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Another screen over the game (an incoming call) pauses a race, which stays paused on
 * return until the player resumes it; menus just go on. The watchdog restarts a dead loop thread.
 */
public class HideShowTest {
    private GameDriver game;
    private Object screen;

    @Test
    public void hidingPausesARaceAndTheWatchdogRestartsTheLoop() throws Exception {
        game = GameDriver.startAtMenu();
        screen = game.screen();

        // In a menu no frame runs while hidden, and the menu goes on after.
        game.cover(new Form("Incoming call"));
        // phase 1 is what hideNotify leaves, so the frame count is read only once the screen is
        // hidden.
        GameDriver.waitFor("hideNotify", 3000, () -> GameDriver.num(screen, "phase") == 1);
        int frame = GameDriver.num(screen, "frameTick");
        Thread.sleep(500);
        // No frame ran in the 500 ms while the form covered the game.
        assertEquals(frame, GameDriver.num(screen, "frameTick"));
        game.cover(null);
        framesRun();
        game.press(GameDriver.DOWN);
        assertEquals(1, GameDriver.num(screen, "cursor"));
        // Back on row 0, so the FIRE below opens arcade (state 20).
        game.press(GameDriver.UP);

        // Arcade, random race.
        game.press(GameDriver.FIRE);
        game.waitForState(20, 5000);
        game.press(GameDriver.FIRE);
        game.waitForState(7, 30000);
        Object scene = game.scene();
        Class<?> race = scene.getClass();
        // The form goes over the game only after the countdown has run out, so the pause is taken
        // from a running race.
        GameDriver.waitFor("the start", 10000, () -> GameDriver.num(scene, "countdownTicks") == 0);
        game.cover(new Form("Incoming call"));
        GameDriver.waitFor("the pause", 3000, () -> (Boolean) GameDriver.get(scene, "paused"));
        assertEquals(0, GameDriver.num(scene, "menuIndex"));
        game.cover(null);
        framesRun();
        // elapsedTime is read on the race class, not the scene object.
        int clock = GameDriver.num(race, "elapsedTime");
        Thread.sleep(1000);
        assertTrue((Boolean) GameDriver.get(scene, "paused"));
        assertEquals(clock, GameDriver.num(race, "elapsedTime"));
        // The game stays in the race (state 7) and does not leave for a menu.
        assertEquals(7, game.state());
        // Resume is the first item of the pause menu.
        game.press(GameDriver.FIRE);
        assertEquals(false, GameDriver.get(scene, "paused"));
        raceClockRuns(race);

        // The loop thread dies (its sleep is interrupted): the watchdog starts a new one.
        Thread loop = (Thread) GameDriver.get(screen.getClass(), "loopThread");
        // The interrupt is repeated on every poll until the thread is gone, so the test does not
        // depend on catching it in its sleep.
        GameDriver.waitFor("the loop thread to die", 3000, () -> {
            loop.interrupt();
            return !loop.isAlive();
        });
        Thread.sleep(300);
        // frameTick stays still for 300 ms, showing no other thread runs frames before the
        // watchdog acts.
        int stopped = GameDriver.num(screen, "frameTick");
        Thread.sleep(300);
        assertEquals(stopped, GameDriver.num(screen, "frameTick"));
        GameDriver.waitFor("a new loop thread", 8000, () -> GameDriver.num(screen, "frameTick") > stopped);
        Thread restarted = (Thread) GameDriver.get(screen.getClass(), "loopThread");
        // A new Thread object, not the old one kept alive.
        assertNotSame(loop, restarted);
        assertTrue(restarted.isAlive());
        raceClockRuns(race);
    }

    private void framesRun() throws Exception {
        GameDriver.waitFor("showNotify", 3000, () -> GameDriver.num(screen, "phase") == 2);
        int frame = GameDriver.num(screen, "frameTick");
        // More than five new frames, so the loop is seen running and not just one last tick.
        GameDriver.waitFor("frames", 3000, () -> GameDriver.num(screen, "frameTick") > frame + 5);
    }

    private static void raceClockRuns(Class<?> race) throws Exception {
        int clock = GameDriver.num(race, "elapsedTime");
        GameDriver.waitFor("the race clock", 3000, () -> GameDriver.num(race, "elapsedTime") > clock);
    }
}
