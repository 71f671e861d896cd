import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * The race camera. MODE_CHASE sits behind and above the car; MODE_FINISH is the bumper view, from
 * which the car itself is not drawn. adjust(MODE_RESULT) switches between the two, and any other
 * mode passed keeps the current view.
 */
final class Camera {
    static final int MODE_CHASE = 0;
    static final int MODE_FINISH = 1;
    static final int MODE_INTRO = 2;
    static final int MODE_RESULT = 3;

    private static final int CHASE_DISTANCE = 620;
    private static final int CHASE_HEIGHT = 230;
    private static final int CHASE_PITCH = 70;
    private static final int BUMPER_AHEAD = 90;
    private static final int BUMPER_HEIGHT = 110;

    int mode = MODE_CHASE;
    /** The view to go back to once a reverse that left MODE_FINISH is over. */
    int savedMode = MODE_CHASE;
    /** Field of view figure, RaceView turns it into the perspective angle. */
    int zoom = 90;
    Vector3D position = new Vector3D();
    /** x: pitch, 4096 units per turn; y: yaw, 2048 units per turn. */
    Vector3D orientation = new Vector3D();
    /** World to view: view x right, y down the screen, z into it. */
    AffineTrans viewTransform = new AffineTrans();

    private Car car;

    Camera(Road road, Car car) {
        this.car = car;
        // heading uses 4096 units per turn and orientation.y uses 2048, hence the halving.
        this.orientation.y = car.heading >> 1;
        adjust(MODE_CHASE);
    }

    final void adjust(int request) {
        if (request == MODE_RESULT) {
            // Toggles between the two views; savedMode records the choice so it comes back after a
            // reverse.
            this.mode = this.mode == MODE_FINISH ? MODE_CHASE : MODE_FINISH;
            this.savedMode = this.mode;
        } else if (this.mode != this.savedMode && (this.car.stateFlags & Car.flagReverse) == 0) {
            this.mode = this.savedMode;
        }
        // Doubled back to the 4096-unit yaw that Util3D expects.
        int yaw = this.orientation.y << 1;
        int sin = Util3D.sin(yaw);
        int cos = Util3D.cos(yaw);
        if (this.mode == MODE_FINISH) {
            // The bumper view follows the car's heading at once, not the eased camera yaw.
            yaw = this.car.heading;
            sin = Util3D.sin(yaw);
            cos = Util3D.cos(yaw);
            this.position.set(this.car.position.x + (sin * BUMPER_AHEAD >> 12), this.car.position.y + BUMPER_HEIGHT,
                    this.car.position.z + (cos * BUMPER_AHEAD >> 12));
            this.orientation.x = 0;
            this.zoom = 80;
        } else {
            // At heading 0 (sin 0, cos 4096) this puts the camera 620 units behind on -z and 230
            // up.
            this.position.set(this.car.position.x - (sin * CHASE_DISTANCE >> 12), this.car.position.y + CHASE_HEIGHT,
                    this.car.position.z - (cos * CHASE_DISTANCE >> 12));
            this.orientation.x = CHASE_PITCH;
            this.zoom = 90;
        }
        // Shake after a stalled launch.
        if (this.car.shakeTicks > 0) {
            // shakeTicks drops by one each frame, so the camera jumps between +6 and -6.
            this.position.y += (this.car.shakeTicks & 1) == 0 ? 6 : -6;
        }
        build(yaw);
    }

    final void adjustHeight(int dy) {
        this.position.y += dy;
        // Uses the same yaw that adjust would pick, so a height change does not turn the view.
        build(this.mode == MODE_FINISH ? this.car.heading : this.orientation.y << 1);
    }

    /**
     * Rows of the view transform are the camera's right, down and forward axes for heading yaw
     * (4096 units) tilted down by orientation.x.
     */
    private void build(int yaw) {
        int sy = Util3D.sin(yaw);
        int cy = Util3D.cos(yaw);
        int sp = Util3D.sin(this.orientation.x);
        int cp = Util3D.cos(this.orientation.x);
        AffineTrans t = this.viewTransform;
        t.m00 = cy;
        t.m01 = 0;
        t.m02 = -sy;
        t.m10 = -(sy * sp >> 12);
        // Negative because view y runs down the screen while world y runs up.
        t.m11 = -cp;
        t.m12 = -(cy * sp >> 12);
        t.m20 = sy * cp >> 12;
        t.m21 = -sp;
        t.m22 = cy * cp >> 12;
        Vector3D p = this.position;
        // Translation is -R * position. Long arithmetic is needed because 4096 times a coordinate
        // overflows int once the coordinate passes about 524000.
        t.m03 = (int) -(((long) t.m00 * p.x + (long) t.m01 * p.y + (long) t.m02 * p.z) >> 12);
        t.m13 = (int) -(((long) t.m10 * p.x + (long) t.m11 * p.y + (long) t.m12 * p.z) >> 12);
        t.m23 = (int) -(((long) t.m20 * p.x + (long) t.m21 * p.y + (long) t.m22 * p.z) >> 12);
    }
}
