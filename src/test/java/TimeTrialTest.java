import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * A time trial has no rivals, shows its target time, takes a split at a marker against the
 * level's checkpoint time, and keeps (and saves) the best time only when it is beaten.
 */
public class TimeTrialTest extends RaceCase {
    /** Finishes the trial with the clock at that time; returns the time it ends with. */
    private int finishIn(int time) throws Exception {
        game.waitForGo();
        // Set between frames so the clock goes on from that value.
        game.between(() -> set(view(), "elapsedTime", time));
        crossTheLine(2);
        waitForResults();
        return num(view(), "elapsedTime");
    }

    private int savedBest() throws Exception {
        // false: the store must already exist, or MIDP throws RecordStoreNotFoundException.
        RecordStore store = RecordStore.openRecordStore("AUGT3D", false);
        int[] best = (int[]) call(game.screen(), "readInts", store, 6);
        store.closeRecordStore();
        return best[0];
    }

    @Test
    public void splitsTargetAndBestTime() throws Exception {
        Object scene = race(26);
        assertNull("no rivals", get(scene, "rivals"));
        int target = ((int[][]) get(scene, "targetTimes"))[num(view(), "carIndex")][0];
        assertEquals("the target", call(scene, "formatTime", target), get(scene, "bestTimeText"));
        game.waitForGo();

        // Split 1 at the first marker: the lap time against checkpoint 1.
        game.placeCar(((short[]) get(scene, "splitMarkers"))[0] - 2);
        waitFor("split 1", 3000, () -> num(scene, "splitIndex") == 1);
        int split = ((int[]) get(scene, "splitDeltas"))[0];
        // Within 332 of the clock when the split is read.
        assertEquals(num(view(), "elapsedTime"), split, 83 * 4);
        int checkpoint = ((int[][]) get(scene, "checkpointTimes"))[0][0];
        assertEquals(split - checkpoint, num(scene, "lastSplitDelta"));
        assertTrue("CHECKPOINT shows", num(scene, "splitFlashTimer") > 0);
        Thread.sleep(1000);
        assertEquals("no split 2 before marker 2", 1, num(scene, "splitIndex"));

        // Under the best time: kept and saved.
        int[] best = (int[]) get(game.screen(), "bestTimes");
        // 60000 under the stored best, so this run beats it.
        int time = finishIn(best[0] - 60000);
        assertTrue((Boolean) call(scene, "isWon"));
        // best was read before the run, so this also checks that the array is updated in place.
        assertEquals("the new best", time, best[0]);
        assertEquals("saved", time, savedBest());

        // Retry, slower than that best: the best stays.
        assertEquals("the retry shows the kept best", time, num(retry(), "bestTime"));
        // 20000 slower than the kept best, so the best must not change.
        finishIn(time + 20000);
        assertEquals(time, ((int[]) get(game.screen(), "bestTimes"))[0]);
        assertEquals(time, savedBest());
    }
}
