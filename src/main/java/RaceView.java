/*
 * Runs one race from setup to the post-race menu. The constructor builds the track, road, player
 * car, car model, camera, rival set (except in mode 26), HUD images and turn-sign triggers; after
 * that, update and render are called each frame. update feeds the static input axes written by
 * keyPressed and keyReleased into the player car, then steps the rivals and the camera and checks
 * for the finish. render draws sky, road, cars and sprites through the 3D renderer, then the 2D
 * HUD. drawHud also advances the countdown, race clock, laps, splits, catches and finish sequence,
 * so race timing moves with drawn frames.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class RaceView {
    /**
     * Built on first use by drawHud in mode 26, with the header labels and bestTimeText drawn into
     * it once. It is then reused every frame, so only the lap counter and the clock are drawn
     * live.
     */
    Image hudImage = null;
    /**
     * One x position for each messageTimer value 0..30, filled in the constructor and read by
     * drawWarnings.
     */
    private int[] messageXs = new int[31];

    public long frameStartTime;
    public long lastTimestamp;
    /**
     * Per-stage durations in milliseconds, each slot holding the time since the previous stamp.
     * update writes slots starting at index 3 and render writes slots starting at index 9; nothing
     * in this class reads them back.
     */
    public long[] frameTimings = new long[30];
    public int timingIndex;
    /**
     * One row per level with four split targets in milliseconds. In mode 26 each is compared with
     * the time from lap start to the matching entry of splitMarkers.
     */
    private int[][] checkpointTimes = {
        { 25000, 45000, 60000, 85000 },

        { 25000, 45000, 60000, 85000 },

        { 25000, 45000, 60000, 85000 }
    };
    /**
     * Indexed [carIndex][level - 1], so carIndex must be 0..4. Values are race times in
     * milliseconds; for example 198000 formats as 03:18:00. Used as the mode 26 target, the win
     * test and the late-race warning threshold.
     */
    private int[][] targetTimes = {
            {198000, 216000, 350000 },
            {210000, 252000, 430000 },
            {205000, 220000, 330000 },
            {215000, 237000, 399000},
            {218000, 220000, 340000 },
    };
    public static String emptyText = "";
    private TrackData trackData;
    private Road road;
    private Background background;
    private Camera camera;
    private Renderer renderer;
    private Car car = null;
    private CarModel carModel;
    /**
     * Null in mode 26, where no rivals are created. Each use of it sits behind a mode check, a
     * null check or raceActive.
     */
    private RivalSet rivals = null;
    private GameScreen game;
    public boolean menuSelected;
    public int gameMode;
    public int level;
    public static int carIndex;
    /**
     * Number of rival cars: 7 in normal races and chaseStartCount in mode 27. The player is
     * counted separately, so places run 1..racerCount + 1.
     */
    public int racerCount;
    public int copsCaught = 0;
    /**
     * Catches needed in mode 27 for checkFinish to end the race as a win.
     */
    public static int targetCopCount = 7;
    public static int chaseStartCount = 1;
    /**
     * Milliseconds allowed in mode 27. Each catch resets elapsedTime to 0, so the limit applies to
     * each cop rather than to the whole race.
     */
    public static int chaseTimeLimit = 60000;
    public boolean raceStarted = true;
    /**
     * Set true only when rivals are built. updateRivalTimes and updateRanks return at once while
     * it is false.
     */
    public boolean raceActive = false;
    boolean resetRequested = false;
    /**
     * Set when reverse is pressed at speed 0, or held there for 5 update calls, and passed to
     * car.update. Any key release while racing clears it.
     */
    boolean reverseLocked = false;

    /**
     * The camera zoom last applied to the renderer's perspective. It starts at 0, so the first
     * updateCamera with a nonzero zoom applies it; projectToScreen also reads it as its angle
     * input.
     */
    private int perspectiveLevel;
    /**
     * Cycles 0..9, one step per HUD frame. The wrong-way text shows on ticks 0..4, giving a 5-on,
     * 5-off blink.
     */
    private int blinkTick = 0;
	
    public int forwardKey;
    public int reverseKey;
    public int leftKey1;
    public int leftKey2;
    public int leftKey3;
    public int rightKey1;
    public int rightKey2;
    public int rightKey3;
    public int brakeKey1;
    public int brakeKey2;
    public int tiltRightKey;
    public int tiltLeftKey;
    public int resetKey;

    private Image startImage1;
    private Image startImage2;
    private Image startImage3;
    private Image goImage;
    private Image lap2Image;
    private Image lap3Image;
    private Image rpmDial;
    private Image rpmShade;
    private Image gaugeBar;
    private Image boostIcon;
    private Image boostGaugeBack;
    private Image roadDirectionImage;
    private Texture rankTexture;
    private Texture copTexture;
    /**
     * Set to 45 by loadImages and decremented once per HUD frame. Until it reaches 0 the player
     * car is reset each update and rivals do not move.
     */
    private int countdownTicks;
    /**
     * Starts at 1 and rises each time car.lapsDone catches up with it, so it stays one above the
     * laps completed. Modes other than 27 finish when it reaches maxLaps + 1.
     */
    private int lapCount;
    private int bannerTimer;
    /**
     * Static count of finish-sequence frames: 0 while racing, rising to finishFrames. Many checks
     * use 0 to mean the race is still running, and loadImages resets it for each new race.
     */
    public static int finishProgress;
    public boolean quitRequested;
    private boolean won;
    private boolean resultSent;
    private boolean finishedRace;
    /**
     * Track positions copied from trackData.markers. In mode 26 a split is taken when car.trackPos
     * equals the next one.
     */
    private short[] splitMarkers = new short[4];
    /**
     * Split times measured from lap start; -1 marks a split not yet taken.
     */
    private int[] splitDeltas = new int[4];
    private int lastSplitDelta = 0;
    private int splitIndex;
    private int splitFlashTimer;
    /**
     * Race clock in milliseconds, static. drawHud adds 83 per frame, loadImages resets it, and in
     * mode 27 each catch sets it back to 0.
     */
    public static int elapsedTime;
    private int fastestLap;
    private int lapStartTime;
    /**
     * Speed removed per finish frame so that the car comes to rest in about finishFrames frames.
     * It is never less than 1.
     */
    private int finishSlowdown;
    /**
     * elapsedTime at the last refresh of timeText, used to limit how often the clock text is
     * rebuilt.
     */
    int lastShownTime = 0;
    String timeText;
    public static int maxLaps = 3;
    public static int finishFrames = 60;
    public String carName;
    public int menuIndex = 0;
    /**
     * The player's 1-based place, written by updateRanks.
     */
    public int playerPosition;
    /**
     * Index into rivals.trafficCars of the rival chosen by updateRanks for the marker sprite, or
     * -1 when none qualifies.
     */
    public int nearestRivalIndex;
    public int nearestRivalPosition;
    /**
     * Counts down from 40 while a cop stays in range in mode 27. Dropping below 0 scores a catch.
     */
    private int catchProgress;
    /**
     * Rows of {segment index, stored sign type} built by buildZones in track order. zoneIndex is
     * the next row drawTurnSign waits for.
     */
    public int[][] zoneTriggers;
    public int zoneType;
    public int zoneTimer;
    public int zoneIndex;
    public int zoneCount;

    public int inputMode = 0;
	
	private int stallTicks = 0;
	public boolean paused = false;
	private String bestTimeText;

    /**
     * Per-level values copied into ResourceCache.drawDistance, drawHeight and drawStep by the
     * constructor, indexed by level - 1.
     */
    static int[] viewDistance = new int[] {32,28,28};
    static int[] viewHeight   = new int[] {13,11,11};
    static int[] viewStep     = new int[] {2,2,2};

	private int bestTime;
    /**
     * Input axes shared statically between the key handlers and update. steerAxis and lateralAxis
     * stay within -1..1; throttleAxis is -1, 0 or 1.
     */
    public static int throttleAxis;
    public static int steerAxis;
    public static int lateralAxis;
	public static boolean brakeOn;
	/**
	 * Per rival index, the step added to or taken from ResourceCache.steerBias when another rival
	 * is within 3 segments. Neighbours 3 to 5 segments away move it by 1 instead.
	 */
	public int[] rivalSteerRates = {3, 2, 2, 2, 2, 2, 2, 2};

    long animStartTime = 0;
    int  animFrame = 0;
    long[] animFrameDurations = {1000, 1000, 800};

    private int messageTimer = 0;
    private int messageId;

    /**
     * Reused by updateRanks to hold each rival's offset from the player, which the same-segment
     * tie test then reads.
     */
    Vector3D relativePos = new Vector3D();

	/**
	 * Pause menu rows of {label string id, confirmation string id}. Only row 1 has a confirmation;
	 * drawPauseScreen shows it when that row's sub menu is open.
	 */
	static int[][] pauseMenuItems = new int[][]{{104,0},{105,112},{106,0},{107,0},{108,0}};
    private boolean optionsOpen = false;
    private boolean subMenuOpen = false;
    
    int[] menuLabelIds = { 82, 83 , 60, 84,85 };
    /**
     * Each row lists indices into menuLabelIds for one post-race menu, and the chosen index is
     * also the value confirmMenuItem passes to game.enterScene. getResultCode picks the row.
     */
    int[][] menuGroups = { {0,4}, {0,3,1},{0,4}, {0,2} };
    
    int menuGroup = 1;
    int menuCursor = 0;
    /**
     * Length of the current menuGroups row, set by setMenuGroup. keyPressed wraps menuCursor
     * within it.
     */
    int menuSize;   

    /**
     * level indexes three-entry tables, so it must be 1..3. The car name index (the carIndex
     * argument) also selects the car model and its data.
     */
    public RaceView(GameScreen game, int level, int carIndex, short gameMode, int variant) {
        try {
            menuSelected = false;
            this.gameMode = gameMode;
            this.level = level;
            RaceView.carIndex = carIndex;
            this.resultSent = false;
            this.won = false;
            this.game = game;
            // Each loading stage reports its progress to game.showProgress, reaching 100 once the
            // images are loaded.
            ResourceCache.drawDistance = viewDistance[this.level - 1];
            ResourceCache.drawHeight = viewHeight[this.level - 1];
            ResourceCache.drawStep = viewStep[this.level - 1];
            game.showProgress(0);	

            this.renderer = new Renderer();
            this.renderer.layout.setPerspective(32, 30000, 512);
            this.renderer.layout.setCenter(120, 120);

            this.trackData = new TrackData(this.level);
            game.showProgress(10);
            this.road = new Road();
            this.road.loadTrack(this.trackData);
            game.showProgress(20);
            this.background = new Background(this.road.segmentCount);
            // Takes the first four track markers as split points and marks every split as not yet
            // taken.
            System.arraycopy(this.trackData.markers, 0, this.splitMarkers, 0, 4); 
            for (int i = 0; i < 4; i++) {
                this.splitDeltas[i] = -1;
            }
            game.showProgress(30);
            Vector3D rotation = new Vector3D();
            Vector3D position = new Vector3D();
            // The start pose is a road vertex with a per-level heading: the first vertex on levels
            // 1 and 3, the one at offset 24 on level 2. Any other level leaves both vectors as
            // constructed.
            switch (this.level) {
                case 1:
                    position.x = this.road.roadVertices[0];
                    position.y = this.road.roadVertices[1];
                    position.z = this.road.roadVertices[2];
                    rotation.set(0, 1585, 0);
                    break;
                case 2:
                    position.x = this.road.roadVertices[24];   
                    position.y = this.road.roadVertices[25];
                    position.z = this.road.roadVertices[26]; 
                    rotation.set(0, 1897, 0);
                    break;
                case 3:
                    position.x = this.road.roadVertices[  0];
                    position.y = this.road.roadVertices[  1];
                    position.z = this.road.roadVertices[  2];
                    rotation.set(0, 2482, 0);
                    break;
                default:
                    break;
            }
            this.car = new Car();
            this.car.init(this.road, CarRoster.carNames[carIndex] , position, rotation);
            game.showProgress(50);

            // Mode 27 starts with chaseStartCount rivals and no catches; every other mode races 7
            // rivals.
            if(gameMode==27){
                racerCount = chaseStartCount;
                copsCaught=0;
            } else {
                racerCount = 7;
            }
            this.carName = CarRoster.carNames[carIndex];
            this.quitRequested = false;
            
            this.carModel = new CarModel(
            this.carName, Strings.getString(0,10 + carIndex), 
            CarRoster.statsFor(this.carName), true, CarRoster.iconRects[carIndex]);
    
            game.showProgress(60);

            // Rivals exist in every mode except 26. raceActive is set only here, so in mode 26
            // rank and rival-time updates never run.
            if (gameMode != 26) {
                this.raceStarted = true;
                this.raceActive = true;
                this.rivals = new RivalSet(this.road, this.car, this.trackData , this.carModel,
                this.raceStarted, this.racerCount, 3, false);
            }
            game.showProgress(80);
            // The player counts as last until updateRanks runs.
            this.playerPosition = this.racerCount + 1; 
            this.camera = new Camera(this.road, this.car);
            this.zoneType = 0;
            this.zoneTimer = 0; 
            this.zoneIndex = 0; 
            // Besides loading the HUD art, loadImages resets the countdown, laps, splits and clock
            // for this race.
            loadImages();
            game.showProgress(100);

            this.resetRequested = false; 
            this.perspectiveLevel = 0;
            this.catchProgress = 40 ;
			int temp = -50;
			// messageXs is read as messageXs[messageTimer] while the timer counts down from 30.
			// Timers 30..25 slide the banner from -50 down to 0, timers 24..5 hold it at 2, and
			// timers 4..1 slide it back out to -10..-40.
			for (int sc = 0; sc < 5; sc++) {
				messageXs[sc] = temp;
				temp += 10;
			}
			for (int sc = 5; sc < 25; sc++) {
				messageXs[sc] = 2;
			}
			temp = 0;
			for (int sc = 25; sc < 31; sc++) {
				messageXs[sc] = temp;
				temp -= 10;
			}
            // Runs after the car and road exist, because buildZones starts its scan from the car's
            // current segment.
            this.buildZones();

            // The time trial target comes from targetTimes[carIndex][level - 1], formatted
            // once.
            if (gameMode == 26) {
                this.bestTimeText = this.formatTime(targetTimes[RaceView.carIndex][this.level - 1]);  
            }
			this.timeText = this.formatTime(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The stored record, the key layout and the first camera pose are set last, once the car
        // and camera exist.
        this.loadRecord(this.level - 1, gameMode);
        this.setInputMode(GameScreen.controlScheme);
		car.reset();
        updateCamera();
    }

    /**
     * Copies the stored best for this level into bestTime from the array that matches the mode:
     * speeds for 25, times for 26 and scores for 27. Other modes leave it at 0. drawResults shows
     * it in modes 25 and 26.
     */
    private void loadRecord(int index, int mode) {
        switch (mode) {
            case 25:
            bestTime = game.bestSpeeds[index];
            break; 
			case 26:
			bestTime = game.bestTimes[index];            
			return; 
            case 27:
            bestTime = game.bestScores[index];            
            return; 
			default:
			break;
        }
    }

    /**
     * Estimates a finish time for each rival that has not yet done lapTotal laps, assuming it
     * keeps its average pace. With elapsedTime 100000, trackPosition 200 and 300 segments in the
     * race, 100 segments remain, giving 100000 + 100000 * 100 / 200 = 150000. finishRace calls
     * this before recording, so the results table has times for unfinished rivals.
     */
    public final void updateRivalTimes() {
        if (!raceActive){
            return;
        }
        for (int index = 0; index < (racerCount); index++) {
            ResourceCache entry;  
            if ((entry = rivals.trafficCars[index]).lapProgress < ResourceCache.lapTotal ) {
                int index2 = ResourceCache.segmentsPerLap * ResourceCache.lapTotal - entry.trackPosition;
                entry.timeOffset = elapsedTime + ((elapsedTime * index2) / entry.trackPosition); 
            } 
        }
    }

    /**
     * Simulation step, in this order: player controls and physics, finish check, rival steering
     * and movement, player update from the input axes, visible road window, mode 27 respawns, then
     * the camera. During the countdown and the finish sequence the player is reset instead of
     * updated, and rivals neither steer nor advance.
     */
    public final void update() {
        if (paused){
            return;
        }
        car.applyControls(); 
        car.integrate();
        checkFinish();
        this.timingIndex = 3;
        this.frameStartTime = System.currentTimeMillis();
		
		updateStall();

        if (gameMode != 26 && countdownTicks == 0 && finishProgress == 0) {
            this.rivals.update();
            
            this.lastTimestamp = System.currentTimeMillis();
            this.frameTimings[timingIndex++] = this.lastTimestamp - this.frameStartTime;
            this.frameStartTime = this.lastTimestamp;
            // steerBias is a static of ResourceCache, so one value is shared by all rivals. Each
            // rival's change carries over to the next rival in this loop, and the value is clamped
            // to -16..16.
            for (int w = 0; w < racerCount; w++) {
                ResourceCache entry = this.rivals.trafficCars[w];
                boolean flag = false;
                int i3 = 0;
                // steer each rival away from the first rival that runs close to it
                while (i3 < racerCount) {
                    ResourceCache other;
                    int abs = Math.abs((other = this.rivals.trafficCars[i3]).segmentIndex - entry.segmentIndex);
                    // Skips the rival itself and any rival 6 or more segments away.
                    if (w == i3 || abs >= 6) {
                        i3++;
                        continue;
                    }
                    flag = true;
                    // A close rival with a higher rank number pushes the bias up, and one with a
                    // lower number pushes it down. Within 3 segments the step is
                    // rivalSteerRates[w]; otherwise it is 1.
                    if (other.rank > entry.rank) {
                        if (abs < 3) {
                            ResourceCache.steerBias += this.rivalSteerRates[w];
                        } else {
                            ResourceCache.steerBias++;
                        }
                        if (ResourceCache.steerBias > 16) {
                            ResourceCache.steerBias = 16;
                        }
                    } else {
                        if (abs < 3) {
                            ResourceCache.steerBias -= this.rivalSteerRates[w];
                        } else {
                            ResourceCache.steerBias--;
                        }
                        if (ResourceCache.steerBias < -16) {
                            ResourceCache.steerBias = -16;
                        }
                    }
                    break;
                }
                // With nobody within 6 segments, the bias relaxes by 1 toward 0.
                if (!flag) {
                    if (ResourceCache.steerBias < 0) {
                        ResourceCache.steerBias++;
                    } else if (ResourceCache.steerBias > 0) {
                        ResourceCache.steerBias--;
                    }
                }
                entry.update(gameMode == 27);
                entry.animate();
            }
            this.lastTimestamp = System.currentTimeMillis();
            this.frameTimings[timingIndex++] = this.lastTimestamp - this.frameStartTime;
            this.frameStartTime = this.lastTimestamp;
        }
        // rivals is null in mode 26, so there the player update gets no traffic pool or rival
        // array.
        if (countdownTicks == 0 && finishProgress == 0) {
                if(this.rivals !=null){
                    this.car.update(  
                        steerAxis, throttleAxis,
                        brakeOn, lateralAxis, 
                        this.reverseLocked, this.rivals.pool, this.rivals.trafficCars, racerCount);
                } else {
                    this.car.update(  
                        steerAxis, throttleAxis,
                        brakeOn, lateralAxis, 
                        this.reverseLocked, null, null, racerCount);
                }

        } else {
            // Holds the car at its start during the countdown and for the whole finish sequence.
            this.car.reset();
        }
        this.lastTimestamp = System.currentTimeMillis();
        this.frameTimings[timingIndex++] = this.lastTimestamp - this.frameStartTime;
        this.frameStartTime = this.lastTimestamp;
        this.road.updateVisibleSegments(this.car.segmentIndex, this.car.wrongWay);
        if (gameMode != 26) {
            for (int index = 0; index < racerCount; index++) {
                if (countdownTicks == 0 && finishProgress == 0) {
                    ResourceCache entry;
                    (entry = this.rivals.trafficCars[index]).stepCourse();
                    // In mode 27 an inactive cop is placed 7 segments ahead of the player in any
                    // of three cases: it was caught; the player is more than 7 segments past it
                    // and above speedThreshold; or it is more than 12 segments ahead. Positions
                    // count segments across laps. For example, on a 100-segment road, trackPos 30
                    // on lap 1 gives 130, so the cop restarts at 137.
                    if (!entry.active && gameMode == 27) {
                        int playerSegment;
                        int i3 
                        = (playerSegment = car.trackPos + car.lapsDone * road.segmentCount) 
                        - entry.trackPosition;
                        int b = -1; 
                        if(entry.cleared || (i3 > 7 && car.speed > car.speedThreshold) || i3 < -12){
                            b = playerSegment + 7;
                        }
                        // b stays -1 when none of the conditions holds, which skips the respawn.
                        if (b > 0) {
                            entry.setup(0, b, 0, 80, ResourceCache.markerBase + 7 * ResourceCache.markerStep, 22);
                            entry.marked = false;
                            entry.cleared = false;
                        }       
                    }
                }
            }
            this.lastTimestamp = System.currentTimeMillis();
            this.frameTimings[timingIndex++] = this.lastTimestamp - this.frameStartTime;
            this.frameStartTime = this.lastTimestamp;
        }
        updateCamera();
        this.lastTimestamp = System.currentTimeMillis();
        this.frameTimings[timingIndex++] = this.lastTimestamp - this.frameStartTime;
        this.frameStartTime = this.lastTimestamp;
        car.followCamera(this.camera);

        this.lastTimestamp = System.currentTimeMillis();
        this.frameTimings[timingIndex++] = this.lastTimestamp - this.frameStartTime;
        this.frameStartTime = this.lastTimestamp;
    }

    /**
     * A reset request puts the camera in MODE_RESULT for this one call; otherwise it follows in
     * MODE_CHASE. The method then keeps the camera above the road, refreshes the perspective when
     * the zoom has changed, and loads the camera's view transform into the renderer.
     */
    private void updateCamera() {
        int roadY = 0;  
        if(resetRequested){
            camera.adjust(Camera.MODE_RESULT);
            resetRequested = false;
        } else {
            camera.adjust(Camera.MODE_CHASE);
        }
        int camAdjust = 0;
        int camHeight = 0;
        try {
            // findSegmentAt packs two values into one int, the bits above 8 and the low 8 bits,
            // which sampleHeight takes as separate arguments.
            int segYX = road.findSegmentAt(camera.position.x, camera.position.z, car.segmentIndex);
            roadY = road.sampleHeight(camera.position.x, camera.position.z, segYX >> 8, segYX & 255,
                    true);
            // The camera.position.y terms cancel, so camHeight is roadY - Car.groundOffset.
            camHeight = roadY + (camera.position.y - Car.groundOffset) - camera.position.y;
            // When that exceeds 40 while racing with the car on the ground, the camera is lifted
            // by 10 and adjustHeight receives -10.
            if (camHeight > 40 && countdownTicks == 0 && finishProgress == 0 && 
                (car.stateFlags & Car.flagAirborne) == 0) {
                    camera.position.y += 10;
                    camAdjust = -10;
            }
            // Keeps the camera from sitting below the sampled road height.
            if (camera.position.y < roadY) {
                camera.position.y = roadY;
            }
        } catch (Exception e2) { }

        camera.adjustHeight(camAdjust);
        
        if (perspectiveLevel != camera.zoom) {
            // Recomputed only when the zoom changes; for example, zoom 99 gives 49500 / 99 = 500.
            this.renderer.layout.setPerspective( 32, 30000, 49500 / camera.zoom);  
            perspectiveLevel = camera.zoom;
        }

        AffineTrans trans = new AffineTrans(camera.viewTransform);
        renderer.layout.setAffineTrans(trans);
    }

    /**
     * Draws an L-shaped bracket with arms of the given length at each corner of a square of
     * half-width half, centred on x, y. drawHud uses it to frame the player in mode 27.
     */
    private void drawCornerMarks(Graphics graphics, int x, int y, int half, int length) {
    	graphics.drawLine(x - half, y - half, (x - half) + length, y - half);
    	graphics.drawLine(x - half, y - half, x - half, (y - half) + length);
    	graphics.drawLine(x + half, y - half, (x + half) - length, y - half);
    	graphics.drawLine(x + half, y - half, x + half, (y - half) + length);
    	graphics.drawLine(x + half, y + half, (x + half) - length, y + half);
    	graphics.drawLine(x + half, y + half, x + half, (y + half) - length);
    	graphics.drawLine(x - half, y + half, (x - half) + length, y + half);
    	graphics.drawLine(x - half, y + half, x - half, (y + half) - length);
    }
	
    /**
     * When i is given, the scene is drawn into its Graphics; the 240x320 screen is then cleared
     * and the image is drawn centred on it. While paused, the scene is redrawn only after
     * GameScreen.inputPending is set, and drawing the pause screen clears that flag again.
     */
    public final void render(Graphics graphics, Image i) {
        this.frameStartTime = System.currentTimeMillis();
        this.timingIndex = 9;
        if(!GameScreen.inputPending && paused){
            return;
        }
        Graphics renderGraphics = graphics;
        if (i != null) {
            renderGraphics = i.getGraphics();
        }
        try {
            // orientation.x is scaled by 360/4096 and orientation.y by 360/2048, so an x of 1024
            // becomes 90.
            background.drawSky(renderGraphics ,camera.orientation.x * 360 / 4096,
            camera.orientation.y * 360 / 2048);
            this.lastTimestamp = System.currentTimeMillis();
            this.frameTimings[timingIndex++] = this.lastTimestamp - this.frameStartTime;
            this.frameStartTime = this.lastTimestamp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // All 3D drawing happens between bind and release. Each flush commits a pass, so later
        // passes draw over earlier ones.
        this.renderer.graphics3d.bind(renderGraphics);
        try {
            background.draw(renderer, car, -1);
            this.renderer.flush();
            this.lastTimestamp = System.currentTimeMillis();
            this.frameTimings[timingIndex++] = this.lastTimestamp - this.frameStartTime;
            this.frameStartTime = this.lastTimestamp;
    
            // Road tiles go in two passes around a flush: background layer -1 is drawn before
            // them, and layer 1 and the walls after.
            road.drawRoadTiles(renderer, car.segmentIndex, 2, 3);
            renderer.flush();

            road.drawRoadTiles(renderer, car.segmentIndex , 0, 2);
            
            background.draw(renderer, car, 1);
            road.drawWalls(renderer, car.segmentIndex, camera);
    
    
            // Level 3 skips road.render.
            if (level != 3) {
                road.render(renderer);
            }
            this.lastTimestamp = System.currentTimeMillis();
            this.frameTimings[timingIndex++] = this.lastTimestamp - this.frameStartTime;
            this.frameStartTime = this.lastTimestamp;
            this.renderer.flush();
    
            car.draw(renderer);
            this.renderer.flush();
            
            // lightFlags is cleared before rivals.draw, then rebuilt from the player's lights: 2
            // for brake lights and 1 for reverse lights.
            if (gameMode != 26) {
                this.carModel.lightFlags = 0;
                rivals.draw(renderer);
            }
            this.carModel.lightFlags = 0;
            if (car.brakeLights) {
                carModel.lightFlags |= 2;
            } if (car.reverseLights) {    
                carModel.lightFlags |= 1;
            }
            // The player's body is hidden while the camera is in MODE_FINISH; wheels and shadow
            // are still drawn.
            if(this.camera.mode != Camera.MODE_FINISH){    	    			
				carModel.render(renderer, car.pose, car.steerAngle, car.wheelRoll);	    			
            }

            car.drawWheels(renderer);
            car.drawShadow(renderer);
    
            // In mode 25 a rank sprite floats 80 units above the nearest rival. The texture holds
            // 28-pixel cells in place order, so place 3 reads u 56..83.
            if (nearestRivalIndex != -1 && finishProgress==0 && countdownTicks == 0
            && gameMode == 25) {
                Vector3D position3 = this.rivals.trafficCars[nearestRivalIndex].position;
                this.renderer.setTexture(rankTexture);
                this.renderer.begin(83886080, 12304);
                this.renderer.setSpritePosition(position3.x, position3.y + 80, position3.z);
                this.renderer.addSprite(28, 26, 0,
                (nearestRivalPosition-1)*28 , 0,nearestRivalPosition*28-1, 26, 
                3);
                this.renderer.offset(0, -13);
                this.renderer.flush();
            }
            // In mode 27 the nearest cop gets a 20-pixel sprite, using the second cell while it is
            // marked as in range.
            if(gameMode == 27 && this.nearestRivalIndex!=-1) {
                Vector3D position3 = this.rivals.trafficCars[this.nearestRivalIndex].position;
                this.renderer.setTexture(copTexture);
                this.renderer.begin(0x05000000, 12304);
                int dx = this.rivals.trafficCars[this.nearestRivalIndex].marked ? 20 : 0; 
                this.renderer.setSpritePosition(position3.x, position3.y, position3.z);
                this.renderer.addSprite(20, 18, 0,
                dx , 0,dx+20-1, 18,
                3);
                this.renderer.flush();
            }

            this.lastTimestamp = System.currentTimeMillis();
            this.frameTimings[timingIndex++] = this.lastTimestamp - this.frameStartTime;
            this.frameStartTime = this.lastTimestamp;
        } catch (Exception e2) {}
        try {
            this.renderer.flush();
            this.renderer.graphics3d.release(renderGraphics);
            this.frameStartTime = System.currentTimeMillis();
            if (i != null) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(i, 120, 160, 3);
            }
            // The HUD is skipped while paused. Because the clock and countdown advance inside
            // drawHud, pausing also stops them.
            if(!paused){
	            drawHud(graphics);
            }
            this.lastTimestamp = System.currentTimeMillis();
            this.frameTimings[timingIndex++] = this.lastTimestamp - this.frameStartTime;
            this.frameStartTime = this.lastTimestamp;
			
			if (paused) {
				GameScreen.inputPending = false;
				drawPauseScreen(graphics);
			}            
            return;
        } catch (Exception e2) {
            return;
        }
    }

    /**
     * Draws the HUD and advances the per-frame race state: countdown, lap counting, the finish
     * sequence, splits, ranks and catches, turn signs and the race clock. elapsedTime therefore
     * moves only when this is drawn.
     */
    private void drawHud(Graphics g) {
        blinkTick++;
        if (blinkTick >= 10) {
            blinkTick = 0;
        }

        // Text 49 blinks in the screen centre while the car is going the wrong way.
        if (car.wrongWay && blinkTick < 5) {
            game.hudFont.setPalette(0);
            game.hudFont.drawStringId(g, 49, 120, 160, 3);
        }
        g.setColor(0xFFFFFF);
        // The countdown is 45 ticks long. The sound starts on the first tick.
        if (countdownTicks == 45) {
            animStartTime = System.currentTimeMillis();
            game.playSound(0, 1);
        }
        if (countdownTicks > 0) {
            // The images 3, 2, 1 and GO share the 45 ticks, so GO shows however fast frames run.
            animFrame = (45 - countdownTicks) * 4 / 45;
            // For example, ticks 45..34 give frame 0, 33..23 frame 1, 22..12 frame 2 and 11..1
            // frame 3.
            switch (animFrame) {
                case 0:
                    g.drawImage(startImage3, 120, 284 - 148, 0x02 | 0x01);
                    break;
                case 1:
                    g.drawImage(startImage2, 120, 284 - 148, 0x02 | 0x01);
                    break;
                case 2:
                    g.drawImage(startImage1, 120, 284 - 148, 0x02 | 0x01);
                    break;
                case 3:
                    g.drawImage(goImage, 120, 284 - 148, 0x02 | 0x01);
                    break;
                default:
                    break;
            }
            countdownTicks--;
        }
        // Runs after the decrement, so the last call sees countdownTicks 1, the value
        // updateThrottle checks for the launch.
        if (countdownTicks > 0) {
            updateThrottle();
        }

        if (finishProgress == 0){
            drawWarnings(g);

            drawSpeedometer(g);
        }
        drawTurnSign(g);

        // Mode 27 does not count laps. When car.lapsDone reaches lapCount, the lap just ended is
        // timed for fastestLap, the lap banner runs for 30 frames and the lap clock restarts.
        if (lapCount == car.lapsDone && gameMode != 27) {
            int i2 = elapsedTime - this.lapStartTime;
            if (this.fastestLap == 0) {
                this.fastestLap = i2;
            } else if (i2 < this.fastestLap) {
                this.fastestLap = i2;
            }
            bannerTimer = 30;
            lapCount++;
            this.lapStartTime = elapsedTime;
            announceLapResult();
			// After the last lap the car must shed its speed over finishFrames frames; for
			// example, 3000 / 60 = 50 per frame.
			if (lapCount >= maxLaps+1) {
				this.finishSlowdown = car.speed / finishFrames;
				if (this.finishSlowdown < 1)
					this.finishSlowdown = 1;
			}
        }
        // lapCount is already incremented, so 2 shows the second-lap banner and 3 the third.
        if (bannerTimer > 0) {
            if (lapCount == 2) {
                g.drawImage(lap2Image, 118, 135, 40);
                game.hudFont.drawStringId(g, 52, 120, 135, 36);
            } else {
                if (lapCount == 3) {
                    g.drawImage(lap3Image, 118, 135, 40);
                    game.hudFont.drawStringId(g, 52, 120, 135, 36);
                }
            }
            bannerTimer--;
        }
		// While finishing, the input axes are zeroed every frame so key handlers cannot drive the
		// car. finishProgress counts only frames spent on the ground, speed drops by
		// finishSlowdown, and boost is cancelled.
		if (finishedRace) {
			// The win or loss sound is tied to the first finish frame that counts, the one on the
			// ground that takes finishProgress from 0.
			if (finishProgress == 0 && (car.stateFlags & Car.flagAirborne) == 0) {
				if (won)
					game.playSound(11, 1);
				else
					game.playSound(8, 1);
			}
            boolean flying = (car.stateFlags & Car.flagAirborne) != 0;
            if (finishProgress < finishFrames && !flying)
                finishProgress++;
            steerAxis = 0;
            throttleAxis = 0;
            lateralAxis = 0;
            brakeOn = false;
            reverseLocked = false;

            if (!flying) {
                car.speed -= finishSlowdown;
                if (car.speed < 0)
                    car.speed = 0;
            }
            car.stateFlags &= ~Car.flagBoost;
            car.boostTimer = 0;

			// Text 50 shows until finishProgress reaches finishFrames; after that come the results
			// and the post-race menu.
			if (finishProgress < finishFrames) {
				game.hudFont.drawStringId(g, 50, 120, 130, 3);
				menuIndex = 1;
			} else {
				drawResults(g);
            }
        }
        // The split difference is shown with a sign. For example, 27000 against a 25000 target
        // shows +00:02:00; a zero or negative difference shows "-".
        if (gameMode == 26) {
            if (splitMarkers[splitIndex] == car.trackPos) {
                splitDeltas[splitIndex] = elapsedTime - lapStartTime;
                this.lastSplitDelta = splitDeltas[splitIndex] - checkpointTimes[level - 1][splitIndex];
                splitIndex++;
                if (splitIndex >= 4)
                    splitIndex = 0;
                splitFlashTimer = 30;
            }
            if (splitFlashTimer > 0) {
                game.hudFont.drawStringId(g, 51, 120, 130, 33);
                splitFlashTimer--;
                if (gameMode == 26) {
                    game.titleFont.setPalette(0);
                    game.titleFont.drawText(g, (lastSplitDelta > 0 ? "+" : "-") + formatTime(Math.abs(lastSplitDelta)), 120, 153, 3);
                }
            }
        }

        if ((gameMode == 25 || gameMode == 24 || gameMode == 27) && finishProgress == 0) {
            updateRanks();
            g.setColor(0xFFFFFF);
            if(gameMode!=27){
                // Y is the horizontal position of the place text: 222, or 207 for languageIndex 1
                // without extendedMode. The ordinal string id is 66 plus the place minus 1,
                // clamped to 0..3, so places beyond 4 share id 69.
                int Y = 222;
                if(!GameScreen.extendedMode
                && GameScreen.languageIndex ==1
                ){ 
                    Y-=15;
                }
                
                game.titleFont.setPalette(0);
                game.titleFont.drawStringId(g, 66 + MathUtil.clamp(playerPosition - 1, 0, 3), Y, 1, 20);
                game.smallFont.setPalette(0);
                game.smallFont.drawText(g, Long.toString(playerPosition), Y, 2, 24);
                game.titleFont.drawText(g, "/" + Long.toString(racerCount+1), Y, 21,20);
            }
            g.setFont(Font.getDefaultFont());
            Vector3D d = new Vector3D();
            Vector3D d2 = new Vector3D();
            Vector3D d3 = new Vector3D();
            // d3 holds the player's marker, projected 90 above the car. In MODE_FINISH or
            // MODE_INTRO it is replaced by the screen centre.
            if (gameMode == 27) {
                g.setColor(0xff00);
                d2.set(car.position);
                d2.y += 90;
                if (projectToScreen(d2, d)) {
                    d3.set(d);
                    if(finishProgress ==0 && countdownTicks == 0 ){
                        drawCornerMarks(g, d.x, d.y, 64, 14);
                    }
                }
                if (this.camera.mode == Camera.MODE_FINISH || this.camera.mode == Camera.MODE_INTRO
                 ) {
                    d3.set(120, 160, 0);
                }

                String str = Strings.getString(0, 70);
                if (nearestRivalIndex != -1) {
                    // marked is cleared each frame and set again only while the cop is in range,
                    // which is what selects the sprite cell in render.
                    rivals.trafficCars[nearestRivalIndex].marked = false;
                    d2.set(rivals.trafficCars[nearestRivalIndex].position);
                    d2.y += 90;
                    if (projectToScreen(d2, d)) {
                        if(finishProgress ==0 && countdownTicks == 0 ){
                            int dx = car.position.x - rivals.trafficCars[nearestRivalIndex].position.x;
                            int dz = car.position.z - rivals.trafficCars[nearestRivalIndex].position.z;
                            // A cop counts as in range when its marker is within 120 px of the
                            // player's marker on both axes and the ground distance is at most 4000
                            // (16,000,000 squared). While in range the countdown drops by 1 per
                            // frame from 40. Going below 0 scores a catch and restarts the chase
                            // clock and the countdown for the next cop.
                            if ( Math.abs(d.x - d3.x) <= 120 && Math.abs(d.y - d3.y) <= 120 &&
                            dx * dx + dz * dz <= 16000000) {
                                g.setColor(0xFF0000);
                                rivals.trafficCars[nearestRivalIndex].marked = true;
                                catchProgress--;
                                if (catchProgress < 0) {
                                    catchProgress = 40;
                                    copsCaught++;
                                    elapsedTime = 0;
                                    rivals.trafficCars[nearestRivalIndex].cleared = true;
                                }
                                str = Strings.getString(0, 71);
                            } else {
                                catchProgress++;
                            }
                        }
                    } else {
                        catchProgress++;
                    }
                } else {
                    catchProgress++;
                }
                // catchProgress is capped at 40, and its number is shown only while it is below
                // 40.
                if (catchProgress > 40) {
                    catchProgress = 40;
                }
                String str2;
                if (catchProgress < 40) {
                    str2 = Long.toString(catchProgress);
                } else {
                    str2 = "";
                }
                g.setColor(0xFFFFFF);
                game.titleFont.drawText(g, str, 120, 22, 17);
                game.titleFont.drawText(g, str2, 120, 38, 17);
            }
        }
        // The top header and the clock run only while racing.
        if(finishProgress ==0){
            g.setColor(0xFFFFFF);
            switch (gameMode) {
                case 26:
                    game.titleFont.setPalette(0);
                    if(hudImage == null){
                        this.hudImage = Image.createImage(240, 40);
                        Graphics h;
                        (h = this.hudImage.getGraphics()).setColor(0);
                        h.fillRect(0, 0, hudImage.getWidth(), hudImage.getHeight());
                        game.titleFont.drawText(h, Strings.getString(0,72) + ":", 140, 1, 24);
                        game.titleFont.drawText(h, Strings.getString(0,75) + ":", 140, 20, 24);
                        game.titleFont.drawText(h, bestTimeText, 240, 20, 24);
                        game.titleFont.drawText(h, Strings.getString(0,73) + ":", 1, 1, 20);
                    }
                    g.drawImage(this.hudImage, 0, 0, 20);
                    // Math.min holds the lap text at maxLaps once lapCount reaches maxLaps + 1, so
                    // the last lap reads 3/3.
                    game.titleFont.drawText(g, "" + Math.min(lapCount, maxLaps) + "/" + maxLaps, 1, 20, 20);
                    
                    break;
                case 27:
                    
                    break;    
                default :
                    game.titleFont.setPalette(0);
                    game.titleFont.drawText(g, Strings.getString(0,73) + ":", 1, 1, 20);
                    game.titleFont.drawText(g, "" + Math.min(this.lapCount, RaceView.maxLaps) + "/" + RaceView.maxLaps, 1, 20, 20);
                    game.titleFont.setPalette(0);
                    break;
            }
            if (gameMode == 27) {

                String remaining = formatTime(chaseTimeLimit - elapsedTime);
                game.titleFont.setPalette(0);
                game.titleFont.drawText(g, Strings.getString(0,72) + ": " + remaining, 
                240, 9, 10);
                game.titleFont.drawText(g, "" + this.copsCaught + "/" + targetCopCount, 2, 9, 6);
            }

			if (gameMode == 26) {
				// The clock text is rebuilt once more than 200 ms of race time has passed. At 83
				// ms per frame that is every third frame, since 166 is not over 200 but 249 is.
				if((elapsedTime - lastShownTime)>200){
                    this.timeText = formatTime(elapsedTime);
                    lastShownTime = elapsedTime;	
                }
				game.titleFont.setPalette(0);
				game.titleFont.drawText(g, timeText, 240, 1, 24);
			}

            // the race clock advances by a fixed step each drawn frame
            if(countdownTicks == 0 && lapCount < maxLaps+1){
                // For example, 12 frames add 996 ms. The clock stops after the last lap and once
                // finishProgress leaves 0, and driveTime advances alongside it.
                elapsedTime += 83;
                car.driveTime += 83;
            } 
        }
    }

    /**
     * Scheme 1 holds throttle on 6, reverse on 9, steering on 4 and 5, brake on 3 and tilt on 7
     * and 8. Any other scheme keeps throttle at 1 with no forward key, and uses reverse on 8,
     * steering on 4 and 6, brake on 5 or 2 and tilt on 7 and 9. Both schemes reset on 0.
     */
    public final void setInputMode(int mode) {
        this.inputMode = mode;
        if (mode == 1) {
            this.forwardKey = Canvas.KEY_NUM6;
            this.reverseKey = Canvas.KEY_NUM9;
            // The throttle waits for the forward key in this scheme.
            throttleAxis = 0;
            this.leftKey1 = Canvas.KEY_NUM4;
            this.leftKey2 = Canvas.KEY_NUM4;
            this.leftKey3 = Canvas.KEY_NUM4;
            this.rightKey1 = Canvas.KEY_NUM5;
            this.rightKey2 = Canvas.KEY_NUM5;
            this.rightKey3 = Canvas.KEY_NUM5;
            this.brakeKey1 = Canvas.KEY_NUM3;
            this.brakeKey2 = Canvas.KEY_NUM3;
            this.tiltRightKey = Canvas.KEY_NUM7;
            this.tiltLeftKey = Canvas.KEY_NUM8;
            this.resetKey = Canvas.KEY_NUM0;
        } else {
            this.forwardKey = 0;
            this.reverseKey = Canvas.KEY_NUM8;
            this.leftKey1 = Canvas.KEY_NUM4;
            this.leftKey2 = Canvas.KEY_NUM4;
			this.leftKey2 = Canvas.KEY_NUM4;     
            this.rightKey1 = Canvas.KEY_NUM6;
            this.rightKey2 = Canvas.KEY_NUM6;
			this.rightKey3 = Canvas.KEY_NUM6;    
            this.brakeKey1 = Canvas.KEY_NUM5;
            this.brakeKey2 = Canvas.KEY_NUM2;
            this.tiltRightKey = Canvas.KEY_NUM7;
            this.tiltLeftKey = Canvas.KEY_NUM9;
            this.resetKey = Canvas.KEY_NUM0; 
            throttleAxis = 1;
        }
    }

	/**
	 * Each steering press moves steerAxis one step and each release moves it back, so holding left
	 * and right together leaves 0. Codes -1..-5 are handled like the keys mapKeyCode turns them
	 * into: 2, 8, 4, 6 and 5.
	 */
	public final void keyPressed(int keyCode) {
		if (!paused) {
			if((keyCode == -3)|| (leftKey1 == keyCode ) ||
                (leftKey2 == keyCode) || (leftKey3 == keyCode) ){
                    steerAxis++;
                    if (steerAxis > 1) {
                        steerAxis = 1;
                    }
            } else if((keyCode == -4)|| (rightKey1 == keyCode ) ||
                (rightKey2 == keyCode) || (rightKey3 == keyCode) ){
                    steerAxis--;
                    if (steerAxis < -1) {
                        steerAxis = -1;
                    }
            }
            if(keyCode == this.tiltRightKey) {
                lateralAxis = 1;
            } else if(keyCode == this.tiltLeftKey) {
                lateralAxis = -1;
            }
            if(inputMode == 1){
                if(keyCode  == -1 || forwardKey == keyCode) {
                    throttleAxis = 1;
                    reverseLocked = false;
                    lateralAxis = 0;
                } else if(keyCode == -2 || reverseKey == keyCode) {
                    throttleAxis = -1;
                    brakeOn = false;
                    lateralAxis = 0;
                    // Reversing from standstill locks reverse and saves the camera mode; a
                    // MODE_FINISH camera is switched to MODE_CHASE.
                    if (car.speed == 0 && throttleAxis == -1) {
                        this.reverseLocked = true;
                        this.camera.savedMode = this.camera.mode;
                        if (this.camera.mode == Camera.MODE_FINISH) { this.camera.mode = Camera.MODE_CHASE; }
                    }
                } else if (keyCode  == -5 || brakeKey1 == keyCode || 
                brakeKey2 == keyCode) {
                    brakeOn = true;
                    lateralAxis = 0;
                } else if(resetKey  == keyCode) {
                    resetRequested = true;
                }   

            }else{
                if(keyCode == -1 || forwardKey == keyCode) {
                throttleAxis = 1;
                reverseLocked = false;
                } else if(keyCode == -2 || reverseKey == keyCode) {
                    throttleAxis = -1;
                    brakeOn = false;
                    if (car.speed == 0 && throttleAxis == -1) {
                        this.reverseLocked = true;
                        this.camera.savedMode = this.camera.mode;
                        if (this.camera.mode == Camera.MODE_FINISH) { this.camera.mode = Camera.MODE_CHASE; }
                    }
                } else if ( keyCode  == -5 
                  || brakeKey1 == keyCode || brakeKey2 == keyCode) {
                    brakeOn = true;
                } else if(resetKey  == keyCode) {
                    resetRequested = true; 
                }
            }

            // Once the finish sequence is over, up and down move menuCursor with wrap-around, and
            // 5 or -6 confirms the item.
            if(finishProgress>=finishFrames){
                if((keyCode == forwardKey || Canvas.KEY_NUM2 == keyCode || 1 == keyCode)) {
                    menuCursor--;
                    if (menuCursor < 0)
                        menuCursor = menuSize - 1;
                }
                if (keyCode == -2|| Canvas.KEY_NUM8 == keyCode|| 6 == keyCode) {
                    menuCursor++;
                    if (menuCursor >= menuSize)
                        menuCursor = 0;
                }
                if (keyCode == Canvas.KEY_NUM5 || keyCode ==-6) {
                    confirmMenuItem();
					return;
                }
            } else 
            
            if ((keyCode == -6 || keyCode == -7) && countdownTicks ==0){
					StreetRacer.getInstance().setKeyLock(3);
                    paused = true;
                    this.menuIndex = 0;
                    return;
            }
		} 
        else { 
                // While paused, up and down wrap over the five pause items unless the confirmation
                // sub menu is open.
                if (!subMenuOpen) {
                    if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
                        menuIndex--;
                        if (menuIndex < 0)
                            menuIndex = pauseMenuItems.length - 1;
                    } else if (keyCode == Canvas.KEY_NUM8 || -2 == keyCode) {
                        menuIndex++;
                        if (menuIndex > (pauseMenuItems.length - 1)) 
                        menuIndex = 0;
                    }
                }
                // Confirm keys are handled in priority order. An open sub menu confirms quitting,
                // and open options toggle the scheme. Otherwise menuIndex decides: 2 toggles
                // sound, 3 opens options, 0 resumes, 4 quits, and 1 opens its confirmation sub
                // menu.
                if (keyCode == -5 || brakeKey1 == keyCode || keyCode == Canvas.KEY_NUM5 || keyCode == -6){
                    if(subMenuOpen){
                        this.paused = false; 
                        subMenuOpen = false;
                        this.quitRequested =  true;   
                        GameScreen.sceneReady = false; 
                        return;
                    }
                    if(optionsOpen){
                        // controlScheme flips between 0 and 1 and doubles as the input mode.
                        GameScreen.controlScheme = (byte) (1-GameScreen.controlScheme);
                        setInputMode(GameScreen.controlScheme);
                        return;
                    }
                    if(menuIndex == 2){
                        // soundOn flips between 0 and 1. Turning it on plays sound 3 and calls
                        // stopSound(32767).
                        GameScreen.soundOn = (byte) (1 - GameScreen.soundOn);
                        if(GameScreen.soundOn==1){
                            game.playSound(3, 1); 
                            game.stopSound(32767);  
                        }
                        return;
                    }
                    if(menuIndex == 3){
                        optionsOpen = true;
                        return;
                    }
                    if(menuIndex == 0){
                        this.paused = false;  
                        this.clearInput();
						StreetRacer.getInstance().flushKeys();
                        GameScreen.sceneReady = false;   
                        return;
                    }
                    if(menuIndex ==4){
                        this.paused = false;
                        this.subMenuOpen = false;
                        this.quitRequested =  true;
                        StreetRacer.getInstance().flushKeys();
                        GameScreen.sceneReady = false; 
                        return;
                    }
                    this.subMenuOpen = true;
                    return;
                }
                // -7 backs out one level: it closes the sub menu, then options, and otherwise
                // resumes the race.
                if (keyCode == -7){
                    if(subMenuOpen) {
                        this.clearInput();
                        subMenuOpen = false;
						StreetRacer.getInstance().flushKeys();                        
                    } else if(optionsOpen){
                        optionsOpen = false;
                    } else {               
                        this.paused = false;
                        this.clearInput();
						StreetRacer.getInstance().flushKeys();
                        GameScreen.sceneReady = false;    
                    }
                }
        }
    }

	/**
	 * In scheme 1, releasing forward or reverse returns the throttle to 0. In both schemes,
	 * steering releases undo their press and brake and tilt releases clear their axis.
	 */
	public final void keyReleased(int keyCode) {
        if (!this.paused) {
            if(inputMode == 1){
                if(keyCode == -1 || forwardKey == keyCode) {
                    throttleAxis = 0;
                }else if(keyCode  == -2 || reverseKey == keyCode) {
                    throttleAxis = 0;
                }else if((keyCode == -3)|| (leftKey1 == keyCode ) ||
                (leftKey2 == keyCode) || (leftKey3 == keyCode) ){
                    steerAxis--;
                    if (steerAxis < -1) {
                        steerAxis = -1;
                    }
                }else if((keyCode == -4)|| (rightKey1 == keyCode ) ||
                (rightKey2 == keyCode) || (rightKey3 == keyCode) ){
                    steerAxis++;
                    if (steerAxis > 1) {
                        steerAxis = 1;
                    }
                } else if ( keyCode  == -5 
                  || brakeKey1 == keyCode || brakeKey2 == keyCode) {
                    brakeOn = false;
                } else if(keyCode == this.tiltRightKey || keyCode == this.tiltLeftKey) {
                    lateralAxis = 0;
                }
                // Any release while racing clears reverseLocked.
                this.reverseLocked = false;
            }else{
                // releasing the forward key changes nothing in this mode
                if(keyCode != -1 && forwardKey != keyCode) {
                    if(keyCode  == -2 || reverseKey == keyCode) {
                        // In the automatic scheme, releasing reverse returns the throttle to 1.
                        throttleAxis = 1;
                    }else if((keyCode == -3)|| (leftKey1 == keyCode ) ||
                    (leftKey2 == keyCode) || (leftKey3 == keyCode) ){
                        steerAxis--;
                        if (steerAxis < -1) {
                            steerAxis = -1;
                        }
                    }else if((keyCode == -4)|| (rightKey1 == keyCode ) ||
                    (rightKey2 == keyCode) || (rightKey3 == keyCode) ){
                        steerAxis++;
                        if (steerAxis > 1) {
                            steerAxis = 1;
                        }
                    } else if ( keyCode  == -5 
                      || brakeKey1 == keyCode || brakeKey2 == keyCode) {
                        brakeOn = false;
                    } else if(keyCode == this.tiltRightKey || keyCode == this.tiltLeftKey) {
                        lateralAxis = 0;
                    }
                }
                this.reverseLocked = false;
            } 

            // Releasing -11 while racing pauses with the cursor on item 4 and sets sceneReady. A
            // second -11 while paused, with nothing open and sceneReady still true, quits, so two
            // presses in a row leave the race.
            if (keyCode == -11 ){
                this.paused = true;
                this.menuIndex = 4;
                this.clearInput();
				StreetRacer.getInstance().flushKeys();
                GameScreen.sceneReady = true;                  
                return;
            }
        } else {
            if (keyCode == -11) {
                if (subMenuOpen) {
                    this.clearInput();
                    subMenuOpen = false;
					StreetRacer.getInstance().flushKeys();                    
                } else if(optionsOpen){
                    optionsOpen = false;
                } else if (GameScreen.sceneReady) {
                    paused = false;
                    subMenuOpen = false;
                    quitRequested = true;
                    menuIndex = 4;
                    this.clearInput();
					StreetRacer.getInstance().flushKeys();                    
                } else {
                    this.paused = false;
                    this.clearInput();
					StreetRacer.getInstance().flushKeys();                    
                }
            }
        }
	}
	
    /**
     * Translates codes -1..-5 into the keypad codes for 2, 8, 4, 6 and 5 and returns every other
     * code unchanged. Nothing in this class calls it.
     */
    public final int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -1:
                return Canvas.KEY_NUM2;
            case -2:
                return Canvas.KEY_NUM8;
            case -3:
                return Canvas.KEY_NUM4;
            case -4:
                return Canvas.KEY_NUM6;
            case -5:
                return Canvas.KEY_NUM5;
            default:
                return keyCode;
        }
    }
    
    /**
     * Does nothing while paused, so resume paths set paused to false before calling it. The
     * automatic scheme gets its throttle of 1 back.
     */
    public final void clearInput() {
        if (!this.paused) {
            steerAxis = 0;
            brakeOn = false;
            lateralAxis = 0;
            reverseLocked = false;
            if (this.inputMode != 1) {
                throttleAxis = 1;
            }
        }
    }

    /**
     * Also resets countdown, finish, lap, split and clock state, including statics shared between
     * races. An exception stops the remaining loads silently, leaving those images null.
     */
    public final void loadImages() {
        try {
            countdownTicks = 45;
            finishProgress = 0;
            lapCount = 1;
            startImage1 = Image.createImage("/Res/Start1.png");
            startImage2 = Image.createImage("/Res/Start2.png");
            startImage3 = Image.createImage("/Res/Start3.png");
            goImage = Image.createImage("/Res/Go.png");
            lap2Image = Image.createImage("/Res/2nd_" + GameScreen.languageIndex + ".png");
            lap3Image = Image.createImage("/Res/3rd_" + GameScreen.languageIndex + ".png");
            this.splitIndex = 0;
            elapsedTime = 0;
            this.fastestLap = 0;
            this.lapStartTime = 0;
            this.rpmDial = Image.createImage("/Res/RPM.png");
            this.gaugeBar = Image.createImage("/Res/Gauge.png");
            this.boostIcon = Image.createImage("/Res/Boost.png");
            this.boostGaugeBack = Image.createImage("/Res/No2_back.png");
            this.rankTexture = new Texture("/Res/ranks_" + GameScreen.languageIndex + ".bmp", true);
            this.copTexture = new Texture("/Res/copchase.bmp",true);
            
            this.roadDirectionImage = loadTintedImage("/Res/RoadDirection.png", 0x90FFFFFF); 

            this.rpmShade = loadTintedImage("/Res/RPM_Alpha.png", 0x33FFFFFF);
            return;
        } catch (Exception error) {
            return;
        }
    }

    /**
     * ANDs every ARGB pixel with colorMask; for example, an opaque 0xFF123456 with mask 0x90FFFFFF
     * becomes 0x90123456. The mask works bitwise, so partial alpha values are masked rather than
     * scaled. Returns null if loading fails.
     */
    final Image loadTintedImage(String path, int colorMask){
        try {
            Image roadArrow;
            int imgHeight = (roadArrow = Image.createImage(path)).getHeight();
            int imgWidth = roadArrow.getWidth();
            int[] roadArrowBuffer = new int[(imgHeight * imgWidth)];
            roadArrow.getRGB(roadArrowBuffer, 0, imgWidth, 0, 0, imgWidth, imgHeight);
            for (int colorIdx = 0; colorIdx < imgWidth * imgHeight; colorIdx++) {
                roadArrowBuffer[colorIdx] = roadArrowBuffer[colorIdx] & colorMask;
            }
            return Image.createRGBImage(roadArrowBuffer, imgWidth, imgHeight, true);
                } catch (Exception error) {return null;}
    }

    /**
     * Formats milliseconds as mm:ss:cc, with the last field in hundredths: 198000 gives 03:18:00
     * and 61234 gives 01:01:23. Minutes of 100 or more are shown as 00.
     */
    public final String formatTime(int globalTime) {
        int minutes = (globalTime / 60000);
        int seconds = (globalTime % 60000) / 1000;
        int millis = globalTime % 1000;
        if (minutes >= 100) {
            minutes = 0;
        }
        String result;
        if (minutes < 10) {
            result = "0" + minutes;
        } else {
            result = Long.toString(minutes);
        }
        String result2 = result + ":";
        if (seconds < 10) {
            result2 = result2 + "0" + seconds;
        } else {
            result2 = result2 + Long.toString(seconds);
        }
        String result3 = result2 + ":";
        if ((millis /= 10) < 10) {
            result3 = result3 + "0" + millis;
        } else {
            result3 = result3 + Long.toString(millis);
        }
        return result3;
    }

    /**
     * With a scanlength of 0, drawRGB reads the same row for every line, so one width-sized array
     * fills the whole rectangle. Alpha processing is on, so a translucent ARGB colour blends with
     * what is already drawn.
     */
    public static final void fillRectRgb(Graphics graphics, int color, int x, int y, int width, int height) {
        int[] row = new int[width];
        for (int col = 0; col < width; col++) {
            row[col] = color;
        }
        graphics.drawRGB(row, 0, 0, x, y, width, height, true);
    }

    private void drawSpeedometer(Graphics g) {
        g.drawImage(this.rpmShade,240, 316, 40);
        g.drawImage(this.rpmDial,240, 316, 40);
        // For example, speed 1100 gives 1100 * 36000 / 55000 = 720. The value is negated while the
        // reverse flag is set.
        int speedKmh = (car.speed * 36000) / 55000;
        if ((car.stateFlags & Car.flagReverse) != 0) {
            speedKmh = -speedKmh;
        }
        // The needle sits at angle 880 at rpm 1000 and swings with rpm, scaled by column 3 of the
        // current gear row.
        int needleAngle2 = (car.rpm - 1000) * (MathUtil.needleRange - 220) / (2 * car.gearTable[car.gearRow - 1][3]) + 880;      
        g.setColor(0xff0000);
        // The needle runs from 1 to 30 units out from the centre at 217, 294, along that angle.
        g.drawLine(217 + ((30 * MathUtil.cosScaled(needleAngle2)) / (MathUtil.needleRadius * 2)), 294 + ((30 * MathUtil.sinScaled(needleAngle2)) / (MathUtil.needleRadius * 2)),
          217 + ((1 * MathUtil.cosScaled(needleAngle2)) / (MathUtil.needleRadius * 2)), 294 + ((1 * MathUtil.sinScaled(needleAngle2)) / (MathUtil.needleRadius * 2)));
        g.setColor(0xffffff);
        int speedTextY = 297 + 4;
        if (GameScreen.extendedMode && game.hasExtendedSlots()) {
            speedTextY -= 4;
        }
        game.titleFont.drawText(g, Long.toString(speedKmh), 240, speedTextY, 24);
        int gear = car.gear;
        // A negative gear is shown as 10.
        if (gear < 0) {
            gear = 10;
        }
        game.titleFont.drawText(g, Long.toString(gear), 238, 287, 40);
        // gaugeTotal grows by gaugeRate / 256 on each drawn frame, capped at Car.gaugeMax. Every
        // full 256 counts as one boost icon.
        car.gaugeTotal += car.gaugeRate / 256;
        if (car.gaugeTotal > Car.gaugeMax) {
            car.gaugeTotal = Car.gaugeMax;
        }
        int turboPulseCount = car.gaugeTotal / 256;
        // The bar shows boostCharge % 256 across 72 pixels, so 128 fills 36.
        int turboBarPixels = car.boostCharge % 256;
        g.drawImage(this.boostGaugeBack, 0, 294 + 22, 36);
        g.drawRegion(this.gaugeBar, 0, 0, (turboBarPixels * 72) / 256, 22, 0, 0, 316, 36);               
        for (int i = 0; i < turboPulseCount; i++) {
            // While boostTimer runs, the last icon is cropped to 17 * boostTimer /
            // boostDurationFrames pixels.
            if (i == turboPulseCount - 1 && car.boostTimer != 0) {
                g.drawRegion(this.boostIcon, 0, 0, (17 * car.boostTimer) / Car.boostDurationFrames, 11, 0, 6 + (16 * i), 316, 36);
            } else {
                g.drawImage(this.boostIcon, 6 + (16 * i), 316, 36);
            }
        }
        g.setColor(0);
        g.fillRect(0, 316, 240, 4);
        g.setColor(0xffffff);
        g.fillTriangle(237, 317, 231, 317, 234, 320);
    }

    /**
     * Any change of rank to something other than 8 restarts driveTime, which drawWarnings uses to
     * warn after 10000 ms in rank 8. In mode 25 the change also cuts the current message. Reaching
     * first place outside mode 27 shows message 46.
     */
    final void onRankChange(int oldRank, int newRank) {
        if (oldRank != newRank && newRank!=8) { car.driveTime = 0;
            if(gameMode==25){
            messageTimer = 0;
            }}
        if (newRank == 1  && oldRank != newRank && gameMode != 27) {

			messageId = 46;
            messageTimer = 30;
        }
    }

    /**
     * A count of 0 sets message 45 but also passes the second test, so any count under 10 ends on
     * 44, and 10 or more adds no message. The count restarts for each lap.
     */
    final void announceLapResult(){
        if (car.nearMisses == 0) {
            messageId = 45;
            messageTimer = 30;
        }
        if (car.nearMisses < 10) {
            messageId = 44;
            messageTimer = 30;
        }
        car.nearMisses = 0;
    }

    private void drawWarnings(Graphics g) {
        // A wall hit re-arms message 42 on every frame the flag is set and returns before drawing.
        // The message slides in once the flag clears.
        if((car.stateFlags & Car.flagWallHit) !=0){
                messageId = 42;
                messageTimer = 30;
                return;
        }
        // The remaining warnings are checked only when no message is running.
        if (messageTimer == 0) {

            if ((car.stateFlags & Car.flagOffRoad) != 0) {
                messageId = 47;
                messageTimer = 30;
                return;
            }
            if (gameMode == 25) {
                // The check needs more than 90 km/h: speed 139 converts to 90, so 140 is the first
                // speed that qualifies.
                int kmh = (car.speed * 36000) / 55000;
                if(kmh>90){
                    for (int i = 0; i < rivals.pool.length; i++) {
                        // Traffic moving the same way as the car (positive dot product) is
                        // skipped. Only cars facing against or across it within squared distance
                        // 600 trigger message 48.
                        int dot = rivals.pool[i].heading.x * car.forward.x
                                + rivals.pool[i].heading.z * car.forward.z;
                        if (dot > 0)
                            continue;
            
                        long dist2 = MathUtil.distanceSquared(rivals.pool[i].position, car.position);
                        if (dist2 < 600L) {
                            messageId = 48;
                            messageTimer = 30;
                            return;
                        }
                    }    
                }
            }
            switch (gameMode) {
                case 25:
                    if(car.driveTime>10000 && car.rank == 8){
                        messageId = 43;
                        messageTimer = 30;
                        car.driveTime = 0;
                    }
                    break;
                case 26: {
                    // Mode 26 warns in the last 30 seconds before the target time, at most once
                    // per 10000 ms of driveTime.
                    int remaining = targetTimes[carIndex][level - 1] - elapsedTime;
                    if (remaining < 30000 && remaining > 0 && car.driveTime > 10000) {
                        messageId = 43;
                        messageTimer = 30;
                        car.driveTime = 0;
                    }
                    break;
                }
                case 27:
                    int remaining2 = chaseTimeLimit - elapsedTime;
                    if (remaining2 < 30000 && car.driveTime > 10000) {
                        messageId = 43;
                        messageTimer = 30;
                        car.driveTime = 0;
                    }
                    break;    
                default:
                    break;
            }     
        }
        // The message is drawn at messageXs[messageTimer], sliding as the timer counts down.
        if (messageTimer > 0) {
            game.titleFont.setPalette(0);
            game.titleFont.drawStringId(g, messageId, messageXs[messageTimer], 280, 36);
            messageTimer--;
        }
    }

    /**
     * Revving during the countdown. The throttle climbs by game.scale(0x40) per frame up to
     * gearTable[1][1] while throttleAxis is 1, and falls otherwise. rpm maps the throttle
     * fraction, in 0x1000 units through scaleToRange, onto gearTable[1][2]..gearTable[1][3].
     */
    private void updateThrottle() {
        if (throttleAxis == 1) {
            car.throttlePos = car.throttlePos + game.scale(0x40);
            if (car.throttlePos > car.gearTable[1][1]) {
                car.throttlePos = car.gearTable[1][1];
            }
        } else if (car.throttlePos >= 0x40) {
            car.throttlePos = car.throttlePos - game.scale(0x40);
        }
        int curve = car.scaleToRange((car.throttlePos * 0x1000) / car.gearTable[1][1]);
        car.rpm = car.gearTable[1][2] + ((curve * (car.gearTable[1][3] - car.gearTable[1][2])) / 0x1000);
        if (countdownTicks == 1) {
            // revving too hard at the start stalls the launch
            if (car.throttlePos > (car.gearTable[1][1] / 2)) {
                car.shakeTicks = 0xd;
                car.throttlePos = car.gearTable[1][1] / 3;
            } else if (car.throttlePos > (car.gearTable[1][1] / 3)) {
				car.throttlePos = car.gearTable[1][1] / 3;
            } else {
                car.throttlePos = car.throttlePos / 2;
            }
        }
    }

    /**
     * The player's place is 1 plus the rivals ahead in segments counted from the race start; a
     * shared segment is settled by a dot product. Rivals are then ranked by array index, skipping
     * the player's place: with the player 3rd, rivals 0..6 get 1, 2, 4, 5, 6, 7, 8.
     */
    public final void updateRanks() {
        int oldRank = car.rank;
        if (!this.raceActive) {
            return;
        }
        int playerRank = 1;
        nearestRivalIndex = -1;
        long nearestD2 = 0;
        int playerSegIdx = car.trackPos + (car.lapsDone * road.segmentCount);
        for (int s = 0; s < racerCount; s++) {
            relativePos.set(MathUtil.difference(car.position, rivals.trafficCars[s].position));
            // Rank differences use last frame's ranks. Every rival qualifies in mode 27, as does
            // one exactly one place behind, or one place ahead within 3 segments. Any such rival
            // becomes the nearest outright. Because nearestD2 starts at 0, other rivals only
            // replace a rival already chosen that way, and only if closer.
            if (rivals.trafficCars[s].active && !rivals.trafficCars[s].cleared) {
                long d2 = relativePos.x * relativePos.x + relativePos.z * relativePos.z;
                int rivalRank = rivals.trafficCars[s].rank - car.rank;
                if(gameMode != 27  
                && rivalRank != 1
                && (rivalRank != -1 || Math.abs(rivals.trafficCars[s].trackPosition - playerSegIdx) >= 3)
                ){
                    if (nearestD2 > d2) {
                        nearestD2 = d2;
                        nearestRivalIndex = s;
                    }
                } else {
                    nearestD2 = d2;
                    nearestRivalIndex = s;
                }
            }
            // playerSegIdx and trackPosition count segments from the race start across laps:
            // column plus row times segmentCount.
            if (playerSegIdx < rivals.trafficCars[s].trackPosition) {
                playerRank++;
            } else {
                if (playerSegIdx == rivals.trafficCars[s].trackPosition) {
                    // same segment: decide by which side of the segment direction the rival is on
                    int index = car.segmentIndex * 72 + 12;
                    Vector3D d = new Vector3D(road.roadVertices[index + 3] - road.roadVertices[index + 6], road
                            .roadVertices[index + 4] - road.roadVertices[index + 7], road.roadVertices[index + 5]
                            - road.roadVertices[index + 8]);
                    if (  Vector3D.innerProduct(d , this.relativePos) < 0) {
                        playerRank++;
                    }
                }
            }
        }
        playerPosition = playerRank;
        car.rank = playerRank;

        for (int s = 0; s < racerCount; s++) {
            rivals.trafficCars[s].rank = s + 1;
            if (rivals.trafficCars[s].rank >= playerPosition) {
                rivals.trafficCars[s].rank++;
            }
        }
        if (nearestRivalIndex != -1) {
            // Maps the rival's index to a place the same way as the rival ranks above, skipping
            // the player's place.
            nearestRivalPosition = nearestRivalIndex + 1;
            if (playerPosition <= nearestRivalPosition) {
                nearestRivalPosition++;
            }
        }
        onRankChange(oldRank, car.rank);
    }

    /**
     * Returns false for points at or behind the camera. The angle is perspectiveLevel * 4096 /
     * 720. Util3D cos and sin share one scale, so their ratio gives factors of 120 and 160 times
     * cos/sin, and the result is offset to the screen centre at 120, 160.
     */
    public final boolean projectToScreen(Vector3D worldPos, Vector3D out) {
        out.set(camera.viewTransform.transform(worldPos));
        if (out.z <= 0) {
            return false;
        }
        int pl = (perspectiveLevel * 4096) / 720;
        int fovTangentX = (120 * Util3D.cos(pl)) / Util3D.sin(pl);
        int fovTangentY = (160 * Util3D.cos(pl)) / Util3D.sin(pl);
        out.x = (fovTangentX * out.x) / out.z;
        out.y = (fovTangentY * out.y) / out.z;
        out.x += 120;
        out.y += 160;
        return true;
    }

    private void drawTurnSign(Graphics g) {
        // A sign triggers only when car.segmentIndex exactly equals the next trigger, and it then
        // shows for 20 frames.
        if (zoneTriggers[zoneIndex][0] == car.segmentIndex) {
            zoneTimer = 20;
            zoneType = zoneTriggers[zoneIndex][1];
            zoneIndex++;
            if (zoneIndex >= zoneCount) {
                zoneIndex = 0;
            }
        }
        int drawY = 0;
        if (zoneTimer > 0) {

            if (gameMode == 27) {
                drawY = 10;
            }
            // Stored types 0 and 1 draw cells 0 and 1 as they are. Types 2 and 3 draw the same
            // cells with transform 2, which in MIDP is Sprite.TRANS_MIRROR. Signs drop by 10
            // pixels in mode 27.
            if (zoneType <= 1) {
                g.drawRegion(roadDirectionImage, zoneType * 32, 0, 32, 32, 0, 120, 58 + drawY, 3);
            } else {
                g.drawRegion(roadDirectionImage, (zoneType - 2) * 32, 0, 32, 32, 2, 120, 58 + drawY, 3);
            }
            zoneTimer--;
        }
    }

    /**
     * Sums the yaw deltas of count segments from start, ignoring any of magnitude 600 or more. For
     * example, 200, 650 and -100 sum to 100.
     */
    private int sumRoadCurvature(int start, int count) {
        int sum = 0;
        for (int offset = start; offset < start + count; offset++) {
            int value;
            if (Math.abs(value = road.getYawDelta(offset)) < 600){
                sum += value;
            }
        }
        return sum;
    }

    // 0 straight, 1/3 gentle right/left, 2/4 sharp right/left
    final int classifyCurve(int value) {
        // For example, 800 gives 2, 400 gives 1, 341 gives 0 and -740 gives 4.
        if (value > 739) {
            return 2;
        }
        if (value > 341) {
            return 1;
        }
        if (value < -739) {
            return 4;
        }
        if (value < -341) {
            return 3;
        }
        return 0;
    }

    /**
     * Scans once from the car's current segment to the end of the road. An 8-segment window is
     * tested for sharp curves first, then a 4-segment window for gentle ones. Each hit records a
     * trigger and jumps past its window. For example, a sharp window found at segment 40 records
     * trigger 40, and the scan resumes at 48.
     */
    final void buildZones() {
        int lane = car.segmentIndex;
        int count = 0;
        this.zoneTriggers = new int[32][2];
        for (int i = 0; i < 32; i++) {
            this.zoneTriggers[i] = new int[2];
        }
        this.zoneCount = 0;
        for (; lane < road.segmentCount; lane++) {
            int farType = classifyCurve(sumRoadCurvature(lane, 8));
            int nearType = classifyCurve(sumRoadCurvature(lane, 4));
            if (farType == 2 || farType == 4) {
                this.zoneTriggers[count][0] = lane;
                // Sharp types 2 and 4 are stored as 1 and 3, and gentle types 1 and 3 as 0 and 2.
                // drawTurnSign reads this stored value.
                this.zoneTriggers[count][1] = farType - 1;
                count++;
                this.zoneCount = count;
                // Adding 7 plus the loop's own increment moves on 8 segments, past the window just
                // summed.
                lane += 7;
            } else if (nearType == 1 || nearType == 3) {
                this.zoneTriggers[count][0] = lane;
                // Gentle types 1 and 3 are stored as 0 and 2, and the scan skips 4 segments.
                this.zoneTriggers[count][1] = nearType - 1;
                count++;
                this.zoneCount = count;
                lane += 3;
            }
        }
        this.zoneCount = count;
    }
    
    /**
     * Counts consecutive update calls with reverse held at standstill. The fifth locks reverse,
     * the same way a reverse press at standstill does. Moving or letting go of reverse restarts
     * the count.
     */
    private void updateStall() {
        if (throttleAxis == -1) {
            if (car.speed != 0) { 
                stallTicks = 0;
                return;
            }
            stallTicks++;
            if (stallTicks == 5) {
                this.reverseLocked = true; 
                this.camera.savedMode = this.camera.mode;
                if(this.camera.mode == Camera.MODE_FINISH){this.camera.mode = Camera.MODE_CHASE;}
            }
        } else {
            stallTicks = 0;
        }
    }

    /**
     * Fills the rectangle translucently through fillRectRgb, then draws one-pixel edges: top and
     * left in 11579568, right and bottom in 0, giving a bevel.
     */
    public static final void drawPanel(Graphics graphics, int color, int x, int y, int width, int height) {
        fillRectRgb(graphics, -1728053248, x, y, width, height);

        graphics.setColor(11579568);
        graphics.drawLine(x, y, x, y + height);
        graphics.drawLine(x, y, x + width, y);

        graphics.setColor(0);
        graphics.drawLine(x + width, y + 1, x + width, (y + height));
        graphics.drawLine(x, (y + height), x + width, (y + height));
    }

    /**
     * Selects a menuGroups row and puts the cursor back on its first item.
     */
    final void setMenuGroup(int group) {
        menuGroup = group;
        menuCursor = 0;
        menuSize = menuGroups[group].length;
    }
    /**
     * Centres the items around y 249 with 17-pixel rows, so 4 items start at 215. The cursor row
     * uses palette 1.
     */
    private void drawMenu(Graphics g) {
        int panelTop = 217; int panelHeight = 60;
		drawPanel(g, -1728053248, 2, panelTop, 234, panelHeight); 
     int sy = 249 - ((menuSize*17) / 2);
        for (int t = 0; t < menuSize; t++) {
            if (t == menuCursor)
            game.titleFont.setPalette(1 ); else game.titleFont.setPalette(0 );
            game.titleFont.drawStringId(g, menuLabelIds[menuGroups[menuGroup][t]], 120, sy, 17);
            sy += 17;
        }        
            game.titleFont.setPalette(0);         
            game.titleFont.drawStringId(g, 54, 0, 320, 36);
    
    }

    /**
     * menuSelected tells the caller an item was chosen. The row value goes to game.enterScene.
     */
    final void confirmMenuItem(){
        this.menuSelected = true;
        game.enterScene(menuGroups[this.menuGroup][this.menuCursor]);
    }

	/**
	 * Draws one of three views: the control help for the current scheme when options are open, the
	 * chosen row's confirmation text when the sub menu is open, and otherwise the five items 25
	 * pixels apart, with item 2 showing the sound state.
	 */
	private void drawPauseScreen(Graphics graphics) {
        int y = 0;
		graphics.setColor(0xffffff);
        graphics.setClip(0,0, 240, 320);
		if (optionsOpen) {
			drawPanel(graphics, 0x99000000, 6, 48, 228, 223);
            graphics.setColor(0xFFFFFF);
            game.bodyFont.setPalette(4);
            game.bodyFont.drawMultiline(graphics, Strings.getString(0,116 + GameScreen.controlScheme), 120, 55, 17);
            game.bodyFont.computeSpacing();
            graphics.setColor(0);
            graphics.fillRect(0, 298, 240, 22);
            game.titleFont.drawText(graphics, Strings.getString(0, 55), 0, 320, 36);
            game.titleFont.drawText(graphics, Strings.getString(0, 56), 240, 320, 40);
            return;
		} 
        else if(subMenuOpen){
            drawMessageBox(graphics, Strings.getString(0, pauseMenuItems[menuIndex][1]) );
            return;
        }else {
            y = 87;
			drawPanel(graphics, 0x99000000, 10, 87, 220, 145);
			y += 10;
			for (int i = 0; i < 5; i++) {
				if (menuIndex == i)  game.titleFont.setPalette(1 ); else game.titleFont.setPalette(0 );
                game.titleFont.drawText(graphics,
                        Strings.getString(0, pauseMenuItems[i][0]) +
                        (i != 2 ? "" : 
                        " : " + Strings.getString(0, 118+GameScreen.soundOn)) 
                , 120, y, 17);
				y += 25;
			}
            game.titleFont.setPalette(0 );
            graphics.setColor(0);
            graphics.fillRect(0, 298, 240, 22);
            game.titleFont.setPalette(0);
            game.titleFont.drawText(graphics, Strings.getString(0, 54), 0, 320, 36); 
            game.titleFont.drawText(graphics, Strings.getString(0, 104), 240, 320, 40);
            return;
        }
    }

    /**
     * measureText runs before the panel is drawn. The panel height is BitmapFont.textHeight plus
     * 12, and a strip at the bottom holds the two soft-key labels.
     */
    public static final void drawMessageBox(Graphics graphics, String str) {
        GameScreen.bodyFont.measureText(str);
        drawPanel(graphics, -1728053248, 3, Layout.messageBoxTop, 234, BitmapFont.textHeight+12);
        GameScreen.bodyFont.setPalette(0);
        GameScreen.bodyFont.setPalette(0);
        GameScreen.bodyFont.drawMultiline(graphics, str, 120, Layout.messageTextY, 17);
        fillRectRgb(graphics, -1728053248, 0, 302, 240, 18);
        GameScreen.titleFont.setPalette(0);
        GameScreen.titleFont.setPalette(0);
        GameScreen.titleFont.drawText(graphics, Strings.getString(0, 121), 4, 318, 36);
        GameScreen.titleFont.drawText(graphics, Strings.getString(0, 120), 236, 318, 40);
    }
	
    /**
     * checkFinish calls this on every update after the finish. resultSent makes recordResult and
     * the menu setup happen only once, while won is rewritten on each call.
     */
    public final void finishRace(boolean isWin) {
        this.won = isWin;
        if (!this.resultSent) {
            this.updateRivalTimes();
            game.recordResult(this.level - 1 , gameMode, elapsedTime, this.won);
            this.resultSent = true;
            this.setMenuGroup(this.getResultCode());
        }
    }
	/**
	 * Returns the row of menuGroups used after the race: 3 for a career win on the row's last
	 * step, 1 for a career win before it, 2 for a career loss, and 0 outside the career.
	 */
	public final int getResultCode() {
		if (this.won && game.inCareer) {
			if (game.isStepDone())
				return 3;
			return 1;
		}
		if (!won && game.inCareer)
			return 2;
		if (!game.inCareer)
			return 0;
		return -1;
	}
	public final boolean isWon() {
		return this.won;
	}

    /**
     * finishedRace stays true once set. In mode 27 the race ends only when the target is met or
     * time runs out, so the win test comes down to the target: 5 of 7 caught when time expires is
     * a loss.
     */
    public final void checkFinish() {
        switch (gameMode) {
            case 27:
                if (copsCaught >= targetCopCount 
                || chaseTimeLimit - elapsedTime <= 0) {
                    finishedRace = true;
                } else if (lapCount >= maxLaps+1) {                   
                }
                break;
            default:
                if (lapCount >= maxLaps+1) {
                    finishedRace = true;
                }
                break;
        }
        if (!finishedRace) {
            return;
        }
        switch (gameMode) {
            case 24:
            case 25:
                // Modes 24 and 25 count a finish in the top three as a win.
                finishRace(playerPosition <= 3);
                break;
            case 26:
                // Mode 26 wins only when strictly under the target time.
                finishRace(elapsedTime < targetTimes[carIndex][level - 1]);
                return;
            case 27:
                finishRace(copsCaught >= targetCopCount 
                || chaseTimeLimit - elapsedTime > 0);
                return;
            default:
                break;
        }
    }

    /**
     * In mode 25, rows 1..4 take trafficCars[row - 1], except that the player's row shows the
     * player. A player placed below fourth replaces row 4 with their real place; for example,
     * sixth shows as 6 on the last row. Mode 26 lists race, target and best times; mode 27 shows
     * catches against the target. The post-race menu is drawn underneath.
     */
    final void drawResults(Graphics g) {
        String resultString = isWon() ? Strings.getString(0, 76) : Strings.getString(0, 77);
        switch (gameMode) {
            case 25: {
                drawPanel(g, -1728053248, 2, 2, 234, 96);
                game.titleFont.setPalette(0);
                game.titleFont.drawText(g, resultString, 120, 4, 17);
                int i2 = 0;
                int y2 = 18;
                for (int i3 = 1; i3 <= 4; i3++) {
                    String racerName;
                    String racerTime;
                    if (this.playerPosition == i3) {
                        i2 = 1;
                        racerName = Strings.getString(0, 78) + " ";
                        racerTime = formatTime(elapsedTime);
                    } else {
                        racerName = rivals.trafficCars[i3 - 1].model.modelName + " ";
                        racerTime = formatTime(rivals.trafficCars[i3 - 1].timeOffset);
                    }
                    // the player is shown in the last row when placed below fourth
                    if (i3 == 4 && i2 == 0) {
                        racerName = Strings.getString(0, 78) + " ";
                        racerTime = formatTime(elapsedTime);
                        game.titleFont.setPalette(0);
                        game.titleFont.drawText(g,
                                Long.toString(this.playerPosition) + " ", 7,
                                y2, 20);
                    } else {
                        game.titleFont.setPalette(0);
                        game.titleFont.drawText(g, i3 + " ", 7, y2, 20);
                    }
                    game.titleFont.setPalette(0);
                    game.titleFont.drawText(g, racerName, 20, y2, 20);
                    game.titleFont.setPalette(1);
                    game.titleFont.drawText(g, racerTime, 166, y2, 20);
                    y2 = y2 + 15;
                }
                game.titleFont.setPalette(0);
                game.titleFont.drawText(g, Strings.getString(0, 80), 7, y2 + 4, 20);
                game.titleFont.setPalette(1);
                game.titleFont.drawText(g, formatTime(bestTime), 166, y2 + 4, 20);
                break; 
            }
            case 26:
                drawPanel(g, -1728053248, 2, 29, 234, 72);
                game.titleFont.setPalette(0);
                game.titleFont.drawText(g,
                        Strings.getString(0, 79) + ":", 7, 48, 20);
                game.titleFont.drawText(g,
                        Strings.getString(0, 75) + ":", 7, 64, 20);
                game.titleFont.drawText(g,
                        Strings.getString(0, 80) + ":", 7, 80, 20);
                
                game.titleFont.drawText(g, resultString, 120, 34, 17); 

                game.titleFont.setPalette(1);
                game.titleFont.drawText(g, formatTime(elapsedTime), 166, 48, 20);
                game.titleFont.drawText(g, formatTime(targetTimes[carIndex][level - 1]), 166, 64, 20);
                game.titleFont.drawText(g, formatTime(bestTime), 166, 80, 20);

                break; 
            case 27:
                drawPanel(g, -1728053248, 2, 34, 234, 62);
                game.titleFont.setPalette(0);

                game.titleFont.drawText(g, resultString, 120, 39, 17);
                game.titleFont.drawText(g,
                        Strings.getString(0, 81) + ": ", 7, 58, 20);
                game.titleFont.setPalette(1);
                String countText = "" + this.copsCaught + "/" + targetCopCount;
                game.titleFont.drawText(g, countText,
                        233, 58, 24);
                break;
            default:
                break;
        }
        this.drawMenu(g);
    }
    
    /**
     * Resets the rival set when one exists, then asks the VM to collect garbage.
     */
    public final void dispose() {
        if (this.rivals != null) {
            this.rivals.reset();
        }
        System.gc();
    }

}
