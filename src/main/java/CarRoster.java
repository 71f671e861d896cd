/*
 * Holds the static car tables (names, per-car stats, icon bounds, tuning and country lookups) and
 * drives a selection screen that shows one rotating 3D car at a time. The constructor builds a
 * CarModel for each of the first five names and selects the first unlocked one. cycleSelection and
 * spin change which car is shown and its heading. paint renders the selected car under its own
 * camera tilt and then restores the layout transform. rebuildFigures replaces the FigureLayout
 * when the midlet reports lost graphics, and release drops the models.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;

import javax.microedition.lcdui.Graphics;

final class CarRoster {
    /**
     * One {a, b, c, d} row per carNames entry, passed to CarModel as uvRect. Rows 5 to 8 have
     * zeros in their last two values.
     */
    public static final int[][] iconRects = {new int[]{26, 42, 8, 7}, new int[]{100, 24, 6, 6}, new int[]{146, 18, 6, 8}, new int[]{38, 35, 4, 6}, new int[]{146, 0, 6, 8}, new int[]{54, 12, 0, 0}, new int[]{24, 14, 0, 0}, new int[]{102, 8, 0, 0}, new int[]{49, 27, 0, 0}};
    public static int categoryIdle = 0;
    public static int categoryCity = 1;
    public static int categoryHighway = 2;
    public static int categoryRace = 3;
    public static int categoryChase = 4;
    public static final int[][] tuningTable = {new int[]{12, 650, 357, 310, 1100}, new int[]{4, 192, 237, 520, 875}, new int[]{8, 558, 330, 390, 1250}, new int[]{6, 280, 269, 540, 1666}, new int[]{8, 500, 320, 390, 1545}};
    /**
     * The car of each career row, in tuningTable's order of power. Car 1 is open from the start;
     * finishing a row unlocks the next row's car.
     */
    public static final int firstLevelCar = 1;
    public static final int secondLevelCar = 3;
    public static final int thirdLevelCar = 4;
    public static final int fourthLevelCar = 2;
    public static final int fifthLevelCar = 0;
    /**
     * Each entry is an index into countryNameIds; every value lies in 0..3, inside its four
     * entries.
     */
    public static final int[] countryIndex = {0, 2, 3, 1, 3};
    public static final int[] countryNameIds = {125, 126, 127, 122};
    public static final String[] carNames = {"rgt", "exige", "saleen", "skyline", "fordgt", "classic", "van", "police", "truck"};
    /**
     * One 15-value row per carNames entry, laid out as CarModel's constructor reads it. The static
     * block below rescales these values when the class loads.
     */
    public static final int[][] carStats = {new int[]{39, 5, 71, -28, 23, 112, -33, 28, -91, 0, 0, 0, 115, 100, 50}, new int[]{38, 10, 64, -25, 35, 107, -29, 38, -100, 0, 0, 0, 107, 107, 50}, new int[]{36, 10, 58, -27, 24, 90, -35, 33, -103, 0, 0, 0, 112, 110, 50}, new int[]{36, 8, 73, -31, 30, 102, -32, 40, -108, 0, 0, 0, 110, 112, 50}, new int[]{42, 13, 64, -30, 31, 105, -33, 38, -114, 0, 0, 0, 110, 112, 50}, new int[]{0, 0, 0, -25, 30, 95, -36, 32, -92, 0, 0, 0, 135, 120, 55}, new int[]{0, 0, 0, -28, 23, 112, -36, 32, -92, 0, 0, 0, 160, 170, 75}, new int[]{0, 0, 0, -28, 23, 112, -36, 32, -92, 0, 0, 0, 130, 115, 50}, new int[]{0, 0, 0, -28, 23, 112, -36, 32, -92, 0, 0, 0, 480, 470, 110}};
    private Renderer renderer;
    private CarModel[] cars;
    public int selected;
    private int carCount;
    private int heading;
    private boolean autoRotate;
    private boolean[] unlocked;
    AffineTrans carTrans;
    AffineTrans tiltTrans;
    AffineTrans savedTrans;

    static {
        // Scale all stats to 80%, the first column twice
        for (int i = 0; i < carStats.length; i++) {
            for (int j = 0; j < carStats[i].length; j++) {
                carStats[i][j] = carStats[i][j] * 80 / 100;
            }
            carStats[i][0] = carStats[i][0] * 80 / 100;
        }
    }

    /**
     * Linear search by exact string match. It returns -1 when no name matches, and a null name
     * throws from compareTo.
     */
    public static final int indexOfName(String name) {
        int pos = -1;
        for (int i = 0; i < carNames.length; i++) {
            if (name.compareTo(carNames[i]) == 0) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * Returns the shared row itself, so any write by the caller changes carStats for every later
     * reader.
     */
    public static final int[] statsFor(String name) {
        int idx = indexOfName(name);
        if (idx < 0) {
            return null;
        }
        return carStats[idx];
    }

    public CarRoster(boolean[] unlockFlags) {
        String[] lightNames = {"Front Wheels", "Front Lights", "Break Lights", "Collision Size"};
        int[] defHigh = {255, 255, 255, 255};
        int[] defLow = {0, 0, 0, 0};
        int[] defMid = {0, 0, 0, 0};
        int[] flWheel = {50, 0, 120, -50, 0, 120, -50, 0, -120, 50, 0, -120};
        this.carTrans = new AffineTrans();
        this.tiltTrans = new AffineTrans();
        this.savedTrans = new AffineTrans();
        this.unlocked = unlockFlags;
        // Only the first five names get models here, and the i < 5 test gives all of them wheels.
        // unlockFlags must have at least five entries.
        this.carCount = 5;
        this.renderer = new Renderer();
        this.renderer.layout.setPerspective(32, 30000, 682);
        this.renderer.layout.setCenter(120, 160);
        // This can run before the cars exist because it only reads unlocked. If no flag is set,
        // selected keeps its default of 0.
        selectFirstUnlocked();
        this.heading = 90;
        this.autoRotate = true;
        this.cars = new CarModel[this.carCount];
        for (int i = 0; i < this.carCount; i++) {
            this.cars[i] = new CarModel(carNames[i], "no driver", carStats[i], i < 5, iconRects[i]);
        }
    }

    public final void selectFirstUnlocked() {
        for (int i = 0; i < this.carCount; i++) {
            if (this.unlocked[i]) {
                this.selected = i;
                return;
            }
        }
    }

    public final void setUnlocked(boolean[] flags) {
        this.unlocked = flags;
    }

    public final boolean isUnlocked(int idx) {
        if (idx >= 0 && idx < this.carCount) {
            return this.unlocked[idx];
        }
        return false;
    }

    public final void cycleSelection(boolean forward) {
        int dir = forward ? 1 : -1;
        // Adding carCount before the modulo keeps the result non-negative: going back from 0 gives
        // (0 - 1 + 5) % 5 = 4. With a single car, next equals selected and nothing changes.
        int next = (this.selected + dir + this.carCount) % this.carCount;
        if (next != this.selected) {
            // A newly selected car starts at heading 1024, a quarter of the 4096-unit turn used by
            // spin.
            this.heading = 1024;
            this.selected = next;
        }
    }

    public final String getSelectedLabel() {
        // Label strings sit at ids 20 onward in string table 0, one per car index.
        return Strings.getString(0, 20 + this.selected);
    }

    public final int getCarCount() {
        return this.carCount;
    }

    public final void spin(boolean clockwise) {
        if (clockwise) {
            // Java's remainder keeps the sign, so turning back from 90 goes 30, -30, -90 and stays
            // negative; heading always stays within (-4096, 4096).
            this.heading = (this.heading + 60) % 4096;
        } else {
            this.heading = (this.heading - 60) % 4096;
        }
    }

    /**
     * Drops the old layout before allocating the replacement and repeats the constructor's
     * perspective and centre, so a rebuilt screen looks the same.
     */
    public final void rebuildFigures() {
        try {
            this.renderer.layout = null;
            System.gc();
            if (this.renderer != null) {
                this.renderer.layout = new FigureLayout(null, 2048, 2048, 0, 0);
                this.renderer.layout.setPerspective(32, 30000, 682);
                this.renderer.layout.setCenter(120, 160);
            }
        } catch (Exception e) {
        }
    }

    public final void paint(Graphics g) {
        if (StreetRacer.getInstance().graphicsLost) {
            rebuildFigures();
        }
        try {
            // The saved transform is put back after drawing, so other users of the renderer's
            // layout see it unchanged.
            this.savedTrans.set(this.renderer.layout.getAffineTrans());
            this.tiltTrans.setIdentity();
            this.tiltTrans.rotationX(2035);
            this.carTrans.setIdentity();
            if (this.autoRotate) {
                spin(false);
            }
            // The car pose is the heading about Y, then a fixed X tilt, translated to (0, 20,
            // 190). The camera gets its own small X tilt and offset before the car is drawn.
            this.carTrans.rotationY(this.heading);
            this.carTrans.mul(this.tiltTrans);
            this.carTrans.m03 = 0;
            this.carTrans.m13 = 20;
            this.carTrans.m23 = 190;
            this.tiltTrans.setIdentity();
            this.tiltTrans.rotationX(165);
            this.tiltTrans.mul(this.renderer.layout.getAffineTrans());
            this.renderer.layout.setAffineTrans(this.tiltTrans);
            this.renderer.layout.getAffineTrans().m13 += 30;
            this.renderer.layout.getAffineTrans().m23 += 10;
            this.renderer.graphics3d.bind(g);
            // The car is drawn between bind and release on the same Graphics, and flush sends the
            // queued figures before release.
            this.cars[this.selected].render(this.renderer, this.carTrans, 0, 0);
            this.renderer.graphics3d.flush();
            this.renderer.graphics3d.release(g);
            this.renderer.layout.setAffineTrans(this.savedTrans);
        } catch (Exception e) {
        }
    }

    public final void release() {
        for (int i = 0; i < this.carCount; i++) {
            // Drops the references so the models' figures can be collected by the gc call.
            this.cars[i] = null;
        }
        System.gc();
    }
}
