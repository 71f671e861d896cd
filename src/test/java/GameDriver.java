import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the host starts it, presses its keys and
 * reads the game's own fields. The game's classes are the host's copies (MIDlet class loader), so
 * fields are read by name.
 */
final class GameDriver {
    /**
     * These are the device's negative codes for the navigation and soft keys. Number keys use
     * their character codes, for example 50 for '2'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    MIDlet midlet;
    String recordDir;
    private final List<Integer> states = new CopyOnWriteArrayList<Integer>();

    /** Starts the game with a file record store under recordDir, so a later start finds the save. */
    static GameDriver start(String recordDir) throws Exception {
        // Set before Headless.main, so the file record store goes under recordDir.
        System.setProperty("user.home", recordDir);
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "--appclasspath", "target/classes", "StreetRacer"});
        GameDriver driver = new GameDriver();
        driver.recordDir = recordDir;
        long until = System.currentTimeMillis() + 20000;
        // Waits until the MIDlet exists and its first startApp has built the GameScreen, up to 20
        // seconds.
        while (driver.midlet == null || driver.screen() == null) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
            driver.midlet = MIDletBridge.getCurrentMIDlet();
        }
        return driver;
    }

    /** A first start in a fresh record dir, the sound prompt answered no: the main menu (state 1). */
    static GameDriver startAtMenu() throws Exception {
        GameDriver game = start(Files.createTempDirectory("rms").toString());
        // 69 is the sound prompt; SOFT_RIGHT answers no.
        game.waitForState(69, 30000);
        game.press(SOFT_RIGHT);
        game.waitForState(1, 5000);
        return game;
    }

    Class<?> gameClass(String name) throws Exception {
        // Loaded through the MIDlet's class loader. The test classpath's class of the same name is
        // a different class.
        return Class.forName(name, true, this.midlet.getClass().getClassLoader());
    }

    Object screen() throws Exception {
        Method m = this.midlet.getClass().getDeclaredMethod("getInstance");
        m.setAccessible(true);
        return m.invoke(null);
    }

    static Object get(Object target, String name) throws Exception {
        // A Class target reads a static field. getDeclaredField only finds fields declared on that
        // exact class, not inherited ones.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }

    /** Calls the game's method of that name and argument count. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            // The first method with that name and argument count is called, so overloads with the
            // same count cannot be told apart.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new AssertionError("no method " + name);
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    int state() throws Exception {
        return num(screen(), "state");
    }

    int cursor() throws Exception {
        return num(screen(), "cursor");
    }

    /** Puts another screen over the game, as an incoming call does; null shows the game again. */
    void cover(Displayable other) throws Exception {
        Display.getDisplay(this.midlet).setCurrent(other != null ? other : (Displayable) screen());
    }

    Object scene() throws Exception {
        return get(screen(), "scene");
    }

    /**
     * Hides the game as the host does (hideNotify): the loop thread idles after its current frame,
     * so the test can call the game's loading code without racing the loop over shared statics.
     */
    void pause() throws Exception {
        // The 300 ms sleep lets the frame in progress finish.
        call(screen(), "hideNotify");
        Thread.sleep(300);
    }

    void resume() throws Exception {
        call(screen(), "showNotify");
    }

    /**
     * From the first call on, a helper thread samples the state every millisecond and lists each
     * change, so short states (a load screen) can be checked afterwards.
     */
    List<Integer> states() {
        if (this.states.isEmpty()) {
            // A first entry for the first sample to be compared against; it also marks the sampler
            // as started, so only one runs.
            this.states.add(-2);
            Thread sampler = new Thread(() -> {
                try {
                    while (true) {
                        int now = state();
                        // Comparing with an int unboxes, so values are compared and not Integer
                        // identity.
                        if (this.states.get(this.states.size() - 1) != now) {
                            this.states.add(now);
                        }
                        Thread.sleep(1);
                    }
                } catch (Exception e) {
                    // the game is gone
                }
            });
            // A daemon thread, so it never keeps the JVM alive.
            sampler.setDaemon(true);
            sampler.start();
        }
        return this.states;
    }

    private J2SEButton button(int keyCode) {
        // Soft keys are kept apart from the other buttons, so both lists are searched.
        Vector<Object> buttons = new Vector<Object>(DeviceFactory.getDevice().getButtons());
        buttons.addAll(DeviceFactory.getDevice().getSoftButtons());
        for (Object b : buttons) {
            if (b instanceof J2SEButton && ((J2SEButton) b).getKeyCode() == keyCode) {
                return (J2SEButton) b;
            }
        }
        throw new AssertionError("no button with key code " + keyCode);
    }

    /** Holds the key down, as a player does. */
    void down(int keyCode) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(keyCode), '\0');
    }

    void up(int keyCode) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(keyCode), '\0');
    }

    /** A press of about four frames, then a pause for the game to act on it. */
    void press(int keyCode) throws Exception {
        down(keyCode);
        Thread.sleep(220);
        up(keyCode);
        Thread.sleep(280);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, long millis, Check check) throws Exception {
        long until = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Moves the menu cursor down to the row with that id and confirms it. */
    void choose(int id) throws Exception {
        Object s = screen();
        short[][] nodes = (short[][]) get(s, "menuNodes");
        // menuLinks at findMenuBlock(state) + 1 is the first node of the current menu. The state
        // is cast to short so reflection matches the parameter type.
        int first = ((short[]) get(s, "menuLinks"))[(Integer) call(s, "findMenuBlock", (short) state()) + 1];
        // At most 8 presses, stopping when the cursor's row has that id.
        for (int i = 0; i < 8 && nodes[first + num(s, "cursor")][0] != id; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * From a first start to the race of that arcade mode (25 race, 26 time trial, 27 cop chase),
     * first car, first track, as a player gets there: sound off, Arcade, the mode, car, track. Cop
     * chase is unlocked first with the unlock-all key sequence 2, 3, 1, 9.
     */
    Object toRace(int mode) throws Exception {
        waitForState(69, 30000);
        press(SOFT_RIGHT);
        waitForState(1, 5000);
        // 50, 51, 49, 57 are the character codes of 2, 3, 1, 9.
        for (int key : mode == 27 ? new int[] {50, 51, 49, 57} : new int[0]) {
            press(key);
        }
        choose(20);
        waitForState(20, 5000);
        choose(mode);
        waitForState(2, 5000);
        press(FIRE);
        waitForState(4, 5000);
        press(FIRE);
        // Also waits for the scene, which can still be null when the state is already 7.
        waitFor("the race", 20000, () -> state() == 7 && scene() != null);
        return scene();
    }

    interface Edit {
        void run() throws Exception;
    }

    /** Changes the race between frames: holds it (its paused flag) around the change. */
    void between(Edit edit) throws Exception {
        set(scene(), "paused", true);
        // Gives the loop time to see the paused flag before the edit.
        Thread.sleep(150);
        edit.run();
        set(scene(), "paused", false);
    }

    /** Puts the car mid-segment on the centre line, heading along the road, at its speed. */
    void placeCar(int segment) throws Exception {
        Object car = car();
        Object road = get(scene(), "road");
        int[] v = (int[]) get(road, "roadVertices");
        // This uses the same layout as ResourceCache: 72 ints per segment and quad 1 at 12. The
        // car goes midway between corners 1 and 2.
        int b = segment * 72 + 12;
        // Yaws are stored halved and doubled on use.
        int heading = ((int[]) get(road, "yaws"))[segment] << 1;
        between(() -> {
            call(get(car, "position"), "set", (v[b + 3] + v[b + 6]) / 2, (v[b + 4] + v[b + 7]) / 2, (v[b + 5] + v[b + 8]) / 2);
            set(car, "segmentIndex", segment);
            set(car, "trackPos", segment);
            call(car, "setHeading", heading);
        });
    }

    Object car() throws Exception {
        return get(scene(), "car");
    }

    /** Waits for the end of the countdown and for the car to get going. */
    void waitForGo() throws Exception {
        // Speed over 40 makes sure the car is moving, not just released.
        waitFor("the start", 10000, () -> num(scene(), "countdownTicks") == 0 && num(car(), "speed") > 40);
    }

    void key(int keyCode, boolean held) {
        if (held) {
            down(keyCode);
        } else {
            up(keyCode);
        }
    }

    void hold(int keyCode, long millis) throws Exception {
        down(keyCode);
        Thread.sleep(millis);
        up(keyCode);
    }

    /** Waits for the state, then for the few frames in which a new screen ignores keys. */
    void waitForState(int state, long millis) throws Exception {
        waitFor("state " + state, millis, () -> state() == state);
        // 400 ms covers the frames in which a new screen ignores keys.
        Thread.sleep(400);
    }

    /** Records each state the game passes through (polled every 5 ms) until it reaches this one. */
    List<Integer> statesUntil(int state, long millis) throws Exception {
        List<Integer> seen = new ArrayList<Integer>();
        long until = System.currentTimeMillis() + millis;
        // Integer against int unboxes, so values are compared.
        while (seen.isEmpty() || seen.get(seen.size() - 1) != state) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("timed out waiting for state " + state + ", saw " + seen);
            }
            int s = state();
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
                seen.add(s);
            }
            Thread.sleep(5);
        }
        return seen;
    }

    /** ARGB pixels of the game's last drawn frame (the GameCanvas off-screen buffer). */
    int[] pixels(int x, int y, int w, int h) throws Exception {
        // Reads GameCanvas's private off-screen image by reflection.
        Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        int[] rgb = new int[w * h];
        ((Image) f.get(screen())).getRGB(rgb, 0, w, x, y, w, h);
        return rgb;
    }

    /** Record id of the game's save (store AUGT3D) as the record store holds it. */
    static byte[] saved(int id) throws Exception {
        // false means the store is not created, so opening it fails when no save exists.
        RecordStore store = RecordStore.openRecordStore("AUGT3D", false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    /** The saved header (record 5): won flag, control scheme, sound, career row, step, language. */
    static int[] savedHeader() throws Exception {
        // Reads 4-byte little-endian ints. A tail shorter than 4 bytes is not read.
        ByteBuffer b = ByteBuffer.wrap(saved(5)).order(ByteOrder.LITTLE_ENDIAN);
        int[] v = new int[b.capacity() / 4];
        for (int i = 0; i < v.length; i++) {
            v[i] = b.getInt();
        }
        return v;
    }

    /** Presses each key in turn. */
    void press(int... keyCodes) throws Exception {
        for (int k : keyCodes) {
            press(k);
        }
    }
}
