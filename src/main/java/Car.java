import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * The player's car. Speeds are world units per frame (305 shows as 200 km/h), headings 4096 units
 * per turn, driving along (sin, cos) on the x/z plane. Each frame RaceView calls applyControls and
 * integrate, then update with the inputs while racing, or reset during the countdown and after the
 * finish.
 */
final class Car {
    static final int flagAirborne = 1;
    static final int flagBoost = 2;
    static final int flagOffRoad = 4;
    static final int flagReverse = 8;
    static final int flagWallHit = 16;
    /** Four stored boosts of 256 each. */
    static final int gaugeMax = 1024;
    /** Height of the car's origin above the road surface. */
    static final int groundOffset = 0;
    static final int boostDurationFrames = 36;

    private static final int GRAVITY = 6;
    private static final int CAR_LENGTH = 190;
    private static final int CAR_WIDTH = 90;

    Road road;
    Vector3D position = new Vector3D();
    /** Unit (4096) driving direction on the x/z plane. */
    Vector3D forward = new Vector3D();
    int heading;
    AffineTrans pose = new AffineTrans();
    int speed;
    int speedThreshold;
    int[][] gearTable;
    int gear;
    int gearRow;
    int rpm;
    int throttlePos;
    /** Wheel turn and wheel roll angles for CarModel.render. */
    int steerAngle;
    int wheelRoll;
    int stateFlags;
    int boostCharge;
    int boostTimer;
    int gaugeRate;
    int gaugeTotal;
    int nearMisses;
    int driveTime;
    int rank;
    int segmentIndex;
    int trackPos;
    int lapsDone;
    int shakeTicks;
    /** Set while the car drives against the track; RaceView shows the wrong-way sign. */
    boolean wrongWay;
    /** Traffic is not spawned while the car drives the wrong way. */
    boolean spawnSuspended;
    boolean brakeLights;
    boolean reverseLights;

    private int topSpeed;
    private int acceleration;
    private int speedFine;
    private int verticalSpeed;
    private int slot;
    private AffineTrans turn = new AffineTrans();
    private Vector3D from = new Vector3D();
    private Vector3D to = new Vector3D();
    private int[] quad = new int[12];
    private int[] quadUv = {0, 31, 31, 31, 31, 0, 0, 0};

    /**
     * The car's specs come from CarRoster.tuningTable: column 2 top speed in km/h, column 3 the
     * 0-100 km/h time in hundredths of a second.
     */
    final void init(Road road, String name, Vector3D start, Vector3D rotation) {
        this.road = road;
        int[] spec = CarRoster.tuningTable[CarRoster.indexOfName(name)];
        // km/h to units per frame: 200 * 55000 / 36000 = 305.
        this.topSpeed = spec[2] * 55000 / 36000;
        // 100 km/h is 153 units per frame and the race clock runs 12 frames a second.
        this.acceleration = 153 * 256 * 100 / (spec[3] * 12);
        // Above this speed the boost gauge charges (see gaugeRate).
        this.speedThreshold = this.topSpeed / 2;
        // Row 0 is reverse, rows 1-5 the gears: {top speed, max throttle, min rpm, max rpm}.
        this.gearTable = new int[6][];
        this.gearTable[0] = new int[]{this.topSpeed / 5, 0x400, 1000, 6000};
        for (int g = 1; g < 6; g++) {
            // Gear g tops out at g/5 of topSpeed, so gear 5 reaches topSpeed; the lowest rpm rises
            // by 400 a gear.
            this.gearTable[g] = new int[]{this.topSpeed * g / 5, 0x400, 1000 + 400 * g, 7000};
        }
        this.gear = 1;
        // gearRow is the gearTable row plus one.
        this.gearRow = 2;
        this.rpm = 1000;
        this.position.set(start);
        setHeading(rotation.y);
        // findSegmentAt packs the segment index above bit 8 and the quad slot in the low 8 bits.
        this.segmentIndex = road.findSegmentAt(start.x, start.z, 0) >> 8;
        this.slot = road.findSegmentAt(start.x, start.z, this.segmentIndex) & 0xFF;
        this.trackPos = this.segmentIndex;
        this.position.y = road.sampleHeight(start.x, start.z, this.segmentIndex, this.slot, true) + groundOffset;
        buildPose();
    }

    private void setHeading(int h) {
        this.heading = h & 4095;
        this.forward.set(Util3D.sin(this.heading), 0, Util3D.cos(this.heading));
    }

    /**
     * Per-frame timers: boost, a stalled launch, wheel roll; the wall-hit flag lasts one frame.
     */
    final void applyControls() {
        if (this.boostTimer > 0 && --this.boostTimer == 0) {
            this.stateFlags &= ~flagBoost;
        }
        if (this.shakeTicks > 0) {
            this.shakeTicks--;
        }
        // Cleared before integrate can set it again, so it is seen only by code running later in
        // the same frame.
        this.stateFlags &= ~flagWallHit;
        int roll = this.speed * 22;
        // Reversing rolls the wheels backwards; the angle wraps at 4096.
        this.wheelRoll = (this.wheelRoll + ((this.stateFlags & flagReverse) != 0 ? -roll : roll)) & 4095;
    }

    /**
     * Moves the car by its speed, follows the road height (or flies and falls), stops at walls
     * and counts laps when segment 0 is passed.
     */
    final void integrate() {
        int dir = (this.stateFlags & flagReverse) != 0 ? -1 : 1;
        // forward is 4096-scaled: at speed 305 straight along x the car moves 305.
        int nx = this.position.x + dir * (this.forward.x * this.speed >> 12);
        int nz = this.position.z + dir * (this.forward.z * this.speed >> 12);
        int found = this.road.findSegmentAt(nx, nz, this.segmentIndex);
        int seg = found >> 8;
        this.from.set(this.position);
        this.to.set(nx, this.position.y, nz);
        boolean clear = this.road.isPathClear(seg, seg, this.from, this.to);
        // When the move changes segment, the path is also checked against the segment the car
        // leaves.
        if (clear && seg != this.segmentIndex) {
            this.from.set(this.position);
            clear = this.road.isPathClear(this.segmentIndex, this.segmentIndex, this.from, this.to);
        }
        if (!clear) {
            hitWall();
            // Blocked: the car does not move this frame; hitWall pushes and slows it.
            return;
        }
        this.position.x = nx;
        this.position.z = nz;
        this.slot = found & 0xFF;
        int ground = this.road.sampleHeight(nx, nz, seg, this.slot, true) + groundOffset;
        if ((this.stateFlags & flagAirborne) != 0) {
            this.verticalSpeed -= GRAVITY;
            this.position.y += this.verticalSpeed;
            if (this.position.y <= ground) {
                this.position.y = ground;
                this.verticalSpeed = 0;
                this.stateFlags &= ~flagAirborne;
            }
        } else if (ground < this.position.y + this.verticalSpeed - 2 * GRAVITY) {
            // The road falls away faster than the car can drop: it takes off.
            this.stateFlags |= flagAirborne;
            this.position.y += this.verticalSpeed;
        } else {
            // Remembers how fast the road climbed, so a jump off a crest keeps that upward speed.
            this.verticalSpeed = ground - this.position.y;
            this.position.y = ground;
        }
        if (seg != this.segmentIndex) {
            int last = this.road.segmentCount - 1;
            // Laps change only on a direct step between the last segment and 0; backing over the
            // line takes a lap off.
            if (this.segmentIndex == last && seg == 0) {
                this.lapsDone++;
            } else if (this.segmentIndex == 0 && seg == last) {
                this.lapsDone--;
            }
            this.segmentIndex = seg;
            this.trackPos = seg;
        }
        // The outermost road quads are the shoulders.
        if (this.slot >= 4) {
            this.stateFlags |= flagOffRoad;
        } else {
            this.stateFlags &= ~flagOffRoad;
        }
        // Road yaws use 2048 units per turn and are doubled. When driving forwards, more than 1024
        // (a quarter turn) off the road is wrong way; when reversing, facing along the road is. At
        // speed 0 it is never wrong way.
        int against = Math.abs(angleTo(this.road.yaws[this.segmentIndex] << 1));
        this.wrongWay = this.speed > 0 && (against > 1024) == (dir > 0);
        this.spawnSuspended = this.wrongWay;
        buildPose();
    }

    /**
     * The car stays where it was, a little nearer the centre line so it leaves the wall, loses a
     * quarter of its speed and turns towards the road's direction.
     */
    private void hitWall() {
        this.stateFlags |= flagWallHit;
        this.speed = this.speed * 3 / 4;
        // Keeps the fine speed in step with the reduced speed.
        this.speedFine = this.speed << 8;
        int[] v = this.road.roadVertices;
        int base = this.segmentIndex * 72 + 12;
        // Quad 1 runs from the centre of the segment's first row (corner 2) to its last (corner 1).
        int dx = v[base + 3] - v[base + 6];
        int dz = v[base + 5] - v[base + 8];
        // At least 1, so a zero-length edge cannot divide by zero.
        int length = Math.max(Util3D.sqrt(dx * dx + dz * dz), 1);
        // The sign of this cross product tells which side of the centre line the car is on; the
        // push moves it 40 units towards the line.
        int side = (this.position.x - v[base + 6]) * dz - (this.position.z - v[base + 8]) * dx;
        int push = side > 0 ? -40 : 40;
        this.position.x += dz * push / length;
        this.position.z -= dx * push / length;
        int delta = angleTo(this.road.yaws[this.segmentIndex] << 1);
        // Only when within a quarter turn of the road; closes a quarter of the gap, e.g. 400 off
        // becomes 300.
        if (Math.abs(delta) < 1024) {
            setHeading(this.heading + delta / 4);
        }
        buildPose();
    }

    /** Signed turn from the car's heading to h, -2048..2048. */
    private int angleTo(int h) {
        // Heading 100 to h 4000 gives 3900 & 4095 = 3900, above 2048, so -196.
        int d = (h - this.heading) & 4095;
        return d > 2048 ? d - 4096 : d;
    }

    private void buildPose() {
        // The segment's slope rotation times the car's yaw; the translation is written directly
        // afterwards.
        this.pose.set(this.road.segmentRotators[this.segmentIndex].rotation);
        this.turn.setIdentity();
        this.turn.rotationY(this.heading);
        this.pose.mul(this.turn);
        this.pose.m03 = this.position.x;
        this.pose.m13 = this.position.y;
        this.pose.m23 = this.position.z;
    }

    /**
     * steer +1 turns left; throttle 1 drives, -1 brakes and, once reverse is locked at a standstill,
     * reverses; lateral fires a stored boost. Cars closer than their size bump, traffic passed
     * close counts as a near miss.
     */
    final void update(int steer, int throttle, boolean brake, int lateral, boolean reverseLocked, ResourceCache[] traffic, ResourceCache[] racers, int racerCount) {
        boolean reversing = (this.stateFlags & flagReverse) != 0;
        int top = this.topSpeed;
        // A boost needs 256 of gauge, no boost already running, and forward driving.
        if (lateral != 0 && this.boostTimer == 0 && this.gaugeTotal >= 256 && !reversing) {
            this.gaugeTotal -= 256;
            this.boostTimer = boostDurationFrames;
            this.stateFlags |= flagBoost;
        }
        if ((this.stateFlags & flagBoost) != 0) {
            // Boost adds a fifth and the shoulder keeps 11/20: top 305 becomes 366, then 201 off
            // road.
            top += top / 5;
        }
        if ((this.stateFlags & flagOffRoad) != 0) {
            top = top * 11 / 20;
        }
        // Shrinks as speed nears top; the +64 keeps it above zero at top (acceleration * 64 /
        // top). Above top + 64 it turns negative.
        int accel = this.acceleration * (top + 64 - this.speed) / top;
        if ((this.stateFlags & flagBoost) != 0) {
            accel += this.acceleration;
        }
        if (this.shakeTicks > 0) {
            accel = 0;
        }
        this.brakeLights = brake;
        // In reverse, speed is the size of the backward speed: back throttle without brake speeds
        // it up at half rate, anything else brakes at 6 times the rate, and reaching 0 leaves
        // reverse.
        if (reversing) {
            top = this.gearTable[0][0];
            if (throttle < 0 && !brake) {
                this.speedFine += this.acceleration / 2;
            } else {
                this.speedFine -= 6 * this.acceleration;
                this.brakeLights = true;
            }
            if (this.speedFine <= 0) {
                this.speedFine = 0;
                this.stateFlags &= ~flagReverse;
            }
        } else if (brake || (throttle < 0 && this.speed > 0)) {
            this.speedFine -= 6 * this.acceleration;
            this.brakeLights = true;
        } else if (throttle > 0) {
            this.speedFine += accel;
        } else if (throttle < 0 && reverseLocked) {
            this.stateFlags |= flagReverse;
        }
        // Drag, more when coasting, and the top speed of the surface.
        this.speedFine -= (this.speedFine >> 11) + 8 + (throttle == 0 && !reversing ? this.acceleration / 3 : 0);
        if (this.speedFine > top << 8) {
            // Above the current top the car loses at most 4 units a frame, so the end of a boost
            // or a run onto the shoulder slows it gradually.
            this.speedFine -= Math.min(this.speedFine - (top << 8), 4 << 8);
        }
        if (this.speedFine < 0) {
            this.speedFine = 0;
        }
        this.speed = this.speedFine >> 8;
        this.reverseLights = (this.stateFlags & flagReverse) != 0;
        // Steering turns more as speed rises, up to 60 units a frame; fast hard turns scrub speed.
        int rate = 60 * Math.min(this.speed, 120) / 120;
        int turnBy = (this.stateFlags & flagReverse) != 0 ? steer * rate : -steer * rate;
        if ((this.stateFlags & flagAirborne) == 0) {
            setHeading(this.heading + turnBy);
        }
        if (steer != 0 && this.speed > this.topSpeed * 3 / 5) {
            // Applied after speed was derived, so the loss shows in speed next frame.
            this.speedFine -= this.speedFine >> 7;
        }
        this.steerAngle = -steer * 300;
        updateGear(throttle > 0);
        // Only the first 10 traffic entries are checked.
        collide(traffic, 10, true);
        collide(racers, racerCount, false);
        // Fast driving charges the boost gauge; RaceView adds gaugeRate / 256 a frame.
        this.gaugeRate = this.speed > this.speedThreshold ? this.speed * 2 : 0;
        this.boostCharge = this.gaugeTotal;
    }

    private void updateGear(boolean throttleOn) {
        if ((this.stateFlags & flagReverse) != 0) {
            this.gear = -1;
            this.gearRow = 1;
        } else {
            this.gear = 1;
            // Picks the lowest gear whose top speed covers the current speed, at most 5.
            while (this.gear < 5 && this.speed > this.gearTable[this.gear][0]) {
                this.gear++;
            }
            this.gearRow = this.gear + 1;
        }
        int[] row = this.gearTable[this.gearRow - 1];
        int low = this.gear > 1 ? this.gearTable[this.gear - 1][0] : 0;
        int span = Math.max(row[0] - low, 1);
        // rpm rises linearly across the gear's speed band. With topSpeed 305 and speed 150: gear
        // 3, band 122..183, rpm = 2200 + 4800 * 28 / 61 = 4403.
        this.rpm = row[2] + (row[3] - row[2]) * MathUtil.clamp(this.speed - low, 0, span) / span;
        if (throttleOn) {
            this.throttlePos = Math.min(this.throttlePos + GameScreen.scale(0x40), row[1]);
        } else if (this.throttlePos >= 0x40) {
            this.throttlePos -= GameScreen.scale(0x40);
        }
    }

    private void collide(ResourceCache[] cars, int count, boolean isTraffic) {
        if (cars == null) {
            return;
        }
        for (int i = 0; i < count && i < cars.length; i++) {
            ResourceCache other = cars[i];
            if (!other.active) {
                continue;
            }
            int dx = other.position.x - this.position.x;
            int dz = other.position.z - this.position.z;
            // Cheap reject before projecting onto the car's axes.
            if (Math.abs(dx) > 2000 || Math.abs(dz) > 2000) {
                continue;
            }
            // Offsets into the car's frame: along its heading and across it.
            int along = (dx * this.forward.x + dz * this.forward.z) >> 12;
            int across = (dx * this.forward.z - dz * this.forward.x) >> 12;
            if (Math.abs(along) < CAR_LENGTH && Math.abs(across) < CAR_WIDTH) {
                // Bump: both lose speed and the player is pushed sideways out of the other car.
                this.speedFine = this.speedFine * 3 / 4;
                this.speed = this.speedFine >> 8;
                other.speed = other.speed * 2 / 3;
                // Moves the player so the other car ends exactly CAR_WIDTH across: across 30 gives
                // push -60, leaving 90.
                int push = across > 0 ? -(CAR_WIDTH - across) : CAR_WIDTH + across;
                this.position.x += this.forward.z * push >> 12;
                this.position.z -= this.forward.x * push >> 12;
            } else if (isTraffic && !other.marked && Math.abs(along) < CAR_LENGTH && Math.abs(across) < 3 * CAR_WIDTH) {
                other.marked = true;
                this.nearMisses++;
                this.gaugeTotal = Math.min(this.gaugeTotal + 64, gaugeMax);
            }
        }
    }

    /**
     * No inputs: the countdown and the run-out after the finish. The car keeps the speed and revs
     * RaceView gives it and steers itself along the road.
     */
    final void reset() {
        this.brakeLights = false;
        this.steerAngle = 0;
        // Picks up a speed set from outside so the next update starts from it.
        this.speedFine = this.speed << 8;
        if (this.speed > 0) {
            int delta = angleTo(this.road.yaws[this.segmentIndex] << 1);
            if (Math.abs(delta) < 1024) {
                // Turns at most 24 units a frame towards the road, and only within a quarter turn
                // of it.
                setHeading(this.heading + MathUtil.clamp(delta, -24, 24));
            }
        }
        buildPose();
    }

    /**
     * Eases the chase camera's yaw (2048 units) towards the car's heading.
     */
    final void followCamera(Camera camera) {
        int target = this.heading >> 1;
        // Wraps the gap to -1024..1024. Moving a third each frame, e.g. 300 becomes 100; integer
        // division lets the camera settle up to 2 units off.
        int d = (target - camera.orientation.y) & 2047;
        if (d > 1024) {
            d -= 2048;
        }
        camera.orientation.y = (camera.orientation.y + d / 3) & 2047;
    }

    /** Throttle fraction (4096 = full) to a rising curve that flattens near the top. */
    final int scaleToRange(int value) {
        int v = MathUtil.clamp(value, 0, 4096);
        // 4096 gives 4096, 2048 gives 2048 * 6144 >> 12 = 3072.
        return v * (8192 - v) >> 12;
    }

    /** The boost flame behind the car while a boost runs. */
    final void draw(Renderer renderer) {
        if ((this.stateFlags & flagBoost) != 0 && CarModel.lightTexture != null) {
            renderer.setTexture(CarModel.lightTexture);
            renderer.begin(0x05000000, 12368);
            renderer.setSpritePosition(this.position.x - (this.forward.x * 120 >> 12), this.position.y + 30,
                    this.position.z - (this.forward.z * 120 >> 12));
            // Size flickers between 48 and 76 with the low bits of boostTimer.
            renderer.addSprite(48 + (this.boostTimer & 7) * 4, 48, 0, 0, 0, 31, 31, 0);
            renderer.flush();
        }
    }

    /** Dust from the rear wheels on the shoulders and at a stalled launch. */
    final void drawWheels(Renderer renderer) {
        if (((this.stateFlags & flagOffRoad) != 0 && this.speed > 0 || this.shakeTicks > 0) && CarModel.lightTexture != null) {
            renderer.setTexture(CarModel.lightTexture);
            renderer.begin(0x05000000, 12368);
            for (int side = -1; side <= 1; side += 2) {
                // One puff 80 units behind and 40 to each side.
                renderer.setSpritePosition(this.position.x - (this.forward.x * 80 >> 12) + side * (this.forward.z * 40 >> 12),
                        this.position.y + 10, this.position.z - (this.forward.z * 80 >> 12) - side * (this.forward.x * 40 >> 12));
                renderer.addSprite(40, 40, 0, 32, 0, 63, 31, 0);
            }
            renderer.flush();
        }
    }

    /** A dark quad on the road under the car. */
    final void drawShadow(Renderer renderer) {
        if (CarModel.lightTexture == null) {
            return;
        }
        int fx = this.forward.x * 110 >> 12;
        int fz = this.forward.z * 110 >> 12;
        int sx = this.forward.z * 50 >> 12;
        int sz = -this.forward.x * 50 >> 12;
        // After integrate, position.y - verticalSpeed is the height before the last move (the
        // current height once landed); the shadow sits 2 above it.
        int y = this.position.y - this.verticalSpeed + 2;
        // Corners in turn around a 220 by 100 rectangle centred on the car.
        int[] corners = {fx - sx, fz - sz, fx + sx, fz + sz, -fx + sx, -fz + sz, -fx - sx, -fz - sz};
        for (int i = 0; i < 4; i++) {
            this.quad[i * 3] = this.position.x + corners[i * 2];
            this.quad[i * 3 + 1] = y;
            this.quad[i * 3 + 2] = this.position.z + corners[i * 2 + 1];
        }
        renderer.setTexture(CarModel.lightTexture);
        renderer.begin(0x04000000, 12304);
        renderer.addQuad(this.quad, 0, this.quadUv, 0);
        renderer.flush();
    }
}
