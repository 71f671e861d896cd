/*
 * Starts one game for the whole class, steps it into the menus, and builds each race by writing
 * level, car, mode and state fields straight onto the screen object, then pausing the race the
 * game loop creates. The track test checks each of the three levels: segment count, ordered split
 * markers, non-overlapping traffic spans, a closing segment like the rest, the start heading and
 * the set of turn sign kinds. The image test reloads the race images for each language index, then
 * checks the fixed images and three sizes. Both tests share the static game and screen, so each
 * race call first resumes any race a previous call left paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resources a race loads (the track files, the race images), checked through the RaceView the
 * game itself builds on its loop (state 57), which reads them with TrackData, Road.loadTrack,
 * Background and loadImages.
 */
public class RaceResourcesTest {
    /**
     * Shared by both tests, which can run in either order, so each test builds its own race
     * through race().
     */
    static GameDriver game;
    static Object screen;
    /** RaceView's start heading per level, in 4096 units per turn. */
    static final int[] START_HEADINGS = {1585, 1897, 2482};

    @BeforeClass
    public static void startToMenu() throws Exception {
        game = GameDriver.start(Files.createTempDirectory("rms").toString());
        // Waits up to 30 s for state 69; the right soft key then leads to state 1, where the
        // screen object is taken for the field writes below.
        game.waitForState(69, 30000);
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForState(1, 5000);
        screen = game.screen();
    }

    /** Has the game load an arcade race on the level with car 0, then pauses it. */
    static Object race(int level) throws Exception {
        Object old = game.scene();
        // A race left paused by an earlier call is resumed so the loop runs again and can build
        // the next race.
        if (old != null) {
            game.resume();
        }
        // levelIndex is zero-based, so levels 1 to 3 become 0 to 2; state is written last, after
        // the fields the new race reads.
        GameDriver.set(screen, "levelIndex", level - 1);
        GameDriver.set(screen, "carIndex", 0);
        GameDriver.set(screen, "levelType", (short) 25);
        GameDriver.set(screen, "state", (short) 57);
        // Comparing with old makes the wait end only on a newly built scene, not the one already
        // there.
        GameDriver.waitFor("the race on level " + level, 30000, () -> game.state() == 7 && game.scene() != null && game.scene() != old);
        // Pausing keeps the view still while the asserts read its fields.
        game.pause();
        return game.scene();
    }

    @Test
    public void tracksLoadAsClosedLapsStartingOnRaceViewsHeading() throws Exception {
        for (int level = 1; level <= 3; level++) {
            Object view = race(level);
            Object track = GameDriver.get(view, "trackData");
            Object road = GameDriver.get(view, "road");
            String at = "level " + level + ": ";
            int n = GameDriver.num(road, "segmentCount");
            assertTrue(at + "segments " + n, n > 0);

            short[] markers = (short[]) GameDriver.get(track, "markers");
            assertTrue(at + "split markers", markers.length >= 4);
            // Each of the first four markers must be above the one before (marker 0 above 0) and
            // below n; with n = 200, markers 30, 80, 120 and 170 pass.
            for (int i = 0; i < 4; i++) {
                assertTrue(at + "split " + i + " at " + markers[i], markers[i] > (i == 0 ? 0 : markers[i - 1]) && markers[i] < n);
            }
            // Starting at -1 lets the first span begin at segment 0; every later span must begin
            // after the previous one ends.
            int end = -1;
            for (short[] span : (short[][]) GameDriver.get(track, "segments")) {
                assertTrue(at + "traffic span " + span[0] + "-" + span[1], span[0] > end && span[1] >= span[0] && span[1] < n);
                end = span[1];
            }

            // The last segment runs from the last row of track.tr back to the first: it is as long
            // as the others and turns no more than the track's sharpest step.
            int[] v = (int[]) GameDriver.get(road, "roadVertices");
            double sum = 0;
            int sharpest = 0;
            // Only the first n - 2 segments form the mean and the sharpest yaw step, so the two at
            // the join are measured against the others.
            for (int s = 0; s < n - 2; s++) {
                sum += length(v, s);
                sharpest = Math.max(sharpest, Math.abs((Integer) GameDriver.call(road, "getYawDelta", s)));
            }
            double closing = length(v, n - 1), mean = sum / (n - 2);
            // With a mean of 100, the closing length must lie strictly between 50 and 150.
            assertTrue(at + "closing length " + closing + ", mean " + mean, closing > mean / 2 && closing < mean * 3 / 2);
            for (int s = n - 2; s < n; s++) {
                int turn = Math.abs((Integer) GameDriver.call(road, "getYawDelta", s));
                assertTrue(at + "turn " + turn + " at the join", turn <= sharpest);
            }

            int start = GameDriver.num(GameDriver.get(view, "car"), "segmentIndex");
            int yaw = ((int[]) GameDriver.get(road, "yaws"))[start] * 2;
            // The +6144 keeps the operand positive, because Java's % keeps the sign of the
            // dividend; the result falls in -2048..2047, e.g. yaw 1590 against 1585 gives 5, and
            // 1582 against 1585 gives -3.
            int off = ((yaw - START_HEADINGS[level - 1]) % 4096 + 6144) % 4096 - 2048;
            assertTrue(at + "start segment " + start + " heads " + yaw + ", RaceView " + START_HEADINGS[level - 1], Math.abs(off) <= 8);

            TreeSet<Integer> signs = new TreeSet<Integer>();
            int[][] zones = (int[][]) GameDriver.get(view, "zoneTriggers");
            // Duplicate kinds collapse in the set, so the string must list each of kinds 1 to 4 at
            // least once and nothing else.
            for (int z = 0; z < GameDriver.num(view, "zoneCount"); z++) {
                signs.add(zones[z][1] + 1);
            }
            assertEquals(at + "turn sign kinds (classifyCurve)", "[1, 2, 3, 4]", signs.toString());

            assertNotNull(at + "sky.png", GameDriver.get(GameDriver.get(view, "background"), "sky"));
        }
    }

    /** Length in x/z of the segment's centre line: quad 1, corner 2 to corner 1. */
    static double length(int[] v, int segment) {
        // Each segment takes 72 ints, and b skips 12 of them to quad 1; only the x and z
        // differences count, so height is ignored.
        int b = segment * 72 + 12;
        return Math.hypot(v[b + 3] - v[b + 6], v[b + 5] - v[b + 8]);
    }

    @Test
    public void raceImagesLoadForEveryLanguageWithTheSizesDrawnFromThem() throws Exception {
        Object view = race(1);
        // The finally block puts the shared screen back on language 0, even when an assert fails.
        try {
            for (int lang = 0; lang < 5; lang++) {
                GameDriver.set(screen, "languageIndex", lang);
                GameDriver.call(view, "loadImages");
                assertNotNull("/Res/2nd_" + lang + ".png", GameDriver.get(view, "lap2Image"));
                assertNotNull("/Res/3rd_" + lang + ".png", GameDriver.get(view, "lap3Image"));
            }
        } finally {
            GameDriver.set(screen, "languageIndex", 0);
        }
        for (String name : new String[] {"startImage1", "startImage2", "startImage3", "goImage", "rpmDial", "boostGaugeBack", "rpmShade"}) {
            assertNotNull(name, GameDriver.get(view, name));
        }
        MenuResourcesTest.size("/Res/Gauge.png", GameDriver.get(view, "gaugeBar"), -72, -22);
        MenuResourcesTest.size("/Res/Boost.png", GameDriver.get(view, "boostIcon"), -17, -11);
        MenuResourcesTest.size("/Res/RoadDirection.png", GameDriver.get(view, "roadDirectionImage"), 64, 32);
    }
}
