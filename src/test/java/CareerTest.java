import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The career (state 21) as a player plays it. Three laps take minutes, so a race is ended
 * through its own fields; the rows, the results menu and the reward screen are driven with keys.
 */
public class CareerTest {
    private GameDriver game;
    private Object screen;

    @Test
    public void playsTheCareer() throws Exception {
        game = GameDriver.startAtMenu();
        screen = game.screen();
        // Starts the state sampler now, so raceOfStep can check the last three states of each
        // race.
        game.states();
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.waitForState(21, 5000);
        // The intro panel shows first; the first confirm only hides it.
        assertFalse(flag(screen.getClass(), "introDone"));
        game.press(GameDriver.FIRE);
        assertEquals(21, game.state());
        assertTrue(flag(screen.getClass(), "introDone"));
        // Only the first row is open: the cursor cannot leave it.
        assertEquals("10000", openRows());
        game.press(GameDriver.DOWN);
        assertEquals(0, GameDriver.num(screen, "cursor"));

        // Row 1 has one step: with no row current it starts at once; a win closes the row.
        row(0);
        raceOfStep(0);
        finish(true);
        choose(1, 3); // retry, continue
        rewardScreen(0);
        assertTrue(cars()[3] && badges()[1]);
        assertEquals("11000", openRows());
        assertEquals(1, GameDriver.num(screen, "stepIndex"));

        // Another row than the current one asks first: no keeps the current row, yes starts the
        // other; winning a row again shows no reward screen.
        row(0);
        game.waitForState(66, 3000);
        // SOFT_RIGHT answers no.
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForState(21, 3000);
        assertEquals(1, GameDriver.num(screen, "levelRow"));
        row(0);
        game.waitForState(66, 3000);
        // FIRE answers yes.
        game.press(GameDriver.FIRE);
        raceOfStep(0);
        finish(true);
        choose(1, 3);
        game.waitForState(21, 5000);
        assertEquals(1, GameDriver.num(screen, "levelRow"));

        // A loss offers retry / menu; retry runs the step again.
        row(1);
        raceOfStep(1);
        finish(false);
        choose(0, 2);
        raceOfStep(1);
        // A win before the row's last step offers retry / next / back; next runs the next step.
        finish(true);
        choose(1, 1);
        raceOfStep(2);
        finish(true);
        choose(1, 3);
        rewardScreen(1);
        assertTrue(cars()[4] && badges()[2]);
        assertEquals("11100", openRows());

        // Rows 3 and 4 from their last step, as if the steps before were won.
        GameDriver.set(screen, "stepIndex", 5);
        row(2);
        raceOfStep(5);
        finish(true);
        choose(1, 3);
        rewardScreen(2);
        assertTrue(cars()[2] && ((boolean[]) GameDriver.get(screen, "modesUnlocked"))[3]);
        GameDriver.set(screen, "stepIndex", 8);
        row(3);
        raceOfStep(8);
        finish(true);
        choose(1, 3);
        rewardScreen(3);
        assertTrue(cars()[0]);
        assertEquals("11111", openRows());

        // The last row's last step ends the game.
        GameDriver.set(screen, "stepIndex", 12);
        row(4);
        raceOfStep(12);
        finish(true);
        choose(1, 3);
        game.waitForState(59, 5000);
        assertTrue(flag(screen, "lastWon"));
        game.press(GameDriver.FIRE);
        game.waitForState(21, 5000);
    }

    /** Moves down from the first row to the row and confirms it. */
    private void row(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            game.press(GameDriver.DOWN);
        }
        assertEquals(row, GameDriver.num(screen, "cursor"));
        game.press(GameDriver.FIRE);
    }

    private static boolean flag(Object target, String name) throws Exception {
        return (Boolean) GameDriver.get(target, name);
    }

    private boolean[] cars() throws Exception {
        return (boolean[]) GameDriver.get(screen, "unlockedCars");
    }

    private boolean[] badges() throws Exception {
        return (boolean[]) GameDriver.get(screen, "tracksUnlocked");
    }

    /** "1" for each enabled row of the career menu (ids 49-53), in order. */
    private String openRows() throws Exception {
        StringBuilder rows = new StringBuilder();
        for (int id = 49; id <= 53; id++) {
            // node[0] is the row id, and node[1] is 1 when the row is enabled.
            for (short[] node : (short[][]) GameDriver.get(screen, "menuNodes")) {
                if (node[0] == id) {
                    rows.append(node[1]);
                }
            }
        }
        return rows.toString();
    }

    /** The step info screen, then the load screen, then the race of that step's car, track, kind. */
    private void raceOfStep(int step) throws Exception {
        game.waitForState(7, 30000);
        List<Integer> states = game.states();
        // The last three states must be the step info screen (58), the load screen (57) and the
        // race (7).
        assertEquals(Arrays.asList(58, 57, 7), states.subList(states.size() - 3, states.size()));
        assertEquals(step, GameDriver.num(screen, "stepIndex"));
        int[] entry = ((int[][]) GameDriver.get(screen, "stepTable"))[step];
        Object scene = game.scene();
        assertEquals(entry[0], GameDriver.num(scene.getClass(), "carIndex"));
        // stepTable holds the track counting from 0, and level counts from 1.
        assertEquals(entry[1] + 1, GameDriver.num(scene, "level"));
        assertEquals(entry[2], GameDriver.num(scene, "gameMode"));
    }

    /** Ends the race in first place (or last, slow) and waits for its results menu. */
    private void finish(boolean win) throws Exception {
        Object scene = game.scene();
        Class<?> race = scene.getClass();
        // This stops the loop from overwriting the place set below. The sleep lets it finish the
        // frame it is in.
        GameDriver.set(scene, "raceActive", false); // the places are no longer recounted
        Thread.sleep(200);
        GameDriver.set(scene, "playerPosition", win ? 1 : 8);
        GameDriver.set(scene, "copsCaught", win ? 99 : 0);
        // A time of 0 beats any record; 9999999 loses.
        GameDriver.set(race, "elapsedTime", win ? 0 : 9999999);
        // One lap past maxLaps ends the race.
        GameDriver.set(scene, "lapCount", GameDriver.num(race, "maxLaps") + 1);
        GameDriver.waitFor("the results menu", 10000,
                () -> GameDriver.num(race, "finishProgress") >= GameDriver.num(race, "finishFrames"));
    }

    /** Checks the results menu's group, moves down to the item and confirms it. */
    private void choose(int item, int group) throws Exception {
        Object scene = game.scene();
        assertEquals(group, GameDriver.num(scene, "menuGroup"));
        for (int i = 0; i < item; i++) {
            game.press(GameDriver.DOWN);
        }
        assertEquals(item, GameDriver.num(scene, "menuCursor"));
        // SOFT_LEFT confirms in the results menu.
        game.press(GameDriver.SOFT_LEFT);
    }

    /** The reward screen of the row: left/right cycle over its non-empty columns; confirm closes. */
    private void rewardScreen(int row) throws Exception {
        game.waitForState(68, 5000);
        int[] rewards = ((int[][]) GameDriver.get(screen, "menuTable"))[row];
        Set<Integer> expected = new TreeSet<>();
        for (int column = 1; column <= 3; column++) {
            // -1 marks an empty column.
            if (rewards[column] != -1) {
                expected.add(column);
            }
        }
        for (int key : new int[] {GameDriver.RIGHT, GameDriver.LEFT}) {
            Set<Integer> seen = new TreeSet<>();
            // Three presses each way visit every one of up to three columns, and both directions
            // must see the same set.
            for (int i = 0; i < 3; i++) {
                seen.add(GameDriver.num(screen, "menuColumn"));
                game.press(key);
            }
            assertEquals(expected, seen);
        }
        assertEquals(row + 1, GameDriver.num(screen, "levelRow"));
        game.press(GameDriver.FIRE);
        game.waitForState(21, 5000);
    }
}
