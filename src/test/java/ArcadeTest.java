import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Arcade race -> car select (2) -> track select (4) -> info screen and load bar (57) -> race (7). */
public class ArcadeTest {
    /** Pixels of the lock badge's gold in its 32x32 box at the centre of the car. */
    private static int lockPixels(GameDriver game) throws Exception {
        int n = 0;
        // The box is 32x32 at (104, 119). The alpha byte is masked off because the buffer is ARGB.
        for (int p : game.pixels(104, 119, 32, 32)) {
            n += (p & 0xffffff) == 0xdcaa28 ? 1 : 0;
        }
        return n;
    }

    private static int selected(GameDriver game) throws Exception {
        return GameDriver.num(GameDriver.get(game.screen(), "carRoster"), "selected");
    }

    @Test
    public void pickACarAndATrackThenTheRaceLoads() throws Exception {
        GameDriver game = GameDriver.startAtMenu();
        game.press(GameDriver.FIRE);
        game.waitForState(20, 3000);
        game.press(GameDriver.DOWN, GameDriver.FIRE);
        game.waitForState(2, 3000);
        assertEquals(25, GameDriver.num(game.screen(), "levelType"));
        // Only car 1 is open at first, so the screen opens on it; left/right cycle all five.
        assertEquals(1, selected(game));
        game.press(GameDriver.LEFT);
        assertEquals(0, selected(game));
        // Waited for, as the overlay can appear some frames after the move.
        GameDriver.waitFor("the lock overlay", 2000, () -> lockPixels(game) > 200);
        // A locked car cannot be confirmed.
        game.press(GameDriver.FIRE);
        assertEquals(2, game.state());
        game.press(GameDriver.LEFT);
        // Left from car 0 wraps round to car 4.
        assertEquals(4, selected(game));
        game.press('6', GameDriver.RIGHT);
        // From car 4 the two presses end on car 1, wrapping past 0.
        assertEquals(1, selected(game));
        assertEquals(0, lockPixels(game));
        game.press(GameDriver.FIRE);
        game.waitForState(4, 3000);

        // Track select: tracks 2 and 3 are locked, so left/right stay on track 1.
        assertEquals(0, game.cursor());
        game.press(GameDriver.RIGHT);
        assertEquals(0, game.cursor());
        game.press(GameDriver.LEFT);
        assertEquals(0, game.cursor());
        // Back returns to the car select with the car kept.
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForState(2, 3000);
        assertEquals(1, selected(game));
        game.press(GameDriver.FIRE);
        game.waitForState(4, 3000);

        // Fire is held rather than pressed so the states are recorded from the moment it goes
        // down. press would sleep through the short load screen.
        game.down(GameDriver.FIRE);
        List<Integer> seen = game.statesUntil(7, 30000);
        game.up(GameDriver.FIRE);
        assertTrue("info screen and load bar shown: " + seen, seen.contains(57));
        // loadProgress is a static field of the screen class.
        assertEquals(100, GameDriver.num(game.screen().getClass(), "loadProgress"));
        Object scene = game.scene();
        assertNotNull(scene);
        assertEquals("RaceView", scene.getClass().getName());
        // level counts from 1, so the first track is level 1.
        assertEquals(1, GameDriver.num(scene, "level"));
        assertEquals(25, GameDriver.num(scene, "gameMode"));
        assertEquals(1, GameDriver.num(scene.getClass(), "carIndex"));
    }
}
