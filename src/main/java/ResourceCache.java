import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * A computer-driven car: one of the race's racers or cops (RivalSet.trafficCars) or a traffic car
 * spawned ahead (RivalSet.pool). It runs along the road's centre line at a lateral offset; its
 * place on the course is a segment plus a fraction (4096 = one segment). Traffic comes towards the
 * player.
 */
final class ResourceCache {
    static int startZ;
    static int baseX;
    static int laneGap;
    static int markerBase;
    static int markerStep;
    static int lapTotal;
    static int segmentsPerLap;
    /** Lateral nudge shared by the racers, -16..16, set by RaceView when racers run close. */
    static int steerBias;
    /** Visibility: segments ahead of the player, height difference in steps of 64, segments behind. */
    static int drawDistance;
    static int drawHeight;
    static int drawStep;
    /** The road the cars follow, and the player's car; GameScreen drops both after a race. */
    static Road sceneCache;
    static Car textureCache;
    private static int paceBonus;

    CarModel model;
    boolean active;
    boolean visible;
    boolean marked;
    boolean cleared;
    int rank;
    int timeOffset;
    int speed;
    int segmentIndex;
    int trackPosition;
    int lapProgress;
    Vector3D position = new Vector3D();
    /** Unit (4096) direction of travel. */
    Vector3D heading = new Vector3D();

    private int id;
    private int direction;
    private int fraction;
    private int lateral;
    private int topSpeed;
    private AffineTrans pose = new AffineTrans();
    private AffineTrans turn = new AffineTrans();

    /**
     * Sets the shared figures for a race on this road: racers line up across the road from baseX
     * in steps of laneGap; markers are lateral places counted from startLane steps left of the
     * centre. A first race runs its racers a little slower.
     */
    static final void configure(Road road, Car car, int startLane, boolean isFirstRace) {
        sceneCache = road;
        textureCache = car;
        segmentsPerLap = road.segmentCount;
        lapTotal = RaceView.maxLaps;
        laneGap = 150;
        baseX = -450;
        startZ = 0;
        markerStep = 100;
        // Example: startLane 2 gives markerBase -200.
        markerBase = -startLane * markerStep;
        steerBias = 0;
        // Subtracted from the pace percentage, so a racer with pace 22 runs at 53 instead of 57
        // percent.
        paceBonus = isFirstRace ? -4 : 0;
    }

    final void setModel(CarModel model) {
        this.model = model;
    }

    /**
     * id: racer number, 0 for a cop, -1 for traffic, which drives towards the player. segment:
     * course position; lane: lanes of laneGap to the left; along: start within the segment in
     * 256ths; across: lateral offset, positive to the right; pace: 22 for racers and cops, which
     * run at (35 + pace) percent of the player's top speed, small numbers for slow traffic.
     */
    final void setup(int id, int segment, int lane, int along, int across, int pace) {
        this.id = id;
        this.direction = id < 0 ? -1 : 1;
        this.trackPosition = segment;
        // The double modulo keeps the index in 0..segmentsPerLap-1 when segment is negative. For
        // example, -3 on a 181-segment lap gives 178.
        this.segmentIndex = ((segment % segmentsPerLap) + segmentsPerLap) % segmentsPerLap;
        // along is in 256ths and fraction in 4096ths, so along 128 gives fraction 2048, half a
        // segment.
        this.fraction = along << 4;
        this.lateral = across - lane * laneGap;
        // Traffic with pace 2 gets 100. A racer's top speed is a percentage of the player's top
        // gear speed.
        this.topSpeed = id < 0 ? 60 + pace * 20 : textureCache.gearTable[5][0] * (35 + pace + paceBonus) / 100;
        // Traffic enters at full speed; racers and cops start from standing.
        this.speed = id < 0 ? this.topSpeed : 0;
        this.lapProgress = 0;
        this.timeOffset = 0;
        this.marked = false;
        this.cleared = false;
        this.active = true;
        animate();
    }

    /** Traffic: keeps its lane at its own speed. */
    final void update() {
        advance();
    }

    /**
     * Racers and cops: speed up to their top speed, slower through bends. Chasing cops dash off
     * when the player closes in and drop out once caught, passed by more than 7 segments or over
     * 12 ahead.
     */
    final void update(boolean chase) {
        int target = this.topSpeed;
        // Bends are taken at the speed at which the player's car can still turn with the road.
        int bend = Math.abs(sceneCache.getYawDelta(this.segmentIndex + 1));
        if (bend > 0) {
            // Example: a bend of 200 caps the speed at 120.
            target = Math.min(target, 24000 / bend);
        }
        if (chase) {
            // The gap is in segments over the whole course, laps included, on both sides.
            int gap = this.trackPosition - (textureCache.trackPos + textureCache.lapsDone * segmentsPerLap);
            if (this.cleared || gap < -7 || gap > 12) {
                this.active = false;
                return;
            }
            // A cop cruises until the player is within about 6 segments, then flees.
            target = gap > 6 ? target * 7 / 10 : target * 3 / 2;
        }
        if (this.speed < target) {
            // Speed rises by at most 2 per update and falls by at most 8.
            this.speed = Math.min(this.speed + 2, target);
        } else {
            this.speed = Math.max(this.speed - 8, target);
        }
        advance();
    }

    private void advance() {
        if (!this.active) {
            return;
        }
        int length = segmentLength(this.segmentIndex);
        // With speed 100 on a segment 800 long, the step is 512, an eighth of a segment. Traffic,
        // with direction -1, steps backwards. Math.max avoids dividing by zero on a zero-length
        // segment.
        this.fraction += this.direction * (this.speed << 12) / Math.max(length, 1);
        // These are loops, not single checks, so a step longer than a segment crosses several
        // segments.
        while (this.fraction >= 4096) {
            this.fraction -= 4096;
            this.segmentIndex = (this.segmentIndex + 1) % segmentsPerLap;
            this.trackPosition++;
        }
        while (this.fraction < 0) {
            this.fraction += 4096;
            // Adding segmentsPerLap keeps the modulo from going negative at segment 0.
            this.segmentIndex = (this.segmentIndex + segmentsPerLap - 1) % segmentsPerLap;
            this.trackPosition--;
        }
    }

    private static int segmentLength(int segment) {
        int[] v = sceneCache.roadVertices;
        // Each segment has 72 ints, and quad 1 starts at 12. Corner 1 is at +3 and corner 2 at +6,
        // three ints each.
        int base = segment * 72 + 12;
        long dx = v[base + 3] - v[base + 6];
        long dz = v[base + 5] - v[base + 8];
        // Only x and z are used, so this is the horizontal length. The longs keep the squares from
        // overflowing.
        return (int) Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Places the car on the road from its course position and decides whether it is drawn.
     */
    final void animate() {
        int[] v = sceneCache.roadVertices;
        int base = this.segmentIndex * 72 + 12;
        // Quad 1 corner 2 is the centre of the segment's first row, corner 1 the centre of its last.
        int x0 = v[base + 6], y0 = v[base + 7], z0 = v[base + 8];
        int dx = v[base + 3] - x0, dy = v[base + 4] - y0, dz = v[base + 5] - z0;
        int length = Math.max(segmentLength(this.segmentIndex), 1);
        // Racers and cops move sideways with the shared bias, 12 units a step.
        int lateral = this.id < 0 ? this.lateral : this.lateral + steerBias * 12;
        // (rx, rz) is the unit (4096) vector square to the road, and positive lateral goes along
        // it.
        int rx = dz * 4096 / length;
        int rz = -dx * 4096 / length;
        // The >> 12 scales back from 4096ths, so a fraction of 2048 puts the car halfway along the
        // segment.
        this.position.set(x0 + (dx * this.fraction >> 12) + (rx * lateral >> 12), y0 + (dy * this.fraction >> 12),
                z0 + (dz * this.fraction >> 12) + (rz * lateral >> 12));
        this.heading.set(this.direction * dx * 4096 / length, 0, this.direction * dz * 4096 / length);
        // Yaws are stored halved. Traffic gets 2048 more so it faces the other way, matching its
        // negated heading.
        int yaw = (sceneCache.yaws[this.segmentIndex] << 1) + (this.direction < 0 ? 2048 : 0);
        this.pose.set(sceneCache.segmentRotators[this.segmentIndex].rotation);
        this.turn.setIdentity();
        this.turn.rotationY(yaw);
        this.pose.mul(this.turn);
        this.pose.m03 = this.position.x;
        this.pose.m13 = this.position.y;
        this.pose.m23 = this.position.z;
        // Without a player car there is nothing to measure against, so the car is always drawn.
        if (textureCache == null) {
            this.visible = true;
            return;
        }
        // The difference is wrapped into half a lap either way. On 181 segments, a car on segment
        // 2 with the player on 179 is 4 ahead, not 177 behind.
        int ahead = this.segmentIndex - textureCache.segmentIndex;
        if (ahead < -segmentsPerLap / 2) {
            ahead += segmentsPerLap;
        } else if (ahead > segmentsPerLap / 2) {
            ahead -= segmentsPerLap;
        }
        this.visible = ahead <= drawDistance && ahead >= -drawStep
                && Math.abs(this.position.y - textureCache.position.y) < drawHeight * 64;
    }

    /**
     * Course bookkeeping: laps done, and the finishing time once a racer has run all the laps.
     */
    final void stepCourse() {
        // This counts completed laps by integer division.
        this.lapProgress = this.trackPosition / segmentsPerLap;
        // timeOffset 0 means not finished yet. Only racers (id > 0) get a finishing time.
        if (this.lapProgress >= lapTotal && this.timeOffset == 0 && this.id > 0) {
            this.timeOffset = RaceView.elapsedTime;
        }
    }

    final AffineTrans transform() {
        return this.pose;
    }
}
