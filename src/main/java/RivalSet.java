/*
 * Manages the other cars on the road: a fixed set of traffic entries placed at construction, and a
 * pool of ten entries filled with rival models as the race car reaches each track segment. The
 * constructor builds a slot-to-segment map from TrackData. update spawns rivals into the segment
 * ten slots ahead of race.trackPos, frees pool entries left more than four slots behind and
 * advances the rest. draw renders every active, visible entry through its model. Both groups are
 * ResourceCache entries, and their transform and visible state come from that class.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;

import java.util.Random;

final class RivalSet {
    public ResourceCache[] pool;
    public ResourceCache[] trafficCars;
    public CarModel[] rivals;
    public int trafficCount;
    public int rivalCount;
    public boolean rivalsEnabled;
    public boolean trafficEnabled;
    private Random random;
    private Car race;
    private int trackLength;
    private short[][] slotOwner;
    private short[][] segmentMap;
    private short currentSegment;
    private AffineTrans tmpTrans;
    private AffineTrans flipTrans;

    public RivalSet(Road road, Car car, TrackData track, CarModel playerModel, boolean rivalsEnabled, int trafficCount, int startLane, boolean isFirstRace) {
        this.rivals = null;
        this.race = car;
        this.random = new Random();
        this.tmpTrans = new AffineTrans();
        this.flipTrans = new AffineTrans();
        this.flipTrans.setIdentity();
        this.flipTrans.rotationY(1980);
        this.trackLength = road.segmentCount;
        this.rivalsEnabled = rivalsEnabled;
        this.trafficCount = trafficCount;
        if (this.trafficCount > 0) {
            this.trafficEnabled = true;
        } else {
            this.trafficEnabled = false;
        }
        // Runs before any setup call below, which reads ResourceCache.startZ, baseX and laneGap.
        ResourceCache.configure(road, car, startLane, isFirstRace);
        if (this.trafficEnabled) {
            this.trafficCars = new ResourceCache[this.trafficCount];
            for (int i = 0; i < this.trafficCount; i++) {
                // The array is filled from the end. With trafficCount 3, index 2 gets setup(3, 6,
                // ...) at baseX and index 0 gets setup(1, 18, ...) at baseX + 2 * laneGap. Every
                // traffic entry uses playerModel.
                this.trafficCars[(this.trafficCount - 1) - i] = new ResourceCache();
                this.trafficCars[(this.trafficCount - 1) - i].active = true;
                this.trafficCars[(this.trafficCount - 1) - i].setModel(playerModel);
                this.trafficCars[(this.trafficCount - 1) - i].setup((this.trafficCount - 1) - i + 1, (i + 1) * 6, 0, ResourceCache.startZ, ResourceCache.baseX + (i * ResourceCache.laneGap), 22);
            }
        }
        if (this.rivalsEnabled) {
            this.pool = new ResourceCache[10];
            for (int i2 = 0; i2 < 10; i2++) {
                this.pool[i2] = new ResourceCache();
                this.pool[i2].active = false;
            }
            this.currentSegment = -1;
            // Column 0 of slotOwner holds the owning segment or -1. Column 1 is tested by
            // spawnTraffic and is set to 0 for every slot written here.
            this.slotOwner = new short[this.trackLength][2];
            this.segmentMap = new short[track.segmentCount][5];
            // Map each track slot to the segment that owns it, -1 for slots between segments
            int cursor = 0;
            for (int s = 0; s < track.segmentCount; s++) {
                System.arraycopy(track.segments[s], 0, this.segmentMap[s], 0, 5);
                short segStart = this.segmentMap[s][0];
                // cursor moves past the previous segment's end. With segments 5..9 and 14..20,
                // slots 1..4 and 10..13 become -1, slots 5..9 get segment 0 and slots 14..20 get
                // segment 1.
                cursor++;
                if (segStart > cursor) {
                    for (int g = cursor; g < segStart; g++) {
                        this.slotOwner[g][0] = -1;
                        this.slotOwner[g][1] = 0;
                    }
                }
                cursor = this.segmentMap[s][1];
                // Segment ends past the track are clamped, in segmentMap as well, so the loops
                // that run up to a segment's end stay inside slotOwner.
                if (cursor > this.trackLength - 1) {
                    cursor = this.trackLength - 1;
                    this.segmentMap[s][1] = (short) cursor;
                }
                for (int i3 = segStart; i3 <= cursor; i3++) {
                    this.slotOwner[i3][0] = (short) s;
                    this.slotOwner[i3][1] = 0;
                }
            }
            this.rivalCount = 4;
            this.rivals = new CarModel[this.rivalCount];
            for (int i4 = 0; i4 < this.rivalCount; i4++) {
                // Rivals use names 5 to 8 with their stats and icon rows, and have no wheel
                // meshes.
                this.rivals[i4] = new CarModel(CarRoster.carNames[5 + i4], "sunday driver", CarRoster.carStats[5 + i4], false, CarRoster.iconRects[5 + i4]);
            }
        }
    }

    public final void update() {
        if (!this.rivalsEnabled) {
            return;
        }
        spawnTraffic();
        for (int i = 0; i < 10; i++) {
            ResourceCache entry = this.pool[i];
            if (entry.active) {
                // Entries more than four slots behind the race car are freed for reuse, except
                // while currentSegment is 0 or below.
                if (entry.segmentIndex < this.race.trackPos - 4 && this.currentSegment > 0) {
                    entry.active = false;
                } else {
                    entry.update();
                    entry.animate();
                }
            }
        }
    }

    private void spawnTraffic() {
        try {
            if (this.race.spawnSuspended) {
                return;
            }
            // Looks ten slots ahead with wrapping: trackPos 95 on a 100-slot track gives (95 + 10
            // + 100) % 100 = 5.
            int ahead = (this.race.trackPos + 10 + this.trackLength) % this.trackLength;
            // Work happens only when that slot's owner changes, so each segment is filled once
            // each time it comes into view. A gap slot (-1) only records the change.
            if (this.slotOwner[ahead][0] != this.currentSegment) {
                this.currentSegment = this.slotOwner[ahead][0];
                if (this.currentSegment >= 0) {
                    int from = this.segmentMap[this.currentSegment][0];
                    short to = this.segmentMap[this.currentSegment][1];
                    int range = to - from;
                    int attempts = 10;
                    int lastLane = -1;
                    // Starting at the look-ahead slot skips the part of the segment already near
                    // the car. range stays the full segment length, and is at least 1.
                    if (from < ahead) {
                        from = ahead;
                    }
                    if (range <= 0) {
                        range = 1;
                    }
                    for (int n = from; n <= to; n++) {
                        // nextInt can be negative, and then so is its remainder, so the first test
                        // passes for every negative draw. A candidate slot must also have column 1
                        // at 0 or below and be a multiple of 6.
                        if (this.random.nextInt() % range <= 10 && this.slotOwner[n][1] <= 0 && n % 6 == 0) {
                            // Starting attempts at 10 allows at most ten spawns per segment, the
                            // size of the pool.
                            if (--attempts < 0) {
                                return;
                            }
                            int lane = Math.abs(this.random.nextInt()) % this.rivalCount;
                            // Bumping a repeated lane by one, wrapping at rivalCount, keeps two
                            // consecutive spawns from using the same model.
                            if (lane == lastLane) {
                                lane++;
                                lane %= this.rivalCount;
                            }
                            lastLane = lane;
                            if (!spawnRival(n, lane, 3)) {
                                return;
                            }
                            // After a spawn the loop jumps range / 10 + 6 slots plus its own
                            // increment: with range 60, n moves on by 13.
                            n += (range / 10) + 6;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are stored in Status.lastError instead of being thrown.
            Status.lastError = "trflist:" + e.toString();
        }
    }

    /**
     * Takes the first inactive pool entry. A false result means all ten entries are active, and
     * that ends the current spawn pass.
     */
    private boolean spawnRival(int segment, int model, int tightness) {
        for (int i = 0; i < 10; i++) {
            ResourceCache entry = this.pool[i];
            if (!entry.active) {
                entry.active = true;
                entry.setModel(this.rivals[model]);
                entry.setup(-1, segment, tightness, 40, 0, 1);
                return true;
            }
        }
        return false;
    }

    public final void draw(Renderer renderer) {
        if (this.rivalsEnabled) {
            for (int i = 0; i < 10; i++) {
                ResourceCache entry = this.pool[i];
                if (entry.active && entry.visible) {
                    this.tmpTrans.set(entry.transform());
                    // Rival poses are turned by flipTrans, the fixed Y rotation built in the
                    // constructor; traffic poses are drawn as given.
                    this.tmpTrans.mul(this.flipTrans);
                    entry.model.render(renderer, this.tmpTrans, 0, 0);
                }
            }
        }
        if (this.trafficEnabled) {
            for (int i2 = 0; i2 < this.trafficCount; i2++) {
                ResourceCache car = this.trafficCars[i2];
                if (car.active && car.visible) {
                    car.model.render(renderer, car.transform(), 0, 0);
                }
            }
        }
    }

    public final void reset() {
        // Replaces rivals with a new array of rivalCount nulls, dropping the models; the loop
        // below then writes the same nulls again.
        this.rivals = new CarModel[this.rivalCount];
        if (this.rivals != null) {
            for (int i = 0; i < this.rivalCount; i++) {
                this.rivals[i] = null;
            }
        }
    }
}
