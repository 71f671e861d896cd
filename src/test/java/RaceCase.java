import java.nio.file.Files;

/** Short names for the driver's field access, and the moves the race tests share. */
abstract class RaceCase {
    /**
     * Negative codes, so they never clash with the character keys such as '1' or 48 that the tests
     * also press.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    GameDriver game;

    static Object get(Object target, String field) throws Exception {
        return GameDriver.get(target, field);
    }

    static int num(Object target, String field) throws Exception {
        return GameDriver.num(target, field);
    }

    static boolean is(Object target, String field) throws Exception {
        // A field that is not a Boolean fails this cast instead of reading as false.
        return (Boolean) GameDriver.get(target, field);
    }

    static void set(Object target, String field, Object value) throws Exception {
        GameDriver.set(target, field, value);
    }

    static Object call(Object target, String method, Object... args) throws Exception {
        return GameDriver.call(target, method, args);
    }

    static void waitFor(String what, long millis, GameDriver.Check check) throws Exception {
        GameDriver.waitFor(what, millis, check);
    }

    /** A first start with a fresh record store, played to the race of that arcade mode. */
    Object race(int mode) throws Exception {
        // A new temp directory on every call, so no best time, unlock or setting from an earlier
        // run carries over.
        game = GameDriver.start(Files.createTempDirectory("rms").toString());
        return game.toRace(mode);
    }

    /** Lets the frames carry the car over the line from the last segments, lapsDone laps done. */
    void crossTheLine(int lapsDone) throws Exception {
        Object scene = game.scene();
        Object car = game.car();
        // Both are set between frames, so no frame sees lapsDone and lapCount out of step.
        game.between(() -> {
            set(car, "lapsDone", lapsDone);
            set(scene, "lapCount", lapsDone + 1);
        });
        // Two segments short of the end, so the following frames carry the car across segment 0
        // and count the lap.
        game.placeCar(num(get(scene, "road"), "segmentCount") - 2);
        waitFor("the line", 3000, () -> num(car, "lapsDone") == lapsDone + 1);
    }

    /** Waits for the results, finishFrames after the finish. */
    void waitForResults() throws Exception {
        waitFor("the results", 8000, () -> num(view(), "finishProgress") == num(view(), "finishFrames"));
    }

    Class<?> view() throws Exception {
        return game.gameClass("RaceView");
    }

    /** Confirms the menu entry (the results menu's retry), and waits for the race that follows. */
    Object retry() throws Exception {
        Object old = game.scene();
        game.press(FIRE);
        // The scene must differ from the old one, or the finished race would pass for the new one.
        waitFor("a new race", 8000, () -> game.state() == 7 && game.scene() != null && game.scene() != old);
        return game.scene();
    }

    /** Moves the pause menu cursor to that item. */
    void pauseItem(int index) throws Exception {
        // The index must be one the menu has; this loop has no timeout.
        while (num(game.scene(), "menuIndex") != index) {
            game.press(DOWN);
        }
    }
}
