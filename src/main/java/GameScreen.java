/*
 * Runs the whole game on one canvas: a loop thread polls keys, advances a state machine keyed by
 * numeric screen ids held in state, and paints that screen about every 56 ms. List menus are data.
 * menuLinks holds triples of screen id, first menuNodes index and last menuNodes index, and each
 * node is a target id plus an enabled flag. handleCommand follows the node under the cursor and
 * pushes the old screen on navStack, which returnToPrevious pops. Career progress lives in the
 * unlock arrays, stepTable and rowRange and is kept in a record store. Fonts, strings and sounds
 * come from packed resource libraries read through shared static index fields.
 */
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The Runnable is the frame loop. The constructor starts it on loopThread, and phase steers it: 0
 * ends it, 1 makes it idle and 2 runs frames.
 */
final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Set by every key event callback and by showNotify.
     */
    public static boolean inputPending = false;
    /**
     * Forces the narrow menus (screens 1, 21, 22 and 40) to repaint every row and the background.
     * Key events and sliding rows set it, and a full list paint clears it.
     */
    public static boolean redrawNeeded = false;
    /**
     * Cleared whenever updateFrame builds a new RaceView.
     */
    public static boolean sceneReady = false;
    /**
     * Loaded at the start of loadGameData and disposed by shutdown.
     */
    static Texture carTexture = null;
    /**
     * Selects the palette-list font constructors and swaps string id 2 for 6 in menuText. It also
     * trims the language list to two entries and enables hasExtendedSlots.
     */
    static boolean extendedMode = false;
    /**
     * Palette lists passed to the four fonts in extendedMode, in the order title, small, body,
     * hud. The length of each row becomes that font's palette count.
     */
    static final int[][] colorTable = {
        { 0xffffff, 0xf7ec78, 0xff0000 },
        { 0xffffff, 0xf7ec78, 0xb7b7b7, 0xffffff },
        { 0xffffff },
        { 0xffffff }
    };

    /**
     * Set from keyReleased on key code -11. run then stops all sound and ends the loop on its next
     * tick, and returnToPrevious does nothing once it is set.
     */
    public boolean exitRequested = false;
    public static String locale;
    /**
     * Index 0 to 4 into the string library, which holds two entries per language. It is stored as
     * the sixth save header int.
     */
    public static int languageIndex = 0;
    /**
     * True when the device locale matched none of the five prefixes on first run. This sends the
     * player to the language list and lets key -11 exit from it.
     */
    public static boolean unknownLocale = false;

    /**
     * Counters raised by the key callbacks once their lock checks pass.
     */
    public static int keyPressCount = 0;
    public static int keyReleaseCount = 0;
    public static int keyRepeatCount = 0;
    public static int idleCount = 0;
    public static int idleTicks = 0;

    /**
     * Off-screen 240 by 240 image that the race renders through. It is created on the first race
     * paint and dropped when the race quits.
     */
    private Image sceneImage = null;

    /**
     * Incremented once per running frame in run.
     */
    private int frameTick = 0;

    // Estado actual del juego (tabla de IDs, no índice).
    private short state = -1;

    // Contador del logo inicial y del parpadeo de textos.
    private short animTick;

    /**
     * The active race. It is non-null only from state 57 building it until updateFrame disposes
     * it.
     */
    public RaceView scene;

    /**
     * Car selection model. loadMenuAssets rebuilds it from unlockedCars, and releaseAssets frees
     * it before a race loads.
     */
    private CarRoster carRoster;

    /**
     * Car logos indexed by car index, loaded by car name in loadMenuAssets.
     */
    private Image[] logoImages;

    /**
     * One strip of country flags, each cell 14 pixels wide, cut by country index on the car
     * screen.
     */
    private Image flagImage;

    /**
     * Icon shown for a mode reward on the reward screen.
     */
    private Image copImage;

    /**
     * Menu0 is the background and Menu1 is drawn centred near the top. Menu2 is the banner source
     * and is freed once banner is built.
     */
    private Image[] menuImages;

    /**
     * Built once from Menu2 after replaceMagenta runs on it, then drawn at the right edge on
     * several screens.
     */
    private BannerView banner;

    /**
     * Logo, splash background and a bottom splash image. Entries 1 and 2 are freed on leaving the
     * splash or the sound prompt.
     */
    private Image[] splashImages;

    /**
     * One icon per track, loaded from it01 to it03.
     */
    private Image[] itemImages;

    private Image lockImage;

    /**
     * Car, track and mode kind for the next race. They are taken from a career step, a random pick
     * or the menus, and passed to RaceView in state 57.
     */
    private int carIndex;

    private int levelIndex;

    private short levelType;

    /**
     * True while racing through career steps. It chooses the track info screen 58 over the car
     * info screen 6 between races.
     */
    public boolean inCareer;

    private Image selectImage;

    private Image backImage;

    /**
     * Becomes true once the career intro text is dismissed. Until then screen 21 shows the intro
     * panel and hides the cursor highlight.
     */
    private static boolean introDone = false;

    private static boolean hudVisible = true;

    /**
     * Alpha of the highlight bar. It steps by highlightStep between 0 and 112 on each paint,
     * giving 96, 80 and so on down to 0, then back up to 112: a 14-frame pulse.
     */
    private static int highlightAlpha;

    private static int highlightStep;

    /**
     * Frames counted inside a one-second window that restarts at fpsWindowStart. It is updated
     * only during races.
     */
    private static int frameCounter;

    private static long fpsWindowStart;

    private static long nowMillis;

    /**
     * Control scheme 0 forwards the 2 and 8 directions to the race, and other values do not. It is
     * chosen on screen 29 and saved.
     */
    public static byte controlScheme;

    /**
     * 1 plays sounds, and 0 makes playSound return at once. It is toggled by option 28 and by the
     * sound prompt 69.
     */
    public static byte soundOn;

    /**
     * Percentage drawn as the loading bar, set by showProgress.
     */
    public static int loadProgress;

    public static boolean isActive = true;

    /**
     * Index of the library opened by openLibrary: its path, entry count, offsets and, when kept in
     * memory, each entry's bytes. closeLibrary clears all four, so only one library is usable at a
     * time.
     */
    static String libraryPath;

    static int libEntryCount;

    static int[] libOffsets;

    static byte[][] libData;

    /**
     * Font and palette indices used by the list menus, set through setFontAndColors.
     */
    private BitmapFont menuFont;

    private int normalColor;

    private int selectedColor;

    private int disabledColor;

    /**
     * Fonts shared with other classes, loaded from font library entries 1 to 4 in loadGameData.
     */
    public static BitmapFont titleFont;

    public static BitmapFont smallFont;

    public static BitmapFont bodyFont;

    public static BitmapFont hudFont;

    /**
     * Label x offsets for the four main menu rows, added to each row's slide offset.
     */
    private static final int[] itemX = { 178, 159, 143, 131 };

    /**
     * Start and current slide offset for each list row. handleCommand and returnToPrevious reset
     * the current value to the start, and each list paint lowers it by 18 down to 0. Row 0 starts
     * 240 pixels to the right and settles after 14 frames, and each lower row starts 10 pixels
     * further out.
     */
    private static final int[][] animOffsets = { { 240, 240 }, { 250, 250 }, { 260, 260 }, { 270, 270 }, { 280, 280 }, { 290, 290 } };

    /**
     * The string id for each menuNodes entry, matched by position and read by menuText.
     */
    private int[] stringIds;

    /**
     * Rows indexed by track for screen 4. Column 0 is a string id, and column 2 is added to 131 to
     * get the second string id.
     */
    private static final int[][] levelStrings = { 
        { 122, 100, 0, 0 }, 
        { 123, 200, 1, 1 }, 
        { 124, 300, 2, 2 } 
    };

    /**
     * Lengths of the row, mode and track unlock arrays.
     */
    private static int rowCount = 5;

    private static int modeCount = 4;

    private static int trackCount = 3;

    /**
     * Marker for no current career row. setMenuRow stores it together with stepIndex -1.
     */
    private static int noneSelected = 0xFF;

    /**
     * Row indices used as next-row links in menuTable. isOnFinalStep treats slotFour as the last
     * row.
     */
    private static int menuStart = 0;

    private static int slotOne = 1;

    private static int slotTwo = 2;

    private static int slotThree = 3;

    private static int slotFour = 4;

    /**
     * Set by unlockSlot to whether the opened row was already unlocked before the call.
     */
    boolean alreadyUnlocked;

    /**
     * One row per career row: an unused column 0, then the track id, car index and mode id the row
     * rewards (-1 for none), then the row it opens.
     */
    private int[][] menuTable;

    /**
     * Column indices into menuTable.
     */
    private static int trackColumn = 1;

    private static int carColumn = 2;

    private static int modeColumn = 3;

    private static int rowColumn = 4;

    /**
     * Values resetProgress copies into fresh arrays when a new game starts.
     */
    private boolean[] defaultCars;

    private boolean[] defaultModes;

    private boolean[] defaultTracks;

    private boolean[] defaultRows;

    private int[] defaultPrices;

    private int[] defaultTimes;

    private int[] defaultLimits;

    /**
     * Progress flags indexed by track, row, mode and car. syncMenuUnlocks copies them into the
     * menu enabled flags.
     */
    private boolean[] tracksUnlocked;

    private boolean[] rowsUnlocked;

    private boolean[] modesUnlocked;

    private boolean[] unlockedCars;

    /**
     * Best values per track index, where lower is better for each of them (see updateBest). They
     * are saved as records 6 to 8.
     */
    public int[] bestTimes;

    public int[] bestSpeeds;

    public int[] bestScores;

    /**
     * Set when the last career step is won. It is saved as the first header int.
     */
    private boolean lastWon;

    /**
     * Current career row, 0 to 4, or noneSelected. It is saved in the header.
     */
    private int levelRow = GameScreen.menuStart;

    /**
     * Index into stepTable of the current career step. It is saved in the header.
     */
    private int stepIndex = 0;

    /**
     * Career steps in order. Each entry holds a car index, a track index and a mode kind from 25
     * to 27.
     */
    private int[][] stepTable;

    /**
     * Inclusive first and last stepTable index of each career row.
     */
    private int[][] rowRange;

    /**
     * Action stored by enterScene and run by handleAction once the race scene reports
     * menuSelected.
     */
    int nextAction;

    /**
     * Each node holds a target id and an enabled flag. Flag 1 is selectable; flag 0 is skipped by
     * cursor moves and drawn in the disabled palette.
     */
    private short[][] menuNodes;

    private short[] menuLinks;

    /**
     * Cursor offset within the current screen's block. cursorMax is inclusive.
     */
    private short cursor;

    private short cursorMax;

    private short cursorMin;

    /**
     * Screens to return to. The depth is capped at ten slots, and -1 entries at the bottom make
     * returnToPrevious stay put.
     */
    private short[] navStack;

    private short navTop;

    private byte phase;

    private static Thread loopThread = null;

    private static Thread watchdogThread = null;

    /**
     * Set by hideNotify so the loading screen repaints fully once. Otherwise screen 57 clears only
     * the bar strip.
     */
    boolean paintPending = false;

    boolean graphicsLost;

    /**
     * Busy flag shared by hideNotify and showNotify. Each waits while the other is running.
     */
    boolean pausing = false;

    int pauseLevel = 2;

    /**
     * Set by showNotify. run handles it after the next frame.
     */
    public boolean resumePending = false;

    /**
     * Row chosen on screen 21 that differs from the current row. It is kept while screen 66 asks
     * for confirmation.
     */
    int pendingMenu = 0;

    /**
     * Name of the record store that holds the save.
     */
    private static String saveStoreName = "AUGT3D";

    /**
     * Layout offsets added to fixed positions of panels and stat rows.
     */
    public static int screenOffset = 160;

    public static int menuOffset = 80;

    public static int xOffset = 56;

    /**
     * keysPressed and keysReleased collect keyMap mask bits from the event callbacks, and pollKeys
     * folds them into keysHeld each tick. keyLock counts the ticks during which key input is
     * ignored.
     */
    private static int keysHeld = 0;

    private static int keysPressed = 0;

    private static int keysReleased = 0;

    private static int keysMask = 0;

    private static int keyLock = 0;

    /**
     * keyMap masks of the unlock sequence: keys 2, 3, 1 and 9.
     */
    int[] comboKeys = { 4, 8, 2, 512 };

    /**
     * How many keys of the sequence have matched so far. comboTime is when the last one matched.
     */
    int comboCount = 0;

    long comboTime = 0L;

    /**
     * keyMap mask bits of keys whose release updateKeys handled this tick. isKeyPressed reads
     * them.
     */
    public static int pressedKeys = 0;

    // Código de tecla, máscara, contador de repetición, reservado, pulsada, soltada, bloqueable en carrera.
    private static int[][] keyMap = {
        { -1, 4096, 0, 0, 0, 0, 1 }, { -2, 8192, 0, 0, 0, 0, 1 }, { -3, 16384, 0, 0, 0, 0, 1 },
        { -4, 32768, 0, 0, 0, 0, 1 }, { -5, 262144, 0, 0, 0, 0, 1 }, { -6, 65536, 0, 0, 0, 0, 0 },
        { -7, 131072, 0, 0, 0, 0, 0 }, { Canvas.KEY_NUM0, 1, 0, 0, 0, 0, 0 }, { Canvas.KEY_NUM1, 2, 0, 0, 0, 0, 0 }, { Canvas.KEY_NUM2, 4, 0, 0, 0, 0, 1 },
        { Canvas.KEY_NUM3, 8, 0, 0, 0, 0, 0 }, { Canvas.KEY_NUM4, 16, 0, 0, 0, 0, 1 }, { Canvas.KEY_NUM5, 32, 0, 0, 0, 0, 1 }, { Canvas.KEY_NUM6, 64, 0, 0, 0, 0, 1 },
        { Canvas.KEY_NUM7, 128, 0, 0, 0, 0, 1 }, { Canvas.KEY_NUM8, 256, 0, 0, 0, 0, 1 }, { Canvas.KEY_NUM9, 512, 0, 0, 0, 0, 1 }, { Canvas.KEY_STAR, 1024, 0, 0, 0, 0, 0 },
        { Canvas.KEY_POUND, 2048, 0, 0, 0, 0, 0 }, { -11, 524288, 0, 0, 0, 0, 0 }
    };

    /**
     * GameCanvas key-state bits for this tick and the previous one. keysBlocked holds bits to
     * ignore until their key sends an event again.
     */
    public static int keysNow = 0;

    public static int keysPrev = 0;

    public static int keysBlocked = 0;

    /**
     * Twelve lazily built players and the byte streams they play from. playingSound is the index
     * last started, or -1.
     */
    private static Player[] sounds;

    static ByteArrayInputStream[] soundStreams;

    public static int playingSound = -1;

    /**
     * Non-null once a string table is loaded. loadStrings returns early while it is set.
     */
    static Strings strings = null;

    /**
     * Scroll position and step for the credits and version screens. The text is drawn at y 320
     * minus scrollY and rises 2 pixels each frame.
     */
    int scrollY = 0;

    int scrollSpeed = 2;

    private int creditsHeight;

/**
 * Stores the list font and its normal, selected and disabled palette indices.
 */
private void setFontAndColors(BitmapFont font, int n, int sel, int d) {
	this.menuFont = font;
	this.normalColor = n;
	this.selectedColor = sel;
	this.disabledColor = d;
}

/**
 * Counts the rewards in columns 1 to 3 of a menuTable row. Row 2, with a car and mode 27, gives 2,
 * which makes the reward screen show its arrows.
 */
private int countVisibleSlots(int row) {
	int count = 0;
	for (int col = 1; col < 4; col++) {
		if (menuTable[row][col] != -1) count++;
	}
	return count;
}

/**
 * Reports whether the row that row opens is already unlocked. It is false when the row opens none.
 */
private boolean isNextRowUnlocked(int row) {
	if (row < 0 || row > rowCount) return false;
	int next = menuTable[row][rowColumn];
	if (next == -1) return false;
	return rowsUnlocked[next];
}

/**
 * Maps kind ids 25 to 27 to strings 26 to 28, and anything else to string 9.
 */
private String itemLabel(int id) {
	switch (id) {
		case 25: return Strings.getString(0, 26);
		case 26: return Strings.getString(0, 27);
		case 27: return Strings.getString(0, 28);
		default: return Strings.getString(0, 9);
	}
}

/**
 * Maps track ids 41 to 43 to strings 29 to 31 for the reward screen.
 */
private String itemDescription(int id) {
	switch (id) {
		case 41: return Strings.getString(0, 29);
		case 42: return Strings.getString(0, 30);
		case 43: return Strings.getString(0, 31);
		default: return Strings.getString(0, 8);
	}
}

/**
 * Maps kind ids 25 to 27 to their longer text, strings 32 to 34.
 */
private String itemSubtitle(int id) {
	switch (id) {
		case 25: return Strings.getString(0, 32);
		case 26: return Strings.getString(0, 33);
		case 27: return Strings.getString(0, 34);
		default: return Strings.getString(0, 8);
	}
}

/**
 * Selects a career row and moves stepIndex to the row's first step, so row 3 gives stepIndex 6.
 * noneSelected clears both.
 */
final void setMenuRow(int row) {
	if (row == noneSelected) { 
            levelRow = noneSelected; 
            stepIndex = -1; 
            return; 
        }
	if (row < 0) row = 0;
	// Rows are clamped to 0 through rowCount-1. stepIndex starts at the first stepTable entry of
	// the row.
	if (row >= rowCount) row = rowCount - 1;
	this.levelRow = row;
	this.stepIndex = rowRange[levelRow][0];
}

/**
 * True only on the very last career step, stepIndex 12 of row 4.
 */
public final boolean isOnFinalStep() {
	if (this.stepIndex == rowRange[levelRow][1] && this.levelRow == slotFour) return true;
	return false;
}

/**
 * True when stepIndex is the last step of the current row, such as 2 in row 1.
 */
public final boolean isStepDone() {
	if (this.stepIndex == rowRange[levelRow][1]) return true;
	return false;
}

/**
 * Applies the rewards listed in one menuTable row and opens the next row. Row 2 sets
 * modesUnlocked[27 - 0x18], which is index 3.
 */
final void unlockSlot(int row) {
	int track;
	// Track ids start at 0x29 and mode ids at 0x18. Subtracting these gives the array index, so
	// 0x2a maps to track 1.
	if ((track = menuTable[row][trackColumn]) != -1) tracksUnlocked[track - 0x29] = true;
	int car;
	if ((car = menuTable[row][carColumn]) != -1) unlockedCars[car] = true;
	int mode;
	if ((mode = menuTable[row][modeColumn]) != -1) modesUnlocked[mode - 0x18] = true;
	int next = menuTable[row][rowColumn];
	// alreadyUnlocked ends up as the next row's value before this call, or true when the row
	// opens no row. The caller shows the reward screen only for a newly opened row.
	alreadyUnlocked = true;
	if (next != -1) {
		alreadyUnlocked = rowsUnlocked[next];
		rowsUnlocked[next] = true;
	}
}

/**
 * Copies the unlock arrays into the enabled flags of the row, mode and track nodes. menuLinks[19],
 * [4] and [16] are the first-node fields of the blocks for screens 21, 20 and 4, so row i drives
 * node 33 + i.
 */
final void syncMenuUnlocks() {
	for (int i = 0; i < rowCount; i++) {
		if (rowsUnlocked[i]) menuNodes[menuLinks[19] + i][1] = 1;
		else menuNodes[menuLinks[19] + i][1] = 0;
	}
	for (int i = 0; i < modeCount; i++) {
		if (modesUnlocked[i]) menuNodes[menuLinks[4] + i][1] = 1;
		else menuNodes[menuLinks[4] + i][1] = 0;
	}
	for (int i = 0; i < trackCount; i++) {
		if (tracksUnlocked[i]) menuNodes[menuLinks[16] + i][1] = 1;
		else menuNodes[menuLinks[16] + i][1] = 0;
	}
}

/**
 * Keeps the lowest value per index for each kind and returns true only when a stored value
 * dropped. For kind 26 at index 0, whose default is 190000, a value of 185000 is stored and
 * returns true, while 195000 returns false.
 */
public final boolean updateBest(int index, int kind, int value) {
	boolean changed = false;
	switch (kind) {
		case 25:
			if (value < bestSpeeds[index]) { bestSpeeds[index] = value; changed = true; }
			break;
		case 26:
			if (value < bestTimes[index]) { bestTimes[index] = value; changed = true; }
			break;
		case 27:
			if (value < bestScores[index]) { bestScores[index] = value; changed = true; }
			break;
	}
	return changed;
}

/**
 * A won career race saves, except on the final step, where it only sets lastWon. When ok is true
 * the || skips updateBest, so career wins never change best values. Other races save only when
 * updateBest stored a new value.
 */
public final void recordResult(int index, int kind, int value, boolean won) {
	boolean ok = false;
	if (won && inCareer) {
		if (isOnFinalStep()) { lastWon = true; return; }
		ok = true;
	}
	boolean save = ok || updateBest(index, kind, value);
	if (save) saveGame();
}

/**
 * Loads any missing menu images and builds banner once from Menu2, then drops Menu2. Load failures
 * are swallowed and leave null entries.
 */
private void loadMenuImages() {
	try {
		for (int i = 0; i < menuImages.length; i++) if (menuImages[i] == null) menuImages[i] = Image.createImage("/Res/Menu" + i + ".png");
		if (banner == null) {
			banner = new BannerView(menuImages[2]);
			banner.replaceMagenta();
			menuImages[2] = null;
			System.gc();
		}
		if (selectImage == null) selectImage = Image.createImage("/Res/select.png");
		if (backImage == null) backImage = Image.createImage("/Res/back.png");
	} catch (Exception e) { }
}

/**
 * Stores the action to run after the race. arg 0 also copies the race's level (minus the 1 added
 * when it was built), car and mode so the same race can run again. Input is ignored for the next
 * two ticks.
 */
public final void enterScene(int arg) {
	setKeyLock(2);
	if (arg == 0) {
		levelIndex = scene.level - 1;
		carIndex = RaceView.carIndex;
		levelType = (short) scene.gameMode;
	}
	nextAction = arg;
}

/**
 * Runs after the race scene is disposed. Action 0 shows the info screen again, 4 returns to the
 * menus, 3 starts the next career step, 2 completes a row and 1 moves to the next step and opens
 * the main menu. flushKeys at the end drops key state left from the race.
 */
private void handleAction(int action) {
    switch (action) {
        case 0: {
            loadMenuImages();
            pushState((short) -1);
            if (inCareer) {
                state = 58;
            } else {
                state = 6;
            }
            break;
        }
        case 4: {
            loadMenuAssets();
            if (inCareer) {
                // loadMenuAssets clears the stack, so pushing 1 makes back from the row list 21
                // return to the main menu.
                pushState((short) 1);
                state = 21;
                setCursorRange(0, -1, 0);
            } else {
                pushState((short) 1);
                state = 20;
            }
            break;
        }
        case 3: {
            // Advances to the next step and reads its car, track and kind from stepTable.
            stepIndex++;
            levelIndex = this.stepTable[stepIndex][1];
            carIndex = this.stepTable[stepIndex][0];
            levelType = (short) this.stepTable[stepIndex][2];
            inCareer = true;
            loadMenuImages();
            state = 58;
            saveGame();
            break;
        }
        case 2: {
            // On the last step of the last row, the rewards apply, screen 59 is shown and levelRow
            // moves to 5.
            if (isOnFinalStep()) {
                unlockSlot(levelRow);
                syncMenuUnlocks();
                loadMenuImages();
                state = 59;
                levelRow++;
                saveGame();
            } else {
                unlockSlot(levelRow);
                syncMenuUnlocks();
                setMenuRow(++levelRow);
                saveGame();
                loadMenuAssets();
                // A newly opened row shows reward screen 68 first. Back from it returns to the row
                // list 21, then to the main menu 1.
                if (!alreadyUnlocked) {
                    pushState((short) 1);
                    pushState((short) 21);
                    state = 68;
                    nextColumn();
                } else {
                    pushState((short) 1);
                    state = 21;
                    setCursorRange(0, -1, 0);
                }
            }
            break;
        }
        case 1: {
          // Advances one step without starting it. loadMenuAssets then opens the main menu.
          stepIndex++;
          saveGame();
          loadMenuAssets();
          break;
        }
    }
    flushKeys();
}

    /**
     * Builds the menu and career tables, clears the screen and enters full screen in phase 1. It
     * then makes this canvas current and starts the loop thread and a low-priority RepaintLoop
     * thread.
     */
    GameScreen() {
        // The false argument keeps key events on, which the key callbacks need.
        super(false);
        // Entry i is the string id for menuNodes[i]; node 8 (id 28) uses string 0x6a.
        stringIds = (new int[]{
            0x3f, 0x56, 0x57, 0x55, 0x19, 0x1a, 0x1b, 0x1c,
            0x6a, 0x58, 0, 0x59, 0x5b, 9, 9, 9,
            9, 9, 9, 9, 9, 9, 0x1d, 0x1e,
            0x1f, 0x5c, 9, 0x5d, 0x3b, 9, 9, 9,
            9, 0x5e, 0x5f, 0x60, 0x61, 0x62, 9, 9,
            9, 9, 9, 1, 2, 3,
            4, 5
        });
        // Row 0 rewards track 0x2a and car secondLevelCar and opens row 1. Row 2 rewards car
        // fourthLevelCar and mode 27. Row 4 rewards nothing and opens nothing.
        menuTable = (new int[][] {
            {
                0, 0x2a, CarRoster.secondLevelCar, -1,
                slotOne
            }, {
                0, 0x2b, CarRoster.thirdLevelCar, -1,
                slotTwo
            }, {
                0, -1, CarRoster.fourthLevelCar, 27,
                slotThree
            }, {
                0, -1, CarRoster.fifthLevelCar, -1,
                slotFour
            }, {
                0, -1, -1, -1,
                -1
            }
        });
        // A fresh game has car 1, modes 0 to 2 (node ids 24 to 26), track 0 and row 0 unlocked.
        defaultCars = (new boolean[] {
            false, true, false, false,
            false
        });
        defaultModes = (new boolean[] {
            true, true, true, false
        });
        defaultTracks = (new boolean[] {
            true, false, false
        });
        defaultRows = (new boolean[] {
            true, false, false, false,
            false
        });
        // Start values for bestTimes, bestScores (from defaultLimits) and bestSpeeds (from
        // defaultTimes), one per track.
        defaultPrices = (new int[] {
            190000, 222000, 400000
        });
        defaultTimes = (new int[] {
            201000, 222000, 400000
        });
        defaultLimits = (new int[] {
            30000, 30000, 30000
        });
        // Thirteen steps. rowRange splits them into 1, 2, 3, 3 and 4 steps per row.
        stepTable = (new int[][] {
            {
                CarRoster.firstLevelCar, 0, 25
            }, {
                CarRoster.secondLevelCar, 1, 25
            }, {
                CarRoster.secondLevelCar, 0, 26
            }, {
                CarRoster.thirdLevelCar, 2, 25
            }, {
                CarRoster.thirdLevelCar, 1, 26
            }, {
                CarRoster.thirdLevelCar, 0, 25
            }, {
                CarRoster.fourthLevelCar, 1, 27
            }, {
                CarRoster.fourthLevelCar, 0, 25
            }, {
                CarRoster.fourthLevelCar, 2, 26
            }, {
                CarRoster.fifthLevelCar, 0, 27
            }, {
                CarRoster.fifthLevelCar, 1, 25
            }, {
                CarRoster.fifthLevelCar, 2, 25
            }, {
                CarRoster.fifthLevelCar, 1, 27
            }
        });
        rowRange = (new int[][] {
            {
                0, 0
            }, {
                1, 2
            }, {
                3, 5
            }, {
                6, 8
            }, {
                9, 12
            }
        });
        // Nodes 33 to 37 start disabled and are enabled by syncMenuUnlocks as rows open.
        menuNodes = (new short[][] {
            {
                20, 1
            }, {
                21, 1
            }, {
                22, 1
            }, {
                23, 1
            }, {
                24, 1
            }, {
                25, 1
            }, {
                26, 1
            }, {
                27, 1
            }, {
                28, 1
            }, {
                29, 1
            }, {
                40, 1
            }, {
                30, 1
            }, {
                0x37, 1
            }, {
                32, 1
            }, {
                33, 1
            }, {
                34, 1
            }, {
                35, 1
            }, {
                28, 1
            }, {
                31, 1
            }, {
                -1, 1
            }, {
                -1, 1
            }, {
                -1, 1
            }, {
                41, 1
            }, {
                42, 1
            }, {
                43, 1
            }, {
                2, 1
            }, {
                3, 1
            }, {
                4, 1
            }, {
                6, 1
            }, {
                -1, 1
            }, {
                -1, 1
            }, {
                -1, 1
            }, {
                -1, 1
            }, {
                0x31, 0
            }, {
                0x32, 0
            }, {
                0x33, 0
            }, {
                0x34, 0
            }, {
                0x35, 0
            }, {
                0x42, 1
            }, {
                -1, 1
            }, {
                -1, 1
            }, {
                -1, 1
            }, {
                -1, 1
            }, {
                0x2c, 1
            }, {
                0x2d, 1
            }, {
                0x2e, 1
            }, {
                0x2f, 1
            }, {
                0x30, 1
            }
        });
        // Triples: screen 1 uses nodes 0 to 3, 20 uses 4 to 7, 22 uses 8 to 12, 5 uses 13 to 18, 8
        // uses 19 to 21, 4 uses 22 to 24, 21 uses 33 to 37 and 40 uses 43 to 47.
        menuLinks = (new short[] {
            1, 0, 3, 20, 4, 7, 22, 8,
            12, 5, 13, 18, 8, 19, 21, 4,
            22, 24, 21, 33, 37, 40, 43, 47
        });
        // Paints the off-screen buffer black before the canvas is shown.
        getGraphics().setColor(0);
        getGraphics().fillRect(0, 0, 240, 320);
        repaint();
        serviceRepaints();
        setFullScreenMode(true);
        // Phase 1 keeps run idle until resumeDisplay or showNotify moves it to 2. animTick 20 is
        // the number of logo ticks before the first-run data load.
        phase = 1;
        animTick = 20;
        splashImages = new Image[3];
        menuImages = new Image[3];
        itemImages = new Image[3];
        logoImages = new Image[5];
        // The locale is upper-cased so updateFrame can match prefixes such as EN and FR.
        locale = System.getProperty("microedition.locale");
        locale = locale.toUpperCase();
        int i = 0;

        for (i = 0; i < 3; i++) {
            menuImages[i] = null;
            banner = null;
        }

        for (i = 0; i < 5; i++) {
            logoImages[i] = null;
        }

        flagImage = null;

        try {
            // Only the logo loads here so the first frames have something to show. loadSplash
            // skips it when it is already present.
            splashImages[0] = Image.createImage("/Res/Logo.png");

        } catch (Exception e) {
        }

        Display.getDisplay(StreetRacer.instance).setCurrent(this);
        // Both threads start only after the canvas is current.
        loopThread = new Thread(this);
        loopThread.start();
        watchdogThread = new Thread(new RepaintLoop(this));
        watchdogThread.setPriority(Thread.MIN_PRIORITY);
        watchdogThread.start();
    }

/**
 * Shows this canvas again and lets the loop run if it was idling in phase 1.
 */
public final void resumeDisplay() {
	Display.getDisplay(StreetRacer.instance).setCurrent(this);
	if (phase == 1) {
		phase = 2;
	}
}

/**
 * Waits for a showNotify in progress, then makes the loop idle and blocks the keys held now, so
 * they do not read as held after returning. A running race is paused, and its menu index is reset
 * only when it was not already paused. The blinking screen 67 falls back to the paused race.
 */
protected final void hideNotify() {
	stopSound(32767);
	while (pausing) {
		try {
			Thread.sleep(100L);
			Thread.yield();
		} catch (Exception exception) {
		}
	}
	pausing = true;
	resumePending = false;
	keysBlocked |= keysNow;
	phase = 1;
	setKeyLock(3);
	paintPending = true;
	if (state == 7) {
		if (!scene.paused) {
			scene.menuIndex = 0;
		}
		scene.paused = true;
	}
	if (state == 67) {
		scene.paused = true;
		scene.menuIndex = 0;
		state = 7;
	}
	pauseLevel = 2;
	pausing = false;
}

/**
 * Restarts the loop with input locked for three ticks and a full menu redraw. resumePending makes
 * run replay the screen's music and rebuild the car figures after the next frame.
 */
protected final void showNotify() {
	while (pausing) {
		try {
			Thread.sleep(100L);
			Thread.yield();
		} catch (Exception exception) {
		}
	}
	pausing = true;
	inputPending = true;
	redrawNeeded = true;
	setKeyLock(3);
	if (phase == 1) {
		phase = 2;
	}
	pauseLevel = 2;
	pausing = false;
	resumePending = true;
}

/**
 * Restarts the frame loop only when its thread has ended, after about a second of garbage
 * collection and sleeps.
 */
public final void restartThread() {
	if (!loopThread.isAlive()) {
		for (int i = 0; i < 10; i++) {
			try {
				System.gc();
				Thread.sleep(100L);
				Thread.yield();
			} catch (Exception exception) {
			}
		}
		loopThread = null;
		System.gc();
		loopThread = new Thread(this);
		loopThread.start();
	}
}

/**
 * Starts the music for the current screen. Screens 1, 21 and 56 play sound 9 once, 2 and 20 loop
 * sound 7, and 4 loops sound 10.
 */
public final void playMenuSound() {
	if (state != 1 && state != 21) {
		if (state == 2 || state == 20) {
			playSound(7, -1);
		} else if (state == 4) {
			playSound(10, -1);
		} else if (state == 56) {
			playSound(9, 1);
		}
	} else {
		playSound(9, 1);
	}
}

/**
 * Each running tick updates, paints and flushes, then sleeps in 1 ms steps until more than 55 ms
 * have passed since the tick began. A tick that takes 20 ms therefore waits about 36 ms more. An
 * exception ends run after it is printed.
 */
public final void run() {
	try {
		while (phase != 0) {
			if (phase == 1) {
				Thread.yield();
				Thread.sleep(100L);
			} else {
				if (exitRequested) { stopSound(32767); phase = 0; break; }
				frameTick++;
				long startMillis = System.currentTimeMillis();
				updateFrame();
				// hideNotify can set phase 1 during updateFrame, and painting is then skipped.
				if (phase != 1) {
					paintFrame(getGraphics());
					flushGraphics();
				}
				while (System.currentTimeMillis() - startMillis <= 55L) Thread.sleep(1L);
				Thread.yield();
				if (resumePending) {
					resumePending = false;
					playMenuSound();
					if (carRoster != null) carRoster.rebuildFigures();
					// Setting the screen that is already shown would hide it in MicroEmulator.
					if (!isShown()) Display.getDisplay(StreetRacer.instance).setCurrent(this);
				}
			}
		}
		shutdown();
	} catch (Exception e) {
		System.out.println("exceptie in run" + e);
	}
}

/**
 * Frees the race, the car roster and the car texture, then asks the MIDlet to destroy itself.
 */
private void shutdown() {
	if (scene != null) scene.dispose();
	if (carRoster != null) carRoster.release();
	if (carTexture != null) carTexture.dispose();
	carTexture = null;
	StreetRacer.instance.destroyApp(false);
}

    /**
     * Loads in order while advancing the bar: the texture, the strings, the font library kept in
     * memory (entry 0 is the character map and 1 to 4 are fonts), the splash images and the
     * sounds. Progress is then reset to defaults and replaced by the save if one exists; otherwise
     * the defaults are written as the first save.
     */
    public final void loadGameData() {
        try {
            carTexture = new Texture("/Cars/cars.bmp", true);

        } catch (Exception e) { }
        showProgress(0);
        loadStrings();
        openLibrary("/Res/fonts", true);
        BitmapFont.charMap = readLibraryEntry(0, false);
        if (extendedMode) {
            titleFont = new BitmapFont(true, 32, 2, 8, colorTable[0].length, colorTable[0]);
            smallFont = new BitmapFont(true, 32, 0, 8, colorTable[1].length, colorTable[1]);
            bodyFont = new BitmapFont(true, 32, 0, 8, colorTable[2].length, colorTable[2]);
            hudFont = new BitmapFont(true, 32, 0, 8, colorTable[3].length, colorTable[3]);
        } else {
            titleFont = new BitmapFont(true);
            smallFont = new BitmapFont(true);
            bodyFont = new BitmapFont(true);
            hudFont = new BitmapFont(true);
        }
        // Each font is loaded, spaced and given palette 0. The title and small fonts cache images
        // for more palettes than the body and hud fonts.
        titleFont.load(readLibraryEntry(1, false), 0);
        titleFont.computeSpacing();
        titleFont.setPalette(0);
        titleFont.cacheImages(0, 0, -1, -1);
        titleFont.cacheImages(1, 0, -1, -1);
        showProgress(10);
        smallFont.load(readLibraryEntry(2, false), 0);
        smallFont.computeSpacing();
        smallFont.setPalette(0);
        showProgress(20);
        bodyFont.load(readLibraryEntry(3, false), 0);
        bodyFont.computeSpacing();
        bodyFont.setPalette(0);
        showProgress(30);
        hudFont.load(readLibraryEntry(4, false), 0);
        hudFont.computeSpacing();
        hudFont.setPalette(0);
        showProgress(40);
        smallFont.cacheImages(0, 0, -1, -1);
        smallFont.cacheImages(1, 0, -1, -1);
        smallFont.cacheImages(2, 0, -1, -1);
        bodyFont.cacheImages(0, 0, -1, -1);
        hudFont.cacheImages(0, 0, -1, -1);
        // This must follow the last readLibraryEntry, because it clears the offsets those reads
        // use.
        closeLibrary();
        showProgress(60);
        loadSplash();
        showProgress(75);
        initSounds();
        showProgress(90);
        controlScheme = 0;
        soundOn = 1;
        resetProgress();
        // When a save exists, its values override the defaults just set.
        if (saveExists()) {
            loadGame();
        } else {
            saveGame();
        }

        // navStack is created here, so navigation needs loadGameData to have run.
        navStack = new short[10];
        navStack[0] = -1;
        navTop = 0;
        loadMenuAssets();
        showProgress(100);
    }

    /**
     * Returns the upper-case label of the first node with this id, using stringIds at that node's
     * position, or null when no node has the id. Node id 28 appears twice, and the first one is
     * used.
     */
    private final String menuText(int id) {
        for (int i = 0; i < menuNodes.length; i++) {
            if (menuNodes[i][0] == id) {                
                if (extendedMode && stringIds[i] == 2) {
                    return Strings.getString(0, 6).toUpperCase();
                }
                return Strings.getString(0, stringIds[i]).toUpperCase();
            }
        }
        return null;
    }

    /**
     * A negative max takes the current screen's block size, so screen 22 with nodes 8 to 12 gets
     * cursorMax 4. With no block, cursorMax becomes min - 1.
     */
    private void setCursorRange(int min, int max, int cursor) {

        cursorMin = (short) min;
        this.cursor = (short) cursor;
        if (max < 0) {
            int block;
            if ((block = findMenuBlock(state)) >= 0) {
                cursorMax = (short) (menuLinks[block + 2] - menuLinks[block + 1]);
                return;
            }
            this.cursorMax = (short) (cursorMin - 1);
            return;
        }

        cursorMax = (short) max;
    }

    /**
     * The value is dropped when navTop is already 9.
     */
    private void pushState(short value) {
        if (navTop < 9) {            
            navStack[++navTop] = value;                       
        }
    }

    /**
     * Returns -1 once the stack is empty.
     */
    private short popState() {
        short value;
        if (navTop >= 0) {
            value = navStack[navTop--];
        } else {
            value = -1;
        }
        return value;
    }

    /**
     * Leaves navTop at 1 with -1 in the first two slots, so pops from here return -1.
     */
    private void clearStack() {
        navTop = 0;
        for (int i = 0; i < 9; i++) {
            navStack[i] = -1;
        }
        pushState((short) -1);
    }

    /**
     * Scans the screen ids at every third menuLinks entry and returns the triple's start index, or
     * -1.
     */
    private int findMenuBlock(short id) {
        int index = -1;
        for (int i = 0; i < menuLinks.length; i += 3) {
            if (menuLinks[i] == id) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Number of nodes in the screen's block, such as 3 for screen 4, or 0 when there is none.
     */
    private int blockSize(short id) {
        int block;
        int size;
        if ((block = findMenuBlock(id)) >= 0) {
            size = menuLinks[block + 2] - menuLinks[block + 1] + 1;
        } else {
            size = 0;
        }
        return size;
    }

    /**
     * Position of the node with id target within screen id's block, or 0 when it is absent.
     * returnToPrevious uses it to put the cursor back on the chosen entry.
     */
    private int indexInBlock(short id, short target) {
        int result = 0;
        int block;
        if ((block = findMenuBlock(id)) >= 0) {
            for (int i = menuLinks[block + 1]; i <= menuLinks[block + 2]; i++) {                
                if (menuNodes[i][0] == target) {                    
                    return i - menuLinks[block + 1];
                }
            }
            return result;
        }
        return result;
    }

    private int randomTrack() {
        Random random = new Random();
        int track = 0;
        // The loop repeats until an unlocked entry is drawn, so at least one track must be
        // unlocked.
        do {
            // The draw covers the nodes of block 4, one per track.
            track = Math.abs(random.nextInt(blockSize((short) 4)));
        } while (!tracksUnlocked[track]);
        return track;
    }

    /**
     * Retries until an unlocked car is drawn, so at least one car must be unlocked.
     */
    private int randomCar() {
        Random random = new Random();
        int car = 0;
        do {
            car = Math.abs(random.nextInt(carRoster.getCarCount()));
        } while (!unlockedCars[car]);
        return car;
    }

    /**
     * Index 0, the node that starts a random race, is never drawn.
     */
    private int randomMode() {
        Random random = new Random();
        int mode = 0;
        // Only modes 1 to 3 are drawn. The result is offset by 0x18 into the kind ids 25 to 27
        // used by stepTable and updateBest.
        do {
            mode = Math.abs(random.nextInt(3));
        } while (!modesUnlocked[mode + 1]);
        return mode + 1 + 0x18;
    }

    /**
     * Loads the current step into the race fields and opens track info screen 58 in career mode,
     * with 21 pushed below it.
     */
    final void startRace() {
        levelIndex = this.stepTable[stepIndex][1];
        carIndex = this.stepTable[stepIndex][0];
        levelType = (short) this.stepTable[stepIndex][2];
        pushState((short) 21);
        state = 58;
        inCareer = true;
        stopSound(32767);
    }

/**
 * Confirms the current screen. On list screens it pushes the screen and follows the node under the
 * cursor, then handles ids that act at once: 24 random race, 41 to 43 a track, 25 to 27 a mode, 49
 * to 53 a row, 44 to 48 a language, and 28 the sound toggle. Other screens act on the cursor. The
 * final setCursorRange sets the cursor to newCursor and, for screens 23, 29, 30 and 66, a maximum
 * of 1.
 */
private void handleCommand() {
	int block = findMenuBlock(state);
	int newPending = -1;
	int newCursor = 0;
	// Rows slide in again on the new screen.
	for (int i = 0; i < animOffsets.length; i++) animOffsets[i][1] = animOffsets[i][0];
	setKeyLock(3);
	if (block >= 0) {
		pushState(state);
		state = menuNodes[menuLinks[block + 1] + cursor][0];
		if (state == 24) {
			// A random race leaves career mode and goes straight to car info screen 6.
			levelIndex = randomTrack();
			carIndex = randomCar();
			levelType = (short) randomMode();
			pushState((short) -1);
			state = 6;
			inCareer = false;
			stopSound(32767);
		} else if (state >= 41 && state <= 43) {
			levelIndex = state - 41;
			// A track choice races the car picked on screen 2 with the kind chosen before it.
			carIndex = carRoster.selected;
			pushState((short) -1);
			state = 6;
			stopSound(32767);
		} else if (state >= 25 && state <= 27) {
			levelType = state;
			state = 2;
			carRoster.selectFirstUnlocked();
			inCareer = false;
			playSound(7, -1);
		} else if (state != 21) {
			if (state >= 49 && state <= 53) {
				// A row picked with no current row becomes the current row. Picking a different
				// row asks through screen 66, because setMenuRow restarts at that row's first
				// step.
				if (levelRow == noneSelected) setMenuRow(state - 49);
				if (levelRow != state - 49) {
					pendingMenu = state - 49;
					state = 66;
					setCursorRange(0, -1, 0);
					return;
				}
				startRace();
			} else if (state == 29) {
				// The control screen starts on the saved scheme, with two choices.
				newCursor = controlScheme;
				newPending = 1;
				saveGame();
			} else if (state == 40) {
				newCursor = languageIndex;
			} else if (state >= 44 && state <= 48) {
				// Switching language reloads the string table and pops twice: first back to the
				// language list, then to the screen under it. On first run that is one of the two
				// 69 entries. Cursor 2 is where the language entry sits in options block 22.
				unknownLocale = false;
				Strings.unloadTable(0);
				languageIndex = state - 44;
				strings = null;
				System.gc();
				loadStrings();
				saveGame();
				returnToPrevious();
				returnToPrevious();
				newCursor = 2;
			} else if (state == 23 || state == 30 || state == 66) {
				newPending = 1;
			} else if (state == 54 || state == 55) {
				// The credits and version text start at y 310.
				scrollY = 10;
			} else if (state == 28) {
				soundOn = (byte) (1 - soundOn);
				if (soundOn == 0) stopSound(32767);
				else playSound(9, 1);
				saveGame();
				returnToPrevious();
			}
		}
		// Clearing creditsText makes drawCredits measure it again.
		if (state == 55) {
			creditsText = null;
			System.gc();
		}
	} else {
		switch (state) {
			case 2:
				// A locked car cannot be confirmed.
				if (!carRoster.isUnlocked(carRoster.selected)) break;
				if (inCareer) {
					carIndex = carRoster.selected;
					pushState((short) -1);
					state = 6;
					stopSound(32767);
				} else {
					pushState(state);
					state = 4;
					playSound(10, -1);
				}
				break;
			case 3:
				pushState(state);
				state = 2;
				carRoster.selectFirstUnlocked();
				break;
			case 23:
				// Cursor 0 on the exit prompt ends the loop.
				if (cursor == 0) phase = 0;
				else returnToPrevious();
				break;
			case 30:
				// Cursor 0 on the reset prompt restores the defaults, saves them and updates the
				// car roster.
				if (cursor == 0) {
					resetProgress();
					saveGame();
					if (carRoster != null) carRoster.setUnlocked(unlockedCars);
				}
				returnToPrevious();
				break;
			case 59:
				loadMenuAssets();
				pushState((short) 1);
				state = 21;
				break;
			case 66:
				// Cursor 0 confirms the row change and starts that row's first step.
				if (cursor == 0) {
					setMenuRow(pendingMenu);
					startRace();
					return;
				}
				returnToPrevious();
				break;
			case 68:
				returnToPrevious();
				return;
			case 69: {
				// Sets soundOn from the cursor (0 on, 1 off), frees the splash and opens the main
				// menu with a fresh stack.
				if (cursor == 0) soundOn = 1;
				else soundOn = 0;
				saveGame();
				playSound(9, 1);
				splashImages[1] = null;
				splashImages[2] = null;
				System.gc();
				state = 1;
				setCursorRange(0, -1, 0);
				syncMenuUnlocks();
				clearStack();
				pollKey(-1, true);
				setKeyLock(3);
				break;
			}
		}
	}
	setCursorRange(0, newPending, newCursor);
}

/**
 * Pops the previous screen and puts the cursor on the entry that led away from it, so going back
 * from options 22 to the main menu lands on cursor 2. A -1 pop keeps the current screen. The music
 * then restarts with the same mapping as playMenuSound.
 */
private void returnToPrevious() {
	if (exitRequested) return;
	for (int i = 0; i < animOffsets.length; i++) animOffsets[i][1] = animOffsets[i][0];
	// Leaving the control scheme screen stores the cursor as the control scheme and saves it.
	if (state == 29) { controlScheme = (byte) cursor; saveGame(); }
	else if (state == 21) inCareer = false;
	short previous = popState();
	int index = indexInBlock(previous, state);
	if (previous >= 0) {
		state = previous;
		setCursorRange(0, -1, index);
	}
	if (state == 1 || state == 21) playSound(9, 1);
	if (state == 2 || state == 20) playSound(7, -1);
	if (state == 4) playSound(10, -1);
	if (state == 56) playSound(9, 1);
}

/**
 * Moves forward with wrap-around, skipping nodes whose enabled flag is 0. At least one node in the
 * block must be enabled.
 */
private void moveCursorNext() {
	do {
		cursor++;
		if (cursor > cursorMax) cursor = cursorMin;
	} while (menuNodes[menuLinks[findMenuBlock(state) + 1] + cursor][1] == 0);
}

/**
 * Same walk as moveCursorNext, moving backward.
 */
private void moveCursorPrev() {
	do {
		cursor--;
		if (cursor < cursorMin) cursor = cursorMax;
	} while (menuNodes[menuLinks[findMenuBlock(state) + 1] + cursor][1] == 0);
}

/**
 * Returns null for a missing record or any store error.
 */
public final byte[] readRecord(RecordStore store, int index) {
	byte[] data = null;
	try { data = store.getRecord(index); } catch (Exception e) { }
	return data;
}

/**
 * Adds empty records until record index exists, then overwrites it. Record ids start at 1, so on a
 * new store, writing record 1 adds one record and sets it. Any error returns false.
 */
public final boolean writeRecord(RecordStore store, int index, byte[] data) {
	try {
		if (store.getNumRecords() < index) while (store.addRecord(null, 0, 0) < index) { }
		store.setRecord(index, data, 0, data.length);
		return true;
	} catch (Exception e) { return false; }
}

/**
 * Stores one byte per flag, 1 for true.
 */
public final boolean writeFlags(RecordStore store, int index, boolean[] flags) {
	byte[] data = new byte[flags.length];
	for (int i = 0; i < flags.length; i++) data[i] = flags[i] ? (byte) 1 : (byte) 0;
	return writeRecord(store, index, data);
}

/**
 * Stores four bytes per int, low byte first, so 201000 (0x31128) is stored as 0x28, 0x11, 0x03,
 * 0x00.
 */
public final boolean writeInts(RecordStore store, int index, int[] values) {
	byte[] data = new byte[values.length * 4];
	int pos = 0;
	for (int i = 0; i < values.length; i++) {
		data[pos++] = (byte) (values[i] & 0xff);
		data[pos++] = (byte) (values[i] >> 8 & 0xff);
		data[pos++] = (byte) (values[i] >> 16 & 0xff);
		data[pos++] = (byte) (values[i] >> 24 & 0xff);
	}
	return writeRecord(store, index, data);
}

/**
 * Any byte other than 1 reads as false.
 */
public final boolean[] readFlags(RecordStore store, int index) {
	byte[] data;
	if ((data = readRecord(store, index)) == null) return null;
	boolean[] flags = new boolean[data.length];
	for (int i = 0; i < data.length; i++) flags[i] = (data[i] == 1);
	return flags;
}

/**
 * Rebuilds little-endian ints. Trailing bytes past a multiple of four are ignored.
 */
public final int[] readInts(RecordStore store, int index) {
	byte[] data;
	if ((data = readRecord(store, index)) == null) return null;
	int[] values = new int[data.length / 4];
	int pos = 0;
	for (int i = 0; i < data.length / 4; i++) values[i] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 24;
	return values;
}

/**
 * Opens the store without creating it, to test whether a save exists.
 */
private boolean saveExists() {
	RecordStore store = null;
	try { (store = RecordStore.openRecordStore(saveStoreName, false)).closeRecordStore(); return true; }
	catch (RecordStoreNotFoundException e) { return false; }
	catch (Exception e) { return false; }
}

/**
 * Reads the records in the layout saveGame writes. Errors are swallowed, so fields read before a
 * failure keep their new values and later ones keep their old values.
 */
private void loadGame() {
	RecordStore store = null;
	try {
		store = RecordStore.openRecordStore(saveStoreName, false);
		unlockedCars = readFlags(store, 1);
		tracksUnlocked = readFlags(store, 2);
		modesUnlocked = readFlags(store, 3);
		rowsUnlocked = readFlags(store, 4);
		// The header record has six ints in the order saveGame writes them: won flag, control scheme,
		// sound, level row, step index, language.
		int[] header = readInts(store, 5);
		lastWon = (header[0] == 1);
		controlScheme = (byte) header[1];
		soundOn = (byte) header[2];
		levelRow = header[3];
		stepIndex = header[4];
		languageIndex = header[5];
		bestTimes = readInts(store, 6);
		bestScores = readInts(store, 7);
		bestSpeeds = readInts(store, 8);
		store.closeRecordStore();
	} catch (Exception e) { }
	System.gc();
}

/**
 * Creates the store on first use and rewrites all eight records each time. Errors are swallowed.
 */
private void saveGame() {
	RecordStore store = null;
	try {
		store = RecordStore.openRecordStore(saveStoreName, true);
		// The record layout is 1 cars, 2 tracks, 3 modes, 4 rows, 5 header, 6 to 8 best values.
		// loadGame reads the same ids.
		writeFlags(store, 1, unlockedCars);
		writeFlags(store, 2, tracksUnlocked);
		writeFlags(store, 3, modesUnlocked);
		writeFlags(store, 4, rowsUnlocked);
		int[] header = new int[6];
		header[0] = lastWon ? 1 : 0;
		header[1] = controlScheme;
		header[2] = soundOn;
		header[3] = levelRow;
		header[4] = stepIndex;
		header[5] = languageIndex;
		writeInts(store, 5, header);
		writeInts(store, 6, bestTimes);
		writeInts(store, 7, bestScores);
		writeInts(store, 8, bestSpeeds);
		store.closeRecordStore();
	} catch (Exception e) { }
	System.gc();
}

/**
 * Copies the defaults into fresh arrays, so later unlocks never change the defaults. It then syncs
 * the menus and clears the current row.
 */
private void resetProgress() {
	unlockedCars = new boolean[defaultCars.length];
	tracksUnlocked = new boolean[defaultTracks.length];
	modesUnlocked = new boolean[defaultModes.length];
	rowsUnlocked = new boolean[defaultRows.length];
	lastWon = false;
	System.arraycopy(defaultCars, 0, unlockedCars, 0, defaultCars.length);
	System.arraycopy(defaultTracks, 0, tracksUnlocked, 0, defaultTracks.length);
	System.arraycopy(defaultModes, 0, modesUnlocked, 0, defaultModes.length);
	System.arraycopy(defaultRows, 0, rowsUnlocked, 0, defaultRows.length);
	// The best-value arrays are sized by trackCount, one per index used by updateBest.
	bestTimes = new int[trackCount];
	bestScores = new int[trackCount];
	bestSpeeds = new int[trackCount];
	System.arraycopy(defaultPrices, 0, bestTimes, 0, defaultPrices.length);
	System.arraycopy(defaultLimits, 0, bestScores, 0, defaultLimits.length);
	System.arraycopy(defaultTimes, 0, bestSpeeds, 0, defaultTimes.length);
	syncMenuUnlocks();
	setMenuRow(noneSelected);
}

/**
 * Reached through the key sequence. It sets every unlock flag and lastWon, syncs the menus and
 * saves.
 */
private void unlockAll() {
	for (int i = 0; i < unlockedCars.length; i++) unlockedCars[i] = true;
	for (int i = 0; i < tracksUnlocked.length; i++) tracksUnlocked[i] = true;
	for (int i = 0; i < modesUnlocked.length; i++) modesUnlocked[i] = true;
	for (int i = 0; i < rowsUnlocked.length; i++) rowsUnlocked[i] = true;
	lastWon = true;
	syncMenuUnlocks();
	setMenuRow(noneSelected);
	saveGame();
}

/**
 * Loads the splash art and the Menu1 image. Failures leave entries null.
 */
private void loadSplash() {
	try {
		if (splashImages[0] == null) splashImages[0] = Image.createImage("/Res/Logo.png");
		splashImages[1] = Image.createImage("/Res/splash.png");
		splashImages[2] = Image.createImage("/Res/gameloft_2004.png");
		menuImages[1] = Image.createImage("/Res/Menu1.png");
	} catch (Exception e) { }
}

/**
 * Reloads the menu art released for the race and rebuilds carRoster. It then opens the main menu
 * with the cursor, highlight pulse and stack reset.
 */
private void loadMenuAssets() {
	try {
		loadMenuImages();
		for (int i = 0; i < 5; i++) logoImages[i] = Image.createImage("/Res/logo_" + CarRoster.carNames[i] + ".png");
		flagImage = Image.createImage("/Res/flag_car.png");
		for (int i = 0; i < 3; i++) itemImages[i] = Image.createImage("/Res/it0" + (i + 1) + ".png");
		lockImage = Image.createImage("/Res/lock.png");
		copImage = Image.createImage("/Res/copchase.png");
	} catch (Exception e) { }
	highlightAlpha = 112;
	highlightStep = -16;
	carRoster = new CarRoster(unlockedCars);
	state = 1;
	frameCounter = 0;
	fpsWindowStart = 0L;
	setCursorRange(0, -1, 0);
	syncMenuUnlocks();
	setFontAndColors(smallFont, 0, 1, 2);
	clearStack();
}

/**
 * Drops the menu background and Menu1 once a race scene exists. loadMenuImages loads them again
 * later.
 */
private void releaseSplash() {
	menuImages[0] = null;
	menuImages[1] = null;
	System.gc();
}

/**
 * Frees the menu art and the car roster before a race is built.
 */
private void releaseAssets() {
	for (int i = 0; i < 5; i++) logoImages[i] = null;
	for (int i = 0; i < 3; i++) itemImages[i] = null;
	flagImage = null;
	copImage = null;
	selectImage = null;
	backImage = null;
	if (carRoster != null) carRoster.release();
	carRoster = null;
	System.gc();
}

    /**
     * Waits while the loop is idle in phase 1, then paints the loading screen at once. If it had
     * to wait, it pauses 500 ms after painting.
     */
    public final void showProgress(int progress) {
        boolean flush = (phase == 1);
        while (phase == 1) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }

        loadProgress = progress;
        paintFrame(getGraphics());
        flushGraphics();
        if (flush) {
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }
        }
    }

/**
 * Runs once per tick before painting: it polls keys, finishes a race the scene has left, then
 * advances the current screen. An exception is printed and ends the tick.
 */
public final void updateFrame() {
	try {
		pollKeys();
		// A scene whose results menu was confirmed is disposed first. The deferred action from
		// enterScene then runs.
		if (scene != null && scene.menuSelected) {
			scene.dispose();
			scene = null;
			ResourceCache.sceneCache = null;
			ResourceCache.textureCache = null;
			handleAction(nextAction);
			System.gc();
		}
		// On the race screen, a quit choice of 4 returns to the menus and 5 ends the game. Any
		// other choice shows the info screen to race again.
		if (state == 7) {
			nowMillis = System.currentTimeMillis();
			frameCounter++;
			if (nowMillis - fpsWindowStart > 1000L) {
				fpsWindowStart = nowMillis;
				frameCounter = 0;
			}
			scene.update();
			if (scene.quitRequested) {
				int result = scene.menuIndex;
				scene.dispose();
				scene = null;
				ResourceCache.sceneCache = null;
				ResourceCache.textureCache = null;
				sceneImage = null;
				System.gc();
				if (result == 4) { loadMenuAssets(); return; }
				if (result == 5) { phase = 0; return; }
				loadMenuImages();
				if (inCareer) state = 58;
				else state = 6;
			}
		} else {
			// Screen 57 builds the race after the info screen was painted. The menu art and the
			// previous scene are freed first, input is locked for one tick, and the track is
			// passed as levelIndex + 1.
			if (state == 57) {
				releaseAssets();
				paintPending = false;
				if (scene != null) scene.dispose();
				scene = null;
				ResourceCache.sceneCache = null;
				ResourceCache.textureCache = null;
				System.gc();
				setKeyLock(1);
				scene = new RaceView(this, levelIndex + 1, carIndex, levelType, 3);
				scene.clearInput();
				sceneReady = false;
				state = 7;
				releaseSplash();
				return;
			}
			// The info screens wait here, while paintMenu draws them and switches to 57.
			if (state == 6 || state == 58) { loadMenuImages(); return; }
			// State -1 lasts one tick before logo screen 0.
			if (state == -1) { state = 0; return; }
			if (state == 0) {
				if (extendedMode) {
					// Cuts the language list, block 40, to its first two entries.
					for (int i = 0; i < menuLinks.length; i += 3) if (menuLinks[i] == 40) menuLinks[i + 2] = (short) (menuLinks[i + 1] + 1);
				}
				// On first run, animTick counts down the logo delay. Then the language comes from
				// the locale prefix, data loads and sound prompt 69 opens. An unknown locale shows
				// the language list first, with two 69 entries under it for the language choice to
				// pop.
				if (!saveExists()) {
					if (--animTick < 0) {
						languageIndex = 0;
						if (locale.startsWith("EN")) languageIndex = 0;
						else if (locale.startsWith("FR")) languageIndex = 1;
						else if (locale.startsWith("DE")) languageIndex = 2;
						else if (locale.startsWith("IT")) languageIndex = 3;
						else if (locale.startsWith("ES")) languageIndex = 4;
						else unknownLocale = true;
						animTick = 0;
						loadGameData();
						splashImages[0] = null;
						System.gc();
						state = 69;
						if (unknownLocale) {
							pushState((short) 69);
							pushState((short) 69);
							state = 40;
							setCursorRange(0, -1, languageIndex);
						}
					}
				} else {
					// loadGame runs first so languageIndex is known when loadGameData loads
					// strings. loadGameData then resets progress and reads the save again.
					loadGame();
					animTick = 0;
					loadGameData();
					playSound(9, 1);
					splashImages[1] = null;
					splashImages[2] = null;
					System.gc();
					state = 1;
					setCursorRange(0, -1, 0);
					syncMenuUnlocks();
					clearStack();
					pollKey(-1, true);
					setKeyLock(3);
				}
			} else if (state == 56) {
				// animTick drives the blinking prompt, and any key opens the main menu.
				animTick++;
				if (pollKey(-1, true)) {
					splashImages[1] = null;
					splashImages[2] = null;
					System.gc();
					state = 1;
					setCursorRange(0, -1, 0);
					syncMenuUnlocks();
					clearStack();
					pollKey(-1, true);
					setKeyLock(3);
				}
			} else if (state == 69) {
				// Key -7 picks cursor 1, which turns sound off. Key -6 or any other key picks
				// cursor 0.
				if (pollKey(0x20000, true)) { cursor = 1; handleCommand(); return; }
				if (!pollKey(0x10000, true) && !pollKey(-1, true)) return;
				cursor = 0;
				handleCommand();
			} else if (state == 67) {
				// Any key returns to the race.
				animTick++;
				if (pollKey(-1, true)) state = 7;
				if (pollKey(0x20, true)) state = 7;
			} else {
				if (state == 68) {
					animTick++;
					if (pollKey(0x4010, true)) previousColumn();
					else if (pollKey(0x8040, true)) nextColumn();
					if (pollKey(0x50020, true)) handleCommand();
					return;
				}
				if (state == 2) {
					// Keys -3 and 4 cycle the car one way, and -4 and 6 cycle it the other way.
					if (!pollKey(0x4000, true) && !pollKey(0x10, true)) {
						if (pollKey(0x8000, true) || pollKey(0x40, true)) carRoster.cycleSelection(true);
					} else carRoster.cycleSelection(false);
				} else if (state == 4) {
					if (pollKey(0x4010, true)) moveCursorPrev();
					else if (pollKey(0x8040, true)) moveCursorNext();
				} else {
					// Codes -1 and -3 and key 2 move the cursor back; codes -2 and -4 and key 8
					// move it forward.
					if (pollKey(0x5004, true)) moveCursorPrev();
					else if (pollKey(0xa100, true)) moveCursorNext();
				}
				// Confirm keys -5, -6 and 5 first dismiss the career intro. On the control screen
				// they step the scheme; elsewhere they run handleCommand.
				if (pollKey(0x50020, true)) {
					if (state == 21 && !introDone) {
						redrawNeeded = true;
						introDone = true;
						hudVisible = true;
						return;
					}
					if (state == 29) moveCursorNext();
					else handleCommand();
					return;
				}
				// Key -7 goes back, except on the main menu and while the career intro shows.
				if (pollKey(0x20000, true)) {
					if (introDone || state != 21) {
						if (state == 1 && !exitRequested) return;
						returnToPrevious();
					}
					return;
				}
				// A released -11 key dismisses the intro and goes back, except on the main menu.
				if (isKeyPressed(0x80000)) {
					if (!introDone && state == 21) {
						redrawNeeded = true;
						introDone = true;
						hudVisible = true;
					}
					if (state == 1 && !exitRequested) return;
					returnToPrevious();
				}
			}
		}
	} catch (Exception e) { e.printStackTrace(); }
}

/**
 * Races render through sceneImage, -1 paints nothing, and every other screen goes to paintMenu.
 * Nothing is drawn while idle in phase 1.
 */
public final void paintFrame(Graphics g) {
    try {
        switch (state) {
            case 7:
                if (phase != 1) {
                    if (sceneImage == null) {
                        sceneImage = Image.createImage(240, 240);
                    }
                    scene.render(g, sceneImage);
                }
                break;
            case -1:
                break;
            default:
                if (phase != 1) {
                    paintMenu(g);
                }
        }
    } catch (Exception e) { e.printStackTrace(); }
}

/**
 * Draws the screen in state. The narrow list screens 1, 21, 22 and 40 repaint only the highlighted
 * row unless redrawNeeded is set, relying on the off-screen buffer keeping the other rows.
 * Full-screen cases return early. List and detail screens end with the shared bottom bar, its
 * select and back images and the screen's title.
 */
public final void paintMenu(Graphics g) {
	int narrow = 0;
	if (state == 1 || state == 22 || state == 21 || state == 40) narrow = 1;
	g.setClip(0, 0, 240, 320);
	if (state != 0) {
		// Splash screen 56 blinks its prompt on a cycle of 4 ticks on and 4 off. Screen 69 shows
		// the sound question box.
		if (state == 56 || state == 69) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(splashImages[1], 0, 0, 20);
			g.fillRect(0, 0, 240, 27);
			g.drawImage(menuImages[1], 120, 5, 17);
			if (state == 56) {
				g.drawImage(splashImages[2], 0, 320, 36);
				g.setColor(8663345);
				g.drawLine(0, 27, 240, 27);
				g.drawLine(0, 28, 240, 28);
				g.drawLine(0, 135 + screenOffset, 240, 135 + screenOffset);
				g.drawLine(0, 136 + screenOffset, 240, 136 + screenOffset);
				g.setColor(16743217);
				g.drawLine(0, 142 + screenOffset, 240, 142 + screenOffset);
				g.drawLine(0, 144 + screenOffset, 240, 144 + screenOffset);
				g.drawLine(0, 146 + screenOffset, 240, 146 + screenOffset);
				if ((animTick & 4) == 0) titleFont.drawStringId(g, 57, 120, 138 + screenOffset, 17);
			} else RaceView.drawMessageBox(g, Strings.getString(0, 113));
			return;
		}
		if (state == 57) {
			// After a hide, the whole loading screen is drawn again once. Otherwise only the bar
			// strip is cleared, keeping the info screen painted before it. The bar is loadProgress
			// * 240 / 100 pixels wide, which is 96 at 40 percent.
			if (paintPending) {
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				if (inCareer) drawTrackInfo(g);
				else drawCarInfo(g);
				paintPending = false;
			} else { g.setColor(0); g.fillRect(0, 304, 240, 16); }
			g.setColor(12045259);
			g.drawLine(0, 302, 240, 302);
			g.setColor(16711680);
			g.drawLine(0, 302, loadProgress * 240 / 100, 302);
			titleFont.setPalette(0);
			titleFont.drawStringId(g, 59, 2, 311, 6);
			return;
		}
		// The info screen is painted once and hands over to 57, whose update builds the race.
		if (state == 6) { drawCarInfo(g); state = 57; return; }
		if (state == 67) { drawBlankBar(g); return; }
		// While any row is still sliding, every row must be redrawn.
		for (int i = 0; i < animOffsets.length; i++) if (animOffsets[i][1] > 0) redrawNeeded = true;
		if (narrow == 0 || redrawNeeded) g.drawImage(menuImages[0], 0, 0, 20);
		if (state != 2 && state != 4 && state != 59 && state != 58 && state != 55 && state != 54) {
			if (narrow == 0 || redrawNeeded) g.drawImage(menuImages[1], 120, 5, 17);
		}
		if (state == 6 || state == 58 || state == 68) BannerView.drawAt(g, banner, 240, 61, 24);
		if (state == 58) { drawTrackInfo(g); state = 57; return; }
		if (state == 59) {
			if (menuImages[0] != null) g.drawImage(menuImages[0], 0, 0, 20);
			titleFont.drawMultilineId(g, 53, 120, 160, 3);
			g.setColor(0);
			g.fillRect(0, 298, 240, 22);
			g.setColor(12045259);
			g.drawLine(0, 298, 240, 298);
			if (selectImage != null) g.drawImage(selectImage, 0, 320, 36);
			return;
		}
		if (state == 68) { drawReward(g); return; }
		// Each paint moves sliding rows 18 pixels left until they reach 0.
		for (int i = 0; i < animOffsets.length; i++) {
			if (animOffsets[i][1] > 0) { animOffsets[i][1] -= 18; redrawNeeded = true; }
			if (animOffsets[i][1] < 0) animOffsets[i][1] = 0;
		}
		int rowY;
		switch (state) {
			case 1:  rowY = 102; break;
			case 20: rowY = 112; break;
			case 21: rowY = 98;  break;
			case 22: rowY = 98;  break;
			case 40: rowY = 98;  break;
			default: rowY = 0;   break;
		}
		int block = findMenuBlock(state);
		if (block >= 0 && state != 4) {
			for (int i = menuLinks[block + 1]; i <= menuLinks[block + 2]; i++) {
				int rowX = animOffsets[i - menuLinks[block + 1]][1];
				String label = menuText(menuNodes[i][0]);
				// The current row shows string 60 once it is past its first step. Row 2 with
				// stepIndex 4 does, since 3 < 4.
				if (state == 21 && levelRow == i - menuLinks[block + 1] && rowRange[levelRow][0] < stepIndex) label = Strings.getString(0, 60).toUpperCase();
				if (menuNodes[i][0] == 28) label = label + ": " + Strings.getString(0, 118 + soundOn).toUpperCase();
				int iconX;
				int textSize;
				if (state == 1) { iconX = itemX[i - menuLinks[block + 1]]; textSize = 24; }
				else { iconX = 120; textSize = 17; }
				if (state == 21 && !introDone) hudVisible = false;
				// On narrow screens the selected row's band is first redrawn from the background,
				// so the alpha fill does not build up on old pixels.
				if (i == menuLinks[block + 1] + cursor && hudVisible) {
					if (narrow != 0 && !redrawNeeded) { g.setClip(rowX, rowY - 2, 240, 28); g.drawImage(menuImages[0], 0, 0, 20); g.setClip(0, 0, 240, 320); }
					highlightAlpha += highlightStep;
					// The alpha reverses direction at 0 and at 112.
					if (highlightAlpha <= 0) highlightStep = 16; else if (highlightAlpha >= 112) highlightStep = -16;
					RaceView.fillRectRgb(g, highlightAlpha << 24, rowX, rowY + 2, 240, 25);
					g.setColor(0);
					g.drawLine(rowX, rowY + 1, 240, rowY + 1);
					g.setColor(13087385);
					g.drawLine(rowX, rowY + 25, 240, rowY + 25);
					menuFont.setPalette(selectedColor);
					menuFont.drawText(g, label, rowX + iconX, rowY + 4, textSize);
				} else {
					// On narrow screens, unselected rows keep last frame's pixels unless a redraw
					// is needed.
					if (narrow != 0 && !redrawNeeded) { rowY += 29; continue; }
					if (menuNodes[i][1] == 0) menuFont.setPalette(disabledColor);
					else {
						g.setColor(13087385);
						g.drawLine(rowX, rowY + 1, 240, rowY + 1);
						g.setColor(0);
						g.drawLine(rowX, rowY + 25, 240, rowY + 25);
						menuFont.setPalette(normalColor);
					}
					RaceView.fillRectRgb(g, 1879048192, rowX, rowY + 2, 240, 25);
					menuFont.drawText(g, label, rowX + iconX, rowY + 4, textSize);
				}
				rowY += 29;
			}
			redrawNeeded = false;
			if (state == 1) {
				BannerView.drawAt(g, banner, 240, 61, 24);
				g.setColor(0);
				g.fillRect(0, 298, 240, 22);
				g.setColor(12045259);
				g.drawLine(0, 298, 240, 298);
				g.drawImage(selectImage, 0, 320, 36);
				return;
			}
		} else if (state == 2) {
			g.setColor(16777215);
			carRoster.paint(g);
			// A locked car is dimmed and shows the lock image.
			if (!carRoster.isUnlocked(carRoster.selected)) { RaceView.fillRectRgb(g, -1610597830, 0, 70, 240, 131); g.drawImage(lockImage, 120, 135, 3); }
			RaceView.fillRectRgb(g, -1610597830, 0, 0, 240, 70);
			RaceView.fillRectRgb(g, -1610597830, 0, 42 + screenOffset, 240, 96);
			RaceView.fillRectRgb(g, -2130706433, 0, 37, 240, 1);
			RaceView.fillRectRgb(g, -2130706433, 0, 70, 240, 1);
			RaceView.fillRectRgb(g, -2130706433, 0, 41 + screenOffset, 240, 1);
			g.fillTriangle(3, 18, 6, 15, 6, 21);
			g.fillTriangle(237, 18, 234, 15, 234, 21);
			titleFont.setSpacing(0);
			if (extendedMode && hasExtendedSlots()) titleFont.setSpacing(-4);
			titleFont.drawText(g, carRoster.getSelectedLabel(), 120, 36, 33);
			titleFont.computeSpacing();
			bodyFont.drawStringId(g, CarRoster.countryNameIds[CarRoster.countryIndex[carRoster.selected]], 222, 45, 24);
			bodyFont.drawStringId(g, 35, 2, 42 + screenOffset, 20);
			bodyFont.drawStringId(g, 36, 2, 66 + screenOffset, 20);
			bodyFont.drawStringId(g, 37, 2, 90 + screenOffset, 20);
			bodyFont.drawStringId(g, 38, 2, 114 + screenOffset, 20);
			bodyFont.drawText(g, ":", 64 + xOffset, 42 + screenOffset, 20);
			bodyFont.drawText(g, ":", 64 + xOffset, 66 + screenOffset, 20);
			bodyFont.drawText(g, ":", 64 + xOffset, 90 + screenOffset, 20);
			bodyFont.drawText(g, ":", 64 + xOffset, 114 + screenOffset, 20);
			bodyFont.drawText(g, "V" + CarRoster.tuningTable[carRoster.selected][0] + "." + CarRoster.tuningTable[carRoster.selected][1] + Strings.getString(0, 39), 238, 42 + screenOffset, 24);
			bodyFont.drawText(g, "" + CarRoster.tuningTable[carRoster.selected][2] + Strings.getString(0, 41), 238, 66 + screenOffset, 24);
			// Column 3 holds hundredths, so 523 shows as 5"23.
			int seconds = CarRoster.tuningTable[carRoster.selected][3] / 100;
			bodyFont.drawText(g, "" + seconds + "\"" + (CarRoster.tuningTable[carRoster.selected][3] - seconds * 100), 238, 90 + screenOffset, 24);
			bodyFont.drawText(g, "" + CarRoster.tuningTable[carRoster.selected][4] + Strings.getString(0, 40), 238, 114 + screenOffset, 24);
			g.drawImage(logoImages[carRoster.selected], 2, 47, 20);
			// Flags are 14 by 10 cells in one strip, picked by the car's country index.
			g.drawRegion(flagImage, CarRoster.countryIndex[carRoster.selected] * 14, 0, 14, 10, 0, 238, 45, 24);
		}
		else if (state == 29) {
			g.setColor(16777215);
			bodyFont.setSpacing(-1);
			// The control scheme text is string 116 plus the cursor.
			bodyFont.drawMultiline(g, Strings.getString(0, 116 + cursor), 120, Layout.textY, 17);
			bodyFont.computeSpacing();
		}
		else if (state == 23) RaceView.drawMessageBox(g, Strings.getString(0, 110));
		else if (state == 30) RaceView.drawMessageBox(g, Strings.getString(0, 114));
		else if (state == 66) RaceView.drawMessageBox(g, Strings.getString(0, 115));
		if (state == 4) {
			RaceView.fillRectRgb(g, -1610597830, 0, 0, 240, 24);
			RaceView.fillRectRgb(g, -2130706433, 0, 25, 240, 1);
			RaceView.fillRectRgb(g, -1610597830, 0, 73 + screenOffset, 240, 73);
			RaceView.fillRectRgb(g, -2130706433, 0, 72 + screenOffset, 240, 1);
			g.setColor(16777215);
			g.fillTriangle(3, 13, 7, 9, 7, 16);
			g.fillTriangle(237, 13, 233, 9, 233, 16);
			short current = menuNodes[menuLinks[block + 1] + cursor][0];
			smallFont.drawText(g, menuText(current), 120, 3, 17);
			// The track index is the node id minus the block's first id, 41, and it picks the
			// levelStrings row.
			int index = current - menuNodes[menuLinks[block + 1]][0];
			int rowTop = 80 + screenOffset;
			bodyFont.drawText(g, Strings.getString(0, 128), 2, rowTop, 20);
			bodyFont.drawText(g, Strings.getString(0, 130), 2, rowTop + 29, 20);
			bodyFont.drawText(g, ":", 64 + xOffset, rowTop, 20);
			bodyFont.drawText(g, ":", 64 + xOffset, rowTop + 29, 20);
			bodyFont.drawText(g, Strings.getString(0, levelStrings[index][0]), 238, rowTop, 24);
			bodyFont.drawText(g, Strings.getString(0, levelStrings[index][2] + 131), 238, rowTop + 29, 24);
			int iconX = 49;
			for (int i = 0; i < 3; i++) {
				g.drawImage(itemImages[i], iconX + 1, 47, 20);
				// Tracks other than the selected one are dimmed, and a locked track gets a
				// different fill and frame colour.
				if (i != index) {
					if (!tracksUnlocked[i]) { RaceView.fillRectRgb(g, -1610597830, iconX + 1, 48, 40, 38); g.setColor(14906); }
					else { RaceView.fillRectRgb(g, Integer.MIN_VALUE, iconX + 1, 48, 40, 38); g.setColor(12303291); }
				} else g.setColor(16777215);
				g.drawRect(iconX, 47, 41, 39);
				iconX += 43;
			}
		}
		if (state == 54) drawVersion(g);
		if (state == 55) drawCredits(g);
		g.setColor(0);
		g.fillRect(0, 298, 240, 22);
		g.setColor(12045259);
		g.drawLine(0, 298, 240, 298);
		switch (state) {
			case 2:
				if (carRoster.isUnlocked(carRoster.selected)) g.drawImage(selectImage, 0, 320, 36);
				break;
			case 54: case 55: break;
			default: g.drawImage(selectImage, 0, 320, 36); break;
		}
		g.drawImage(backImage, 240, 320, 40);
		// Until the intro is dismissed, the career intro panel covers the row list.
		if (state == 21 && !introDone) {
			if (menuImages[0] != null && menuImages[1] != null) { g.drawImage(menuImages[0], 0, 0, 20); g.drawImage(menuImages[1], 120, 3, 17); }
			RaceView.drawPanel(g, -1608507360, 2, 37, 236, 256);
			bodyFont.setPalette(0);
			bodyFont.setSpacing(0);
			bodyFont.drawMultilineId(g, 7, 120, 165, 3);
			g.setColor(0);
			g.fillRect(0, 298, 240, 22);
			g.setColor(12045259);
			g.drawLine(0, 298, 240, 298);
			g.drawImage(selectImage, 0, 320, 36);
		}
		if (state != 55) {
			smallFont.setPalette(0);
			smallFont.drawText(g, menuText(state), 120, 300, 17);
		}
		return;
	}
	// Screen 0 shows the logo, and the loading bar only once the logo delay has run out and
	// loading has begun.
	g.setColor(0);
	g.fillRect(0, 0, 240, 320);
	if (splashImages[0] != null) g.drawImage(splashImages[0], 120, 160, 3);
	if (animTick != 0 || loadProgress == 0) return;
	g.setColor(12045259);
	g.drawLine(0, 302, 240, 302);
	g.setColor(16711680);
	g.drawLine(0, 302, loadProgress * 240 / 100, 302);
	titleFont.setPalette(0);
	titleFont.drawStringId(g, 59, 2, 311, 6);
}

/**
 * Ignores key events and key-state polling for lock ticks, and clears the held, pressed, repeat
 * and event state. The getKeyStates call drops bits latched before it.
 */
public final void setKeyLock(int lock) {
    try { this.getKeyStates(); } catch (Exception e) {}    
    keyLock = lock;
    keysHeld = 0;
    keysPressed = 0;
    keysPrev = 0;
    keysNow = 0;
    for (int i = 0; i < keyMap.length; i++) {
        keyMap[i][2] = 0;
        keyMap[i][3] = 0;
        keyMap[i][4] = 0;
        keyMap[i][5] = 0;
    }
}

    // Secuencia secreta de teclas que desbloquea todo el contenido.
    final void trackCombo(int key) {
        // The sequence is ignored during races.
        if (state == 7) {
            return;
        }
        // More than 2 seconds since the last matched key restarts the sequence.
        if (System.currentTimeMillis() - comboTime > 2000L && comboTime != 0L) {
            comboCount = 0;
            comboTime = 0L;
        }
        // Each key must match the next expected mask, and a wrong key restarts the count.
        if ((keyMaskOf(key) & comboKeys[comboCount]) != 0) {
            comboCount++;
            comboTime = System.currentTimeMillis();
            if (comboCount == comboKeys.length) {
                unlockAll();
                comboCount = 0;
                comboTime = 0L;
            }
        } else {
            comboCount = 0;
        }
    }

    /**
     * Maps key codes to GameCanvas key-state bits (UP 2, LEFT 4, RIGHT 32, DOWN 64, FIRE 256,
     * GAME_A to GAME_D 512 to 4096), so that a key event can clear that bit from keysBlocked.
     */
    public final int keyCodeToMask(int code) {
        switch (code) {
            case Canvas.KEY_NUM2:
            case -1:
                return 2;
            case Canvas.KEY_NUM4:
            case -3:
                return 4;
            case Canvas.KEY_NUM6:
            case -4:
                return 32;
            case Canvas.KEY_NUM8:
            case -2:
                return 64;
            case Canvas.KEY_NUM5:
            case -5:
                return 256;
            case Canvas.KEY_NUM7:
                return 512;
            case Canvas.KEY_NUM9:
                return 1024;
            case Canvas.KEY_STAR:
                return 2048;
            case Canvas.KEY_POUND:
                return 4096;
            default:
                return 0;
        }
    }

/**
 * Runs on the event thread. It records a press of a keyMap key into keysPressed under the canvas
 * lock and feeds the key sequence. Presses are ignored while locked, while idle and on the loading
 * and info screens.
 */
protected final void keyPressed(int code) {
	inputPending = true;
	redrawNeeded = true; 
	if (keysBlocked != 0) {
		// Any event for a key lifts its block. The mask keeps only GameCanvas key bits.
		keysBlocked &= ~keyCodeToMask(code);
		keysBlocked &= 0x1f66;
	}
	if (keyLock > 0) return;
	if (state == 57 || state == 6 || state == 58 || phase == 1) return;
	int index;
	if ((index = findKeyIndex(code)) < 0) return;
	keyMap[index][2] = 0;
	keyMap[index][3] = 0;
	keyMap[index][4] = 1;
	synchronized (this) { keysPressed |= keyMap[index][1]; }
	trackCombo(code);
	keyPressCount++;
}

/**
 * Counts repeats per key. Repeats never set pressed bits.
 */
protected final void keyRepeated(int code) {
	inputPending = true;
	redrawNeeded = true;
	if (phase == 1) return;
	if (keysBlocked != 0) {
		keysBlocked &= ~keyCodeToMask(code);
		keysBlocked &= 0x1f66;
	}
	if (keyLock > 0) return;
	keyRepeatCount++;
	int index;
	if ((index = findKeyIndex(code)) < 0) return;
	keyMap[index][2]++;
	keyMap[index][3] = 0;
}

/**
 * Records a release of a keyMap key into keysReleased under the canvas lock. Releases are ignored
 * while idle or locked.
 */
protected final void keyReleased(int code) {
	inputPending = true;
	redrawNeeded = true;
	if (phase == 1) return;
	if (keysBlocked != 0) {
		keysBlocked &= ~keyCodeToMask(code);
		keysBlocked &= 0x1f66;
	}
	if (keyLock > 0) return;
	// The -11 key exits only from the logo, the main menu, the sound prompt or the first language
	// pick.
	if (code == -11 && (state == 1 || state == 69 || (state == 40 && unknownLocale) || state == 0)) {
		exitRequested = true;
	}
	int index;
	if ((index = findKeyIndex(code)) < 0) return;
	keyMap[index][2] = 0;
	keyMap[index][3] = 0;
	keyMap[index][5] = 1;
	synchronized (this) { keysReleased |= keyMap[index][1]; }
	keyReleaseCount++;
}

    /**
     * Tests keys whose release updateKeys handled this tick.
     */
    public static final boolean isKeyPressed(int mask) {
        if ((mask & pressedKeys) != 0) {
            return true;
        }
        return false;
    }

/**
 * Runs once per tick on the loop thread: it counts down keyLock, merges the event bits, then reads
 * key states.
 */
public final void pollKeys() {
	if (phase == 1) return;
	if (keyLock > 0) keyLock--;
	// A key pressed and released within one tick stays held for this tick. Its release is carried
	// into keysReleased, so it is applied on the next poll. The key events' thread waits while
	// the bits are read and cleared.
	synchronized (this) {
		int both = keysPressed & keysReleased;
		keysHeld |= keysPressed | keysMask;
		keysHeld &= ~keysReleased;
		keysHeld |= both;
		keysPressed = 0;
		keysReleased = both;
	}
	updateKeys();
}

/**
 * Mask -1 reports whether any key is held, without consuming anything. Other masks test those bits
 * and, when consume is true, clear them, so a key acts once per press.
 */
public static final boolean pollKey(int mask, boolean consume) {
	boolean result;
	if (mask == -1) result = keysHeld != 0;
	else if ((result = (keysHeld & mask) != 0) && consume) keysHeld &= ~mask;
	return result;
}

private static int findKeyIndex(int code) {
	for (int i = 0; i < keyMap.length; i++) if (code == keyMap[i][0]) return i;
	return -1;
}

private static int keyMaskOf(int code) {
	int index;
	if ((index = findKeyIndex(code)) >= 0) return keyMap[index][1];
	return 0;
}

/**
 * Sends the race a press when the bit goes from 0 to 1 between ticks, and a release when it goes
 * from 1 to 0.
 */
private boolean dispatchKey(int mask, int key) {
	if ((keysNow & mask) != 0) {
		if ((keysPrev & mask) == 0) { scene.keyPressed(key); return true; }
	} else if ((keysPrev & mask) != 0) { scene.keyReleased(key); return true; }
	return false;
}

/**
 * Reads GameCanvas key states minus blocked bits, and in an unpaused race sends edge changes as
 * number keys. It then walks keyMap. During a race, keys marked lockable drop their event flags
 * because the key-state path already delivered them. Other keys forward their pending press and
 * release, and each handled release sets its bit in pressedKeys.
 */
private void updateKeys() {
	if (phase == 1) return;
	if (keyLock > 0) return;
	keysPrev = keysNow;
	keysNow = this.getKeyStates();
	keysNow &= ~keysBlocked;
	int sceneKeys = 0;
	if (scene != null && state == 7 && !scene.paused) {
		sceneKeys = 1;
		// With controlScheme 0 the 2 and 8 keys also reach the scene. Otherwise key 2 is not
		// forwarded.
		if (controlScheme == 0) {
			dispatchKey(4, Canvas.KEY_NUM4);
			dispatchKey(32, Canvas.KEY_NUM6);
			dispatchKey(256, Canvas.KEY_NUM5);
			dispatchKey(2, Canvas.KEY_NUM2);
			dispatchKey(64, Canvas.KEY_NUM8);
			dispatchKey(512, Canvas.KEY_NUM7);
			dispatchKey(1024, Canvas.KEY_NUM9);
		} else {
			dispatchKey(4, Canvas.KEY_NUM4);
			dispatchKey(32, Canvas.KEY_NUM6);
			dispatchKey(256, Canvas.KEY_NUM5);
			dispatchKey(512, Canvas.KEY_NUM7);
			dispatchKey(64, Canvas.KEY_NUM8);
			dispatchKey(1024, Canvas.KEY_NUM9);
		}
	}
	pressedKeys = 0;
	for (int i = 0; i < keyMap.length; i++) {
		if (sceneKeys != 0 && keyMap[i][6] > 0) {
			keyMap[i][5] = 0;
			keyMap[i][4] = 0;
		} else {
			boolean stillHeld = true;
			if (keyMap[i][4] > 0) {
				if (scene != null && state == 7) scene.keyPressed(scene.mapKeyCode(keyMap[i][0]));
				keyMap[i][4] = 0;
				stillHeld = false;
			}
			// When key 3 is pressed and released in one tick, its release waits for the next tick,
			// so the press and the release reach the race on separate ticks.
			if (keyMap[i][5] > 0 && (stillHeld || keyMap[i][0] != Canvas.KEY_NUM3)) {
				if (scene != null && state == 7) scene.keyReleased(scene.mapKeyCode(keyMap[i][0]));
				keyMap[i][5] = 0;
				keyMap[i][4] = 0;
				pressedKeys |= keyMap[i][1];
			}
		}
	}
}
    /**
     * Reads 12 sound entries into byte streams. playSound builds players from them lazily.
     */
    public static final void initSounds() {
        openLibrary("/Res/sounds", false);
        sounds = new Player[12];
        soundStreams = new ByteArrayInputStream[12];
        for (int i = 0; i < 12; i++) {
            try {
                byte[] data = readLibraryEntry(i, true);
                soundStreams[i] = new ByteArrayInputStream(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        closeLibrary();
    }
    /**
     * Index 0x7fff stops, closes and drops every player and rewinds its stream. Errors are
     * swallowed entry by entry. Any other index only stops that one player.
     */
    public static final void stopSound(int index) {
        if (index != 0x7fff) {
            if (isInvalidSound(index) || sounds == null || sounds[index] == null) {
                return;
            }
            try {
                sounds[index].stop();
                playingSound = -1;
            } catch (Exception e) {
            }
            return;
        }
        for (int i = 0; i < 12; i++) {
            try {
                sounds[i].stop();
                sounds[i].close();
                sounds[i] = null;
                soundStreams[i].reset();
                playingSound = -1;
            } catch (Exception e) {
            }
        }
    }

    private static boolean isInvalidSound(int index) {
        if (index >= 0 && index < 12) {
            return false;
        }
        return true;
    }

    /**
     * Stops the sound that is playing, builds a MIDI player from the rewound stream when none is
     * ready, then sets the loop count (-1 loops without end) and starts it.
     */
    public static final void playSound(int index, int loops) {
        if (soundOn == 0) {
            return;
        }
        if (isInvalidSound(index) || sounds == null || soundStreams[index] == null) {
            return;
        }
        try {
            stopSound(playingSound);
            // MicroEmulator closes a player that has played to its end; it is then made again.
            if (sounds[index] != null && sounds[index].getState() == Player.CLOSED) sounds[index] = null;
            if (sounds[index] == null) {
                soundStreams[index].reset();
                sounds[index] = Manager.createPlayer(soundStreams[index], "audio/midi");
                sounds[index].prefetch();
            }
            sounds[index].setLoopCount(loops);
            sounds[index].start();
            playingSound = index;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Player state of a sound, or -1 when sound is off or no player exists.
     */
    public static final int soundState(int index) {
        if (soundOn == 0) {
            return -1;
        }
        if (isInvalidSound(index) || sounds == null || sounds[index] == null) {
            return -1;
        }
        return sounds[index].getState();
    }

    // Lee una entrada de la librería abierta: desde memoria si se cargó, si no desde el recurso.
    private static byte[] readLibraryEntry(int index, boolean sliced) {
        // An entry runs from offsets[i] to offsets[i+1], so the last offset only closes the
        // previous entry and count - 1 entries are readable. An empty entry gives null.
        if (index < 0 || index >= libEntryCount - 1) {
            return null;
        }
        int length;
        if ((length = libOffsets[index + 1] - libOffsets[index]) == 0) {
            return null;
        }
        if (libData != null) {
            if (sliced) {
                byte[] copy = new byte[length];
                System.arraycopy(libData, index, copy, 0, length);
                return copy;
            }
            return libData[index];
        }
        byte[] data = null;
        try {
            // Without data in memory, the resource is reopened and its index is skipped. With 6
            // offsets the data starts 2 + 4 * 6 = 26 bytes in, and the entry offset is added to
            // that.
            InputStream resourceAsStream;
            (resourceAsStream = "a".getClass().getResourceAsStream(libraryPath)).skip(2 + 4 * libEntryCount + libOffsets[index]);
            data = new byte[length];
            resourceAsStream.read(data);
            resourceAsStream.close();
        } catch (Exception e) {
        }
        System.gc();
        return data;
    }
 
    /**
     * Reads the index: a 2-byte little-endian entry count, then that many 4-byte little-endian
     * offsets. With keepData, each entry's bytes are read in order into libData. Errors are
     * reported and give false.
     */
    private static boolean openLibrary(String path, boolean keepData) {
        closeLibrary();
        libraryPath = path;
        try {
            System.gc();
            InputStream resourceAsStream = "a".getClass().getResourceAsStream(path);
            System.gc();
            libEntryCount = resourceAsStream.read() & 0xFF;
            libEntryCount += (resourceAsStream.read() & 0xFF) << 8;
            libOffsets = new int[libEntryCount];
            for (int i = 0; i < libEntryCount; i++) {
                libOffsets[i] = resourceAsStream.read() & 0xFF;
                libOffsets[i] += (resourceAsStream.read() & 0xFF) << 8;
                libOffsets[i] += (resourceAsStream.read() & 0xFF) << 16;
                libOffsets[i] += (resourceAsStream.read() & 0xFF) << 24;
            }
            if (keepData) {
                libData = new byte[libEntryCount][];
                for (int i = 0; i < libEntryCount - 1; i++) {
                    int length;
                    if ((length = libOffsets[i + 1] - libOffsets[i]) > 0) {
                        libData[i] = new byte[length];
                        resourceAsStream.read(libData[i]);
                    }
                }
            }
            resourceAsStream.close();
            System.gc();
            return true;
        } catch (Exception e) {
            ErrorReporter.recordError(e, "Lib_Open(" + path + ")");
            return false;
        }
    }

    private static void closeLibrary() {
        libraryPath = null;
        libOffsets = null;
        libData = null;
        libEntryCount = 0;
        System.gc();
    }

    /**
     * Loads the string pair for languageIndex into table 0: entries 2 * index and 2 * index + 1,
     * so 4 and 5 for index 2. It does nothing while strings is set.
     */
    private static void loadStrings() {
        try {
            if (strings != null) {
                return;
            }
            strings = new Strings();
            System.gc();
            openLibrary("/Res/str_all", true);
            Strings.loadTable(0, readLibraryEntry(languageIndex << 1, false), readLibraryEntry((languageIndex << 1) + 1, false));
            closeLibrary();
            System.gc();
        } catch (Exception e) {
        }
    }
    /**
     * creditsText is loaded on the first paint of screen 55 and cleared each time that screen is
     * entered. versionText is built once and kept.
     */
    String creditsText = null;
    String versionText = null;
    private int versionHeight;
    /**
     * Reward column shown on screen 68: 1 track, 2 car, 3 mode. It keeps its value between reward
     * screens.
     */
    int menuColumn = 1;

    /**
     * Measures the credits once, then scrolls them up by scrollSpeed each frame. When scrollY
     * passes the text height plus 320, the text has left the top and the screen closes.
     */
    private void drawCredits(Graphics graphics) {
        if (this.creditsText == null) {
            this.creditsText = Strings.getString(0, 134);
            bodyFont.setSpacing(0);
            bodyFont.measureText(this.creditsText);
            this.creditsHeight = BitmapFont.textHeight + 320;
        }
        bodyFont.setSpacing(0);
        bodyFont.drawMultiline(graphics, this.creditsText, 120, 320 - scrollY, 17);
        bodyFont.computeSpacing();
        scrollY += scrollSpeed;
        if (scrollY > this.creditsHeight) {
            returnToPrevious();
        }
    }

    /**
     * On first use, puts the MIDlet-Version attribute in place of the %v marker, then scrolls the
     * text like the credits.
     */
    private void drawVersion(Graphics graphics) {
        if (this.versionText == null) {
            this.versionText = Strings.getString(0, 135);
            int marker = this.versionText.indexOf("%v");
            this.versionText = this.versionText.substring(0, marker) + StreetRacer.instance.getAppProperty("MIDlet-Version") + this.versionText.substring(marker + 2);
            bodyFont.setSpacing(-2);
            bodyFont.measureText(this.versionText);
            this.versionHeight = BitmapFont.textHeight + 320;
        }
        bodyFont.setSpacing(-2);
        bodyFont.drawMultiline(graphics, this.versionText, 120, 320 - scrollY, 17);
        bodyFont.computeSpacing();
        scrollY += scrollSpeed;
        if (scrollY > this.versionHeight) {
            returnToPrevious();
        }
    }

    /**
     * Shows the next career step: the track image, row name string 99 + levelRow, and the step
     * position (2/3 for stepIndex 4 in row 2). Below come the mode text and, while the next row is
     * still locked and this row rewards a car, a reward hint.
     */
    private void drawTrackInfo(Graphics g) {
        if (menuImages[0] != null && banner != null) {
            g.drawImage(menuImages[0], 0, 0, 20);
            BannerView.drawAt(g, banner, 240, 61, 24);
        }
        RaceView.drawPanel(g, -1608507360, 2, 49, 236, 88 + screenOffset);
        int firstRow = rowRange[levelRow][0];
        int lastRow = rowRange[levelRow][1];
        int position = stepIndex - firstRow + 1;
        int total = lastRow - firstRow + 1;
        Image image = null;
        try {
            image = Image.createImage("/Res/it0" + (this.stepTable[stepIndex][1] + 1) + ".png");
        } catch (Exception e) {
        }
        if (image != null) {
            g.drawImage(image, 2, 6, 20);
        }
        g.setColor(16777215);
        g.drawRect(2, 6, image.getWidth(), image.getHeight());
        smallFont.setPalette(1);
        smallFont.setSpacing(1);
        smallFont.drawMultiline(g, Strings.getString(0, 99 + levelRow), 140, 6 + image.getHeight() / 2, 3);
        titleFont.setPalette(1);
        titleFont.drawText(g, Strings.getString(0, 61) + position + "/" + total, 120, 34 + menuOffset, 17);
        String subtitle = itemSubtitle(this.stepTable[stepIndex][2]);
        bodyFont.setPalette(0);
        bodyFont.setSpacing(4);
        bodyFont.measureText(subtitle);
        // Centres the mode text in the panel: 49 + (88 + 160 + 23) / 2 = 184 with the default
        // screenOffset.
        int subtitleY = 49 + (88 + screenOffset + 23) / 2;
        int lineHeight = BitmapFont.textHeight;
        bodyFont.drawMultiline(g, subtitle, 120, subtitleY, 3);
        int rewardCar;
        if ((rewardCar = menuTable[levelRow][carColumn]) != -1 && !isNextRowUnlocked(levelRow)) {
            String hint = Strings.getString(0, 62) + ":\r\n" + Strings.getString(0, 15 + rewardCar);
            titleFont.setPalette(1);
            titleFont.drawMultiline(g, hint, 120, subtitleY + lineHeight / 2 + 6, 17);
        }
    }

    /**
     * Shows the race about to start outside career: the track image, string 63, the mode name and
     * the mode text.
     */
    private void drawCarInfo(Graphics graphics) {
        if (menuImages[0] != null && banner != null) {
            graphics.drawImage(menuImages[0], 0, 0, 20);
            BannerView.drawAt(graphics, banner, 240, 61, 24);
        }
        RaceView.drawPanel(graphics, -1608507360, 2, 45, 236, 70 + screenOffset);
        Image image = null;
        try {
            image = Image.createImage("/Res/it0" + (levelIndex + 1) + ".png");
        } catch (Exception e) {
        }
        if (image != null) {
            graphics.drawImage(image, 2, 2, 20);
        }
        graphics.setColor(16777215);
        graphics.drawRect(2, 2, image.getWidth(), image.getHeight());
        smallFont.setPalette(1);
        smallFont.drawMultiline(graphics, Strings.getString(0, 63).toUpperCase(), 140, 2 + image.getHeight() / 2, 3);
        titleFont.setPalette(1);
        titleFont.drawText(graphics, itemLabel(levelType), 120, 28 + menuOffset, 17);
        String subtitle = itemSubtitle(levelType);
        bodyFont.setPalette(0);
        bodyFont.setSpacing(4);
        // 45 + (70 + 160 + 33) / 2 = 176 with the default screenOffset.
        int subtitleY = 45 + (70 + screenOffset + 33) / 2;
        bodyFont.drawMultiline(graphics, subtitle, 120, subtitleY, 3);
    }

    /**
     * Clears the bottom strip and blinks string 58 on a cycle of 4 ticks on and 4 off.
     */
    private void drawBlankBar(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 304, 240, 16);
        if ((animTick & 4) != 0) {
            return;
        }
        titleFont.setPalette(0);
        titleFont.drawStringId(g, 58, 120, 312, 3);
    }

    /**
     * Steps to the next non-empty reward column of the row just completed (levelRow - 1), wrapping
     * from 3 to 1. That row must have at least one reward or the loop does not end.
     */
    final void nextColumn() {
        do {
            menuColumn++;
            if (menuColumn > 3) {
                menuColumn = 1;
            }
        } while (menuTable[levelRow - 1][menuColumn] == -1);
    }

    /**
     * Same walk as nextColumn, wrapping from 1 to 3.
     */
    final void previousColumn() {
        do {
            menuColumn--;
            if (menuColumn < 1) {
                menuColumn = 3;
            }
        } while (menuTable[levelRow - 1][menuColumn] == -1);
    }

    /**
     * Text for the shown reward: the track description, car name string 20 + car, or the mode
     * name.
     */
    final String currentLabel() {
        switch (menuColumn) {
            case 1:
                return itemDescription(menuTable[levelRow - 1][menuColumn]);
            case 2:
                return Strings.getString(0, 20 + menuTable[levelRow - 1][menuColumn]);
            case 3:
                return itemLabel(menuTable[levelRow - 1][menuColumn]);
            default:
                return Strings.getString(0, 8);
        }
    }

    /**
     * Icon for the shown reward column. Every mode reward uses copImage.
     */
    final Image currentIcon() {
        switch (menuColumn) {
            case 1:
                // Track ids start at 0x29, so subtracting gives the itemImages index.
                return itemImages[menuTable[levelRow - 1][menuColumn] - 0x29];
            case 2:
                return logoImages[menuTable[levelRow - 1][menuColumn]];
            case 3:
                return copImage;
            default:
                return null;
        }
    }

/**
 * Lays out the reward screen below the Menu1 image. It draws row title string 94 + levelRow - 1
 * and string 64. Arrows blink when the row has more than one reward. The reward icon and its text
 * follow.
 */
private void drawReward(Graphics g) {
	RaceView.fillRectRgb(g, -1610597830, 0, menuImages[1].getHeight() + 8, 240, 24);
	g.setColor(12045259);
	g.drawLine(0, menuImages[1].getHeight() + 8, 240, menuImages[1].getHeight() + 8);
	g.setColor(12045259);
	g.drawLine(0, menuImages[1].getHeight() + 8 + 30, 240, menuImages[1].getHeight() + 8 + 30);
	titleFont.setPalette(0);
	titleFont.drawStringId(g, 94 + levelRow - 1, 120, menuImages[1].getHeight() + 8 + 15, 3);
	RaceView.fillRectRgb(g, -1610597830, 0, menuImages[1].getHeight() + 8 + 30 + 30, 240, 120);
	g.setColor(12045259);
	g.drawLine(0, menuImages[1].getHeight() + 8 + 30 + 30, 240, menuImages[1].getHeight() + 8 + 30 + 30);
	g.setColor(12045259);
	g.drawLine(0, menuImages[1].getHeight() + 8 + 30 + 30 + 120, 240, menuImages[1].getHeight() + 8 + 30 + 30 + 120);
	titleFont.setPalette(0);
	titleFont.drawText(g, Strings.getString(0, 64) + ":", 120, menuImages[1].getHeight() + 8 + 30 + 30 + 7, 17);
	int textY = menuImages[1].getHeight() + 8 + 30 + 30 + 7;
	if ((animTick & 4) != 0 && countVisibleSlots(levelRow - 1) > 1) {
		g.setColor(16777215);
		int arrowY = textY + 40;
		g.fillTriangle(80, arrowY, 85, arrowY + 5, 85, arrowY - 5);
		g.fillTriangle(160, arrowY, 155, arrowY + 5, 155, arrowY - 5);
	}
	Image image;
	if ((image = currentIcon()) != null) g.drawImage(image, 120, textY + 40, 3);
	if (image != null) textY += 40 + image.getHeight() / 2 + 10;
	else textY += 70;
	titleFont.setPalette(0);
	titleFont.drawMultiline(g, currentLabel(), 120, textY, 17);
	g.setColor(0);
	g.fillRect(0, 298, 240, 22);
	g.setColor(12045259);
	g.drawLine(0, 298, 240, 298);
	g.drawImage(selectImage, 0, 320, 36);
	bodyFont.setPalette(0);
	bodyFont.drawStringId(g, 65, 0, 300, 24);
}
    /**
     * Returns value unchanged whenever 1000 * value fits in an int.
     */
    public static final int scale(int value) {
        return 1000 * value / 1000;
    }

    /**
     * True in extendedMode with a language other than 0. It tightens the car title spacing.
     */
    public static final boolean hasExtendedSlots() {
        if (extendedMode && languageIndex != 0) {
            return true;
        }
        return false;
    }
    /**
     * Reads key states five times to drop latched presses, then locks input for three ticks.
     */
    public final void flushKeys() {
    	try {
    		Thread.yield();
    		this.getKeyStates(); this.getKeyStates();
    		this.getKeyStates(); this.getKeyStates();
    		this.getKeyStates();
    		Thread.yield();
    	} catch (Exception e) {}
    	setKeyLock(3);
    }
     /**
      * Package accessors for the loop phase and the loop thread.
      */
     static final byte getPhase(GameScreen instance) {
         return instance.phase;
     }
     static final Thread getLoopThread() {
         return loopThread;
     }
}
