/*
 * Holds the game's shared state as static fields and draws the shared screen pieces: soft-key
 * labels, a scrolling text menu, a title bar, background bands and a sliding-stripe transition. It
 * also provides a cosine lookup that reads from a byte table. The static initializer fills fixed
 * lookup tables and starting values. Menus follow a fixed call order: initMenu allocates the item
 * arrays, addMenuItem fills them, selectPreviousItem/selectNextItem move the cursor and scroll window, and drawMenu
 * renders the result. Every drawing method reads frames from the sprites array, which starts with
 * 74 empty slots that must be filled before any draw call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, so every method here and any other class reads and writes the same
 * single copy.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Random random = new Random();
    public static long lastMusicStart;
    public static long frameTime;
    /**
     * Milliseconds compared in resumeState against the time from lastMusicStart to frameTime.
     */
    public static int timeLimit = 22000;
    static boolean urlRequested;
    /**
     * Source image for drawGround, which copies two regions of it: 213x320 at (0,0) and 320x213 at
     * (0,107).
     */
    public static Image image;
    public static Graphics bufferGraphics;
    public static Image backImage;
    public static Graphics gfx;
    // Point list and line end points for the wireframe screen
    public static short[] frameCoords;
    /**
     * Holds two end points, four shorts, per point of frameCoords: point i is joined to end points
     * 2i and 2i+1.
     */
    public static short[] lineSegments;
    /**
     * Fill colours for beams, indexed by a slot's colour variant 0..4; indices 5..9 are used on
     * the alternate blink frame of slots whose field 0 is 3.
     */
    public static int[] beamColors;
    /**
     * Indexed by slot direction 0..3; the value becomes the slot's base tip part in field 6, to
     * which the colour variant or 5 is added when drawing.
     */
    public static int[] gradientColors;
    public static int[] cloudSlots;
    /**
     * moveStep sets this to 1 on a hit and 2 on a miss, each time with a timer of 5.
     */
    public static int feedbackType;
    public static int currentPhase;
    /**
     * Entries 0 and 1 are read as tile layers: the byte at 4 + row * state[3] + col holds one
     * cell, -1 means empty, the high bit mirrors the frame and the low seven bits select it.
     */
    public static byte[][] frameData;
    // Cumulative spawn thresholds (0..100) for the five item types
    public static byte[] bytes;
    // Ring buffer of 10 spawned items, 5 ints each: [type, sprite slot, x, y, hit state]
    /**
     * Read in records of five ints, one record per value of cell%10, where the fifth int holds the
     * open/closed override that isItemHit tests.
     */
    public static int[] cellData;
    // Enemies, 5 ints each; [2] = x, [3] = y, [4] = hit state
    public static int[] enemies;
    public static int[] values;
    /**
     * One flag per entry value 0 to 4, set when a slot takes that value as its first entry and
     * cleared again by releaseSlot.
     */
    public static byte[] valueTaken;
    public static int mode2;
    public static int[] counterValues;
    /**
     * These final tables are assigned exactly once, in the static initializer below, and cannot be
     * replaced afterwards.
     */
    public static final int[] charWidths;
    public static final int[] cursorOffsets;
    public static final int[] bitMasks;
    public static boolean clickable;
    public static boolean gameOver;
    public static int score;
    /**
     * Slots used by the drawing code here: 1 for the title font, 4 for soft keys, 8 for menu
     * arrows and the transition marker, 12 for item-type icons, 13 for the title frame, 14 for the
     * background and 15 for cursor markers.
     */
    public static FrameTable[] sprites;
    /**
     * Entry 0 is read by cos as 91 big-endian 16-bit values, so it must hold at least 182 bytes.
     */
    public static byte[][] levelData;
    public static String[] labels;
    public static byte[][][] animData;
    /**
     * One int row per level, holding a triple per wave: start time compared against state[43],
     * direction 0..3, and a beam parameter that only adds a beam above 63.
     */
    public static int[][] intData;
    public static int stage;
    public static int currentLevel;
    public static boolean fastMode;
    public static boolean levelLoading;
    public static boolean paused;
    public static int comboCount;
    public static int extraCounter;
    public static boolean moving;
    public static boolean codeEntry;
    public static int counter;
    public static long lastTick;
    public static int menuIndex;
    public static int level;
    public static int[] counters;
    public static boolean tourWon;
    public static byte difficulty;
    public static int lapCount;
    public static int roundCount;
    public static String playerName;
    public static String statusText;
    public static int cursor;
    public static boolean levelDone;
    public static boolean keyHeld;
    public static int initStep;
    public static boolean ballKicked;
    public static boolean isNewGame;
    public static int mode;
    public static int level2;
    public static int ammo;
    public static int enemyCount;
    public static int bulletCount;
    public static final int[] scoreThresholds;
    public static int combo;
    public static byte defaultLevel;
    public static int levelTimer;
    public static int combo2;
    public static int healthPoints;
    public static int energy;
    public static int ticksPerFrame;
    public static int[] levelSpeeds;
    public static byte[] laneBytes;
    public static int[] targets;
    public static int[] enemyHp;
    public static byte[] terrain;
    public static int cameraX;
    public static int cameraY;
    public static boolean cameraLocked;
    public static int hudAlpha;
    public static int[] cursorFrames;
    public static int cursorX;
    public static int cursorY;
    /**
     * Frame indices into sprites[4] for the left and right soft-key labels; any negative value
     * hides that side. As int statics both start at 0, so frame 0 shows on both sides until
     * setSelection is called.
     */
    public static int leftSoftKey;
    public static int rightSoftKey;
    /**
     * Parallel arrays with one slot per menu item, indexed 0..menuItemCount-1 and sized by
     * initMenu.
     * Action code of each menu item, kept in step with labels2 and selected by menuIndex.
     */
    public static int[] menuActions;
    public static int[] menuItemTypes;
    // menu item labels, rebuilt by the menu code
    public static String[] menuLabels;
    public static int menuCursor;
    public static int menuItemCount;
    public static int menuVisibleRows;
    public static int menuScrollTop;
    /**
     * One past the index of the last item whose type is not 1, so the last selectable index is
     * menuLastSelectable - 1.
     */
    public static int menuLastSelectable;
    public static int menuColor;
    public static int menuSelectedColor;
    /**
     * Three stripe colours that drawTransition cycles through by row.
     */
    public static int[] bannerColors;
    public static int lineSpacing;
    public static int loadCount;
    /**
     * Transition progress from 0 to 20. drawScrollingBackground reads it but never changes it, so the
     * caller must advance it each frame.
     * Frame counter for screens 6 and 12: work is queued at 10 and the screen changes at 20.
     */
    public static int bgSlideStep;
    public static long lastSaveTime;
    public static byte levelIndex;
    /**
     * On screen 12 it holds the screen to restore when bgSlideStep reaches 20.
     */
    public static int wipeTargetScreen;
    public static int mpMax;
    public static int currentScreen;
    /**
     * Bonus time in milliseconds, counted down on screen 8. While nonzero, screen 8 is chosen over
     * 9.
     */
    public static int bonusMeter;
    public static int fadeLevel;
    public static int pauseTimer;
    public static int animFrame;
    public static int levelSelection;
    public static boolean hasDoubleJump;
    public static int activeSlot;
    public static int ammo2;
    public static int grenades;
    public static int keyCount;
    public static int gameType;
    public static byte difficultyCode;
    public static boolean needsMenuRedraw;
    public static boolean optionsOpen;
    public static boolean confirmingMainMenu;
    public static boolean confirmingExit;
    public static boolean fireHeld;
    public static boolean helpOpen;
    public static int messageId;
    public static boolean animating;
    public static boolean confirmPressed;
    public static short[] cameraPath;
    public static int[] levelScores;
    public static int[] levelTimes;
    public static Player[] audioPlayers;
    public static int currentPlayer;
    public static int lastPlayer;
    public static int lastTrack;
    public static boolean soundLoaded;
    public static String scrollText;
    public static int netState;
    /**
     * Total scroll length in pixels, the text height plus the lead-in.
     */
    public static int netRetries;
    /**
     * Scroll lead-in pixels, set by setScrollText.
     */
    public static int netTimeout;
    public static int netStatus;
    public static int loadProgress;
    public static int loadTotal;
    public static int scrollStart;
    public static int highestLevel;
    public static int[] scoreBuffer;
    /**
     * Break count saved with scoreBuffer for paintScrollText.
     */
    public static int bufferHead;
    public static int rateScale;
    public static int volumeLevel;
    public static boolean vibrationOn;
    public static int[] recordScores;
    public static byte[] recordGamesOpen;
    public static int[] bestTimes;
    public static int[] tourLevelScores;
    public static int[] bestScores;
    public static byte shopTab;
    public static byte shopPage;
    public static byte[] tourLevelStates;
    public static byte[] achievements;
    public static byte[] difficultiesOpen;
    public static byte music;
    public static byte selectedSlot;
    public static byte helpPage;
    public static int[] enemyRanks;
    public static int lineColor;
    public static int[][] stars;
    public static int bossPhase;
    public static byte[][] spawnAnimations;
    public static byte[] wakeAnimations;
    public static byte[] activeAnimations;
    public static byte[] hitAnimations;
    public static byte[] hitValues;
    public static byte[][] hitSounds;
    /**
     * Indexed by an entity's field 1 and field 3; drawSprites lifts that entity's marker by twice
     * the value.
     */
    public static byte[][] obstacleRadii;
    public static byte[] playerSizes;
    public static byte[] playerRadii;
    public static short[] cameraOffsets;
    public static byte[][] obstacleSpeeds;
    public static int[] particleColors;
    public static int particleCount;
    public static long playTime;
    public static long bestTime;
    public static long lastPauseTime;
    /**
     * While boosted, musicAlt picks track 11 over 4; updateDance picks again whenever it differs
     * from lastMusicAlt.
     */
    public static boolean musicAlt;
    public static boolean lastMusicAlt;
    public static long lastInputTime;
    /**
     * Time the pause menu opened, from currentTimeMillis despite the name.
     */
    public static long lastFrameNanos;
    public static long sleepTime;
    public static int inputX;
    public static int inputY;
    // Background tile rows, 5 shorts each: [unused here, base y, spacing, height, scroll speed]
    /**
     * With n = pathXs.length / 5 rows, sprite 59 uses frames 19 to 18+n for the rows, 19+n for the
     * white band row and 20+n for the far layer; sprite 58 uses 30+n for the player's alternate
     * frame and 31+n for enemies.
     */
    public static short[] pathXs;
    public static short[] pathYs;
    public static int goalCount;
    public static int ballOffset;
    public static int holdTimer;
    public static boolean cameraFollow;
    public static boolean finalPhase;
    public static boolean celebrating;
    static int spareFlag;
    public static final int[] blueShades;
    public static final int[] yellowShades;
    public static int fieldOffsetX;
    public static int fieldOffsetY;
    public static int gridSize;
    public static int rowCount;
    public static int columnCount;
    public static final boolean[] screenFlags;
    public static Graphics screenGraphics;
    public static int frameCount;
    public static long startTime;
    public static long currentTime;
    public static long lastFrameTime;
    public static long elapsedTime;
    public static long pausedTime;
    public static int keyState;
    public static int frameCounter;
    public static int nextScene;
    public static boolean sceneChanged;
    public static boolean sceneLoading;
    public static int sceneTimer;
    public static int sceneStep;
    public static int loadStep;
    public static int touchX;
    public static int touchY;
    public static boolean touchDown;
    public static boolean touchDragged;
    public static boolean touchReleased;
    public static int[] keyTimes;
    /**
     * Slot 0 marks the player's special as ready and slot 1 does the same for the opponent. Each
     * flag is cleared when its special is used.
     */
    public static boolean[] flagTable;
    public static int pointerX;
    public static int pointerY;
    public static int pointerDelta;
    public static boolean pointerActive;
    String frameStatus = "";
    /**
     * shakeY is added to every vertical position in drawTitle, so changing it moves the whole
     * title bar.
     */
    public static int shakeX;
    public static int shakeY;
    public static int frameRate;
    /**
     * One forward-only stream is shared by all reads; scrollPixels tracks how many bytes of the
     * current file have been consumed.
     */
    static DataInputStream dataStream;
    static String[] configNames;
    /**
     * Indexed by the file index in a record's third int, and used by loadRecord as that file's end
     * offset.
     */
    static int[] configValues;
    // four ints per record: type (low byte, 0x100 = loaded), stage mask,
    // file index (low 16 bits) with level mask above, offset in the file
    static int[] hitTimes;
    static int recordCount;
    /**
     * Set to -1 by resetLoadState, which forces loadRecord to reopen a file on the next load.
     */
    static int currentFileIndex;
    /**
     * 0 means the freeing pass is still to run; any other value is one more than the record index
     * where loading resumes.
     */
    static int loadPhase;
    static int scrollPixels;
    /**
     * maxScroll, hudPadding, bitmapIndex, animIndex and hudIconSize count records of types 0, 2,
     * 3, 4 and 5 seen so far in a walk. That count is each resource's slot in sprites, soundData,
     * levelData, animData and intData.
     */
    static int maxScroll;
    static int hudPadding;
    static int bitmapIndex;
    static int animIndex;
    static int hudIconSize;

    static {
        int[] stripeSpecs = {16719971, 0, 308, 320, 1, 16777215, 0, 309, 320, 1, 16628713, 0, 310, 38, 6, 16743340, 38, 310, 282,
                6, 16743340, 0, 316, 38, 1, 16719971, 38, 316, 282, 1, 16628713, 0, 317, 38, 1, 16719971, 38, 317, 282,
                1, 16743340, 0, 318, 38, 2, 16743340, 38, 318, 282, 2};
        frameCoords = new short[]{84, 170, 110, 167, 129, 175, 150, 177, 164, 209, 162, 230, 162, 267, 139, 286, 71, 282, 41, 283,
                35, 260, 36, 230, 40, 198, 55, 162};
        lineSegments = new short[]{37, 0, 49, 0, 112, 0, 119, 0, 194, 0, 212, 0, 239, 55, 239, 68, 239, 149, 239, 180, 239, 222,
                239, 229, 239, 302, 222, 319, 164, 319, 155, 319, 39, 319, 26, 319, 0, 311, 0, 304, 0, 271, 0, 266, 0,
                232, 0, 219, 0, 169, 0, 160, 0, 100, 0, 28};
        beamColors = new int[]{836390, 16711680, 16765440, 255, 16494429, 16777215, 16777215, 16777215, 16777215, 16777215};
        gradientColors = new int[]{25, 31, 13, 19};
        cloudSlots = new int[]{16388, 131328, 32784, 65600, 262176};
        feedbackType = -1;
        shortTable = new short[6][15];
        // values and bitMasks hold the same five numbers as cloudSlots, but each is a separate
        // array, so writing to one leaves the others unchanged.
        values = new int[]{16388, 131328, 32784, 65600, 262176};
        valueTaken = new byte[5];
        charWidths = new int[]{24, 25, 26, 27, 28, 29, 30};
        cursorOffsets = new int[]{0, 37, 74, 0, 0, 37, 0};
        int[] cursorFlags = {0, 1, 0, 1, 0, 1, 1};
        bitMasks = new int[]{16388, 131328, 32784, 65600, 262176};
        gameOver = false;
        // All 74 slots start as null and must be filled before any draw method in this class runs.
        sprites = new FrameTable[74];
        levelData = new byte[11][];
        soundData = new byte[18][];
        animData = new byte[28][][];
        intData = new int[9][];
        moving = true;
        codeEntry = false;
        counters = new int[]{1, 3, 4, 6};
        tourWon = false;
        levelDone = false;
        keyHeld = false;
        scoreThresholds = new int[]{200000, 250000, 300000, 350000, 400000, 500000};
        levelSpeeds = new int[]{3, 3, 3, 3, 4, 5};
        slotPosY = new int[]{10, 11, 5, 7, 9, 6, 8, 7, 5, 11, 9, 8, 6, 10, 11, 7, 8, 9, 6, 10, 5};
        laneBytes = new byte[]{1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5,
                6, 4, 5, 6, 4, 5, 6, 4, 5, 6, 7, 8, 9, 7, 8, 9, 7, 8, 9, 7, 8, 9, 7, 8, 9, 7, 8, 9, 7, 8, 9};
        targets = new int[]{2, 4, 2, 3, 3, 4, 3, 1};
        enemyHp = new int[]{5, 5, 5, 4};
        terrain = new byte[]{1, 2, 3, 2, 3, 4, 3, 4, 5, 4, 5, 6, 6, 7, 8, 7, 8, 9};
        cursorFrames = new int[]{2, 2, 1, 5, 3, 3, 4, 0, 0, 0, 3, 5, 1, 1, 4, 2, 3, 3, 5, 1, 3, 3, 0, 4};
        bannerColors = new int[]{16341080, 16777215, 5801416};
        lineSpacing = 83;
        loadCount = 3;
        short[] offsetPairs = {53, 0, -10, 0};
        cameraPath = new short[]{-160, 0, -80, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -53, 0, -106, 0, -213};
        levelScores = new int[]{0, 1500000, 2500000, 3500000, 4500000, 5000000};
        levelTimes = new int[]{5000, 25000, 50000, 100000, 150000, 200000};
        audioPlayers = new Player[18];
        currentPlayer = -1;
        lastPlayer = -1;
        lastTrack = -1;
        scoreBuffer = new int[150];
        rateScale = 1;
        volumeLevel = 1;
        starCount = 60;
        difficultyLevel = 2;
        spawnAnimations = new byte[][]{{1, 7, 15, 11, 19, 19, 23, 27}, {2, 0, 1}};
        wakeAnimations = new byte[]{1, 9, 17, 13, 21, 21, 25, 29};
        activeAnimations = new byte[]{1, 10, 18, 14, 22, 21, 25, 29};
        hitAnimations = new byte[]{1, 8, 16, 12, 20, 20, 24, 28};
        hitValues = new byte[]{99, 1, 2, 1, 2, 2, 1, 1};
        hitSounds = new byte[][]{{8, 8, 8, 8, 8, -1, 8, 8}, {8, 8, 8}};
        obstacleRadii = new byte[][]{{8, 14, 16, 14, 0, 0, 0, 0}, {45, 19, 21}};
        playerSizes = new byte[]{63, 90, 103};
        playerRadii = new byte[]{31, 40, 46};
        cameraOffsets = new short[]{100, 119, 129};
        obstacleSpeeds = new byte[][]{{0, 8, 2, 2, 1, 2, 2, 2}, {0, 0, 5}};
        musicAlt = false;
        lastMusicAlt = false;
        pathXs = new short[]{0, 0, 401, 216, 1, 2, 372, 327, 76, 5, 5, 820, 533, 102, 20, 4, 1109, 140, 140, 20};
        pathYs = new short[]{3};
        cameraFollow = true;
        finalPhase = false;
        celebrating = false;
        blueShades = new int[]{15597055, 14089215, 13367807, 12646655, 6156031, 6877183, 2807273, 9762047, 3859961, 1754585,
                3333617, 7598335, 5434879, 2280929, 11204351};
        yellowShades = new int[]{14414950, 13954881, 15332407, 15790627, 15918627, 15656544, 16508503, 16377792, 16377792,
                16579970, 16447908, 14744238, 15530888, 16702091, 16182179};
        gridSize = 7;
        screenFlags = new boolean[]{false, false, false, false, false, false, false, false, true, false, false, true};
        frameReady = false;
        cameraBounds = new int[]{1024, 8, 128, 128};
        comboDone = false;
        pendingCommand = -1;
        frameRate = 12;
        currentFileIndex = -1;
        loadPhase = 1;
    }

    /**
     * Only records the two frame indices; nothing is drawn until drawSoftKeys is called. Pass -1
     * to hide a side.
     */
    public static final void setSelection(int left, int right) {
        if (leftSoftKey == left && rightSoftKey == right) {
            return;
        }
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /**
     * Draws the left label at (60, 205) and the right label at (250, 205). A negative index skips
     * that side.
     */
    public static final void drawSoftKeys(Graphics graphics, boolean flag) {
        if (leftSoftKey > -1) {
            sprites[4].drawFrame(graphics, leftSoftKey, 60, 205, 0, 0, 0);
        }
        if (rightSoftKey > -1) {
            sprites[4].drawFrame(graphics, rightSoftKey, 250, 205, 0, 0, 0);
        }
    }

    // Cosine lookup: dataTables[0] holds big-endian 16-bit values for 0..90 degrees.
    public static final int cos(int degrees) {
        // Java's % keeps the sign of the dividend, so a negative result is shifted up by 360. For
        // example, -30 % 360 = -30, which becomes 330. After this step angle is always in 0..359.
        int angle;
        if ((angle = degrees % 360) < 0) {
            angle += 360;
        }
        // First quadrant: entry i sits at bytes 2i and 2i+1, high byte first. The short cast keeps
        // a stored negative value negative.
        if (angle <= 90) {
            return (short) ((levelData[0][angle << 1] & 0xff) << 8 | levelData[0][(angle << 1) + 1] & 0xff);
        }
        // Shift binds more loosely than subtraction, so 180 - angle << 1 means (180 - angle) * 2.
        // Second quadrant uses cos(a) = -cos(180 - a); for example, 120 degrees returns the
        // negated entry 60.
        if (angle <= 180) {
            return -(short) ((levelData[0][180 - angle << 1] & 0xff) << 8 | levelData[0][(180 - angle << 1) + 1] & 0xff);
        }
        // Third quadrant uses cos(a) = -cos(a - 180); for example, 200 degrees returns the negated
        // entry 20.
        if (angle <= 270) {
            return -(short) ((levelData[0][angle - 180 << 1] & 0xff) << 8 | levelData[0][(angle - 180 << 1) + 1] & 0xff);
        }
        // Fourth quadrant uses cos(a) = cos(360 - a); for example, 300 degrees returns entry 60.
        return (short) ((levelData[0][360 - angle << 1] & 0xff) << 8 | levelData[0][(360 - angle << 1) + 1] & 0xff);
    }

    /**
     * Starts a fresh menu of at most 20 items; a 21st addMenuItem call throws
     * ArrayIndexOutOfBoundsException. The colour arguments come selected first, then normal.
     * Animations 398 and 397 are set up here because drawMenu uses them as the scroll arrows above
     * and below the list.
     */
    public static final void initMenu(int visibleRows, int selectedColor, int color) {
        clearMenu();
        menuActions = new int[20];
        menuItemTypes = new int[20];
        menuLabels = new String[20];
        menuCursor = 0;
        menuItemCount = 0;
        menuVisibleRows = visibleRows;
        menuScrollTop = 0;
        menuColor = color;
        menuSelectedColor = selectedColor;
        sprites[8].setAnimation(399, 0, true);
        sprites[8].setAnimation(398, 1, true);
        sprites[8].setAnimation(397, 2, true);
    }

    /**
     * After this runs, menuActions and menuItemTypes are null, so addMenuItem or drawMenu throw
     * NullPointerException until initMenu runs again. System.gc only asks the VM to collect.
     */
    public static final void clearMenu() {
        menuItemCount = 0;
        menuActions = null;
        menuItemTypes = null;
        menuActions = null;
        System.gc();
    }

    /**
     * An enabled item becomes type 0. A disabled item becomes type 2, which drawMenu marks with
     * frame 3 of sprites[12] beside the label.
     */
    public static final void addMenuItem(String label, int action, boolean enabled) {
        addMenuItem(label, action, enabled ? 0 : 2);
    }

    /**
     * Appends at menuItemCount with no bounds or null check, so initMenu must run first. Type 1
     * gets frame 0 of sprites[12] as its icon, and type 3 is drawn in colour 2 with an animated
     * icon.
     */
    public static final void addMenuItem(String label, int action, int type) {
        menuLabels[menuItemCount] = label;
        menuActions[menuItemCount] = action;
        menuItemTypes[menuItemCount] = type;
        menuItemCount++;
        // items of type 1 do not extend the selectable range
        if (type != 1) {
            // The value is the count after appending. For types 0, 0, 1 it ends at 2, so the
            // type-1 item at index 2 falls outside the selectable range used by menuUp.
            menuLastSelectable = menuItemCount;
        }
    }

    /**
     * Calls startPlayer(4) only when the current scene is 2; in any other scene a cursor move is
     * silent.
     */
    public static final void onMenuMove() {
        if (commandQueue[currentMenu] == 2) {
            startPlayer(4);
        }
    }

    /**
     * Cursor 0 wraps to the last selectable item, menuLastSelectable - 1: with 5 items of type 0
     * that is 4. Scrolling is only adjusted when the list is longer than its visible window.
     */
    public static final void selectPreviousItem() {
        onMenuMove();
        if (menuItemCount > 1) {
            menuCursor = menuCursor == 0 ? menuLastSelectable - 1 : menuCursor - 1;
            if (menuVisibleRows > 0 && menuVisibleRows < menuItemCount) {
                // Wrapping to the last selectable item puts it on the bottom row. With
                // menuLastSelectable 8 and 4 visible rows, top becomes 4 and rows 4..7 show.
                if (menuCursor == menuLastSelectable - 1) {
                    menuScrollTop = menuLastSelectable - menuVisibleRows;
                } else if (menuCursor < menuScrollTop + 1) {
                    menuScrollTop = menuCursor - 1;
                }
                // Cursor 0 would give top -1, so the window is clamped to start at row 0.
                if (menuScrollTop < 0) {
                    menuScrollTop = 0;
                }
            }
        }
    }

    /**
     * Moving past the last item wraps to 0 and resets the window to the top.
     */
    public static final void selectNextItem() {
        onMenuMove();
        if (menuItemCount > 1) {
            menuCursor = (menuCursor + 1) % menuItemCount;
            if (menuVisibleRows > 0 && menuVisibleRows < menuItemCount) {
                if (menuCursor == 0) {
                    menuScrollTop = 0;
                } else if (menuCursor > menuScrollTop + menuVisibleRows - 2) {
                    menuScrollTop = menuCursor - menuVisibleRows + 2;
                }
                // Clamps to the last full window. With 10 items and 4 visible rows, top never
                // exceeds 6.
                if (menuScrollTop > menuItemCount - menuVisibleRows) {
                    menuScrollTop = menuItemCount - menuVisibleRows;
                }
            }
        }
    }

    /**
     * The list is centred on (x, y) with rows spacing apart. The font colour is changed per item
     * and restored at the end, so callers keep their colour.
     */
    public static final void drawMenu(Graphics graphics, FrameTable font, int x, int y, int spacing) {
        int savedColor = font.palette;
        int rows = menuItemCount;
        if (menuVisibleRows > 0 && menuVisibleRows < menuItemCount) {
            rows = menuVisibleRows;
        }
        // Centres the rows vertically. With 3 rows and spacing 20, offsetY starts at -20, so items
        // land at y - 20, y and y + 20.
        int offsetY = -(rows - 1) * spacing / 2;
        for (int item = menuScrollTop; item < menuScrollTop + rows; item++) {
            if (item == menuCursor) {
                font.palette = menuSelectedColor;
            } else {
                font.palette = menuColor;
            }
            // Type 3 overrides both the selected and normal colours, so such items never show the
            // highlight colour.
            if (menuItemTypes[item] == 3) {
                font.palette = 2;
            }
            // The icon and marker positions below read FrameTable.textWidth after measureText runs
            // for this label, so they follow each label's width.
            font.measureText(menuLabels[item]);
            if (item == menuScrollTop + 2 && commandQueue[currentMenu] == 57) {
                font.drawText(graphics, menuLabels[item], x, y + offsetY, 3);
            } else {
                font.drawText(graphics, menuLabels[item], x, y + offsetY, 3);
            }
            // Each item-type icon sits right of the label, about half the label width plus 15 to
            // 20 pixels from x.
            if (menuItemTypes[item] == 2) {
                sprites[12].drawFrame(graphics, 3, x + FrameTable.textWidth / 2 + 15, y + offsetY + 3, 0, 0, 0);
            } else if (menuItemTypes[item] == 1) {
                sprites[12].drawFrame(graphics, 0, x + FrameTable.textWidth / 2 + 15, y + offsetY + 2, 0, 0, 0);
            } else if (menuItemTypes[item] == 3 && selectedSlot == 0) {
                sprites[12].drawAnimation(graphics, 396, x + FrameTable.textWidth / 2 + 20, y + offsetY + 4, 0, 0, 0);
                sprites[12].advanceAnimation(396, animating);
            }
            // Cursor markers flank the selected label, except in scene 73. The right marker is
            // left out in scene 59 for items of any type but 0. It is also left out for type 3
            // when selectedSlot is 0, because the animated icon sits at that spot.
            if (item == menuCursor && commandQueue[currentMenu] != 73) {
                sprites[15].drawFrame(graphics, 0, x - FrameTable.textWidth / 2 - 18, y + offsetY + 2, 0, 0, 0);
                if ((commandQueue[currentMenu] != 59 || menuItemTypes[item] == 0) && (menuItemTypes[item] != 3 || selectedSlot != 0)) {
                    sprites[15].drawFrame(graphics, 0, x + FrameTable.textWidth / 2 + 18, y + offsetY + 2, 0, 0, 0);
                }
            }
            offsetY += spacing;
        }
        // Scene 73 draws no arrows. Scenes 2 and 60 always draw both arrows. Every other scene
        // shows the up arrow only when rows are hidden above, and the down arrow only when rows
        // are hidden below.
        if (commandQueue[currentMenu] != 73) {
            if (commandQueue[currentMenu] != 2 && commandQueue[currentMenu] != 60) {
                if (menuScrollTop > 0) {
                    // The arrow is placed half a row beyond the outermost item, at y minus half
                    // the list's total height.
                    sprites[8].drawAnimation(graphics, 398, 160, y - rows * spacing / 2 - 0, 0, 0, 0);
                    sprites[8].advanceAnimation(398, animating);
                }
                if (menuScrollTop + rows < menuItemCount && menuScrollTop != -1) {
                    sprites[8].drawAnimation(graphics, 397, 160, y + rows * spacing / 2 + 0, 0, 0, 0);
                    sprites[8].advanceAnimation(397, animating);
                }
            } else {
                sprites[8].drawAnimation(graphics, 398, 160, y - rows * spacing / 2 - 0, 0, 0, 0);
                sprites[8].advanceAnimation(398, animating);
                sprites[8].drawAnimation(graphics, 397, 160, y + rows * spacing / 2 + 3, 0, 0, 0);
                sprites[8].advanceAnimation(397, animating);
            }
        }
        font.palette = savedColor;
    }

    /**
     * Title text is centred at x 160 inside a 200-wide box. Two sprites[15] markers are placed 24
     * pixels outside half of FrameTable.textWidth on either side, and everything shifts vertically
     * by shakeY.
     */
    public static final void drawTitle(Graphics graphics, String title) {
        sprites[13].drawFrame(graphics, 10, 0, 0 + shakeY, 0, 0, 0);
        sprites[1].palette = 1;
        sprites[1].drawTextBox(graphics, title, 160, 20 + shakeY, 200, -1, -1, 3, 0, true);
        sprites[15].drawFrame(graphics, 1, 160 - FrameTable.textWidth / 2 - 24, 20 + shakeY, 0, 0, 0);
        sprites[15].drawFrame(graphics, 1, 160 + FrameTable.textWidth / 2 + 24, 20 + shakeY, 0, 0, 0);
    }

    public static final void drawBackground(Graphics graphics) {
        sprites[14].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
    }

    /**
     * The full background is drawn through a clip, so only the band from top to top + height
     * changes, edged by 5-pixel black lines. Afterwards the clip is reset to a fixed 0, 0, 320,
     * 213, not to whatever clip the caller had set.
     */
    public static final void drawClippedPanel(Graphics graphics, int top, int height, boolean flag) {
        graphics.setClip(0, top, 320, height);
        drawBackground(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, top, 320, 5);
        graphics.fillRect(0, top + height - 5, 320, 5);
        graphics.setClip(0, 0, 320, 213);
    }

    // Stripes slide in alternately from left and right over 20 steps.
    public static final void drawScrollingBackground(Graphics graphics) {
        // Each step moves stripes 33 pixels; offset runs from 1 at step 0 to 628 at step 19. Even
        // rows move right from x = offset - 320 and odd rows move left from x = 320 - offset. They
        // cover the screen around steps 9 to 10, then slide off the far side.
        if (bgSlideStep >= 20) {
            return;
        }
        int row = 0;
        int offset = 1 + bgSlideStep * 33;
        // Stripes are 12 pixels tall at y = 0, 12, ... 204, which makes 18 rows. Colours repeat
        // every three rows, and the marker is passed the stripe's leading edge: offset for even
        // rows, 320 - offset for odd rows.
        for (int y = 0; y < 213; y += 12) {
            drawTransitionStripe(graphics, row % 3, (row & 1) == 0 ? offset - 320 : 320 - offset, y, 320, (row & 1) == 0 ? offset : 320 - offset);
            row++;
        }
    }

    /**
     * Fills one 12-pixel-high stripe and draws frame 2 of sprites[8] at markerX, 6 pixels below
     * the stripe top, which is half the stripe height.
     */
    public static final void drawTransitionStripe(Graphics graphics, int colorIndex, int x, int y, int width, int markerX) {
        graphics.setColor(bannerColors[colorIndex]);
        graphics.fillRect(x, y, width, 12);
        sprites[8].drawFrame(graphics, 2, markerX, y + 6, 0, 0, 0);
    }

/*
 * Drives the menu, pause and between-level screens of a 320-pixel-wide canvas, and owns its audio
 * players and scrolling text. updateOverlay runs per frame: it tests bits of keyState, moves
 * the integer currentScreen between screens, queues work through enqueueCommand and
 * hasPendingCommands, then clears the input fields so each press acts once. paintState draws
 * whatever currentScreen, pauseTimer and the menu flags were left as. All state is in static
 * fields shared by both. Music goes through playMusic and stopMusic, which track the one active
 * player in currentPlayer.
 */

	//-------------------------------------------------------------------------
	// Paint the current screen, chosen by `currentScreen`.
	//-------------------------------------------------------------------------
	public static final void paintState(Graphics g)
	{
		// Every screen draws inside a 320x213 clip, and font palette 0 is restored first so a
		// colour set by the last frame does not carry over.
		g.setClip(0, 0, 320, 213);
		sprites[1].palette = 0;
		switch(currentScreen)
		{
			default:
			break;

			case 10:
			{
				// Picks the banner label: 74 when no match was played, otherwise 72 when worldType
				// is 2 and 73 for any other world.
				int i = ballKicked ? (worldType != 2) ? 73 : 72 : 74;
				// 53 pixels per frame means j passes 160 only once pauseTimer reaches 4 (53*4=212,
				// clamped to 160). Until then flag stays false and nothing is drawn.
				int j = 53 * pauseTimer;
				boolean flag = false;
				if(j > 160)
				{
					j = 160;
					// blink once the banner has reached the centre
					flag = (pauseTimer % 4) < 2;
				}
				if(flag)
				{
					sprites[1].palette = ballKicked ? 1 : 0;
					sprites[1].drawWrappedText(g, labels[i], j, 106, 280, -1, -1, 3, 0, true);
				}
			}
			break;

			case 13:
			paintHeader(g);
			sprites[5].drawFrame(g, 2, 160, 145, 0, 0, 0);
			sprites[5].drawFrame(g, 3, 160, 145, 0, 0, 0);
			sprites[1].palette = 1;
			sprites[1].drawWrappedText(g, labels[messageId], 160, 145, 160, -1, -1, 3, 0, true);
			break;

			case 5:
			{
				paintHeader(g);
				int x;
				int y;
				// cameraPath holds x,y offset pairs. This screen reads the second half, two
				// entries further per frame. With a length of 40 it starts at index 20 and stops
				// advancing once index 38 is reached, then holds the last pair.
				if((cameraPath.length >> 1) + pauseTimer * 2 < cameraPath.length - 1)
				{
					x = 160 + cameraPath[(cameraPath.length >> 1) + pauseTimer * 2];
					y = 145 + cameraPath[(cameraPath.length >> 1) + pauseTimer * 2 + 1];
				}
				else
				{
					x = 160 + cameraPath[cameraPath.length - 2];
					y = 145 + cameraPath[cameraPath.length - 1];
				}
				// The two frames are mirrored about x 160. The text follows the mirrored one.
				sprites[5].drawFrame(g, 2, 320 - x, y, 0, 0, 0);
				sprites[5].drawFrame(g, 3, x, y, 0, 0, 0);
				sprites[1].palette = 1;
				sprites[1].drawWrappedText(g, labels[120], 320 - x, y, 280, -1, -1, 3, 0, true);
			}
			break;

			case 4:
			{
				paintHeader(g);
				int a = 160;
				int b = 145;
				// Reads pairs from the start of cameraPath while pauseTimer is below a quarter of
				// its length. With a length of 40, frames 0 to 9 read indices 0 to 19, then the
				// panel rests at the centre offset 160,145.
				if(pauseTimer < (cameraPath.length >> 2))
				{
					a += cameraPath[pauseTimer * 2];
					b += cameraPath[pauseTimer * 2 + 1];
				}
				sprites[5].drawFrame(g, 2, 320 - a, b, 0, 0, 0);
				sprites[5].drawFrame(g, 3, a, b, 0, 0, 0);
				sprites[1].palette = 1;
				sprites[1].drawWrappedText(g, labels[119], 320 - a, b, 280, -1, -1, 3, 0, true);
			}
			break;

			case 14:
			case 15:
			case 0:
			case 1:
			case 2:
			paintHeader(g);
			break;

			case 6:
			drawScrollingBackground(g);
			break;

			case 3:
			paintHeader(g);
			break;

			case 12:
			drawScrollingBackground(g);
			break;

			case 16:
			case 11:
			drawClippedPanel(g, 15, 180, redrawPending);
			// Only the gameType 3, worldType 0, combo 5 case shows label 442. Every other case
			// shows label 39 at a higher y.
			if(gameType == 3 && worldType == 0 && combo == 5)
			{
				sprites[1].drawWrappedText(g, labels[442], 160, 81, 320, -1, -1, 17, 0, true);
				drawMenu(g, sprites[1], 160, 135, 28);
			}
			else
			{
				sprites[1].drawWrappedText(g, labels[39], 160, 60, 320, -1, -1, 17, 0, true);
				drawMenu(g, sprites[1], 160, 135, 28);
			}
			break;

			case 17: // pause menu
			// previousScreen holds the screen that was up before pausing. When it was 6 or 12 the
			// scrolling background keeps being drawn behind the panel.
			if(previousScreen == 6 || previousScreen == 12)
				drawScrollingBackground(g);
			drawClippedPanel(g, 15, 180, redrawPending);
			// The helpOpen branch picks its heading and body text by levelSelection, offset by 5,
			// so levelSelection 5 reads labels 103 and 111.
			if(helpOpen)
			{
				sprites[1].drawString(g, "^1" + labels[103 + levelSelection - 5], 160, 70, 3);
				sprites[3].palette = 0;
				sprites[3].drawWrappedText(g, labels[111 + levelSelection - 5], 160, 125, 310, -1, -1, 3, 0, true);
				setSelection(-1, 1);
			}
			else if(confirmingRestart)
			{
				sprites[1].drawWrappedText(g, labels[40], 160, 60, 320, -1, -1, 17, 0, true);
				drawMenu(g, sprites[1], 160, 135, 28);
			}
			else if(confirmingMainMenu)
			{
				sprites[1].drawWrappedText(g, labels[38], 160, 60, 320, -1, -1, 17, 0, true);
				drawMenu(g, sprites[1], 160, 135, 28);
			}
			else if(confirmingExit)
			{
				sprites[1].drawWrappedText(g, labels[41], 160, 60, 320, -1, -1, 17, 0, true);
				drawMenu(g, sprites[1], 160, 135, 28);
			}
			else
			{
				drawMenu(g, sprites[1], 160, 103, 28);
			}
			break;
		}
		// Runs for every screen, including the default one that draws nothing else.
		drawSoftKeys(g, false);
	}

	//-------------------------------------------------------------------------
	// Advance the screen state machine by one frame and handle menu input.
	//   - flips `currentScreen` between screens
	//   - rebuilds menus via initMenu/addMenuItem
	//   - starts music and queues level loads
	//-------------------------------------------------------------------------
	public static final void updateOverlay()
	{
	    // Only while codeEntry is set: bit 0x800 starts a played match and bit 0x400 an unplayed
	    // one on screens 8, 9 and 10. startGame sets currentScreen to 10, so the second switch
	    // below already sees screen 10.
	    switch (currentScreen) {
	        case 8:
	        case 9:
	        case 10:
	            if (codeEntry && (keyState & 0x800) != 0) {
	                startGame(true);
	            } else {
	                if (!codeEntry || (keyState & 0x400) == 0) {
	                    break;
	                }
	                startGame(false);
	            }
	    }
		switch(currentScreen)
		{
			default:
			break;

			case 11:
			stopMusic();
			// Screen 11 is the two-item menu built when the screen-10 banner ends with worldType
			// 2.
			if((keyState & 0x20100) != 0)
			{
				selectNextItem();
			}
			else if((keyState & 0x4004) != 0)
			{
				selectPreviousItem();
			}
			else if((keyState & 0x41020) != 0)
			{
				switch(menuActions[menuCursor])
				{
					default:
					break;
					// Goes to screen 8 while bonus time remains, otherwise straight to 9.
					case 0:
					dispatchCommand(0);
					if(bonusMeter != 0)
						currentScreen = 8;
					else
						currentScreen = 9;
					setSelection(2, -1);
					break;

					case 1:
					{
						dispatchCommand(8);
						// Sets stage, levelLoading and currentLevel before queuing commands 0 and 72,
						// so they must be in place before hasPendingCommands runs the queue.
						stage = 1;
						levelLoading = false;
						currentLevel = levelIndex;
						enqueueCommand(0);
						enqueueCommand(72);
						hasPendingCommands();
					}
					break;
				}
				animating = false;
			}
			// Clearing keyState and the related counters after handling stops the same press from
			// acting again on the next frame.
			keysPressed = 0;
			keysHeld = 0;
			keyState = 0;
			heldKeys = 0;
			break;

			case 17: // pause menu
			if(currentPlayer != 4 && currentPlayer != -1 && currentPlayer != 4)
			{
				stopMusic();
			}
			// Any bit of 0x41020 activates the item under menuCursor. menuActions maps that item to
			// one of the action codes below.
			if((keyState & 0x41020) != 0)
			{
				switch(menuActions[menuCursor])
				{
					case 0:
					resumeState();
					break;

					case 1:
					// Actions 1, 6 and 9 each replace the menu with a two-item submenu. menuCursor
					// = 1 preselects its second entry. A flag records which submenu is open, so
					// the back key and paintState can find their way back.
					initMenu(-1, 1, 0);
					addMenuItem(labels[36], 12, true);
					addMenuItem(labels[37], 13, true);
					menuCursor = 1;
					confirmingRestart = true;
					break;

					case 2:
					initMenu(-1, 1, 0);
					// The option labels are chosen from the current setting. Actions 3 and 4
					// rewrite only the selected entry in menuLabels, so the menu is not rebuilt.
					addMenuItem(soundLoaded ? labels[29] : labels[30], 3, true);
					addMenuItem(vibrationOn ? labels[31] : labels[32], 4, true);
					optionsOpen = true;
					break;

					case 3: // toggle sound
					soundLoaded = !soundLoaded;
					// Playing music id 4 right after the toggle does nothing when sound was just
					// turned off, apart from recording the id in currentPlayer.
					playMusic(4, 0);
					menuLabels[menuCursor] = soundLoaded ? labels[29] : labels[30];
					break;

					case 4: // toggle vibration
					vibrationOn = !vibrationOn;
					vibrate(500);
					// Only the vibration toggle calls saveToStore here. The sound toggle changes
					// soundLoaded without it.
					saveToStore();
					menuLabels[menuCursor] = vibrationOn ? labels[31] : labels[32];
					break;

					case 5:
					if(!helpOpen)
					{
						helpOpen = true;
						// While helpOpen is set, paintState shows the help text and up/down
						// navigation below is blocked.
						setSelection(-1, 1);
						redrawPending = true;
					}
					break;

					case 6:
					initMenu(-1, 1, 0);
					addMenuItem(labels[36], 7, true);
					addMenuItem(labels[37], 8, true);
					menuCursor = 1;
					confirmingMainMenu = true;
					break;

					case 7:
					{
						bonusMeter = 0;
						// Resets the bonus and queues commands 0 and 2, with stage, levelLoading and
						// currentLevel set first as the queued work reads them.
						if(tourWon) tourWon = false;
						stage = 1;
						levelLoading = false;
						currentLevel = levelIndex;
						enqueueCommand(0);
						enqueueCommand(2);
						hasPendingCommands();
						animating = false;
					}
					break;

					case 8:
					confirmingMainMenu = false;
					// Setting needsMenuRedraw rebuilds the top pause menu at the end of this
					// method and clears every submenu flag.
					needsMenuRedraw = true;
					break;

					case 9:
					initMenu(-1, 1, 0);
					addMenuItem(labels[36], 10, true);
					addMenuItem(labels[37], 11, true);
					menuCursor = 1;
					confirmingExit = true;
					break;

					case 10:
					// Flips only bit 0 of runFlags and leaves the submenu open.
					runFlags ^= 1;
					break;

					case 11:
					confirmingExit = false;
					needsMenuRedraw = true;
					break;

					case 12:
					dispatchCommand(0);
					if(bonusMeter != 0)
						currentScreen = 8;
					else
						currentScreen = 9;
					animating = false;
					confirmingRestart = false;
					setSelection(2, -1);
					break;

					case 13:
					confirmingRestart = false;
					needsMenuRedraw = true;
					break;
				}
			}
			else if((keyState & 0x2000) != 0) // back out one menu level
			{
				// The back key unwinds one level in a fixed order: options list, network text, the
				// three confirmation submenus, and finally leaves the pause menu.
				if(optionsOpen)
				{
					optionsOpen = false;
					needsMenuRedraw = true;
				}
				else if(helpOpen)
				{
					helpOpen = false;
					needsMenuRedraw = true;
					setSelection(0, 1);
				}
				else if(confirmingRestart)
				{
					confirmingRestart = false;
					needsMenuRedraw = true;
				}
				else if(confirmingMainMenu)
				{
					confirmingMainMenu = false;
					needsMenuRedraw = true;
				}
				else if(confirmingExit)
				{
					confirmingExit = false;
					needsMenuRedraw = true;
				}
				else
				{
					resumeState();
				}
			}
			else if((keyState & 0x20100) != 0 && !helpOpen)
			{
				selectNextItem();
			}
			else if((keyState & 0x4004) != 0 && !helpOpen)
			{
				selectPreviousItem();
			}
			keysPressed = 0;
			keysHeld = 0;
			keyState = 0;
			heldKeys = 0;
			keysHeld = 0;
			keysPressed = 0;
			break;

			case 12:
			stopMusic();
			// bgSlideStep counts frames. Step 10 queues the work, and at 20 or later the screen
			// saved in wipeTargetScreen is restored.
			bgSlideStep++;
			if(bgSlideStep == 10)
			{
				bonusMeter = 0;
				// When isSaveAvailable is false and a match was played outside world 2, the next
				// stage is queued first. For example, levelSelection 5 gives stage 2, and world 1
				// adds one to levelIndex.
				if(!isSaveAvailable() && ballKicked && worldType != 2)
				{
					stage = 2 + levelSelection - 5;
					levelLoading = true;
					currentLevel = levelIndex + ((worldType != 0) ? 1 : 0);
					pendingAdvance = true;
					enqueueCommand(0);
				}
				enqueueCommand(51);
				hasPendingCommands();
				// Records the current screen, 12, before hasPendingCommands may change
				// currentScreen.
				wipeTargetScreen = currentScreen;
				setSelection(-1, -1);
			}
			else if(bgSlideStep >= 20)
			{
				currentScreen = wipeTargetScreen;
			}
			break;

			case 6:
			bgSlideStep++;
			// Same 10 and 20 frame schedule as screen 12. levelSelection itself is the queued
			// command, and the screen then goes to 8 or 9 by the remaining bonus.
			if(bgSlideStep == 10)
			{
				setSelection(-1, -1);
				enqueueCommand(levelSelection);
				hasPendingCommands();
			}
			else if(bgSlideStep >= 20)
			{
				if(bonusMeter != 0)
					currentScreen = 8;
				else
					currentScreen = 9;
			}
			break;

			case 7:
			setSelection(2, -1);
			currentScreen = 6;
			loadStartTime = System.currentTimeMillis();
			break;

			case 10:
			// The post-increment makes this true on the 33rd frame of the banner, when pauseTimer
			// was already 32.
			if(pauseTimer++ >= 32)
			{
				if(worldType == 2)
				{
					initMenu(-1, 1, 0);
					addMenuItem(labels[36], 0, true);
					addMenuItem(labels[37], 1, true);
					setSelection(0, -1);
					stopMusic();
					currentScreen = 11;
					animating = true;
				}
				else
				{
					dispatchCommand(8);
					if(worldType == 0)
					{
						// Only world 0 checks an unlock, passing combo and the selection offset by
						// 5.
						checkUnlock(combo, levelSelection - 5);
					}
					bgSlideStep = 0;
					currentScreen = 12;
					keysPressed = 0;
					keysHeld = 0;
					keyState = 0;
					heldKeys = 0;
				}
			}
			// lastSaveTime is refreshed here and below so screen 8 measures each frame's gap from
			// the previous frame.
			lastSaveTime = System.currentTimeMillis();
			break;

			case 9:
			lastSaveTime = System.currentTimeMillis();
			break;

			case 8:
			// count the bonus down by the elapsed milliseconds
			if(bonusMeter >= 0 && System.currentTimeMillis() - lastSaveTime < 500L)
			{
				bonusMeter -= (int)(System.currentTimeMillis() - lastSaveTime);
				if(bonusMeter < 0)
				{
					bonusMeter = 0;
					currentScreen = 9;
					keysPressed = 0;
					keysHeld = 0;
					keyState = 0;
					heldKeys = 0;
				}
			}
			break;
		}
		lastSaveTime = System.currentTimeMillis();
		// open the pause menu
		if((keyState & 0x1000) != 0 && currentScreen != 17 && currentScreen != 16 && (currentScreen != 12 || bgSlideStep != 10) && (currentScreen != 6 || bgSlideStep != 10) && currentScreen != 11 && currentScreen != 18 && (pendingCommand != 8 || state[29] == 0))
		{
			setSelection(0, 1);
			// previousScreen keeps the screen to return to, lastPlayer the interrupted music, and
			// lastFrameNanos the pause start. resumeState needs all three.
			previousScreen = currentScreen;
			currentScreen = 17;
			frameTime = frameStart;
			animating = true;
			needsMenuRedraw = true;
			redrawPending = true;
			lastPlayer = currentPlayer;
			stopMusic();
			lastFrameNanos = System.currentTimeMillis();
			keysPressed = 0;
			keysHeld = 0;
			keyState = 0;
			heldKeys = 0;
			frameRate = 12;
		}
		if(needsMenuRedraw)
		{
			initMenu(-1, 1, 0);
			addMenuItem(labels[27], 0, true);
			addMenuItem(labels[12], 2, true);
			addMenuItem(labels[14], 5, true);
			// The item for action 1 is offered only when commandQueue[currentMenu] is between 5
			// and 12 and the paused screen was not 6, 10 or 12.
			if(commandQueue[currentMenu] >= 5 && commandQueue[currentMenu] <= 12 && previousScreen != 10 && previousScreen != 12 && previousScreen != 6)
				addMenuItem(labels[34], 1, true);
			addMenuItem(labels[35], 6, true);
			addMenuItem(labels[16], 9, true);
			optionsOpen = false;
			helpOpen = false;
			confirmingRestart = false;
			confirmingMainMenu = false;
			confirmingExit = false;
			needsMenuRedraw =  false;
		}
	}

	public static final boolean isSaveAvailable()
	{
		// True only after a played match in world 0, or in world 1 at levelIndex 8.
		if(ballKicked && (worldType == 0 || worldType == 1 && levelIndex == 8))
		{
			return true;
		}
		return false;
	}

	// Restore the screen that was up before the pause menu, restart the
	// interrupted music and add the time spent paused to lastInputTime.
	public static final void resumeState()
	{
		setSelection(2, -1);
		// Players 5, 9, 10 and 13, and player 11 outside menu 10, restart with a loop count of -1,
		// which in MMAPI means repeating without end.
		if(lastPlayer == 5 || (lastPlayer == 11 && commandQueue[currentMenu] != 10) || lastPlayer == 13 || lastPlayer == 9 || lastPlayer == 10)
		{
			playMusic(lastPlayer, -1);
		}
		else if(lastPlayer == 11 && commandQueue[currentMenu] == 10)
		{
			// Player 11 in menu 10 restarts once only if less than timeLimit milliseconds (22000
			// by default) had passed from its start to the pause moment, saved in frameTime.
			if(frameTime - lastMusicStart < timeLimit)
				playMusic(lastPlayer, 1);
		}
		currentScreen = previousScreen;
		animating = false;
		// Shifting lastInputTime forward by the paused duration keeps pause time out of whatever
		// is measured from it.
		lastInputTime += System.currentTimeMillis() - lastFrameNanos;
		if(commandQueue[currentMenu] == 12)
			state[9] = (int)System.currentTimeMillis();
	}
	
	public static final void paintHeader(Graphics g)
	{
		// Header title is label 103 offset by menuIndex. The line below depends on worldType.
		drawTitle(g, labels[103 + menuIndex]);
		sprites[3].palette = 1;
		if(worldType == 0)
		{
			if(gameType != 3 || combo != 5)
				sprites[3].drawString(g, labels[56 + combo], 160, 40, 3);
			if(gameType == 3 && grenades == 6)
			{
				sprites[3].drawWrappedText(g, labels[436] + "|" + labels[437], 160, 50, 320, -1, -1, 3, 0, true);
			}else {
			    // Progress is shown one-based. For example, levelTimer 2 with levelSpeeds[combo] 4
			    // reads "3/5".
			    sprites[3].drawString(g, new StringBuffer().append(labels[87]).append("  ").append(levelTimer + 1).append("/").append(levelSpeeds[combo] + 1).toString(),
			                 160, 50, 3);
			    }
		}
		else if(worldType == 2)
		{
			sprites[1].drawString(g, labels[10], 160, 40, 3);
		}
		else if(worldType == 1)
		{
			if(grenades == 6 && menuIndex == 7)
			{
				sprites[3].drawWrappedText(g, labels[436] + "|" + labels[437], 160, 50, 320, -1, -1, 3, 0, true);
			}
			else
			{
				sprites[3].drawString(g, labels[46] + " " + (levelIndex + 1), 160, 36, 3);
				// The two frames of sprite 15 sit 18 pixels outside either end of the text width
				// held in FrameTable.textWidth, centred on x 160.
				sprites[15].drawFrame(g, 0, 160 - FrameTable.textWidth / 2 - 18, 40, 0, 0, 0);
				sprites[15].drawFrame(g, 0, 160 + FrameTable.textWidth / 2 + 18, 40, 0, 0, 0);
			}
		}
		sprites[3].palette = 0;
	}
	
	public static final void paintButtonBox(Graphics g, int x, int y)
	{
		g.setColor(0xf4f272);
		// The rectangle is 137x25 and spans x-68 to x+68 and y-12 to y+12 around the sprite frame.
		g.fillRect(x - 68, y - 12, 137, 25);
		sprites[72].drawFrame(g, 0, x, y, 0, 0, 0);
	}
	
	public static final void startGame(boolean playMatch)
	{
		// Resetting pauseTimer and entering screen 10 restarts the banner. ballKicked then picks
		// music 6 or 7 and the banner label.
		pauseTimer = 0;
		currentScreen = 10;
		ballKicked = playMatch;
		isNewGame =  !playMatch;
		stopMusic();
		playMusic((ballKicked ?  6 : 7), 0);
		// currentPlayer is set to -1 after playMusic. This drops the record of the started player,
		// so a later stopMusic will not stop it.
		currentPlayer = -1;
	}
	
	public static final void setLevelIndex(int n)
	{
		// Clamps n to 5..10, so animFrame is always 0..5. For example, 3 becomes 0 and 12 becomes
		// 5. It indexes levelTimes, levelScores, labels 146+ and sprite 13 frames 14+.
		if(n < 5)
			n = 5;
		else if(n > 10)
			n = 10;
		animFrame = n - 5;
	}
	
	public static final int getLevelBonus()
	{
		return levelTimes[animFrame];
	}
	
	public static final int getLevelScore()
	{
		return levelScores[animFrame];
	}
	//-------------------------------------------------------------------------
	// Text revealed letter by letter as initStep advances
	//-------------------------------------------------------------------------
	public static final void paintTypewriterText(Graphics g, int x, int y)
	{
	    int j = labels[145].length();
	    // One character appears per step after 45. At initStep 50 the first five characters show,
	    // and from 45 plus the length onward the whole label shows.
	    if (initStep > 45){
	        sprites[1].measureText(labels[145]);
	        sprites[1].drawString(g, (initStep < 45 + j ? labels[145].substring(0, initStep - 45): labels[145]), 160 - FrameTable.textWidth / 2, y - 13 + shakeY, 6);
	    }
	    if (initStep > 70){
	        // The shake starts only on the exact step 71, and shakeY then offsets every line drawn
	        // here.
	        if (initStep == 71){
	            setShake(0, 8);
	        }
	        sprites[13].drawFrame(g, 14 + animFrame, x + 70, y + 4 + shakeY, 0, 0, 0);
	    }
	    if (initStep > 85){
	        int i = labels[146 + animFrame].length();
	        sprites[1].measureText(labels[146 + animFrame]);
	        sprites[1].drawString(g, (initStep < 85 + i ?  labels[146 + animFrame].substring(0, initStep - 85) : labels[146 + animFrame]), 160 - FrameTable.textWidth / 2, y + 37 + shakeY, 6);
	    }
	}
	
	public static final void startLevel(int selection, byte level)
	{
		ballKicked = false;
		isNewGame = false;
		levelStarted = true;
		if(worldType == 0)
			levelIndex = defaultLevel;
		else
			levelIndex = level;
		if(worldType == 2)
			difficultyCode = 1;
		else
			difficultyCode = 3;
		// Selection 5 maps to stage 2. Commands 0 and 51 are queued with levelSelection stored
		// between them, then run by hasPendingCommands.
		stage = 2 + selection - 5;
		levelLoading = true;
		currentLevel = levelIndex;
		enqueueCommand(0);
		levelSelection = selection;
		enqueueCommand(51);
		hasPendingCommands();
	}
	//-------------------------------------------------------------------------
	// Audio lifecycle
	//-------------------------------------------------------------------------
	public static final void loadPlayers()
	{
		try
		{
			for(int i = 0; i < soundData.length; i++)
			{
				// Only slots with data and no player yet are created, so calling this again after
				// releasePlayers rebuilds just the freed slots.
				if(soundData[i] != null && audioPlayers[i] == null)
				{
					// The first four bytes are compared with two fixed signatures to pick the MIME
					// type. Any data matching neither is opened as audio/amr.
					if(soundData[i][0] == 77 && soundData[i][1] == 84 && soundData[i][2] == 104 && soundData[i][3] == 100)
						audioPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), "audio/midi"); // midi
					else if(soundData[i][0] == 82 && soundData[i][1] == 73 && soundData[i][2] == 70 && soundData[i][3] == 70)
						audioPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), "audio/x-wav"); // wav
					else
						audioPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), "audio/amr"); // amr
					// A failure to realize or prefetch is ignored here. playMusic realizes and
					// prefetches again before starting.
					try
					{
						audioPlayers[i].realize();
						audioPlayers[i].prefetch();
					}
					catch(Exception exception) { }
					// Collecting after each player keeps peak memory down while several are built
					// in a row.
					System.gc();
				}
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	// Releases every loaded audio player to free memory
	public static final void releasePlayers()
	{
		// Stopping first means the active player is stopped and rewound before its slot is nulled.
		stopMusic();
		if(audioPlayers != null)
		{
			for(int i = 0; i < audioPlayers.length; i++)
				if(audioPlayers[i] != null)
				{
					audioPlayers[i].deallocate();
					audioPlayers[i].close();
					// Nulling the slot is what lets loadPlayers recreate it later.
					audioPlayers[i] = null;
				}

		}
		System.gc();
	}

	public static final void startPlayer(int i)
	{
		// Starts the player without stopping the current music or updating currentPlayer. Errors,
		// including a missing slot, are swallowed.
		if(!soundLoaded || i < 0)
			return;
		try
		{
			audioPlayers[i].start();
		}
		catch(Exception _ex) { }
	}

	public static final void playMusic(int id, int loops)
	{
		if(id < 0)
			return;
		if(!soundLoaded)
		{
			// With sound off the id is still recorded, so the pause and resume logic knows which
			// music would be playing.
			currentPlayer = id;
			return;
		}
		stopMusic();
		currentPlayer = id;
		try
		{
			audioPlayers[id].realize();
			audioPlayers[id].prefetch();
			// A loops value of 0 leaves the player's loop count unchanged. MMAPI rejects
			// setLoopCount(0).
			if(loops != 0)
				audioPlayers[id].setLoopCount(loops); //repeat
			// While suspended is set the player is prepared but not started.
			if(suspended == false)
			{
				audioPlayers[id].start();
				// The start time of player 11 in menu 10 is what resumeState compares with
				// timeLimit.
				if(currentPlayer == 11 && commandQueue[currentMenu] == 10)
				{
					lastMusicStart = System.currentTimeMillis();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static final void stopMusic()
	{
		if(currentPlayer >= 0)
		{
			if(audioPlayers[currentPlayer] == null)
				return;
			try
			{
				// 400, 300 and 200 are the MMAPI Player states STARTED, PREFETCHED and REALIZED.
				// The player is stopped, rewound, then deallocated back to REALIZED, yielding once
				// if a state change has not shown yet.
				if(audioPlayers[currentPlayer].getState() == 400)
				{
					audioPlayers[currentPlayer].stop();
					if(audioPlayers[currentPlayer].getState() != 300)
						Thread.yield();
				}
				audioPlayers[currentPlayer].setMediaTime(0L);
				if(audioPlayers[currentPlayer].getState() == 300)
				{
					audioPlayers[currentPlayer].deallocate();
					if(audioPlayers[currentPlayer].getState() != 200)
						Thread.yield();
				}
				// currentPlayer becomes -1 whether or not stopping failed, except when its slot
				// was null, which returns early and keeps the id.
				currentPlayer = -1;
			}
			catch(Exception e)
			{
				currentPlayer = -1;
				e.printStackTrace();
			}
		}
	}

	//-------------------------------------------------------------------------
	// Scrolling text (with line-break buffer save/restore)
	//-------------------------------------------------------------------------
	public static final void setScrollText(String text, int width, int leadIn, int unused, int font)
	{
		scrollText = text;
		scrollWidth = width;
		netTimeout = leadIn;
		loadProgress = 0;
		// netStatus is the line step in pixels, and highestLevel is the number of lines drawn: the
		// lead-in measured in lines plus two.
		netStatus = sprites[font].lineHeight + sprites[font].getSpacing(0);
		highestLevel = netTimeout / netStatus + 2;
		// measuring pass: returns the text height and fills the line-break buffer
		netRetries = sprites[font].drawWrappedText(null, scrollText, 0, 0, scrollWidth, -1, -1, 20, 1, true) + netTimeout;
		bufferHead = FrameTable.breakCount;
		int ai1[] = FrameTable.breaks;
		// The break table is copied because FrameTable.breaks is shared by all text layout.
		// scoreBuffer must be at least as long as it.
		for(int i1 = 0; i1 < ai1.length; i1++)
			scoreBuffer[i1] = ai1[i1];

	}
	
	public static final boolean scrollText(int dir)
	{
		boolean flag =  false;
		// Moves by dir pixels and wraps past the end, returning true on each wrap. Moving below
		// zero clamps to 0.
		loadProgress += dir;
		if(loadProgress > netRetries)
		{
			loadProgress -= netRetries;
			flag =  true;
		}
		else if(loadProgress < 0)
		{
			loadProgress = 0;
		}
		if(loadProgress < netTimeout)
		{
			// During the lead-in all text is pushed down. With a lead-in of 100 and progress 50 it
			// starts 50 pixels lower.
			scrollStart = 0;
			loadTotal = netTimeout - loadProgress;
		}
		else
		{
			scrollStart = (loadProgress - netTimeout) / netStatus;
			loadTotal = ((loadProgress - netTimeout) / netStatus) * netStatus - loadProgress + netTimeout;
		}
		return flag;
	}

	public static final void paintScrollText(Graphics g, int x, int y, int font)
	{
		int i1 = FrameTable.breakCount;
		int ai1[] = FrameTable.breaks;
		// Swaps in the saved break table for this draw and restores the shared one afterwards, so
		// other text is not disturbed.
		FrameTable.breakCount = bufferHead;
		FrameTable.breaks = scoreBuffer;
		sprites[font].drawWrappedText(g, scrollText, x, y + loadTotal, scrollWidth, scrollStart, highestLevel, 17, 2, false);
		FrameTable.breakCount = i1;
		FrameTable.breaks = ai1;
	}
	//-------------------------------------------------------------------------
	// Memory / state housekeeping
	//-------------------------------------------------------------------------
	public static final void runGc()
	{
		System.gc();
	}

	public static final void initArrays()
	{
		// Each call allocates new zeroed arrays, dropping whatever the previous ones held.
		tourLevelStates = new byte[6];
		achievements = new byte[8];
		difficultiesOpen = new byte[3];
		recordScores = new int[4];
		recordGamesOpen = new byte[4];
		bestTimes = new int[18];
		tourLevelScores = new int[6];
		bestScores = new int[12];
	}

	public static short shortTable[][];
	public static byte soundData[][];

	public static boolean pendingAdvance;
	public static int worldType;

	public static boolean confirmingRestart;
	public static boolean levelStarted;

	public static int scrollWidth;
	/**
	 * Bit value 2 is set while paused and makes paint2 return before any dispatch. Bit value 1
	 * gates the category 2 and 3 dispatches in paint2.
	 * Bit 0 keeps run looping; bit 1 skips painting for a frame.
	 */
	public static int runFlags;
	/**
	 * Copied into frameTime when pausing.
	 */
	public static long frameStart;
	public static long loadStartTime;
	/**
	 * Head index of commandQueue, always kept in 0..7 by masking with 7; commandQueue[currentMenu]
	 * is the command whose handlers run each frame.
	 */
	public static int currentMenu;
	/**
	 * The current scene id is commandQueue[currentMenu]. Scene ids 2, 57, 59, 60 and 73 change how
	 * menus sound and draw.
	 */
	public static int commandQueue[];
	/**
	 * Mask of keys counted as newly pressed; cleared by clearStalePress after one frame.
	 */
	public static int keysPressed;
	/**
	 * Mask of keys currently held, built up by keyPressed and keyRepeated and reduced by releases.
	 */
	public static int keysHeld;
	public static int heldKeys;
	public static boolean redrawPending;
	public static int pendingCommand;
	public static int state[];
	/**
	 * True while paused; pauseGame and resumeGame each return at once if it already has the wanted
	 * value, so repeated calls do nothing.
	 */
	public static boolean suspended;

/*
 * Keeps the game's global state in static fields and provides helpers around it: saving player
 * progress, score bookkeeping, integer math and collision tests, and a few drawing routines.
 * Progress goes from the static fields through saveState into a 250-byte buffer, which saveToStore
 * writes as record 1 of the "FT_GL" record store; loadFromStore reads it back through loadState
 * or, when no valid record exists, seeds defaults with resetProgress. Each progress mutator ends
 * by calling saveToStore, so the stored record follows every change. The arrays tourLevelStates,
 * achievements, difficultiesOpen, recordScores, recordGamesOpen, bestTimes, tourLevelScores and bestScores must be allocated before
 * any of these run. The star routines share the stars array and expect setStars(true), then
 * moveStars and drawStars, then setStars(false).
 */
    /**
     * From here on, most fields are written by saveState; combo2, selectedIndex, targets, enemyHp,
     * activeSlot and grenades are not persisted and start fresh on each run.
     */
    public static int coinTotal;

    // writes the saved progress into the record buffer
    public static final void saveState(byte[] thebuffer2) {
	// The layout is fixed: bytes 0-6 hold single fields, 7-10 healthPoints, 11-16 tourLevelStates, 17-24
	// achievements, 25-27 difficultiesOpen, 28-43 recordScores, 44-47 recordGamesOpen, 48-119 bestTimes, 120-143 tourLevelScores,
	// 144-191 bestScores, 192-194 music and the shop bytes, and 195 coinTotal. That is 196 of the
	// 250 bytes; the rest stay zero. Ints are stored big-endian.
	int pos = 0;

	pos++;
	thebuffer2[pos - 1] = selectedSlot; // 0

	pos++;
	thebuffer2[pos - 1] = (byte) (vibrationOn ? 1 : 0); // 1

	pos++;
	thebuffer2[pos - 1] = helpPage; // 2

	pos++;
	thebuffer2[pos - 1] = difficulty; // 3

	pos++;
	thebuffer2[pos - 1] = (byte) keyCount; // 4

	pos++;
	thebuffer2[pos - 1] = (byte) gameType; // 5

	pos++;
	thebuffer2[pos - 1] = (byte) (hasDoubleJump ? 1 : 0); // 6

	pos++;
	thebuffer2[pos - 1] = (byte) ((healthPoints & 0xFF000000) >> 24); // 7
	pos++;
	thebuffer2[pos - 1] = (byte) ((healthPoints & 0x00FF0000) >> 16); // 8
	pos++;
	thebuffer2[pos - 1] = (byte) ((healthPoints & 0x0000FF00) >> 8); // 9
	pos++;
	thebuffer2[pos - 1] = (byte) (healthPoints & 0x000000FF); // 10

	for (int i = 0; i < 6; i++) {
	    pos++;
	    thebuffer2[pos - 1] = tourLevelStates[i];
	}

	for (int i = 0; i < 8; i++) {
	    pos++;
	    thebuffer2[pos - 1] = achievements[i];
	}

	for (int i = 0; i < 3; i++) {
	    pos++;
	    thebuffer2[pos - 1] = difficultiesOpen[i];
	}

	for (int i = 0; i < 4; i++) {
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((recordScores[i] & 0xFF000000) >> 24);
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((recordScores[i] & 0x00FF0000) >> 16);
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((recordScores[i] & 0x0000FF00) >> 8);
	    pos++;
	    thebuffer2[pos - 1] = (byte) (recordScores[i] & 0x000000FF);
	}

	for (int i = 0; i < 4; i++) {
	    pos++;
	    thebuffer2[pos - 1] = recordGamesOpen[i];
	}

	for (int i = 0; i < 18; i++) {
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((bestTimes[i] & 0xFF000000) >> 24);
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((bestTimes[i] & 0x00FF0000) >> 16);
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((bestTimes[i] & 0x0000FF00) >> 8);
	    pos++;
	    thebuffer2[pos - 1] = (byte) (bestTimes[i] & 0x000000FF);
	}

	for (int i = 0; i < 6; i++) {
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((tourLevelScores[i] & 0xFF000000) >> 24);
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((tourLevelScores[i] & 0x00FF0000) >> 16);
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((tourLevelScores[i] & 0x0000FF00) >> 8);
	    pos++;
	    thebuffer2[pos - 1] = (byte) (tourLevelScores[i] & 0x000000FF);
	}

	for (int i = 0; i < 12; i++) {
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((bestScores[i] & 0xFF000000) >> 24);
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((bestScores[i] & 0x00FF0000) >> 16);
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((bestScores[i] & 0x0000FF00) >> 8);
	    pos++;
	    thebuffer2[pos - 1] = (byte) (bestScores[i] & 0x000000FF);
	}

	pos++;
	thebuffer2[pos - 1] = music;
	pos++;
	thebuffer2[pos - 1] = shopTab;
	pos++;
	thebuffer2[pos - 1] = shopPage;
	// coinTotal is stored as one byte with no pos increment, so only values in -128..127 survive;
	// loadState sign-extends it back, which keeps -1 intact.
	thebuffer2[pos] = (byte) coinTotal;
    }

    // reads the saved progress back from the record buffer
    public static final void loadState(byte[] thebuffer2) {
	int pos = 0;

	pos++;
	selectedSlot = thebuffer2[pos - 1]; // 0
	pos++;
	// Any byte other than 1 reads as false, so a zero-filled buffer gives vibrationOn false.
	vibrationOn = thebuffer2[pos - 1] == 1; // 1
	pos++;
	helpPage = thebuffer2[pos - 1]; // 2
	pos++;
	difficulty = thebuffer2[pos - 1]; // 3
	pos++;
	keyCount = thebuffer2[pos - 1]; // 4
	pos++;
	gameType = thebuffer2[pos - 1]; // 5
	pos++;
	hasDoubleJump = thebuffer2[pos - 1] == 1; // 6

	// Read from fixed offsets rather than pos; pos is 7 here, and the += 4 that follows moves it
	// to 11, which keeps both indexings in step.
	healthPoints = (thebuffer2[7] & 255) << 24 | (thebuffer2[8] & 255) << 16 | (thebuffer2[9] & 255) << 8 | thebuffer2[10] & 255; // 7 .. 10
	pos += 4;

	for (int i = 0; i < 6; i++) {
	    tourLevelStates[i] = thebuffer2[pos++];
	}

	for (int i = 0; i < 8; i++) {
	    achievements[i] = thebuffer2[pos++];
	}

	for (int i = 0; i < 3; i++) {
	    difficultiesOpen[i] = thebuffer2[pos++];
	}

	for (int i = 0; i < 4; i++) {
	    recordScores[i] = (thebuffer2[pos] & 255) << 24 | (thebuffer2[pos + 1] & 255) << 16 | (thebuffer2[pos + 2] & 255) << 8 | thebuffer2[pos + 3] & 255;
	    pos += 4;
	}

	for (int i = 0; i < 4; i++) {
	    recordGamesOpen[i] = thebuffer2[pos++];
	}

	for (int i = 0; i < 18; i++) {
	    bestTimes[i] = (thebuffer2[pos] & 255) << 24 | (thebuffer2[pos + 1] & 255) << 16 | (thebuffer2[pos + 2] & 255) << 8 | thebuffer2[pos + 3] & 255;
	    pos += 4;
	}

	for (int i = 0; i < 6; i++) {
	    tourLevelScores[i] = (thebuffer2[pos] & 255) << 24 | (thebuffer2[pos + 1] & 255) << 16 | (thebuffer2[pos + 2] & 255) << 8 | thebuffer2[pos + 3] & 255;
	    pos += 4;
	}

	for (int i = 0; i < 12; i++) {
	    bestScores[i] = (thebuffer2[pos] & 255) << 24 | (thebuffer2[pos + 1] & 255) << 16 | (thebuffer2[pos + 2] & 255) << 8 | thebuffer2[pos + 3] & 255;
	    pos += 4;
	}

	pos++;
	music = thebuffer2[pos - 1];
	pos++;
	shopTab = thebuffer2[pos - 1];
	pos++;
	shopPage = thebuffer2[pos - 1];
	coinTotal = thebuffer2[pos];
    }

    public static final void resetProgress() {
	// Resets every persisted field except coinTotal, which loadFromStore sets just before calling
	// this, so saveToStore writes the chosen value with the defaults.
	vibrationOn = true;
	helpPage = 0;
	difficulty = 0;
	keyCount = -1;
	gameType = -1;
	hasDoubleJump = false;

	combo2 = 0;
	healthPoints = 0;

	for (int i = 0; i < 6; i++) {
	    // The cast stores -2, the marker that checkUnlock and anyAchievementPending test for; only
	    // entry 0 of tourLevelStates starts at 0.
	    tourLevelStates[i] = (byte) 0xFE;
	}

	tourLevelStates[0] = 0;

	for (int i = 0; i < 8; i++) {
	    achievements[i] = (byte) 0xFE;
	}

	for (int i = 0; i < 3; i++) {
	    difficultiesOpen[i] = 1;
	}

	recordScores[0] = 40;
	recordScores[1] = 1000;
	recordScores[2] = 70000;
	recordScores[3] = 10;

	for (int i = 0; i < 4; i++) {
	    recordGamesOpen[i] = 0;
	}

	for (int i = 0; i < 18; i++) {
	    bestTimes[i] = 0;
	}

	for (int i = 0; i < 6; i++) {
	    tourLevelScores[i] = 0;
	}

	for (int i = 0; i < 12; i++) {
	    bestScores[i] = 0;
	}

	music = 0;
	shopTab = 0;
	shopPage = 0;

	saveToStore();
    }

    public static final void resetTour() {
	// Resets only the run state (options, totals, tourLevelStates and tourLevelScores). Achievements, recordScores, recordGamesOpen,
	// bestTimes, bestScores, music and shop bytes are kept, as is hasDoubleJump.
	vibrationOn = true;
	helpPage = 0;
	difficulty = 0;
	keyCount = -1;
	gameType = -1;

	combo2 = 0;
	healthPoints = 0;

	for (int i = 0; i < 6; i++) {
	    tourLevelStates[i] = (byte) 0xFE;
	}

	tourLevelStates[0] = 0;

	for (int i = 0; i < 6; i++) {
	    tourLevelScores[i] = 0;
	}

	saveToStore();
    }

    public static final void finishLevel() {
	vibrationOn = true;

	// Rebuilds healthPoints from tourLevelScores first, so the score recorded is the sum of the level scores
	// and not a running value.
	recomputeTotal();
	// bestScores holds two entries per slot, so the index is activeSlot * 2, plus 1 when gameType
	// is -1. For example, activeSlot 3 with gameType -1 gives 7. The 12 entries cover slots 0..5.
	if (gameType == -1) {
	    raiseBestScore((activeSlot << 1) + 1, healthPoints);
	} else {
	    raiseBestScore((activeSlot << 1), healthPoints);
	}

	helpPage = 0;
	if (gameType == -1) {
	    // keyCount is cleared only for gameType -1; other game types keep it across levels.
	    keyCount = -1;
	}
	combo2 = 0;
	healthPoints = 0;

	for (int i = 0; i < 6; i++) {
	    tourLevelStates[i] = (byte) 0xFE;
	}

	tourLevelStates[0] = 0;

	for (int i = 0; i < 6; i++) {
	    tourLevelScores[i] = 0;
	}

	saveToStore();
    }

    public static final void checkUnlock(int num, int key2) {
	// An entry still at -2 becomes -3 when num matches targets[key2]; an entry at any other value
	// is left alone.
	if (achievements[key2] == -2) {
	    if (targets[key2] == num) {
		achievements[key2] = -3;
	    }
	}

	// Only keys 1, 3, 4 and 6 also feed recordGamesOpen, through recordSlot, and each slot flips from 0
	// to 1 at most once. saveToStore runs even when nothing changed.
	if (key2 == 1 || key2 == 3 || key2 == 4 || key2 == 6) {
	    if (recordGamesOpen[recordSlot(key2)] == 0) {
		if (enemyHp[recordSlot(key2)] == num) {
		    recordGamesOpen[recordSlot(key2)] = 1;
		}
	    }
	}

	saveToStore();
    }

    public static final boolean raiseHighScore(int num, int score) {
	// Higher is better: the value is replaced and saved only on a strict increase, so an equal
	// score returns false and writes nothing.
	if (score > recordScores[num]) {
	    recordScores[num] = score;
	    saveToStore();
	    return true;
	}

	return false;
    }

    public static final boolean anyUnlocked() {
	for (int i = 0; i < 4; i++) {
	    // True as soon as any of the four recordGamesOpen flags has been set, as checkUnlock does when it
	    // writes 1.
	    if (recordGamesOpen[i] >= 1) {
		return true;
	    }
	}

	return false;
    }

    // bestTimes is indexed as environment * 6 + num
    public static final boolean raiseBestTime(int num, int environment, int extra) {
	// With 18 entries, environment ranges 0..2 and num 0..5; for example, environment 2 with num 5
	// uses index 17. Only a larger value is kept and saved.
	if (extra > bestTimes[environment * 6 + num]) {
	    bestTimes[environment * 6 + num] = extra;
	    saveToStore();
	    return true;
	}

	return false;
    }

    public static final void addLevelScore(int nivel, int extra) {
	if (extra > tourLevelScores[nivel]) {
	    // healthPoints grows by the improvement only, so it stays equal to the sum of tourLevelScores. For
	    // example, if tourLevelScores[2] is 30 and extra is 50, healthPoints gains 20.
	    healthPoints += extra - tourLevelScores[nivel];
	    tourLevelScores[nivel] = extra;
	    saveToStore();
	}
    }

    public static final void recomputeTotal() // sums the per-level scores
    {
	healthPoints = 0;
	for (int i = 0; i < 6; i++) {
	    healthPoints += tourLevelScores[i];
	}
    }

    public static final void raiseBestScore(int num, int extra) {
	// Unlike the other raise methods, this does not save; finishLevel calls saveToStore
	// afterwards.
	if (extra > bestScores[num]) {
	    bestScores[num] = extra;
	}
    }

    public static final int getBestScore(int num) {
	return bestScores[num];
    }

    public static final boolean anyAchievementPending() {
	for (int i = 0; i < 8; i++) {
	    // True while any entry is -1 or higher, that is, neither the -2 reset marker nor the -3
	    // value that checkUnlock sets.
	    if (achievements[i] >= -1) {
		return true;
	    }
	}

	return false;
    }

    public static final void saveToStore() {
	// The size must match the length check in loadFromStore, or every load would fall back to
	// defaults.
	byte[] buffer = new byte[250];
	GameCanvas.saveState(buffer);

	try {
	    RecordStore store = RecordStore.openRecordStore("FT_GL", true);
	    // The first addRecord gets record ID 1, which is why later saves overwrite ID 1 and loads
	    // read it. If saving fails, the stack trace is printed and progress is simply not stored.
	    if (store.getNumRecords() == 0) {
		store.addRecord(buffer, 0, buffer.length);
	    } else {
		store.setRecord(1, buffer, 0, buffer.length);
	    }

	    store.closeRecordStore();
	} catch (Exception exception) {
	    exception.printStackTrace();
	}
    }

    public static final void loadFromStore() {
	boolean defaults = false;

	try {
	    RecordStore store = RecordStore.openRecordStore("FT_GL", true);
	    if (store.getNumRecords() == 0) {
		defaults = true;
	    } else {
		byte[] buffer = store.getRecord(1);
		// A record of any other length is treated as absent, and the defaults below overwrite it
		// on the next save.
		if (buffer.length != 250) {
		    defaults = true;
		} else {
		    loadState(buffer);
		}
	    }

	    store.closeRecordStore();
	} catch (Exception exception) {
	    exception.printStackTrace();
	}

	// If opening or reading the store throws, defaults stays false, so the fields keep their
	// current values and no reset happens.
	if (!defaults) {
	    return;
	}

	String langCode = null;
	try {
	    langCode = System.getProperty("microedition.locale");
	} catch (Exception exception) {
	}
	System.out.println("langCode: " + langCode);
	if (langCode != null) {
	    // Only the two-letter language prefix is compared, in either case. en gives 0, fr gives 1,
	    // es gives 2, and anything else, or no locale, gives -1.
	    langCode = langCode.substring(0, 2);
	}
	if (langCode == null) {
	    GameCanvas.coinTotal = -1;
	} else {
	    if (langCode.equals("EN") || langCode.equals("en")) {
		GameCanvas.coinTotal = 0;
	    } else if (langCode.equals("ES") || langCode.equals("es")) {
		GameCanvas.coinTotal = 2;
	    } else if (langCode.equals("FR") || langCode.equals("fr")) {
		GameCanvas.coinTotal = 1;
	    } else {
		GameCanvas.coinTotal = -1;
	    }
	}

	resetProgress();
    }

    // collision
    public static final boolean rectOverlaps(int aL, int aT, int aR, int aB, int bL, int bT, int bR, int bB) {
	// Edges are inclusive, so rectangles that only touch still count. For example, a = (0,0,10,10)
	// and b = (10,5,20,15) overlap because aR 10 >= bL 10.
	if (aB >= bT && aT <= bB && aL <= bR && aR >= bL) {
	    return true;
	}

	return false;
    }

    public static final int bitCount(long arregloBits) { // bit mask -> number of 1 bits
	int num = 0;

	while (arregloBits != 0) {
	    // Each pass removes one set bit; 0b1011 takes three passes and returns 3.
	    arregloBits &= arregloBits - 1; // clears the lowest set bit
	    num++;
	}

	return num;
    }

    public static final int randomBit(long arregloBits) { // bit mask -> position of a random bit turned on
	int num = -1;
	int bitCount;

	if ((bitCount = bitCount(arregloBits)) > 0) {
	    int found = -1;
	    // Picks which set bit to return, as a rank from 0 to bitCount - 1. The loop then scans
	    // from bit 0 and stops on the set bit with that rank. For mask 0b1010 and rank 1, it
	    // passes bit 1 and stops at bit 3, returning 3. An empty mask returns -1.
	    int target = (random.nextInt() & 0x7fffffff) % (bitCount - 1 - 0 + 1) + 0;
	    while (found < target) {
		if ((arregloBits & 1) == 1) {
		    found++;
		}

		arregloBits >>= 1;
		num++;
	    }
	}

	return num;
    }

    // integer square root (Newton's method from a table-based first guess)
    public static final int sqrtLong(long n) {
	if (n <= 0L) {
	    return 0;
	}

	long c = n;
	byte g = 0;
	// Each 4-bit shift adds 4 to g, leaving c as the top nibble of n. The first guess shifts n
	// right by half of g plus a 3-bit field picked from the packed constant by c.
	while (c > 15L) {
	    c >>= 4;
	    g = (byte) (g + 4);
	}

	long x = n >> (int) ((g + (4919131752702878224L >> (int) (c * 4L) & 7L)) >> 1);

	for (;;) {
	    // Newton step, parsed as (x + n / x) >> 1. Starting from 12 for n = 100, it gives 10, then
	    // 10 again, and returns once two estimates differ by at most 1.
	    long y = x + n / x >> 1;
	    if (x - y <= 1L && y - x <= 1L) {
		return (int) y;
	    }

	    x = y;
	}
    }

    public static final void fillGradient(Graphics g, int x, int y, int pixelWidth, int pixelHeight, int topColor, int bottomColor, int step, boolean horizontal) {
	int c_top_r = topColor >> 16;
	int c_top_g = (topColor & 0xFF00) >> 8;
	int c_top_b = topColor & 0xFF;
	int c_bottom_r = bottomColor >> 16;
	int c_bottom_g = (bottomColor & 0xFF00) >> 8;
	int c_bottom_b = bottomColor & 0xFF;

	if (horizontal) {
	    int i = 0;

	    while (i < pixelWidth) {
		// The weight (pixelWidth - i) / pixelWidth runs from 1 at the first strip toward 0, so
		// colors go from topColor toward bottomColor. For a red channel going from 200 to 0 over
		// 100 pixels, i = 50 gives 100. The last strip is drawn a full step wide even if it
		// extends past the area.
		g.setColor(((c_bottom_r + ((c_top_r - c_bottom_r) * (pixelWidth - i)) / pixelWidth) & 0xFF) << 16 | ((c_bottom_g + ((c_top_g - c_bottom_g) * (pixelWidth - i)) / pixelWidth) & 0xFF) << 8 | (c_bottom_b + ((c_top_b - c_bottom_b) * (pixelWidth - i)) / pixelWidth) & 0xFF);

		g.fillRect(x + i, y, step, pixelHeight);
		i += step;
	    }
	} else {
	    int i = 0;

	    while (i < pixelHeight) {
		g.setColor(((c_bottom_r + ((c_top_r - c_bottom_r) * (pixelHeight - i)) / pixelHeight) & 0xFF) << 16 | ((c_bottom_g + ((c_top_g - c_bottom_g) * (pixelHeight - i)) / pixelHeight) & 0xFF) << 8 | (c_bottom_b + ((c_top_b - c_bottom_b) * (pixelHeight - i)) / pixelHeight) & 0xFF);

		g.fillRect(x, y + i, pixelWidth, step);
		i += step;
	    }
	}
    }

    public static final int clamp(int num, int c1, int c2) {
	if (num < c1) {
	    return c1;
	}

	if (num > c2) {
	    return c2;
	}

	return num;
    }

    public static final int approxDistance(int x1, int y1, int x2, int y2) {
	int dx = x1 - x2;
	int dy = y1 - y2;

	if (dx < 0) {
	    dx = -dx;
	}
	if (dy < 0) {
	    dy = -dy;
	}

	// Approximates sqrt(dx² + dy²) as max + min² * 110 / 256 / max. For dx 30 and dy 40: 40 + (900
	// * 110 / 40 = 2475) >> 8 = 49, against a true 50. The equal-zero check avoids dividing by
	// zero when both deltas are 0.
	if (dy >= dx) {
	    if (dy == 0) {
		return 0;
	    }

	    return dy + ((((dx * dx * 110) / dy) >> 8));
	} else {
	    if (dx == 0) {
		return 0;
	    }

	    return dx + ((((dy * dy * 110) / dx) >> 8));
	}
    }

    public static final void drawTooltip(Graphics g, String s, int fontIndex, boolean above, int x, int y, int gap, int maxWidth, int retriever) {
	int width = 0;

	// Sizes the box from two drawWrapped calls made without a Graphics. When the first returns 1,
	// the width is the measured text plus 8; otherwise it is maxWidth plus 8. The second call's
	// result plus 4 gives the height.
	if (sprites[fontIndex].drawWrapped(null, s, 0, 0, maxWidth, -1, -1, 20, 3, true) == 1) {
	    sprites[fontIndex].measureWidth(s);
	    width = FrameTable.textWidth + 8;
	} else {
	    // 8: 1 + 3 + 3 + 1 (border + margin)
	    width = maxWidth + 8;
	}

	int pixelHeight = 0, realY = 0;

	pixelHeight = sprites[fontIndex].drawWrapped(null, s, 0, 0, maxWidth, -1, -1, 20, 1, true) + 4; // 4 = 2 + 2 (top + bottom margin)

	if (above) {
	    // Above: the box sits 5 pixels over y, clamped within 0..213 - height - 5. Below: it sits
	    // 5 pixels under y, within 5..213 - height.
	    realY = clamp(y - (pixelHeight + 5), 0, (213 - pixelHeight) - 1 - 4);
	} else {
	    realY = clamp(y + 5, 5, (213 - pixelHeight));
	}

	// to the left?
	boolean flip = false;
	// Flag 8 forces the box to the left of x and flag 16 to the right. Flag 1 goes left when the
	// box fits left of x - gap. Otherwise the box goes left only when it would pass 316 on the
	// right.
	if ((retriever & 8) != 0) {
	    flip = true;
	} else {
	    if ((retriever & 16) != 0) {
		flip = false;
	    } else {
		if ((retriever & 1) != 0) {
		    flip = (x - gap) - width > 0;
		} else {
		    if ((retriever & 2) != 0) {
			flip = (x + gap) + width > 316;
		    } else {
			flip = (x + gap) + width > 316;
		    }
		}
	    }
	}

	int realX = 0;
	if (flip) {
	    realX = x - gap - width;
	} else {
	    realX = x + gap;
	}

	g.setColor(0xFFFFFF);
	g.fillRect(realX, realY, width, pixelHeight);
	g.setColor(0x000000);
	g.drawRect(realX, realY, width, pixelHeight);

	// Flag 4 suppresses the extra sprites[5] frame. When shown, it uses frame 0 or 1 depending on
	// above, mirrored when flipped, at the box corner nearest x.
	if ((retriever & 4) == 0) {
	    sprites[5].drawFrame(g, (above ? 0 : 1), (flip ? realX + width : realX), (above ? realY + pixelHeight : realY), (flip ? 1 : 0), 0, 0);
	}

	if (fontIndex == 2) {
	    sprites[fontIndex].palette = 0;
	}
	// Text is centred in the box, with 8 pixels taken off the width for border and margins.
	sprites[fontIndex].drawWrapped(g, s, realX + (((width + 1) >> 1)) + 3 - 3 + (0), realY + (((pixelHeight) >> 1)) - 1, width - (3 + 3 + 2 + 0), -1, -1, 3, 0, true);
    }

    // pads number to the left with zeros
    public static final String zeroPad(int num, int lenMax) // total length
    {
	String str = "" + num;
	int len = str.length();
	// Prepends one zero per missing character: zeroPad(7, 3) goes 7, 07, 007. A minus sign counts
	// toward the length, and longer numbers are returned unchanged.
	for (; len++ < lenMax;) {
	    str = "0" + str;
	}

	return str;
    }

    public static final String padNumber(int num, int digits, String s) {
	String str = "";
	int lvl = 1;
	// lvl becomes 10^digits, the size of each group.
	for (int i = 0; i < digits; i++) {
	    lvl *= 10;
	}

	for (; num / lvl != 0;) {
	    // Peels off the low group while a higher one remains, joining groups with s as the
	    // separator. For 1234567 with 3, the groups are 567 and 234, then the leading 1.
	    // Math.abs keeps minus signs out of the groups, so only the leading part shows the sign.
	    str = s + zeroPad(Math.abs(num) % lvl, digits) + str;
	    num /= lvl;
	}

	return "" + num + str;
    }

    public static final void vibrate(int milliseconds) {
	// Vibration is gated on vibrationOn, which resetProgress and finishLevel set true. Platform errors
	// are ignored.
	if (!vibrationOn) {
	    return;
	}
	try {
	    Display.getDisplay(GloftBFWH.instance).vibrate(milliseconds);
	} catch (Exception exception) {
	}
    }

    public static final boolean isSpecialMode(int slotType) {
	switch (slotType) {
	    default:
		return false;
	    case 1:
	    case 4:
	    case 5:
	    case 6:
		return true;
	}
    }

    public static final void updateMode() {
	hasDoubleJump = isSpecialMode(activeSlot);
	// Sets grenades from gameType and slot. With gameType 0: slot 1 gets 5, other special slots 1,
	// slot 2 gets 0, and other slots 2. With any other gameType: special slots get 2 and others 1.
	if (gameType == 0) {
	    if (hasDoubleJump) {
		if (activeSlot == 1) {
		    grenades = 5;
		} else {
		    grenades = 1;
		}
	    } else {
		if (activeSlot == 2) {
		    grenades = 0;
		} else {
		    grenades = 2;
		}
	    }
	} else {
	    if (hasDoubleJump) {
		grenades = 2;
	    } else {
		grenades = 1;
	    }
	}
    }

    /**
     * Cache for fillPattern, holding 8 rows of 320 ints in the current color.
     */
    public static int[] patternBuffer;

    /**
     * The color patternBuffer currently holds, so a repeated color skips the refill.
     */
    public static int patternColor;

    // fills a rectangle with a (possibly translucent) ARGB color, in strips of 8 rows
    public static final void fillPattern(Graphics g, int realX, int realY, int pixelWidth, int pixelHeight, int color) {
	int i;
	int totalCount, i2, rows;

	if (color != patternColor || patternBuffer == null) {
	    if (patternBuffer == null) {
		// 2560 is 320 × 8, enough for one strip read with scan length 320.
		patternBuffer = new int[2560];
	    }

	    for (i = 0; i < 2560; i++) {
		patternBuffer[i] = color;
	    }

	    patternColor = color;
	}

	// Draws the area in strips of at most 8 rows, with alpha honoured. A height of 20 gives three
	// strips of 8, 8 and 4 rows.
	for (totalCount = (pixelHeight + 8 - 1) / 8, i2 = -1; i2++ < totalCount - 1;) {
	    rows = 8;
	    if ((i2 + 1) * 8 > pixelHeight) {
		rows = pixelHeight - 8 * i2;
	    }

	    g.drawRGB(patternBuffer, 0, 320, realX, realY + (i2 * 8), pixelWidth, rows, true);
	}
    }

    /**
     * starCount must be set before setStars(true). difficultyLevel must be at least 1, because
     * moveStars takes a remainder modulo it.
     */
    public static int starCount, difficultyLevel;

    public static final void setStars(boolean entering) {
	int i;

	if (entering) {
	    // Allocates only once per entry. Each star holds x (0..316), y (0..210), a size from 1 to
	    // 4 and a color.
	    if (stars == null) {
		stars = new int[starCount][];
		for (i = 0; i < starCount; i++) {
		    stars[i] = new int[4];
		    stars[i][0] = Math.abs(random.nextInt() % 100 * 320 / 100);
		    stars[i][1] = Math.abs(random.nextInt() % 100 * 213 / 100);
		    stars[i][2] = Math.abs(random.nextInt() % 4) + 1;
		    stars[i][3] = random.nextInt() % 16777215;
		}
	    }
	} else {
	    for (i = 0; i < starCount; i++) {
		stars[i] = null;
	    }

	    stars = null;
	}
    }

    public static final void moveStars() {
	int i;

	for (i = 0; i < starCount; i++) {
	    stars[i][0] += ((random.nextInt() & 2147483647) % 7 - 3); // horizontal random movement (within range)
	    // Stars jitter sideways by -3..3 and fall 1..difficultyLevel pixels per call. Once past
	    // 213 they reappear at a new random position.
	    stars[i][1] += ((random.nextInt() & 2147483647) % (difficultyLevel - 1 + 1) + 1); // vertical movement, lowest speed=1
	    if (stars[i][1] > 213) {
		stars[i][0] = Math.abs(random.nextInt() % 100 * 320 / 100);
		stars[i][1] = Math.abs(random.nextInt() % 100 * 213 / 100);
	    }
	}
    }

    public static final void drawStars(Graphics g) {
	int i, j, realX, vDiff = 0;

	for (j = 0; j < 5; j++) {
	    // Each star is drawn five times, shifted by j*60 across and j*42 down. The shifts wrap
	    // modulo 320 and 213, so a few stars fill the area.
	    vDiff = j * 42;

	    for (i = 0; i < starCount; i++) {
		g.setColor(stars[i][3]);
		// A negative x gets 320 added once before the modulo, because Java's % keeps the sign.
		// This covers the jitter pushing x as low as -3.
		if ((realX = stars[i][0] + j * 60) < 0) {
		    realX += 320;
		}
		g.fillRect(realX % 320, (stars[i][1] + vDiff) % 213, stars[i][2], stars[i][2]);
	    }
	}
    }

/*
 * Game-wide state lives in static fields and the shared int array state, and paint2 drives each
 * frame. It reads keys, then dispatches the command at the head of an 8-slot ring queue to a
 * GameLoop handler with category 0, 1, 2 or 3. To switch screens, callers use enqueueCommand and
 * then hasPendingCommands. That sets dragging, so the next painted frame dispatches category 3 to
 * the outgoing command, advances the head, and dispatches category 0 once to the new one. The
 * other helpers resolve attacks, run a timed press minigame, draw HUD bars and level tiles, keep a
 * stack inside state, track level progress, load texts, pause and resume, and decay screen shake.
 */

    /**
     * Every use below masks nextInt() with 2147483647 to clear the sign bit, so the following
     * modulo is never negative.
     */

    public static int[] slotPosY;

    /**
     * Screen that was up when the pause menu opened. resumeState returns to it.
     */
    public static int previousScreen;

    public static long elapsedNanos;
    public static long idleNanos;
    public static boolean frameReady;
    /**
     * Tail index of commandQueue, where enqueueCommand writes next; the queue is empty when it
     * equals currentMenu.
     */
    public static int queueTail;
    /**
     * Set by hasPendingCommands; paint2 then runs category 3 on the current command and moves the
     * head forward, clearing this flag.
     */
    public static boolean dragging;
    /**
     * Set after the head moves so the next frame dispatches category 0 once to the newly current
     * command.
     */
    public static boolean autoRepeat;

    public static boolean loadRequested;

    public static boolean quitRequested;

    /**
     * Shared numeric state addressed by fixed slot numbers; from slot 4 upward it also holds the
     * stack managed by pushState and popState, with its depth in slot 3.
     */

    public static int coinTimer;

    /**
     * Resolves one attack whose kind is in state[3] (8, 16, 32 or 128). state[46] drops by 8 for
     * kinds 8 or 16 (mask 24) and by 10 otherwise, and never below 0. The base damage is then
     * scaled by the reduced state[46] as a percentage. Example: state[46]=100 and kind 8 gives 92,
     * then 8*92/100 = 7 damage taken from state[6].
     */
    public static final void fire() {
        int damage = 0;
        state[11] = 0;
        state[46] -= (state[3] & 24) != 0 ? 8 : 10;
        if (state[46] < 0) {
            state[46] = 0;
        }

        // The three early-return cases below deal no damage. They only set animations, clear
        // state[49] and play sound 16.
        if (state[2] == 16384) {
            state[49] = 0;
            if (state[3] == 8) {
                setCursorFrame(1, 2, false);
            } else if (state[3] == 16) {
                setCursorFrame(1, 8, false);
            } else if (state[3] == 32) {
                setCursorFrame(1, 15, false);
            } else if (state[3] == 128) {
                setCursorFrame(1, 11, false);
            }

            stopMusic();
            playMusic(16,0);
            return;
        }

        if (state[2] == 2 && state[3] != 16) {
            state[17] = 250;
            state[49] = 0;
            if (state[3] == 8) {
                setCursorFrame(1, 3, false);
                setCursorFrame(0, 19, false);
            } else if (state[3] == 32) {
                setShake(1, 0);
                setCursorFrame(1, 16, false);
                setCursorFrame(0, 19, false);
            } else if (state[3] == 128) {
                setCursorFrame(1, 12, false);
                setCursorFrame(0, 19, false);
            }

            stopMusic();
            playMusic(16,0);
            return;
        }

        if (state[2] == 4 && state[3] == 16) {
            state[17] = 250;
            state[49] = 0;
            setCursorFrame(1, 9, false);
            setCursorFrame(0, 21, false);
            stopMusic();
            playMusic(16,0);
            return;
        }

        // Each kind picks its base damage and animations, and stores its own code in state[2] for
        // the next exchange; a player still reeling from the special (2048) takes half damage.
        int before = state[2];
        if (state[3] == 8) {
            damage = 8;
            setCursorFrame(1, 2, false);
            setCursorFrame(0, 22, false);
            state[2] = 256;
        } else if (state[3] == 16) {
            damage = 8;
            setCursorFrame(1, 8, false);
            setCursorFrame(0, 26, false);
            state[2] = 512;
        } else if (state[3] == 32) {
            setShake(5, 0);
            damage = 20;
            setCursorFrame(1, 15, false);
            setCursorFrame(0, 25, false);
            state[2] = 1024;
            if (!flagTable[1]) {
                flagTable[1] = true;
                sprites[8].animate(11,6,false);
            }
        } else if (state[3] == 128) {
            damage = 20;
            setCursorFrame(1, 11, false);
            setCursorFrame(0, 23, false);
            state[2] = 2048;
            state[67] = 30;
        }

        // Integer division truncates, so small energy can round damage to 0; for example 8*10/100
        // = 0.
        damage = (damage * state[46]) / 100;
        if (before == 2048 && state[3] != 128) {
            damage /= 2;
        }

        // state[53] holds the hit size so drawStatusBars can flash the lost part of the left bar.
        state[53] = damage;
        state[6] -= damage;
        stopMusic();
        playMusic(17,0);
    }

    /**
     * Runs one frame of the press minigame. state[27] is the movement mode: 0 idle or spawning, 3
     * moving left, 4 moving right, 5 waiting. state[25] and state[26] are the marker position, and
     * state[52] picks which key mask must be pressed. A press counts only while the marker is
     * inside x 152..168, y 145..161. A hit increments state[23], the score shown by
     * drawVerticalGauge.
     */
    public static final void updateSpinner() {
        if (sprites[20].getAnimation(7) != 15 && sprites[20].isAnimationDone(7)) {
            sprites[20].animate(7,15,true);
        }

        if (sprites[20].getAnimation(8) != 4 && sprites[20].isAnimationDone(8)) {
            sprites[20].animate(8,4,true);
            clickable = false;
        }

        // state[28] counts up by 2 from 33 after a press and returns to 0 once past 43, which is
        // six frames: 33, 35, 37, 39, 41, 43, then 45 resets.
        if (state[28] > 0) {
            state[28] += 2;
        }

        if (state[28] > 43) {
            state[28] = 0;
        }

        if (state[27] > 0) {
            // With state[24] 0 no press is needed. Any spawned marker scores at once and the mode
            // goes back to 0.
            if (state[24] == 0) {
                state[23] += 1;
                sprites[20].animate(8,14,false);
                state[27] = 0;
            } else if ((keyState & bitMasks[state[52]]) != 0 && clickable) {
                if (state[25] >= 152 && state[25] <= 168 && state[26] >= 145 && state[26] <= 161) {
                    gameOver = true;
                    state[23] += 1;
                    sprites[20].animate(7,16,false);
                    // A hit stores a random value 135, 136 or 137 in state[44]; a miss always
                    // stores 138.
                    state[44] = (0 + ((random.nextInt() & 2147483647) % 3)) + 135;
                    playMusic(4,0);
                } else {
                    sprites[20].animate(7,17,false);
                    state[44] = 138;
                    clickable = false;
                }

                state[28] = 33;
                sprites[20].animate(8,(10 + state[52]),false);
            }
        }

        if (state[27] == 0) {
            if (sprites[20].getAnimation(8) != 4 && state[24] == 1) {
                return;
            }

            // Spawning stops once state[22] reaches state[21]/1000; for example, state[21]=5000
            // allows five markers. In mode 1, spawning also waits while state[12] is positive.
            if (state[21] / 1000 <= state[22] || state[24] == 1 && state[12] > 0) {
                return;
            }

            state[22] += 1;
            state[25] = 160;
            state[26] = 153;
            // In mode 1 the marker starts off-screen at x 320 (moving left) or x 0 (moving right),
            // at y 153, inside the hit band.
            if (state[24] == 1) {
                state[27] = ((random.nextInt() & 2147483647) % 2 + 3);
                clickable = true;
                gameOver = false;
                if (state[27] == 3) {
                    state[25] = 320;
                } else {
                    state[25] = 0;
                }
            } else {
                state[27] = 5;
            }

            state[52] = ((random.nextInt() & 2147483647) % 5 + 0);
            sprites[20].animate(8,(0 + state[52]),true);
        } else if (state[27] == 2) {
            state[26] -= 6;
            if (state[26] < 138) {
                state[27] = 0;
            }
        } else if (state[27] == 3) {
            // Moving left by 6 from 320, the marker sits in the hit band only at x 164, 158 and
            // 152, so the player has three frames to press.
            state[25] -= 6;
            if (state[25] < 145) {
                state[27] = 0;
            }
        } else if (state[27] == 4) {
            // Moving right by 6 from 0, the marker is in the band at x 156, 162 and 168; the mode
            // ends once x passes 175.
            state[25] += 6;
            if (state[25] > 175) {
                state[27] = 0;
            }
        }

        // While the marker is inside the hit box, state[12] is refreshed to 400, which blocks the
        // next mode-1 spawn until it drops to 0.
        if (state[25] >= 152 && state[25] <= 168 && state[26] >= 145 && state[26] <= 161) {
            state[12] = 400;
        }

        // A marker that finished moving without a hit plays the miss animation, and if no press
        // was tried, the state[28] countdown starts anyway.
        if (state[27] == 0 && !gameOver) {
            sprites[20].animate(7,17,false);
            sprites[20].animate(8,(0 + state[52]),false);
            state[44] = 138;
            if (clickable) {
                state[28] = 33;
            }
        }

    }

    /**
     * Side 0 drives track 0 of sprite 70 and track 2 of the sprite indexed by state[29]. Side 1
     * drives track 1 of sprite 70 and track 3 of the sprite indexed by state[30]. The sprite-70
     * frame is shifted by the cursorOffsets entry selected by state[31] or state[32], and the
     * other sprite uses frame+7. Setting a side also zeroes its timer slot, state[50] or
     * state[51].
     */
    public static final void setCursorFrame(int side, int frame, boolean loop) {
        if (side == 0) {
            sprites[70].animate(0,cursorOffsets[state[31]] + frame,loop);
            sprites[(state[29])].animate(2,(7 + frame),loop);
            state[50] = 0;
            // Frames 1 and 7 on side 0 also set the first FrameTable counter to 3.
            if (frame == 1 || frame == 7) {
                FrameTable.counters[0] = 3;
            }
        } else {
            sprites[70].animate(1,cursorOffsets[state[32]] + frame,loop);
            sprites[(state[30])].animate(3,(7 + frame),loop);
            state[51] = 0;
        }
    }

    /**
     * Reverses the shift applied in setCursorFrame. After setCursorFrame(side, f), this returns f
     * + cursorOffsets[0], because the selected offset is subtracted and cursorOffsets[0] is added
     * back.
     */
    public static final int getCursorOffset(int side) {
        int offset = (side == 0 ? cursorOffsets[state[31]] : cursorOffsets[state[32]]);
        offset -= cursorOffsets[0];
        return sprites[70].getAnimation(side) - offset;
    }

    // Draws three stacked full-width colour bands starting at y.
    public static final void fillBands(Graphics g, int x, int y, int color1, int color2, int color3, int h1, int h2, int h3) {
        g.setColor(color1);
        g.fillRect(-10,y,330,h1);
        g.setColor(color2);
        g.fillRect(-10,y + h1,330,h2);
        g.setColor(color3);
        g.fillRect(-10,y + h1 + h2,330,h3);
    }

    /**
     * Draws two three-colour strips, each 3+2+2 = 7 pixels tall, with tops at y 150 and y 180.
     */
    public static final void drawTopBands(Graphics g) {
        fillBands(g, 0, 150,16515115,10420481,5776661,3,2,2);
        fillBands(g, 0, 180,16777215,10332351,7178930,3,2,2);
    }

    /**
     * Draws a vertical gauge: a white 12x102 frame, a black 10x100 well, and a fill that grows up
     * from y 190. The fill is 100*state[23]/state[41]; for example, 3 of 12 gives 25 pixels, drawn
     * from y 165. state[41] is the divisor and must be non-zero.
     */
    public static final void drawVerticalGauge(Graphics g) {
        g.setColor(16777215);
        g.fillRect(214,89,12,102);
        g.setColor(0);
        g.fillRect(215,90,10,100);
        g.setColor(577568);
        int fill = (100 * state[23]) / state[41];
        g.fillRect(215,100 - fill + 90,10,fill);

        sprites[2].palette = 0;
        sprites[1].drawString(g,labels[362],230,78,3);
    }

    /**
     * The left bar shows state[6] and the right bar shows state[7] as percentages of a 55-pixel
     * width. The lost part is painted black over the bar frame. Example: state[6]=40 gives
     * 40*55/100 = 22 pixels kept, and a 33-pixel black rectangle from x 23.
     */
    public static final void drawStatusBars(Graphics g) {
        // Below 20 the bar blinks: it is skipped on odd values of state[1], except on screen 17
        // where it always shows.
        if ((state[6] >= 20 || (state[1] & 1) == 0 || currentScreen == 17) && state[6] > 0) {
            sprites[69].drawFrame(g,0,(120 - 120),3,0,0,0);
            g.setColor(0);
            g.fillRect((120 - 120) + (state[6] * (52 + 3)) / 100 + 1,4,(52 + 3) - (state[6] * (52 + 3)) / 100,9);
        }

        if (state[7] >= 20 || (state[1] & 1) == 0 || currentScreen == 17) {
            int hpWidth = (state[7] * (52 + 3)) / 100;
            if (state[7] > 0) {
                sprites[69].drawFrame(g,1,120 + 263 - 120,3,0,0,0);
                g.setColor(0);
                g.fillRect(120 + 264 - 120,4,(52 + 3) - hpWidth,9);
            }
        }

        if (currentScreen != 17 || redrawPending) {
            // Recent damage is flashed in a light colour just past the remaining fill for six
            // frames (counter values 0 to 5). After that the counter and the damage amount both
            // reset to 0.
            if (state[53] > 0 && state[6] > 0) {
                if (state[55] <= 5) {
                    g.setColor(16777028);
                    g.fillRect((120 - 120) + (state[6] * (55)) / 100 + 1,4,(state[53] * (55)) / 100 + 1,9);
                    state[55] += 1;
                } else {
                    state[55] = 0;
                    state[53] = 0;
                }
            }

            if (state[54] > 0 && state[7] > 0) {
                if (state[56] <= 5) {
                    g.setColor(16777028);
                    // The right bar's flash is placed from its right edge using
                    // state[7]+state[54], the value before the hit, so it sits next to the
                    // remaining fill.
                    g.fillRect((120 + 199) - ((state[7] + state[54]) * (54 + 1)) / 100,4,(state[54] * (54 + 1)) / 100 + 1,9);
                    state[56] += 1;
                } else {
                    state[56] = 0;
                    state[54] = 0;
                }
            }

            // An empty bar is drawn with its whole 55-pixel width blacked out.
            if (state[7] <= 0) {
                sprites[69].drawFrame(g,1,263,3,0,0,0);
                g.setColor(0);
                g.fillRect(264,4,55,9);
            }

            if (state[6] <= 0) {
                sprites[69].drawFrame(g,0,(120 - 120),3,0,0,0);
                g.setColor(0);
                g.fillRect(1 + (120 - 120),4,(52 + 3),9);
            }
        }

    }

    /**
     * Slots 1, 4 and 5 set hasDoubleJump and show frame 13 on track 2 of sprite 6; every other
     * slot clears it and shows frame 12.
     */
    public static final void updateMenuState() {
        sprites[22].animate(1,1,true);
        sprites[(24 + activeSlot)].animate(0,1,true);
        if (activeSlot != 1 && activeSlot != 4 && activeSlot != 5) {
            hasDoubleJump = false;
            sprites[6].animate(2,12,true);
        } else {
            hasDoubleJump = true;
            sprites[6].animate(2,13,true);
        }

    }

    public static final boolean isAvailable(int index) {
        return true;
    }

    /**
     * Empties the stack kept in state and seeds it with 4, so popping back to the bottom returns
     * 4.
     */
    public static final void clearStack() {
        state[0] = 0;
        state[3] = 0;
        pushState(4);
    }

    /**
     * Post-increment writes at state[4+depth] and then raises the depth in state[3]; there is no
     * bound check against the array length.
     */
    public static final void pushState(int id) {
        state[4 + state[3]++] = id;
    }

    /**
     * Pre-decrement reads the top entry into state[2], so it must not be called when state[3] is
     * 0. It also sets state[1] to 40.
     */
    public static final void popState() {
        state[1] = 40;
        state[2] = state[4 + --state[3]];
        // Popping back to entry 4 while tourWon is set queues command 53 and then either 52 or
        // 2. It then flags the switch so paint2 performs it on the next frame.
        if (state[2] == 4 && tourWon) {
            enqueueCommand(53);
            if (GameData.showTitle) {
                enqueueCommand(52);
            } else {
                enqueueCommand(2);
            }

            hasPendingCommands();
            stopMusic();
        }

        if (state[2] == 4) {
            returnToMenu(menuIndex);
        } else {
            setSelection(-1,-1);
        }

    }

    public static final void returnToMenu(int index) {
        setSelection(0,1);
    }

    /**
     * Maps slots 1, 3, 4 and 6 to indices 0 to 3 in that order; any other slot gives -1.
     */
    public static final int recordSlot(int slot) {
        int retval = -1;
        if (slot == 1) {
            retval = 0;
        } else if (slot == 3) {
            retval = 1;
        } else if (slot == 4) {
            retval = 2;
        } else if (slot == 6) {
            retval = 3;
        }

        return retval;
    }

    /**
     * Text is centred at x 160 with two animated decorations at x 85 and x 235, the same distance
     * either side. Each animation advances only while animating is true.
     */
    public static final void drawDialog(Graphics g, String text) {
        sprites[1].palette = 1;
        sprites[1].drawString(g,text,160,50,3);
        sprites[8].drawAnimation(g,2,85,50,0,0,0);
        sprites[8].advance(2,animating);
        sprites[8].drawAnimation(g,3,235,50,0,0,0);
        sprites[8].advance(3,animating);
    }

    /**
     * Only id 2 on shop tab 0 passes -1 as the first selection argument; every other case uses
     * (0,1).
     */
    public static final void handleSoftKey(int id) {
        if (2 == id) {
            if (shopTab == 0) {
                setSelection(-1,1);
            } else {
                setSelection(0,1);
            }
        } else {
            setSelection(0,1);
        }

    }

    /**
     * Moves one step through level combo. levelSpeeds[combo] is its step count, and the levels'
     * steps are laid end to end in slotPosY and laneBytes. Going past the last step ends the level
     * and sets levelTimer to -1. Landing exactly on the last step selects menu 7 with a level from
     * terrain. Any other step looks up its entry by absolute position.
     */
    public static final void advanceTourEvent() {
        levelTimer += 1;
        // In game type 3 the final level is skipped straight to its end.
        if (gameType == 3 && combo == levelSpeeds.length - 1) {
            levelTimer = levelSpeeds[combo] + 1;
        }

        if (levelTimer > levelSpeeds[combo]) {
            levelTimer = -1;
            // A result of at least scoreThresholds[combo] marks the level cleared (1), records the
            // score and best time, and moves a locked next level (-2) to -3 so drawLevelTiles
            // plays its unlock animation.
            if (combo <= 5 && energy >= scoreThresholds[combo]) {
                tourLevelStates[combo] = 1;
                addLevelScore(combo,energy);
                if (combo < 5 && tourLevelStates[combo + 1] == -2) {
                    tourLevelStates[combo + 1] = -3;
                }

                raiseBestTime(combo,difficulty,energy);
            }

            if (combo == levelSpeeds.length - 1) {
                menuIndex = 7;
                defaultLevel = 8;
            }

        } else {
            // A level that is not cleared is marked 0 (played) and saved on every step.
            if ((tourLevelStates[combo] >= 1 ? 1 : 0) == 0) {
                tourLevelStates[combo] = 0;
                saveToStore();
            }

            if (levelTimer == levelSpeeds[combo]) {
                menuIndex = 7;
                defaultLevel = (byte)(terrain[difficulty + combo * 3] - 1);
            } else {
                // The absolute step index is the sum of earlier levels' step counts plus
                // levelTimer. Example: levelSpeeds starting {4,5}, combo 1 and levelTimer 2 give
                // index 6, so menuIndex is slotPosY[6]-5.
                int offset = 0;
                for (int i = 0; i < combo; ++i) {
                    offset += levelSpeeds[i];
                }

                if (offset + levelTimer >= slotPosY.length) {
                    levelDone = true;
                }

                if (levelTimer != -1 && !levelDone) {
                    menuIndex = slotPosY[offset + levelTimer] - 5;
                    // laneBytes holds three entries per step, one for each difficulty, so the
                    // index is difficulty + step*3.
                    defaultLevel = (byte)(laneBytes[difficulty + (offset + levelTimer) * 3] - 1);
                }
            }

        }
    }

    /**
     * Draws six level tiles from tourLevelStates. -2 shows the locked frame 7+i. -1, 0 and values of at
     * least 1 show the base frame, and cleared levels add overlay frame 16+i. -1 loops an
     * animation on track 1. -3 plays track 0 once and then becomes -1, is saved, and sets
     * cameraLocked.
     */
    public static final void drawLevelTiles(Graphics g) {
        sprites[19].palette = 2;
        sprites[19].drawFrame(g,6,142,34,0,0,0);
        sprites[17].palette = 1;
        sprites[17].drawFrame(g,6,142,34,0,0,0);
        for (int i = 0; i <= 5; ++i) {
            if ((tourLevelStates[i] == -2 ? 1 : 0) == 1) {
                sprites[12].drawFrame(g,7 + i,142,34,0,0,0);
            } else {
                sprites[17].palette = 0;
                if (tourLevelStates[i] >= 1 || tourLevelStates[i] == 0 || tourLevelStates[i] == -1) {
                    sprites[17].drawFrame(g,i,142,34,0,0,0);
                }

                if (tourLevelStates[i] >= 1) {
                    sprites[12].drawFrame(g,16 + i,142,34,0,0,0);
                }
            }

            if ((tourLevelStates[i] == -1 ? 1 : 0) == 1) {
                sprites[12].drawAnimation(g,1,142,34,0,0,0);
                sprites[12].advance(1,animating);
            }

            if ((tourLevelStates[i] == -3 ? 1 : 0) == 1) {
                if (!sprites[12].isAnimationDone(0)) {
                    sprites[12].drawAnimation(g,0,142,34,0,0,0);
                    sprites[12].advance(0,animating);
                }

                if (sprites[12].isAnimationDone(0)) {
                    cameraLocked = true;
                    tourLevelStates[i] = -1;
                    saveToStore();
                    sprites[12].animate(1,10 + i,true);
                }
            }
        }

        for (int i = 0; i <= 5; ++i) {
            if (i == cameraY) {
                // The tile at cameraY switches variant every three frames, giving a blink cycle
                // six frames long.
                sprites[19].palette = frameCounter / 3 % 2 == 0 ? 1 : 0;
                sprites[19].drawFrame(g,i,142,34,0,0,0);
            }
        }

    }

    /**
     * coinTotal selects the text file: 0 loads /TEXTS, 1 loads /TEXTS1, and any other value loads
     * /TEXTS2. Each file is read as 525 UTF strings in order, and coinTimer is set to 0, 2 or 1.
     * If a read throws, the trace is printed and the array keeps the strings read so far.
     */
    public static final void loadTexts() {
        if (coinTotal == 0) {
            try {
                openDataFile("/TEXTS");
                if (labels != null) {
                    labels = null;
                }

                labels = new String[525];
                for (int i = 0; i < 525; ++i) {
                    labels[i] = readUtf();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            coinTimer = 0;
        } else if (coinTotal == 1) {
            try {
                openDataFile("/TEXTS1");
                if (labels != null) {
                    labels = null;
                }

                labels = new String[525];
                for (int i = 0; i < 525; ++i) {
                    labels[i] = readUtf();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            coinTimer = 2;
        } else {
            try {
                openDataFile("/TEXTS2");
                if (labels != null) {
                    labels = null;
                }

                labels = new String[525];
                for (int i = 0; i < 525; ++i) {
                    labels[i] = readUtf();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            coinTimer = 1;
        }

    }

    /**
     * Routes a frame phase to the GameLoop handler for the command at the queue head; command ids
     * not listed here do nothing. category is 0 on entry, 1 every frame, 2 when runFlags bit 1 is
     * set, and 3 on leaving.
     */
    public static final void dispatchCommand(int category) {
        if (sprites[2] != null && sprites[2].drawMode != 2) {
            sprites[2].drawMode = 2;
        }

        if (commandQueue[currentMenu] == 6) {
            GameLoop.trackGame(category);
        } else if (commandQueue[currentMenu] == 5) {
            GameLoop.beatGame(category);
        } else if (commandQueue[currentMenu] == 7) {
            GameLoop.mazeGame(category);
        } else if (commandQueue[currentMenu] == 8) {
            GameLoop.runnerGame(category);
        } else if (commandQueue[currentMenu] == 9) {
            GameLoop.flightGame(category);
        } else if (commandQueue[currentMenu] == 10) {
            GameLoop.footballGame(category);
        } else if (commandQueue[currentMenu] == 11) {
            GameLoop.typingGame(category);
        } else if (commandQueue[currentMenu] == 12) {
            GameLoop.duelGame(category);
        } else if (commandQueue[currentMenu] == 0) {
            GameLoop.loadingScreen(category);
        } else if (commandQueue[currentMenu] == 1) {
            GameLoop.splashScreen(category);
        } else if (commandQueue[currentMenu] == 2) {
            GameLoop.mainMenuScreen(category);
        } else if (commandQueue[currentMenu] == 3) {
            GameLoop.helpScreen(category);
        } else if (commandQueue[currentMenu] == 62) {
            GameLoop.runConfirmScreen(category);
        } else if (commandQueue[currentMenu] == 72) {
            GameLoop.gameListScreen(category);
        } else if (commandQueue[currentMenu] == 52) {
            GameLoop.updateTitleScreen(category);
        } else if (commandQueue[currentMenu] == 53) {
            GameLoop.tourCompleteScreen(category);
        } else if (commandQueue[currentMenu] == 54) {
            GameLoop.aboutScreen(category);
        } else if (commandQueue[currentMenu] == 55) {
            GameLoop.runExitConfirmScreen(category);
        } else if (commandQueue[currentMenu] == 56) {
            GameLoop.newTourScreen(category);
        } else if (commandQueue[currentMenu] == 57) {
            GameLoop.optionsScreen(category);
        } else if (commandQueue[currentMenu] == 58) {
            GameLoop.runRankingList(category);
        } else if (commandQueue[currentMenu] == 59) {
            GameLoop.difficultyScreen(category);
        } else if (commandQueue[currentMenu] == 60) {
            GameLoop.levelScreen(category);
        } else if (commandQueue[currentMenu] == 50) {
            GameLoop.characterScreen(category);
        } else if (commandQueue[currentMenu] == 51) {
            GameLoop.hubScreen(category);
        } else if (commandQueue[currentMenu] == 63) {
            GameLoop.runResultScreen(category);
        } else if (commandQueue[currentMenu] == 83) {
            GameLoop.modeScreen(category);
        } else if (commandQueue[currentMenu] == 84) {
            GameLoop.tourScreen(category);
        } else if (commandQueue[currentMenu] == 73) {
            GameLoop.tourMapScreen(category);
        } else if (commandQueue[currentMenu] == 86) {
            GameLoop.pauseScreen(category);
        }

    }

    /**
     * Saves frameStart into frameTime, blocks frame processing through runFlags, and remembers
     * currentPlayer in lastTrack so resumeGame can restart that music. It also clears all key and
     * dialog input so no press carries across the pause.
     */
    public static final void pauseGame() {
        if (suspended) {
            return;
        }

        suspended = true;
        frameTime = frameStart;
        runFlags |= 2;
        lastTrack = currentPlayer;
        stopMusic();
        frameReady = false;
        keysPressed = 0;
        keysHeld = 0;
        keyState = 0;
        heldKeys = 0;
    }

    /**
     * Besides unpausing, this sets three redraw flags that paint2 passes along over two frames.
     * Frame one forces redrawPending and sets loadRequested again from quitRequested. Frame two
     * forces redrawPending once more.
     */
    public static final void resumeGame() {
        if (!suspended) {
            return;
        } else {

            suspended = false;
            frameReady = false;
            runFlags &= ~2;
            loadRequested = true;
            redrawPending = true;
            quitRequested = true;
        }

        // For gameplay commands 5 to 12 and 51: if neither soft key is 2, only the menu cursor
        // is adjusted. If either is 2, screen 17 opens as an overlay, with the current screen kept
        // in previousScreen.
        if (commandQueue[currentMenu] >= 5 && commandQueue[currentMenu] <= 12 || commandQueue[currentMenu] == 51) {
            if (leftSoftKey != 2 && rightSoftKey != 2) {
                if (currentScreen == 17) {
                    if (confirmingMainMenu || confirmingExit || confirmingRestart) {
                        menuCursor = 1;
                    }
                } else if (currentScreen == 16 || currentScreen == 11) {
                    menuCursor = 0;
                }
            } else {
                setSelection(0,1);
                lastPlayer = lastTrack;
                setSelection(0,1);
                needsMenuRedraw = true;
                redrawPending = true;
                frameRate = 12;
                previousScreen = currentScreen;
                currentScreen = 17;
                animating = true;
                needsMenuRedraw = true;
            }
        } else if (commandQueue[currentMenu] == 55 || commandQueue[currentMenu] == 56 || commandQueue[currentMenu] == 63 || mode2 == 1) {
            menuCursor = 1;
        }

        // Music restarts only for tracks 0 and 1, after a 500 ms sleep, and never while command 0
        // is current.
        if (lastTrack == 0 || lastTrack == 1) {
            try {
                Thread.sleep(500);
            } catch (Exception ex) {
            }

            if (commandQueue[currentMenu] != 0) {
                playMusic(lastTrack,0);
            }
        }

        lastTrack = -1;
        keysPressed = 0;
        keysHeld = 0;
        keyState = 0;
        heldKeys = 0;
    }

    /**
     * Releases audio and drops state and flagTable; anything that reads state afterwards would
     * fail, so this must come last.
     */
    public static final void releaseResources() {
        releasePlayers();
        state = null;
        flagTable = null;
        System.gc();
    }

    // The command queue is a ring buffer of 8 entries; it is full when the tail would reach the head.
    public static final boolean enqueueCommand(int cmd) {
        // One slot is always left empty so that full and empty can be told apart, which leaves
        // seven usable entries. Example: head 3 and tail 2 give (2+1)&7 = 3, so the queue is full
        // and cmd is dropped with false.
        if ((queueTail + 1 & 7) == currentMenu) {
            return false;
        }

        commandQueue[queueTail] = cmd;
        queueTail = (++queueTail & 7);
        return true;
    }

    /**
     * Returns the slot just before the head, wrapping 0 to 7, which holds the command most
     * recently left.
     */
    public static final int peekCommand() {
        return commandQueue[currentMenu - 1 & 7];
    }

    /**
     * Does not remove anything. It only raises dragging so paint2 carries out the switch on the
     * next frame.
     */
    public static final boolean hasPendingCommands() {
        if (currentMenu != queueTail) {
            dragging = true;
            return true;
        }

        return false;
    }

    public final void paint2(Graphics g2) {
        // Times here come from currentTimeMillis and are in milliseconds. A gap over 2000 ms since
        // the previous paint, on command 2 or higher, is handled as if the canvas had been hidden
        // and shown again.
        elapsedNanos = System.currentTimeMillis() - idleNanos;
        if (commandQueue[currentMenu] >= 2 && elapsedNanos > 2000L && frameReady) {
            if (!animating) {
                if (leftSoftKey != 2 && rightSoftKey != 2) {
                    lastFrameNanos = idleNanos;
                    lastInputTime = System.currentTimeMillis();
                } else {
                    lastFrameNanos = idleNanos;
                }
            }

            hideNotify();
            showNotify();
        }

        idleNanos = System.currentTimeMillis();
        frameReady = true;
        if ((runFlags & 2) != 0) {
            return;
        }

        // The frame's Graphics is kept in a static so draw helpers called by the handlers can use
        // it.
        screenGraphics = g2;
        try {
            updateKeyState();
            if (loadRequested) {
                loadRequested = false;
                redrawPending = true;
            }
            if (quitRequested) {
                quitRequested = false;
                loadRequested = true;
            }
            // Category 0 runs only on the first frame after a head change, before the usual
            // category 1 update.
            if (autoRepeat) {
                dispatchCommand(0);
                autoRepeat = false;
            }
            dispatchCommand(1);
            if ((runFlags & 1) == 0) {
                redrawPending = false;
            } else {
                dispatchCommand(2);
                // The switch happens in order: the outgoing command gets category 3, then the head
                // moves one slot, then autoRepeat makes the next frame run category 0 on the new
                // command.
                if (dragging) {
                    dispatchCommand(3);
                    System.gc();
                    dragging = false;
                    autoRepeat = true;
                    if (currentMenu != queueTail) {
                        currentMenu = (++currentMenu & 7);
                    }
                }

                frameCounter += 1;
                redrawPending = false;
                clearStalePress();
                decayShake();
            }

        } catch (Exception ex) {
            System.out.println(new StringBuffer("--Err --- ").append(ex).toString());
            ex.printStackTrace();
        }

        frameStatus.equals("");
    }

    /**
     * The amplitudes are applied by decayShake once per processed frame.
     */
    public static final void setShake(int xAmt, int yAmt) {
        shakeX = xAmt;
        shakeY = yAmt;
    }

    // Each frame the shake offset flips sign and shrinks by one until it reaches zero.
    public static final void decayShake() {
        // Example: setShake(5, 0) gives shakeX values of -4, 3, -2, 1 and then 0 on the following
        // frames.
        if (shakeX != 0) {
            if (shakeX > 0) {
                shakeX = -1 * (shakeX - 1);
            } else {
                shakeX = -1 * (shakeX + 1);
            }
        }

        if (shakeY != 0) {
            if (shakeY > 0) {
                shakeY = -1 * (shakeY - 1);
            } else {
                shakeY = -1 * (shakeY + 1);
            }

        }
    }

/*
 * Runs the game's canvas: a fixed-rate loop repaints and sleeps to a target frame time, key
 * callbacks become bit masks for pressed, held and released keys, and a loader streams game data
 * from bundled resource files. The constructor reads a record table from /CONFIG. streamRecords
 * then first frees what the current stage no longer needs and, on each later call, loads one more
 * record or record group into the static sprites, soundData, levelData, animData and intData
 * arrays. All state is static and shared, so the load counters, loadPhase and the open stream must
 * be left alone between streamRecords calls until it returns true.
 */

    public final void paint(Graphics graphics) {
        paint2(graphics);
    }

    public final void showNotify() {
        resumeGame();
    }

    /**
     * frameRate is the frames-per-second divisor used by run, so hiding the canvas puts the frame
     * rate back to 12 before pausing.
     */
    public final void hideNotify() {
        frameRate = 12;
        pauseGame();
    }

    protected final void keyPressed(int key) {
        // A new press replaces both the pressed mask and the held mask with just this key, so keys
        // held earlier drop out until they repeat.
        keysPressed = keyToMask(key);
        keysHeld = keysPressed;
        // Example: with a two-key sequence, pressing its first key moves comboIndex to 1; pressing
        // any other key then resets it to 0 and the sequence must start again.
        if (codeEntry) {
            // each matching key advances the key sequence; completing it toggles the flag
            if (cameraBounds[comboIndex] == keysPressed) {
                comboIndex += 1;
                if (comboIndex >= cameraBounds.length) {
                    comboIndex = 0;
                    comboDone = !comboDone;
                }
            } else {
                comboIndex = 0;
            }
        }
    }

    protected final void keyRepeated(int key) {
        // Codes -6 and -7 are left out of the repeat path, so holding them never adds them to the
        // held mask this way.
        if ((key != -6) && (key != -7)) {
            keysHeld |= keyToMask(key);
        }
    }

    protected final void keyReleased(int key) {
        // Releases only build up here; they take effect at the next updateKeyState call.
        keysReleased |= keyToMask(key);
    }

    /**
     * Takes a per-frame snapshot: heldKeys gets the held mask and keyState gets the pressed mask
     * as they were before any releases were applied.
     */
    final void updateKeyState() {
        heldKeys = keysHeld;
        keyState = keysPressed;
        if (keysReleased != 0) {
            // XOR with all ones is a bitwise NOT, so only the released bits are cleared from the
            // held mask; the pressed mask is then set to the keys still held.
            keysHeld &= (keysReleased ^ 0xFFFFFFFF);
            keysPressed = keysHeld;
        }
        keysReleased = 0;
    }

    /**
     * If it runs after updateKeyState, a key reported as pressed in the snapshot is cleared here,
     * so one press shows up for a single frame. Example: press '5' (mask 32); the snapshot
     * keyState is 32, 32 & 32 is not zero, and keysPressed goes back to 0.
     */
    final void clearStalePress() {
        if ((keyState & keysPressed) != 0) {
            keysPressed = 0;
        }
    }

    /**
     * Maps each key code to one bit. The Canvas number keys 48 to 57 ('0' to '9') map to bits 0 to
     * 9, '#' (35) to bit 10, '*' (42) to bit 11, and the negative codes and 23 and 24 to bits 12
     * to 20. Any other code gives 0, so it never sets a bit.
     */
    protected final int keyToMask(int key) {
        switch (key) {
            case -7:
                return 8192;
            case -6:
                return 4096;
            case -5:
                return 262144;
            case -4:
                return 65536;
            case -3:
                return 32768;
            case -2:
                return 131072;
            case -1:
                return 16384;
            case 23:
                return 524288;
            case 24:
                return 1048576;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 42:
                return 2048;
            case 35:
                return 1024;
        }
        return 0;
    }

    public static long frameEnd;
    /**
     * Read only as a sequence of key masks that keyPressed compares against while codeEntry is
     * set.
     */
    public static int[] cameraBounds;
    public static int comboIndex;
    public static boolean comboDone;
    public static int keysReleased;

    public GameCanvas() {
        setFullScreenMode(true);
        currentMenu = 0;
        queueTail = 0;
        dragging = false;
        autoRepeat = true;
        // Every one of the eight command slots starts at -1 before the first two commands are
        // queued.
        commandQueue = new int[8];
        for (int i = 0; i < 8; i++) {
            commandQueue[i] = -1;
        }
        frameEnd = System.currentTimeMillis();
        frameCounter = 0;
        stage = 0;
        fastMode = false;
        currentLevel = levelIndex;
        enqueueCommand(0);
        enqueueCommand(1);
        // The record table has to be read here because streamRecords and loadRecord index hitTimes
        // and configValues directly.
        loadConfig();
    }

    /**
     * Runs until bit 0 of runFlags is cleared or urlRequested is set, and then shuts the MIDlet down
     * itself.
     */
    public final void run() {
        runFlags |= 0x1;
        while (((runFlags & 0x1) != 0) && !urlRequested) {
            frameStart = System.currentTimeMillis();
            if ((runFlags & 0x2) == 0) {
                try {
                    repaint();
                    serviceRepaints();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            try {
                frameEnd = System.currentTimeMillis();
                // Frame pacing: each frame takes 1000 / frameRate ms. Example: at frameRate 12 that
                // is 83 ms, so a frame that took 30 ms sleeps 53 ms. A negative elapsed time, from
                // the clock going backwards, skips the sleep.
                if (((elapsedNanos = frameEnd - frameStart) < 1000 / frameRate) && (elapsedNanos >= 0L)) {
                    Thread.sleep(1000 / frameRate - elapsedNanos);
                }
            } catch (Exception ignored) {
            }
            // A pending URL is taken once and cleared, then handed to platformRequest. The loop
            // always stops afterwards because urlRequested is set even if the request threw.
            if (PlatformFlags.pendingUrl != null) {
                try {
                    String url = PlatformFlags.pendingUrl;
                    PlatformFlags.pendingUrl = null;
                    GloftBFWH.instance.platformRequest(url);
                    Thread.sleep(200L);
                } catch (Exception ignored) {
                }
                urlRequested = true;
            }
            if (urlRequested) {
                break;
            }
        }
        // Clears the display before destroyApp. System.exit runs only when there is no MIDlet
        // instance.
        if (GloftBFWH.instance != null) {
            Display.getDisplay(GloftBFWH.instance).setCurrent(null);
        }
        System.out.println("midlet_instance(run): " + GloftBFWH.instance);
        if (GloftBFWH.instance != null) {
            GloftBFWH.instance.destroyApp(true);
            return;
        }
        System.exit(0);
    }

    /**
     * Closes any previous stream before opening the resource at path; failures are swallowed, and
     * the stream may be left closed.
     */
    static final void openDataFile(String path) {
        try {
            if (dataStream != null) {
                dataStream.close();
            }
            dataStream = new DataInputStream("".getClass().getResourceAsStream(path));

        } catch (Exception ignored) {

        }
    }

    /**
     * Zeroes the walk counters and closes the stream so the next load sequence starts from
     * scratch.
     */
    static final void resetLoadState() {
        maxScroll = 0;
        hudPadding = 0;
        bitmapIndex = 0;
        animIndex = 0;
        hudIconSize = 0;
        currentFileIndex = -1;
        scrollPixels = 0;
        loadPhase = 0;
        if (dataStream != null) {
            try {
                dataStream.close();
                dataStream = null;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    static final void skipBytes(int n)
            throws Exception {
        while (n > 0) {
            // Reads in chunks of at most 5120 bytes. Example: n = 12000 reads 5120, 5120 and then
            // 1760.
            int j = n > 5120 ? 5120 : n;
            byte[] buffer = new byte[j];
            dataStream.read(buffer);
            n -= j;
        }
    }

    static final byte readByte()
            throws Exception {
        return dataStream.readByte();
    }

    static final void readBytes(byte[] buffer)
            throws Exception {
        dataStream.read(buffer);
    }

    static final String readUtf()
            throws Exception {
        return dataStream.readUTF();
    }

    static final short readShort()
            throws Exception {
        return dataStream.readShort();
    }

    static final int readInt()
            throws Exception {
        return dataStream.readInt();
    }

    /**
     * Layout: a count byte, then that many UTF file names, then that many ints, then a short
     * record count followed by four ints per record. A read failure is only printed, leaving later
     * arrays unset or partly filled.
     */
    static final void loadConfig() {
        try {
            openDataFile("/CONFIG");
            byte count = readByte();
            GameCanvas.configNames = new String[count];
            GameCanvas.configValues = new int[count];
            for (int i = 0; i < count; i++) {
                GameCanvas.configNames[i] = readUtf();
            }
            for (int i = 0; i < count; i++) {
                GameCanvas.configValues[i] = readInt();
            }
            recordCount = readShort();
            hitTimes = new int[recordCount * 4];
            for (int i = 0; i < GameCanvas.hitTimes.length; i++) {
                GameCanvas.hitTimes[i] = readInt();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    static final void loadEnglishTexts() {
        try {
            // Reads exactly 525 UTF strings in order; if the file ends early, the exception is
            // printed and the remaining labels stay null.
            openDataFile("/TEXTS");
            if (GameCanvas.labels != null) {
                labels = null;
            }
            GameCanvas.labels = new String[525];
            for (int i = 0; i < 525; i++) {
                GameCanvas.labels[i] = readUtf();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * True when the record at base is marked loaded (0x100) but not wanted for targetStage, either because its
     * stage bit is clear or, with levelFiltered, because its level bit is clear. The shift binds
     * after the addition, so the level bit tested is currentLevel + 16.
     */
    static final boolean isSlotBlocked(int base, int targetStage, boolean levelFiltered) {
        // While maxScroll is 24 to 29, maxScroll - 24 must match activeSlot (or grenades in stage
        // 9); if it does not, the record is blocked whether or not it is loaded. Example:
        // maxScroll 26, stage 5, activeSlot 1 gives 2 != 1, so the result is true.
        if (GameCanvas.maxScroll >= 24 && GameCanvas.maxScroll <= 29) {
            if (9 == GameCanvas.stage) {
                if (GameCanvas.maxScroll - 24 != GameCanvas.activeSlot && GameCanvas.maxScroll - 24 != GameCanvas.grenades) {
                    return true;
                }
            } else if (GameCanvas.stage >= 2 && GameCanvas.stage < 9 && GameCanvas.maxScroll - 24 != GameCanvas.activeSlot) {
                return true;
            }
        }
        return ((GameCanvas.hitTimes[base + 0] & 0x100) != 0 && (((GameCanvas.hitTimes[base + 1] & 1 << targetStage) == 0) || (levelFiltered && ((GameCanvas.hitTimes[base + 2] & 1 << GameCanvas.currentLevel + 16) == 0))));
    }

    /**
     * Counterpart of isSlotBlocked: true only for a record that is not yet loaded, has targetStage's
     * bit set and passes the level filter, and is not excluded by the same maxScroll 24 to 29 slot
     * rule.
     */
    static final boolean isSlotAvailable(int base, int targetStage, boolean levelFiltered) {
        if (((GameCanvas.hitTimes[base + 0] & 0x100) == 0) && ((GameCanvas.hitTimes[base + 1] & 1 << targetStage) != 0) && ((!levelFiltered) || ((GameCanvas.hitTimes[base + 2] & 1 << GameCanvas.currentLevel + 16) != 0))) {
            if (GameCanvas.maxScroll >= 24 && GameCanvas.maxScroll <= 29) {
                if (GameCanvas.stage >= 2 && GameCanvas.stage < 9 && GameCanvas.maxScroll - 24 != GameCanvas.activeSlot) {
                    return false;
                }
                if (9 == GameCanvas.stage && GameCanvas.maxScroll - 24 != GameCanvas.activeSlot && GameCanvas.maxScroll - 24 != GameCanvas.grenades) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Frees every resource the table describes and clears all loaded flags, stepping the same
     * per-type counters so each slot is addressed exactly as loadRecord filled it.
     */
    static final boolean unloadAll() {
        maxScroll = 0;
        hudPadding = 0;
        bitmapIndex = 0;
        animIndex = 0;
        hudIconSize = 0;
        for (int i = 0; i < GameCanvas.recordCount; ) {
            // A type 0 record starts a sprite group, and the type 1 records after it belong to
            // that group. Member k of the group matches cachedImages entry k.
            if ((GameCanvas.hitTimes[i * 4 + 0] & 0xFF) == 0) {
                int j;
                for (j = i; ; ) {
                    if ((GameCanvas.sprites[GameCanvas.maxScroll] != null) && (GameCanvas.sprites[GameCanvas.maxScroll].cachedImages != null)) {
                        GameCanvas.sprites[GameCanvas.maxScroll].cachedImages[(j - i)] = null;
                    }
                    // Masking with 0xFF keeps the type byte and drops the 0x100 loaded flag.
                    GameCanvas.hitTimes[(j * 4 + 0)] &= 0xFF;

                    j++;

                    if ((j >= GameCanvas.recordCount) || ((GameCanvas.hitTimes[(j * 4 + 0)] & 0xFF) != 1)) {
                        break;
                    }
                }
                if (GameCanvas.sprites[GameCanvas.maxScroll] != null) {
                    GameCanvas.sprites[GameCanvas.maxScroll] = null;
                }
                i = j;
                GameCanvas.maxScroll += 1;
            } else if ((GameCanvas.hitTimes[(i * 4 + 0)] & 0xFF) == 2) {
                soundData[(GameCanvas.hudPadding)] = null;

                GameCanvas.hitTimes[(i * 4 + 0)] &= 0xFF;
                i++;
                GameCanvas.hudPadding += 1;
            } else if ((GameCanvas.hitTimes[(i * 4 + 0)] & 0xFF) == 3) {
                GameCanvas.levelData[(GameCanvas.bitmapIndex)] = null;

                GameCanvas.hitTimes[(i * 4 + 0)] &= 0xFF;
                i++;
                GameCanvas.bitmapIndex += 1;
            } else if ((GameCanvas.hitTimes[(i * 4 + 0)] & 0xFF) == 4) {
                GameCanvas.animData[GameCanvas.animIndex] = null;

                GameCanvas.hitTimes[(i * 4 + 0)] &= 0xFF;
                i++;
                GameCanvas.animIndex += 1;
            } else if ((GameCanvas.hitTimes[(i * 4 + 0)] & 0xFF) == 5) {
                GameCanvas.intData[(GameCanvas.hudIconSize)] = null;

                GameCanvas.hitTimes[(i * 4 + 0)] &= 0xFF;
                i++;
                GameCanvas.hudIconSize += 1;
            }
        }
        return true;
    }

    // First call frees what the current stage does not need; each later call
    // loads the next needed record group. Returns true once everything is loaded.
    static final boolean streamRecords() {
        // Parameters are read from the shared stage, fastMode and currentLevel fields once per
        // call. Changing them in the middle of a load sequence makes later calls work from
        // different rules than the freeing pass used.
        int i = GameCanvas.stage;
        boolean levelFiltered = GameCanvas.fastMode;
        int j = GameCanvas.currentLevel;
        if (GameCanvas.loadPhase == 0) {
            GameCanvas.maxScroll = 0;
            GameCanvas.hudPadding = 0;
            GameCanvas.bitmapIndex = 0;
            GameCanvas.animIndex = 0;
            GameCanvas.hudIconSize = 0;
            for (int m = 0; m < GameCanvas.recordCount; ) {
                if ((GameCanvas.hitTimes[(m * 4 + 0)] & 0xFF) == 0) {
                    // n collects the group members that are still wanted. It only decides whether
                    // the whole FrameTable can be dropped.
                    int n = 0;
                    int k = m;
                    do {
                        if (isSlotBlocked(k * 4 + 0, i, levelFiltered)) {
                            // Sprite group 73 is kept while pendingCommand is 1. In a do-while,
                            // continue goes straight to the loop condition, and k has already been
                            // advanced.
                            if ((GameCanvas.maxScroll == 73) && (pendingCommand == 1)) {
                                k++;

                                continue;
                            }

                            if ((GameCanvas.sprites[GameCanvas.maxScroll] != null) && (GameCanvas.sprites[GameCanvas.maxScroll].cachedImages != null)) {
                                GameCanvas.sprites[GameCanvas.maxScroll].cachedImages[(k - m)] = null;
                            }
                            GameCanvas.hitTimes[(k * 4 + 0)] &= 0xFF;
                        } else if ((GameCanvas.hitTimes[(k * 4 + 1)] & 1 << i) != 0 && ((!levelFiltered) || ((GameCanvas.hitTimes[(k * 4 + 2)] & 1 << j + 16) != 0))) {
                            n |= 1 << k - m;
                        }

                        k++;
                    } while ((k < GameCanvas.recordCount) && ((GameCanvas.hitTimes[(k * 4 + 0)] & 0xFF) == 1));
                    if ((GameCanvas.sprites[GameCanvas.maxScroll] != null) && (n == 0) && (GameCanvas.maxScroll != 73)) {
                        GameCanvas.sprites[GameCanvas.maxScroll] = null;
                    }

                    m = k;
                    GameCanvas.maxScroll += 1;
                } else if ((GameCanvas.hitTimes[(m * 4 + 0)] & 0xFF) == 2) {
                    if (isSlotBlocked(m * 4 + 0, i, levelFiltered)) {
                        soundData[(GameCanvas.hudPadding)] = null;

                        GameCanvas.hitTimes[(m * 4 + 0)] &= 0xFF;
                    }
                    m++;
                    GameCanvas.hudPadding += 1;
                } else if ((GameCanvas.hitTimes[(m * 4 + 0)] & 0xFF) == 3) {
                    if (isSlotBlocked(m * 4 + 0, i, levelFiltered)) {
                        levelData[(GameCanvas.bitmapIndex)] = null;

                        GameCanvas.hitTimes[(m * 4 + 0)] &= 0xFF;
                    }
                    m++;
                    GameCanvas.bitmapIndex += 1;
                } else if ((GameCanvas.hitTimes[(m * 4 + 0)] & 0xFF) == 4) {
                    if (isSlotBlocked(m * 4 + 0, i, levelFiltered)) {
                        animData[(GameCanvas.animIndex)] = null;

                        GameCanvas.hitTimes[(m * 4 + 0)] &= 0xFF;
                    }
                    m++;
                    GameCanvas.animIndex += 1;
                } else if ((GameCanvas.hitTimes[(m * 4 + 0)] & 0xFF) == 5) {
                    if (isSlotBlocked(m * 4 + 0, i, levelFiltered)) {
                        intData[(GameCanvas.hudIconSize)] = null;

                        GameCanvas.hitTimes[(m * 4 + 0)] &= 0xFF;
                    }
                    m++;
                    GameCanvas.hudIconSize += 1;
                }
            }
            // After freeing, the counters are zeroed so that the loading phases recount slots from
            // record 0.
            System.gc();
            GameCanvas.maxScroll = 0;
            GameCanvas.hudPadding = 0;
            GameCanvas.bitmapIndex = 0;
            GameCanvas.animIndex = 0;
            GameCanvas.hudIconSize = 0;
            GameCanvas.loadPhase += 1;
            return false;
        }
        // Resumes the scan at the record after the last one loaded; the counters carry over from
        // the previous call in the static fields.
        int m = GameCanvas.loadPhase - 1;
        boolean searching = m < GameCanvas.recordCount;
        while (searching) {
            int base = m * 4;
            int mask;
            int k;
            if ((GameCanvas.hitTimes[(base + 0)] & 0xFF) == 0) {
                mask = 0;
                for (k = m; ; ) {
                    if (isSlotAvailable(k * 4 + 0, i, levelFiltered)) {
                        mask |= 1 << k - m;

                        // Members are flagged as loaded before loadRecord runs, so a failed read
                        // still leaves them marked.
                        GameCanvas.hitTimes[(k * 4 + 0)] |= 0x100;
                    }
                    k++;

                    if ((k >= GameCanvas.recordCount) || ((GameCanvas.hitTimes[(k * 4 + 0)] & 0xFF) != 1))

                        break;
                }
                if (mask != 0) {
                    // maxScroll still holds this group's index here; it is advanced only after
                    // loadRecord has used it.
                    loadRecord(m, mask, k);
                    searching = false;
                }
                m = k;
                GameCanvas.maxScroll += 1;
            } else {
                if (isSlotAvailable(base + 0, i, levelFiltered)) {
                    // A lone record passes mask 0 and its own successor; the type counter is
                    // bumped only after loadRecord has stored into the slot it names.
                    loadRecord(m, 0, m + 1);
                    GameCanvas.hitTimes[(base + 0)] |= 0x100;

                    searching = false;
                }
                m++;
                if ((GameCanvas.hitTimes[(base + 0)] & 0xFF) == 2) {
                    GameCanvas.hudPadding += 1;
                } else if ((GameCanvas.hitTimes[(base + 0)] & 0xFF) == 3) {
                    GameCanvas.bitmapIndex += 1;
                } else if ((GameCanvas.hitTimes[(base + 0)] & 0xFF) == 4) {
                    GameCanvas.animIndex += 1;
                } else if ((GameCanvas.hitTimes[(base + 0)] & 0xFF) == 5) {
                    GameCanvas.hudIconSize += 1;
                }
            }
            if (m >= GameCanvas.recordCount) {
                searching = false;
            }
        }
        if (m < GameCanvas.recordCount) {
            // Example: with 10 records, loading a group at 3 to 5 leaves m = 6, so loadPhase
            // becomes 7 and the next call starts at record 6. If the last record was just loaded,
            // m equals recordCount and this same call finishes.
            GameCanvas.loadPhase = (m + 1);
            return false;
        }
        resetLoadState();
        GameCanvas.levelLoading = false;
        return true;
    }

    /**
     * Reads the bytes from record first up to record next and stores them in the slot named by the
     * current type counter. For a sprite group it builds cached images only for members whose bit
     * is set in mask.
     */
    static final void loadRecord(int first, int mask, int next) {
        // the record runs to the end of its file when no record follows or the next one starts a new file
        boolean toEndOfFile = (next == GameCanvas.recordCount) || (GameCanvas.hitTimes[(next * 4 + 3)] == 0);
        int i;
        if (toEndOfFile) {
            // Example: if the next record's offset is 1800 and first's is 1000, 800 bytes are
            // read. When reading to the end of the file, the length is the file's configValues
            // entry minus 1000.
            i = GameCanvas.configValues[(GameCanvas.hitTimes[(first * 4 + 2)] & 0xFFFF)] - GameCanvas.hitTimes[(first * 4 + 3)];
        } else {
            i = GameCanvas.hitTimes[(next * 4 + 3)] - GameCanvas.hitTimes[(first * 4 + 3)];
        }
        try {
            // Switching files reopens the stream from its start, so the consumed-byte count goes
            // back to 0.
            if ((GameCanvas.hitTimes[(first * 4 + 2)] & 0xFFFF) != GameCanvas.currentFileIndex) {
                GameCanvas.currentFileIndex = (GameCanvas.hitTimes[(first * 4 + 2)] & 0xFFFF);
                openDataFile("/" + configNames[GameCanvas.currentFileIndex]);
                GameCanvas.scrollPixels = 0;
            }
            if ((GameCanvas.hitTimes[(first * 4 + 0)] & 0xFF) == 0) {
                // An existing FrameTable is reused; only the cached images for newly wanted
                // members are built.
                if (GameCanvas.sprites[GameCanvas.maxScroll] == null) {
                    GameCanvas.sprites[GameCanvas.maxScroll] = new FrameTable();

                    GameCanvas.sprites[GameCanvas.maxScroll].load(readRecordBytes(GameCanvas.hitTimes[(first * 4 + 3)], i), 0);
                }
                for (int b = 0; b < GameCanvas.sprites[GameCanvas.maxScroll].paletteCount; b++) {
                    // Palette b is member b of the group. Group 22 in stages 2 to 9 builds only
                    // activeSlot, group 70 in stage 9 builds activeSlot or grenades, and the
                    // listed groups below also allow palette 6.
                    if (((GameCanvas.stage < 2) || (GameCanvas.stage > 9) || (GameCanvas.maxScroll != 22) || (GameCanvas.activeSlot == b)) && ((9 != GameCanvas.stage) || (GameCanvas.maxScroll != 70) || (GameCanvas.activeSlot == b) || (GameCanvas.grenades == b)) && ((mask & 1 << b) != 0)) {
                        boolean build = false;
                        switch (GameCanvas.maxScroll) {
                            case 33:
                            case 37:
                            case 40:
                            case 48:
                            case 55:
                            case 61:
                            case 65:
                                build = (GameCanvas.activeSlot == b) || (b == 6);
                                break;
                            case 22:
                                build = GameCanvas.activeSlot == b;
                                break;
                            default:
                                build = true;
                        }
                        if (build) {
                            GameCanvas.sprites[GameCanvas.maxScroll].buildCachedImages(b, 0, -1, -1);
                        }
                    }
                }
            } else if ((GameCanvas.hitTimes[(first * 4 + 0)] & 0xFF) == 2) {
                soundData[(GameCanvas.hudPadding)] = readRecordBytes(GameCanvas.hitTimes[(first * 4 + 3)], i);
            } else if ((GameCanvas.hitTimes[(first * 4 + 0)] & 0xFF) == 3) {
                levelData[(GameCanvas.bitmapIndex)] = readRecordBytes(GameCanvas.hitTimes[(first * 4 + 3)], i);
            } else if ((GameCanvas.hitTimes[(first * 4 + 0)] & 0xFF) == 4) {
                int s = 0;

                byte[] data = readRecordBytes(GameCanvas.hitTimes[(first * 4 + 3)], i);

                // entry count, then per entry a big-endian 16-bit length and its bytes
                GameCanvas.animData[(GameCanvas.animIndex)] = new byte[data[s++]][];
                // Example: bytes 02 00 03 a b c 00 01 d give two entries of 3 and 1 bytes.
                for (int b2 = 0; b2 < GameCanvas.animData[GameCanvas.animIndex].length; b2++) {
                    int k = (data[s++] & 0xFF) << 8 | data[s++] & 0xFF;

                    GameCanvas.animData[GameCanvas.animIndex][b2] = new byte[k];

                    System.arraycopy(data, s, GameCanvas.animData[GameCanvas.animIndex][b2], 0, GameCanvas.animData[GameCanvas.animIndex][b2].length);

                    s += GameCanvas.animData[GameCanvas.animIndex][b2].length;
                }
            } else if ((GameCanvas.hitTimes[(first * 4 + 0)] & 0xFF) == 5) {
                int s = 0;

                byte[] data = readRecordBytes(GameCanvas.hitTimes[(first * 4 + 3)], i);

                // little-endian 16-bit count followed by little-endian 32-bit values
                int j = (data[s++] & 0xFF) | (data[s++] & 0xFF) << 8;

                // Example: bytes 02 00 then 01 00 00 00 05 00 00 00 give the values 1 and 5.
                GameCanvas.intData[(GameCanvas.hudIconSize)] = new int[j];
                for (int b2 = 0; b2 < j; b2++) {
                    GameCanvas.intData[GameCanvas.hudIconSize][b2] = (data[s++] & 0xFF) | (data[s++] & 0xFF) << 8 | (data[s++] & 0xFF) << 16 | (data[s++] & 0xFF) << 24;
                }
            }
        } catch (Exception exception) {
            // A failed read is only printed; the slot may be left null or partly filled, while its
            // loaded flag is already set.
            exception.printStackTrace();
        }
    }

    /**
     * offset is an absolute position in the current file. The stream only moves forward,
     * so records of one file must be requested in rising offset order; an offset behind the
     * current position skips nothing and reads from wherever the stream is.
     */
    static final byte[] readRecordBytes(int offset, int recordSize)
            throws Exception {
        int i;
        if ((i = offset - GameCanvas.scrollPixels) > 0) {
            skipBytes(i);
            // The offset is advanced by the skipped and read lengths rather than by what read
            // actually returned.
            GameCanvas.scrollPixels += i;
        }
        byte[] data = new byte[recordSize];
        readBytes(data);
        GameCanvas.scrollPixels += recordSize;
        return data;
    }

/*
 * Runs the per-frame rules of a vertically scrolling track game, keeping nearly all mutable values
 * in the static int array state, with velocities in 1/256-pixel units. The track is a ring of ten
 * segments, each a straight run whose left wall drifts by a slope; findSegment and trackLeftEdge
 * turn any y into a wall x for the player, obstacles, camera and drawing. updateTrackPlayer and
 * checkWallCollision move the player, and updateObstacles moves and collides a pool of 40 obstacle
 * slots. updateCamera scrolls the view and regenerates the segment falling behind, and
 * sortObstacles orders live slots by y for drawing.
 */
   // Track segments start at index 76 (10 segments of 4 ints), obstacles at 116 (40 of 12 ints),
   // and the obstacle draw order at 596.

   public static final void updateTrackPlayer() {
      // Masking with 2147483647 clears the sign bit, so the remainder is non-negative and "% (max
      // - min + 1) + min" lands in [min, max]. For a size of 30 this gives 0..14.
      state[57] = (random.nextInt() & 2147483647) % (playerSizes[state[11]] - 0 - 16 - 0 + 1) + 0;
      // Same pattern with a symmetric range of ±(size/2 - 5); for a size of 30 that is -10..10.
      state[58] = (random.nextInt() & 2147483647) % (playerSizes[state[11]] / 2 - 5 - -(playerSizes[state[11]] / 2 - 5) + 1) + -(playerSizes[state[11]] / 2 - 5);
      // The position before this frame's move is kept in state[16] and state[17]; collidesPrecise
      // uses state[17] as the player's previous y.
      state[16] = state[14];
      state[17] = state[15];
      // Input is discarded while state[0] is 2, while the hit timer state[42] (set to 10 by wall
      // and obstacle hits) is positive, or while state[60] is set.
      if (state[0] == 2 || state[42] > 0 || state[60] != 0) {
         keysPressed = 0;
         keysHeld = 0;
         keyState = 0;
         heldKeys = 0;
      }

      int accel = 0;
      // A steering key adds acceleration only while lateral speed state[12] has not yet reached
      // the limit state[21] in that direction.
      if ((heldKeys & 32784) != 0 && state[12] > -state[21]) {
         accel = -state[36];
      } else if ((heldKeys & 65600) != 0 && state[12] < state[21]) {
         accel = state[36];
      }

      if (accel != 0) {
         // Acceleration with the same sign as the current velocity is tripled, while reversing
         // uses the base step. With state[12] at 100 and accel at 20 the result is 160; with
         // state[12] at -100 it is -80.
         state[12] += state[12] * accel > 0 ? accel * 3 : accel;
      } else if (state[12] != 0) {
         // With no steering, lateral speed moves one state[37] step toward zero each frame and
         // stops there.
         state[12] = state[12] > 0 ? Math.max(0, state[12] - state[37]) : Math.min(0, state[12] + state[37]);
      }

      if (state[12] > state[21]) {
         state[12] = state[21];
      } else if (state[12] < -state[21]) {
         state[12] = -state[21];
      }

      int left = trackLeftEdge(state[7]);
      // While state[60] is set, the player's offset from the track centre is measured against the
      // wall at y state[7]. Once it reaches state[21] >> 8 pixels, lateral speed is forced to full
      // speed back toward the centre.
      if (state[60] != 0) {
         if (state[14] - left - (state[6] >> 1) >= state[21] >> 8) {
            state[12] = -state[21];
         } else if (state[14] - left - (state[6] >> 1) <= -state[21] >> 8) {
            state[12] = state[21];
         }
      }

      // Vertical speed gains state[20] each frame, four times that while negative, so an upward
      // bounce recovers quickly; it is capped at state[22].
      state[13] += state[13] < 0 ? state[20] << 2 : state[20];
      if (state[13] > state[22]) {
         state[13] = state[22];
      }

      // Shifting by 8 turns 1/256-pixel velocity into whole pixels; a state[12] of 512 moves 2
      // pixels.
      state[14] += state[12] >> 8;
      // Outside worldType 2, vertical movement stops once y is 106 past state[7].
      if (state[15] <= state[7] + 106 || worldType == 2) {
         state[15] += state[13] >> 8;
      }

      updatePlayerEffects();
      // A new steering animation is chosen only after the current one ends: base 0 when straight,
      // 9 when moving left, 6 when moving right, each offset by state[11].
      if (sprites[33].isAnimationDone(1)) {
         if (state[12] == 0) {
            sprites[33].setAnimation(1, 0 + state[11], false);
         } else if (state[12] < 0) {
            sprites[33].setAnimation(1, 9 + state[11], false);
         } else {
            sprites[33].setAnimation(1, 6 + state[11], false);
         }
      }

      // Passing the end sets state[0] to 2 if state[10] has reached state[23], otherwise to 5.
      if (worldType != 2 && state[15] > state[7] + 106) {
         state[0] = state[10] >= state[23] ? 2 : 5;
      }
   }

   // The player's timers, once a frame: the hit timers state[38] and state[42] count down to 0,
   // and the flash count state[43] down to -2, where a bounce is possible again.
   public static final void updatePlayerEffects() {
      if (state[38] > 0) {
         state[38]--;
      }
      if (state[42] > 0) {
         state[42]--;
      }
      if (state[43] > -2) {
         state[43]--;
      }
   }

   /**
    * Segment 0 gets slope 1, which gives no sideways drift, a random length in [state[8],
    * state[9]], and starts at x 0, y 0. Segments 1 to 9 are then chained from it.
    */
   public static final void initTrack() {
      state[76] = 1;
      state[77] = (random.nextInt() & 2147483647) % (state[9] - state[8] + 1) + state[8];
      state[78] = 0;
      state[79] = 0;
      for (int segment = 1; segment < 10; segment++) {
         generateSegment(segment);
      }
      state[46] = 0;
   }

   // Segment fields: 0 slope (0..2), 1 length, 2 left edge x, 3 start y.
   public static final void generateSegment(int segment) {
      // Negative indices wrap into the ring, so updateCamera can pass newSegment - 2.
      if (segment < 0) {
         segment += 10;
      }
      int previous;
      if ((previous = segment - 1) < 0) {
         previous += 10;
      }
      state[76 + segment * 4 + 0] = (random.nextInt() & 2147483647) % 3 + 0;
      state[76 + segment * 4 + 1] = (random.nextInt() & 2147483647) % (state[9] - state[8] + 1) + state[8];
      // The left edge carries on from where the previous segment ended, moving half a pixel per
      // pixel of length for slope 0 (left) or 2 (right). A previous edge of 100 with slope 2 and
      // length 200 gives 100 + 1*200*20/40 = 200.
      state[76 + segment * 4 + 2] = state[76 + previous * 4 + 2] + (state[76 + previous * 4 + 0] - 1) * state[76 + previous * 4 + 1] * 20 / 40;
      // Start y values are chained, so each segment begins where the previous one ends.
      state[76 + segment * 4 + 3] = state[76 + previous * 4 + 3] + state[76 + previous * 4 + 1];
   }

   /**
    * Tests the wall at the top of the player's circle (y minus radius). On contact the player is
    * placed 10 px inside the wall and lateral speed is set to full speed away from it. The contact
    * point goes to state[47] and state[48].
    */
   public static final void checkWallCollision() {
      int left = trackLeftEdge(state[15] - playerRadii[state[11]]);
      int hit = 0;
      if (state[14] - playerRadii[state[11]] < left) {
         hit = 1;
         state[14] = left + playerRadii[state[11]] + 10;
         state[12] = state[21];
         state[47] = left;
      } else if (state[14] + playerRadii[state[11]] > left + state[6]) {
         hit = 1;
         state[14] = left + state[6] - playerRadii[state[11]] - 10;
         state[12] = -state[21];
         state[47] = left + state[6];
      }
      if (hit != 0) {
         sprites[33].setAnimation(1, 3 + state[11], false);
         // A wall hit halves vertical speed and starts the state[38] and state[42] timers. The
         // flash and sound start only when state[43] is negative, so a hit during an active
         // state[43] count does not restart them.
         state[13] = state[13] >> 1;
         state[38] = 10;
         state[42] = 10;
         if (state[43] < 0) {
            tickTimer(false);
            state[43] = 25;
            startPlayer(8);
         }
         state[48] = state[15] - playerRadii[state[11]];
         sprites[37].setAnimation(3, 4, false);
      }
   }

   /**
    * The last segment pairs with segment 0 through the wrap. Returns -1 when y falls in no
    * segment's range.
    */
   public static final int findSegment(int y) {
      for (int segment = 0; segment < 10; segment++) {
         int next;
         if ((next = segment + 1) >= 10) {
            next -= 10;
         }
         if (y >= state[76 + segment * 4 + 3] && y < state[76 + next * 4 + 3]) {
            return segment;
         }
      }
      return -1;
   }

   public static final int trackLeftEdge(int y) {
      int segment = findSegment(y);
      // Uses the same slope rule as generateSegment, applied partway into the segment. For a start
      // x of 100, start y of 400 and slope 0, y 460 gives 100 + 60*(-1)*20/40 = 70.
      return state[76 + segment * 4 + 2] + (y - state[76 + segment * 4 + 3]) * (state[76 + segment * 4 + 0] - 1) * 20 / 40;
   }

   /**
    * Bounces only when state[0] is not 4 and state[43] is below -1. Otherwise it returns false and
    * leaves velocity unchanged, except that exactly -1 is raised to 4.
    */
   public static final boolean bounceOffObstacle(int index) {
      if (state[0] != 4 && state[43] < -1) {
         byte radius = playerRadii[state[11]];
         byte obstacleRadius = obstacleRadii[state[116 + index * 12 + 1]][state[116 + index * 12 + 3]];
         int x = state[116 + index * 12 + 6];
         // Obstacle and player y values are bottoms, so circle centres sit one radius higher.
         int y = state[116 + index * 12 + 7] - obstacleRadius;
         int hitAngle = angleBetween(state[14], state[15] - radius, x, y);
         // Reflects the velocity direction about the line from the player to the obstacle centre:
         // twice the hit angle plus 180 minus the travel angle, in degrees.
         int bounceAngle = 2 * hitAngle + 180 - angleBetween(0, 0, state[12], state[13]);
         int speed = sqrtLong(state[12] * state[12] + state[13] * state[13]);
         // cos results are shifted right by 12, so they are scaled by 4096. The rebound keeps the
         // speed magnitude but scales horizontal speed to 160% and vertical speed to 60%.
         state[12] = (speed * cos(bounceAngle) >> 12) * 160 / 100;
         state[13] = (speed * cos(90 - bounceAngle) >> 12) * 60 / 100;
         if (state[43] < 0) {
            tickTimer(false);
         }
         state[38] = 10;
         state[42] = 10;
         state[43] = 25;
         sprites[33].setAnimation(1, 3 + state[11], false);
         // The contact point is one player radius from the player along the hit angle.
         state[47] = state[14] + (radius * cos(hitAngle) >> 12);
         state[48] = state[15] - radius + (radius * cos(90 - hitAngle) >> 12);
         sprites[37].setAnimation(3, 4, false);
         return true;
      }
      if (state[43] == -1) {
         state[43] += 5;
      }
      return false;
   }

   // Draws the wall tiles either in front of (front) or behind the player.
   public static final void drawWalls(Graphics graphics, boolean front) {
      // Rows start at the multiple of 40 at or above the camera top and run one row past the
      // 213-pixel view.
      for (int y = state[2] - state[2] % 40; y < state[2] + 213 + 40; y += 40) {
         // Rows at or below the player's y are drawn in the front pass and rows above it in the
         // back pass, so the player can be drawn between the two passes.
         if (front && y >= state[15] || !front && y < state[15]) {
            // Odd rows shift 5 px left and even rows 5 px right, staggering the tiles.
            int shift = 5 * ((y / 40 & 1) == 1 ? -1 : 1);
            int left;
            // Left-wall tiles (frame 0) step 70 px outward from 20 px beyond the edge until x
            // passes -70. Right-wall tiles (frame 1) step outward until x reaches 390. state[39]
            // is added to both axes.
            for (int x = (left = trackLeftEdge(y)) - state[1] - 20; x > -70; x -= 70) {
               sprites[32].drawFrame(graphics, 0, x + shift + state[39], y - state[2] + state[39], 0, 0, 0);
            }
            for (int x = left + state[6] - state[1] + 20; x < 390; x += 70) {
               sprites[32].drawFrame(graphics, 0, x + shift + state[39], y - state[2] + state[39], 1, 0, 0);
            }
         }
      }
   }

   /**
    * Obstacle fields, in steps of 12 from 116: 0 status (0 free, 1 placed, 2 waking, 3 active, 4
    * hit), 1 kind, 2 sprite, 3 variant, 5 direction ±1, 6/7 x and bottom y, 8/9 previous x and y,
    * 10 a slot index used by checkPlayerHit, 11 a random 0/1. Outside worldType 2, spawning stops
    * once the spawn line nears the track end.
    */
   public static final void spawnObstacles() {
      if (worldType != 2 && state[2] + 213 + 200 > state[7] - 213) {
         return;
      }
      // A row spawns each time the camera has moved more than state[24] since the last row.
      if (state[2] - state[25] > state[24]) {
         state[25] = state[2];
         state[53]--;
         int standing = 1;
         int count;
         // When the countdown state[53] reaches 0, the row is kind 1 and the countdown restarts at
         // v-1..v+1, where v is state[73 + state[11]].
         if (state[53] == 0) {
            state[53] = (random.nextInt() & 2147483647) % (state[73 + state[11]] + 1 - (state[73 + state[11]] - 1) + 1)
                  + (state[73 + state[11]] - 1);
            standing = 0;
            // The row size grows with progress from min to max: with min 2, max 4, player y 300
            // and end 900, the count is 2 + 3*300/900 = 3.
            count = clamp(state[28] + (state[29] - state[28] + 1) * state[15] / state[7], state[28], state[29]);
         } else {
            count = clamp(state[26] + (state[27] - state[26] + 1) * state[15] / state[7], state[26], state[27]);
         }
         int spawnY = state[2] + 213 + 200;
         // Columns are evenly spaced with the first half a spacing inside the left wall. Each
         // obstacle is then jittered 20..40 px in x and y, both in the sign of its direction.
         int spacing = state[6] / count;
         int firstX = trackLeftEdge(spawnY) + (spacing >> 1);
         int[] spawned = new int[count];
         for (int n = 0; n < count; n++) {
            int slot;
            // When all 40 slots are used, the rest of the row is dropped.
            if ((slot = findFreeObstacleSlot()) == -1) {
               return;
            }
            state[116 + slot * 12 + 0] = 1;
            if (standing != 0) {
               state[116 + slot * 12 + 1] = 0;
               state[116 + slot * 12 + 2] = 35;
               state[116 + slot * 12 + 11] = (random.nextInt() & 2147483647) % 2 + 0 == 1 ? 0 : 1;
               state[116 + slot * 12 + 3] = (random.nextInt() & 2147483647) % 4 + 1;
               // Variant 0 is rare: at most three per run, with a 1-in-16 chance, and only past a
               // quarter of the track for the first one, or a sixth of the track beyond the last
               // one for later ones.
               if (state[61] < 3 && worldType != 2 && (state[61] == 0 ? state[15] > state[7] / 4 : state[15] - state[62] > state[7] / 6)
                     && (random.nextInt() & 2147483647) % 16 + 0 == 0) {
                  state[116 + slot * 12 + 3] = 0;
                  state[62] = state[15];
                  state[61]++;
               }
               if (state[116 + slot * 12 + 3] == 0) {
                  state[116 + slot * 12 + 2] = 32;
               }
            } else {
               state[116 + slot * 12 + 1] = 1;
               state[116 + slot * 12 + 2] = 36;
               state[116 + slot * 12 + 3] = randomBit(state[35]);
            }
            state[116 + slot * 12 + 10] = 0;
            state[116 + slot * 12 + 5] = (random.nextInt() & 2147483647) % 2 + 0 == 1 ? 1 : -1;
            state[116 + slot * 12 + 6] = firstX + n * spacing + state[116 + slot * 12 + 5] * ((random.nextInt() & 2147483647) % 21 + 20);
            state[116 + slot * 12 + 7] = spawnY + state[116 + slot * 12 + 5] * ((random.nextInt() & 2147483647) % 21 + 20);
            int left = trackLeftEdge(state[116 + slot * 12 + 7]);
            // x is clamped to stay 25 px inside both walls at the obstacle's jittered y.
            state[116 + slot * 12 + 6] = clamp(state[116 + slot * 12 + 6], left + 25, left + state[6] - 25);
            byte animation = spawnAnimations[state[116 + slot * 12 + 1]][state[116 + slot * 12 + 3]];
            // Each slot animates in sprite channel 9 + slot and loops.
            sprites[state[116 + slot * 12 + 2]].setAnimation(9 + slot, animation, true);
            spawned[n] = slot + 1;
         }
      }
   }

   /**
    * Returns the first free slot, or -1 when all 40 are taken.
    */
   public static final int findFreeObstacleSlot() {
      for (int slot = 0; slot < 40; slot++) {
         if (state[116 + slot * 12 + 0] == 0) {
            return slot;
         }
      }
      return -1;
   }

   public static final void updateObstacles() {
      // Every previous position is saved before any obstacle moves, so pushBack can return both
      // members of a pair to where they started this frame.
      for (int index = 0; index < 40; index++) {
         state[116 + index * 12 + 8] = state[116 + index * 12 + 6];
         state[116 + index * 12 + 9] = state[116 + index * 12 + 7];
      }
      for (int index = 0; index < 40; index++) {
         if (state[116 + index * 12 + 0] == 1 || state[116 + index * 12 + 0] == 2 || state[116 + index * 12 + 0] == 3) {
            moveObstacle(index);
            // Player hits are tested only while state[0] is 1.
            if (state[0] == 1) {
               checkPlayerHit(index);
            }
            // An obstacle just turned to status 4 by a hit skips obstacle and wall collisions.
            if (state[116 + index * 12 + 0] != 4) {
               resolveObstacleCollisions(index);
               bounceOffWalls(index);
            }
         }
      }
   }

   public static final void moveObstacle(int index) {
      // "Near" means less than 80 px below the player, and it includes any obstacle above the
      // player.
      int near = state[116 + index * 12 + 7] - state[15] < 80 ? 1 : 0;
      // A placed kind 0 obstacle wakes when near and plays its wake animation once. When that
      // animation ends it becomes active, with direction +1 if it is right of the player and -1
      // otherwise.
      if (state[116 + index * 12 + 1] == 0 && state[116 + index * 12 + 0] == 1 && near != 0) {
         state[116 + index * 12 + 0] = 2;
         sprites[state[116 + index * 12 + 2]].setAnimation(9 + index, wakeAnimations[state[116 + index * 12 + 3]], false);
      }
      if (state[116 + index * 12 + 0] == 2 && sprites[state[116 + index * 12 + 2]].isAnimationDone(9 + index)) {
         state[116 + index * 12 + 0] = 3;
         state[116 + index * 12 + 5] = state[116 + index * 12 + 6] > state[14] ? 1 : -1;
         sprites[state[116 + index * 12 + 2]].setAnimation(9 + index, activeAnimations[state[116 + index * 12 + 3]], true);
      }
      byte speed = obstacleSpeeds[state[116 + index * 12 + 1]][state[116 + index * 12 + 3]];
      // Nothing moves while waking. Among kind 0, only variants 2 and 4 move, downward by their
      // speed and only once active.
      if (state[116 + index * 12 + 0] != 2) {
         if (state[116 + index * 12 + 1] == 0) {
            switch (state[116 + index * 12 + 3]) {
               case 2:
               case 4:
                  if (state[116 + index * 12 + 0] == 3) {
                     state[116 + index * 12 + 7] += speed;
                  }
                  break;
               default:
                  break;
            }
            return;
         }
         switch (state[116 + index * 12 + 3]) {
            case 2:
               state[116 + index * 12 + 6] += state[116 + index * 12 + 5] * speed;
               // state[3] is the camera y from the previous frame, so sound 8 plays on the frame
               // the obstacle's top crosses the bottom of the view.
               if (state[116 + index * 12 + 7] - 40 < state[2] + 213 && state[116 + index * 12 + 7] - 40 > state[3] + 213) {
                  startPlayer(8);
               }
               break;
            default:
               break;
         }
      }
   }

   public static final void checkPlayerHit(int index) {
      if (collides(index, -1)) {
         boolean bounced = true;
         // Kind 1 bounces the player. Other kinds score, switch to status 4 and play the hit
         // animation; except for variant 0, their position is then kept as an offset from the
         // player.
         if (state[116 + index * 12 + 1] == 1) {
            bounced = bounceOffObstacle(index);
         } else {
            addCombo(true, hitValues[state[116 + index * 12 + 3]]);
            state[116 + index * 12 + 0] = 4;
            if (state[116 + index * 12 + 3] != 0) {
               state[116 + index * 12 + 6] -= state[14];
               state[116 + index * 12 + 7] -= state[15];
            }
            sprites[state[116 + index * 12 + 2]].setAnimation(9 + index, hitAnimations[state[116 + index * 12 + 3]], false);
            state[5] = 5;
            state[4] = hitValues[state[116 + index * 12 + 3]];
         }
         byte sound;
         // Sound plays only after an actual bounce or score, while state[0] is not 3. For sound 8,
         // the slot named by field 10 is marked -2, so that sound plays only once through that
         // slot.
         if (bounced && state[0] != 3 && (sound = hitSounds[state[116 + index * 12 + 1]][state[116 + index * 12 + 3]]) >= 0) {
            if (sound == 8) {
               if (state[116 + index * 12 + 10] >= 0 && state[116 + state[116 + index * 12 + 10] * 12 + 10] != -2) {
                  state[116 + state[116 + index * 12 + 10] * 12 + 10] = -2;
                  startPlayer(sound);
                  return;
               }
            } else {
               startPlayer(sound);
            }
         }
      }
   }

   public static final void resolveObstacleCollisions(int index) {
      // Only higher indices are checked, so each pair is tested once per frame. Both obstacles
      // return to their saved positions, and the one further left turns left.
      for (int other = index + 1; other < 40; other++) {
         if ((state[116 + other * 12 + 0] == 1 || state[116 + other * 12 + 0] == 2 || state[116 + other * 12 + 0] == 3) && collides(index, other)) {
            pushBack(index, other, state[116 + index * 12 + 6] < state[116 + other * 12 + 6]);
            pushBack(other, index, state[116 + other * 12 + 6] < state[116 + index * 12 + 6]);
         }
      }
   }

   public static final void bounceOffWalls(int index) {
      int left = trackLeftEdge(state[116 + index * 12 + 7]);
      byte radius = obstacleRadii[state[116 + index * 12 + 1]][state[116 + index * 12 + 3]];
      // Walls are tested with the obstacle radius plus a 25 px margin. Kind 0 ignores walls, and
      // kind 1 reverses direction.
      if (state[116 + index * 12 + 6] - radius - 25 < left || state[116 + index * 12 + 6] + radius + 25 > left + state[6]) {
         if (state[116 + index * 12 + 1] == 0) {
            return;
         }
         state[116 + index * 12 + 5] = -state[116 + index * 12 + 5];
      }
   }

   // Restores the previous position and turns the obstacle away.
   public static final void pushBack(int index, int other, boolean turnLeft) {
      state[116 + index * 12 + 5] = turnLeft ? -1 : 1;
      state[116 + index * 12 + 6] = state[116 + index * 12 + 8];
      state[116 + index * 12 + 7] = state[116 + index * 12 + 9];
   }

   // A negative other means the player.
   public static final boolean collides(int index, int other) {
      // Frame-box testing is used whenever either object has a precise shape; otherwise circles
      // centred one radius above each bottom are compared.
      if (other < 0) {
         if (isDormant(index)) {
            return collidesPrecise(index, other);
         }
      } else if (isDormant(index) || isDormant(other)) {
         return collidesPrecise(index, other);
      }
      byte radius = obstacleRadii[state[116 + index * 12 + 1]][state[116 + index * 12 + 3]];
      int x = state[116 + index * 12 + 6];
      int y = state[116 + index * 12 + 7] - radius;
      byte otherRadius;
      int otherX;
      int otherY;
      if (other < 0) {
         otherRadius = playerRadii[state[11]];
         otherX = state[14];
         otherY = state[15] - otherRadius;
      } else {
         otherRadius = obstacleRadii[state[116 + other * 12 + 1]][state[116 + other * 12 + 3]];
         otherX = state[116 + other * 12 + 6];
         otherY = state[116 + other * 12 + 7] - otherRadius;
      }
      if (other < 0) {
         // Against the player, the obstacle's bottom must also be below the player's circle
         // centre.
         if (y + radius > otherY && approxDistance(x, y, otherX, otherY) <= radius + otherRadius) {
            return true;
         }
         return false;
      }
      // Two obstacles count as touching 10 px before their circles meet.
      if (approxDistance(x, y, otherX, otherY) <= radius + otherRadius + 10) {
         return true;
      }
      return false;
   }

   // Box test against the current animation frames; a negative other means the player.
   public static final boolean collidesPrecise(int index, int other) {
      int previousY = 0;
      int sprite = state[116 + index * 12 + 2];
      int slot = 9 + index;
      int x = state[116 + index * 12 + 6];
      int y = state[116 + index * 12 + 7];
      int otherSprite;
      int otherSlot;
      int otherX;
      int otherY;
      if (other < 0) {
         otherSprite = 33;
         otherSlot = 1;
         otherX = state[14];
         otherY = state[15];
         previousY = state[17];
      } else {
         otherSprite = state[116 + other * 12 + 2];
         otherSlot = 9 + other;
         otherX = state[116 + other * 12 + 6];
         otherY = state[116 + other * 12 + 7];
      }
      int frame = sprites[sprite].currentFrame(slot);
      int otherFrame = sprites[otherSprite].currentFrame(otherSlot);
      if (other < 0) {
         boolean hit;
         // frameBoxes holds x offset, y offset, width and height per frame. The player is a point,
         // and its previous y is used for the lower bound, so a player that crossed the box within
         // one frame still hits it. A hit sets state[0] to 4 and stores the obstacle index in
         // state[49].
         if (hit = otherX > sprites[sprite].frameBoxes[frame * 4 + 0] + x && otherX < sprites[sprite].frameBoxes[frame * 4 + 2] + sprites[sprite].frameBoxes[frame * 4 + 0] + x
               && otherY > sprites[sprite].frameBoxes[frame * 4 + 1] + y && previousY < sprites[sprite].frameBoxes[frame * 4 + 3] + sprites[sprite].frameBoxes[frame * 4 + 1] + y) {
            state[0] = 4;
            sprites[33].setAnimation(1, 13 + state[11], false);
            sprites[33].setAnimation(2, 12, false);
            state[49] = index;
            startPlayer(8);
         }
         return hit;
      }
      // For obstacle pairs, the first box is widened by 5 px on each side and 10 px above and
      // below.
      return rectOverlaps(sprites[sprite].frameBoxes[frame * 4 + 0] + x - 5, sprites[sprite].frameBoxes[frame * 4 + 1] + y - 10,
            sprites[sprite].frameBoxes[frame * 4 + 2] + sprites[sprite].frameBoxes[frame * 4 + 0] + x + 5, sprites[sprite].frameBoxes[frame * 4 + 3] + sprites[sprite].frameBoxes[frame * 4 + 1] + y + 10,
            sprites[otherSprite].frameBoxes[otherFrame * 4 + 0] + otherX, sprites[otherSprite].frameBoxes[otherFrame * 4 + 1] + otherY, sprites[otherSprite].frameBoxes[otherFrame * 4 + 2] + sprites[otherSprite].frameBoxes[otherFrame * 4 + 0] + otherX,
            sprites[otherSprite].frameBoxes[otherFrame * 4 + 3] + sprites[otherSprite].frameBoxes[otherFrame * 4 + 1] + otherY);
   }

   public static final void updateCamera() {
      if (state[0] == 2) {
         return;
      }
      // Camera x drifts by half the lateral speed in pixels. It is then kept within 40 px of
      // centring the player on a 320-wide view: for a player x of 400 that range is 200..280.
      state[1] += state[12] >> 1 >> 8;
      state[1] = clamp(state[1], state[14] - 40 - 160, state[14] + 40 - 160);
      int left = trackLeftEdge(state[15]);
      // When the track plus 30 px is wider than the view, the camera also stays within 15 px
      // outside either wall.
      if (state[6] + 30 > 320) {
         state[1] = clamp(state[1], left - 15, left + state[6] + 15 - 320);
      }
      int oldSegment = findSegment(state[2]);
      // The old camera y is kept in state[3] for moveObstacle's view-edge test.
      state[3] = state[2];
      if (state[0] == 4) {
         // In state 4 the view scrolls 5 px per frame instead of following the player.
         state[2] += 5;
      } else {
         state[2] = state[15] - cameraOffsets[state[11]];
      }
      if (worldType != 2) {
         state[2] = clamp(state[2], 0, state[7] - 213);
      }
      int newSegment;
      // Once the camera enters the next segment, the one behind it is regenerated ahead.
      if ((newSegment = findSegment(state[2])) == oldSegment + 1 || newSegment + 10 == oldSegment + 1) {
         // Going from segment 9 to 0 also counts, since 0 + 10 equals 9 + 1. In that case -2 wraps
         // to segment 8.
         generateSegment(newSegment - 2);
      }
   }

   public static final void sortObstacles() {
      // Clears the draw order, counts non-free slots (including hit ones) into state[55] and
      // insertion-sorts them by y, smallest first.
      for (int position = 0; position < 40; position++) {
         state[596 + position] = -1;
      }
      state[55] = 0;
      for (int index = 0; index < 40; index++) {
         if (state[116 + index * 12 + 0] != 0) {
            state[55]++;
            insertSorted(index);
         }
      }
   }

   public static final void insertSorted(int index) {
      int position = -1;
      for (int i = 0; i < 40; i++) {
         // Stops at the first empty entry or the first entry with a greater y, so equal y values
         // keep slot order.
         if (state[596 + i] == -1 || state[116 + state[596 + i] * 12 + 7] > state[116 + index * 12 + 7]) {
            position = i;
            break;
         }
      }
      if (position == 39) {
         state[596 + position] = index;
         return;
      }
      // Entries from the insertion point onward shift one place toward the end before the index is
      // placed.
      for (int i = 39; i > position; i--) {
         state[596 + i] = state[596 + i - 1];
      }
      state[596 + position] = index;
   }

/*
 * Runs the per-frame rules and drawing of a scrolling game whose mutable values all live at fixed
 * indices of the shared static int array state, so every method here reads and writes the same
 * slots. moveStep applies a hit or a miss: it updates the counter in state[2], the five-place
 * value in state[1], two meters capped at 100 and spawn requests. updateBoost turns a full
 * state[4] into a timed boost that changes music, slot icons and beam colours. spawnWave fills up
 * to twelve 8-int slots from the per-level waves table, and drawBeatSlots draws them around a fixed
 * centre. drawSprites, drawRadar and drawTrails draw the 12-int entity records and stored trail
 * segments, shifting positions by offsets kept in state.
 */
    /**
     * Every random pick here masks the sign bit of nextInt before taking a remainder, which gives
     * 0..k-1; the raw value alone could be negative.
     */

    public static int feedbackTimer;

    /**
     * Indexed by fixed positions (11, 20 to 23, 33, 37, 39) and by entity sprite ids; animation
     * slots 9+n belong to entity n and 15+i to wave slot i.
     */

    /**
     * Records of four ints: y, x, previous y, previous x. A -1 in the first two ints marks a
     * record as free.
     */
    public static int[] trails;
    /**
     * Last id chosen by trySpawn, including the 12 * variant offset, so that the next pick can
     * avoid repeating it.
     */
    public static int lastSpawn;

    /**
     * Its parity alternates beam colours and tip parts in drawObjects.
     */

    /**
     * Bit 0 starts the boost in updateBoost, but only while state[4] is exactly 100.
     */

    // Shared game state; entity records start at 116 with 12 ints each, wave slots at 67 with 8 ints each
    
    /**
     * Draws one layer of entities so callers can interleave layers with other drawing. Pass n 0
     * draws only dormant entities. Pass 1 draws non-dormant entities whose y is less than
     * state[15]. Pass 2 draws those at or beyond it, plus every type-4 entity. Entities are
     * visited in the order of the index list at state[596], which is state[55] entries long; a
     * negative entry is an empty slot.
     */
    public static final void drawSprites(final Graphics graphics, final int n) {
        // Animation flags are only pushed while state[0] is 1.
        final int n2 = GameCanvas.state[0] == 1 ? 1 : 0;
        for (int i = 0; i < GameCanvas.state[55]; ++i) {
            final int n3;
            if ((n3 = GameCanvas.state[596 + i]) >= 0 && GameCanvas.state[116 + n3 * 12] != 0) {
                boolean b = false;
                if (n == 0) {
                    b = isDormant(n3);
                }
                else if (isDormant(n3)) {
                    b = false;
                }
                else if (GameCanvas.state[116 + n3 * 12 + 0] == 4) {
                    b = (n == 2);
                }
                else if ((n == 2 && GameCanvas.state[116 + n3 * 12 + 7] >= GameCanvas.state[15]) || (n == 1 && GameCanvas.state[116 + n3 * 12 + 7] < GameCanvas.state[15])) {
                    b = true;
                }
                if (b) {
                    if (GameCanvas.state[116 + n3 * 12] != 0) {
                        // Sprite 35 takes its playback speed from the entity's field 11 just
                        // before drawing, because the one FrameTable at that index serves every
                        // entity using sprite id 35.
                        if (GameCanvas.state[116 + n3 * 12 + 2] == 35) {
                            GameCanvas.sprites[GameCanvas.state[116 + n3 * 12 + 2]].speed = GameCanvas.state[116 + n3 * 12 + 11];
                        }
                        if (GameCanvas.state[116 + n3 * 12] == 4) {
                            // Type-4 entities are shifted by state[14] - state[1] and state[15] -
                            // state[2] on top of the state[39] margin. A field 5 of 1 sets the
                            // flip argument.
                            GameCanvas.sprites[GameCanvas.state[116 + n3 * 12 + 2]].drawAnimation(graphics, 9 + n3, GameCanvas.state[116 + n3 * 12 + 6] + GameCanvas.state[14] - GameCanvas.state[1] + GameCanvas.state[39], GameCanvas.state[116 + n3 * 12 + 7] + GameCanvas.state[15] - GameCanvas.state[2] + GameCanvas.state[39], (GameCanvas.state[116 + n3 * 12 + 5] == 1) ? 1 : 0, 0, 0);
                            if (n2 != 0) {
                                GameCanvas.sprites[GameCanvas.state[116 + n3 * 12 + 2]].advance(9 + n3, GameCanvas.animating);
                            }
                        }
                        else {
                            // Screen y relative to state[2]. It is reused below for the marker
                            // position and the lower-edge check.
                            final int n4 = GameCanvas.state[116 + n3 * 12 + 7] - GameCanvas.state[2];
                            GameCanvas.sprites[GameCanvas.state[116 + n3 * 12 + 2]].drawAnimation(graphics, 9 + n3, GameCanvas.state[116 + n3 * 12 + 6] - GameCanvas.state[1] + GameCanvas.state[39], n4 + GameCanvas.state[39], (GameCanvas.state[116 + n3 * 12 + 5] == 1) ? 1 : 0, 0, 0);
                            if (n2 != 0) {
                                GameCanvas.sprites[GameCanvas.state[116 + n3 * 12 + 2]].advance(9 + n3, GameCanvas.animating);
                            }
                            // Entities whose field 1 is 1 get a marker, part 2 of sprite 39. It is
                            // drawn 10 pixels higher when the entity is dormant; otherwise it is
                            // lifted by twice the bob offset for its field 3.
                            if (GameCanvas.state[116 + n3 * 12 + 1] == 1) {
                                if (isDormant(n3)) {
                                    GameCanvas.sprites[39].drawPart(graphics, 2, GameCanvas.state[116 + n3 * 12 + 6] - GameCanvas.state[1] + GameCanvas.state[39], n4 + GameCanvas.state[39] - 10, 0, 0, 0);
                                }
                                else {
                                    GameCanvas.sprites[39].drawPart(graphics, 2, GameCanvas.state[116 + n3 * 12 + 6] - GameCanvas.state[1] + GameCanvas.state[39], n4 + GameCanvas.state[39] - 2 * GameCanvas.obstacleRadii[GameCanvas.state[116 + n3 * 12 + 1]][GameCanvas.state[116 + n3 * 12 + 3]], 0, 0, 0);
                                }
                                // Once the screen y passes 263 (213 + 50), part 3 is also drawn at
                                // fixed y 207 with no state[39] margin. For example, n4 of 300
                                // gives 87, which exceeds 50.
                                if (n4 - 213 > 50) {
                                    GameCanvas.sprites[39].drawPart(graphics, 3, GameCanvas.state[116 + n3 * 12 + 6] - GameCanvas.state[1], 207, 0, 0, 0);
                                }
                            }
                        }
                    }
                    // Records are freed only in passes that drew them. Type 4 is freed once its
                    // animation slot finishes; other types once state[2] is more than 213 past
                    // their y. For example, state[2] 500 and y 280 gives 220, which clears field
                    // 0.
                    if (GameCanvas.state[116 + n3 * 12] == 4) {
                        if (GameCanvas.sprites[GameCanvas.state[116 + n3 * 12 + 2]].isFinished(9 + n3)) {
                            GameCanvas.state[116 + n3 * 12] = 0;
                        }
                    }
                    else if (GameCanvas.state[116 + n3 * 12] != 0 && GameCanvas.state[2] - GameCanvas.state[116 + n3 * 12 + 7] > 213) {
                        GameCanvas.state[116 + n3 * 12] = 0;
                    }
                }
            }
        }
    }
    
    /**
     * Raises or lowers the value in state[10] and recomputes its tier, 0..2, in state[11] against
     * thresholds from state[65] upward. An amount of 99, or state[0] equal to 2, leaves everything
     * untouched.
     */
    public static final void addCombo(final boolean b, final int n) {
        if (n == 99) {
            return;
        }
        if (GameCanvas.state[0] == 2) {
            return;
        }
        final int n2 = GameCanvas.state[11];
        if (b) {
            GameCanvas.state[10] += n;
        }
        else {
            final int n4 = GameCanvas.state[10];
            // A miss keeps 80 percent, rounded down, but never less than state[65]. The change
            // goes to state[4] and state[5] becomes 5: 250 becomes 200 and state[4] becomes -50.
            GameCanvas.state[10] = GameCanvas.state[10] * 8 / 10;
            if (GameCanvas.state[10] < GameCanvas.state[65]) {
                GameCanvas.state[10] = GameCanvas.state[65];
            }
            GameCanvas.state[4] = GameCanvas.state[10] - n4;
            GameCanvas.state[5] = 5;
        }
        int n5;
        // Counts how many of the thresholds state[66] and state[67] are reached. With 120 against
        // 100 and 200, the loop stops at n5 = 2, giving tier 1.
        for (n5 = 1; n5 < 3 && GameCanvas.state[10] >= GameCanvas.state[65 + n5]; ++n5) {}
        GameCanvas.state[11] = n5 - 1;
        // The tier animation on sprite 33 restarts only when the tier actually changes.
        if (n2 != GameCanvas.state[11]) {
            GameCanvas.sprites[33].play(1, 0 + GameCanvas.state[11], false);
        }
    }
    
    /**
     * Counts state[40] down once per call and ends the round when it reaches exactly zero:
     * state[0] becomes 6 with state[41] set when b is true, otherwise 3. Calls are ignored while
     * state[0] is 2, and in screen modes 0 and 1 once state[15] is within 26 of state[7].
     */
    public static final void tickTimer(final boolean b) {
        if ((GameCanvas.worldType == 0 || GameCanvas.worldType == 1) && GameCanvas.state[15] >= GameCanvas.state[7] - 26) {
            return;
        }
        if (GameCanvas.state[0] == 2) {
            return;
        }
        // Only the step onto zero is tested, so a count already at zero or below keeps falling and
        // never ends the round again.
        --GameCanvas.state[40];
        if (GameCanvas.state[40] == 0) {
            if (b) {
                GameCanvas.state[41] = 1;
                GameCanvas.state[0] = 6;
            }
            else {
                GameCanvas.state[0] = 3;
            }
            GameCanvas.sprites[37].play(4, 2, false);
        }
        else {
            // Each tick that does not end the round sets state[54] to 2 and calls vibrate with
            // 500.
            GameCanvas.state[54] = 2;
            vibrate(500);
        }
    }
    
    /**
     * An entity is dormant when field 1 is 1 and field 3 is 0. drawSprites and drawRadar both draw
     * dormant entities in their own way.
     */
    public static final boolean isDormant(final int n) {
        return GameCanvas.state[116 + n * 12 + 1] == 1 && GameCanvas.state[116 + n * 12 + 3] == 0;
    }
    
    /**
     * Draws a 53 by 45 minimap at (5, 30), mapping world positions at one twelfth scale. The clip
     * set here stays in effect after the call returns.
     */
    public static final void drawRadar(final Graphics graphics) {
        graphics.setColor(0);
        graphics.drawRect(5, 30, 53, 45);
        graphics.setClip(6, 31, 52, 44);
        // Tiles part 2 of sprite 11 on a 14-pixel grid, four columns by four rows, with x from 6
        // to 48 and y from 31 to 73.
        for (int i = 31; i < 75; i += 14) {
            for (int j = 6; j < 58; j += 14) {
                GameCanvas.sprites[11].drawPart(graphics, 2, j, i, 0, 0, 0);
            }
        }
        // The horizontal origin sits 320 to the left of state[14], so state[14] itself lands at 5
        // + 320/12 = 31, the middle of the panel.
        final int n = GameCanvas.state[14] - 320;
        int n2 = GameCanvas.state[2];
        // Outside screen mode 2, the vertical origin is held within 0..state[7] - 426.
        if (GameCanvas.worldType != 2) {
            n2 = clamp(n2, 0, GameCanvas.state[7] - 426);
        }
        graphics.setColor(0);
        final int n3 = 5 + (GameCanvas.state[14] - n) / 12;
        final int n4 = 30 + (GameCanvas.state[15] - n2) / 12;
        graphics.fillRect(n3 - 1, n4 - 1, 3, 3);
        graphics.drawLine(n3, n4 - 2, n3, n4 + 2);
        graphics.drawLine(n3 - 2, n4, n3 + 2, n4);
        for (int k = 0; k < GameCanvas.state[55]; ++k) {
            final int n5;
            // Type-4 entities are skipped. Field 1 of 0 gives a 3-pixel square, blue when field 3
            // is 0 and green otherwise. Any other field 1 gives a red shape: a wide three-row bar
            // when dormant, a small wedge otherwise.
            if ((n5 = GameCanvas.state[596 + k]) >= 0 && GameCanvas.state[116 + n5 * 12] != 0 && GameCanvas.state[116 + n5 * 12] != 4) {
                final int n6 = 5 + (GameCanvas.state[116 + n5 * 12 + 6] - n) / 12;
                final int n7 = 30 + (GameCanvas.state[116 + n5 * 12 + 7] - n2) / 12;
                if (GameCanvas.state[116 + n5 * 12 + 1] == 0) {
                    graphics.setColor((GameCanvas.state[116 + n5 * 12 + 3] == 0) ? 255 : 65280);
                    graphics.fillRect(n6, n7, 3, 3);
                }
                else {
                    graphics.setColor(16711680);
                    if (isDormant(n5)) {
                        graphics.drawLine(n6 - 4, n7 - 1, n6 + 4, n7 - 1);
                        graphics.drawLine(n6 - 4 - 1, n7, n6 + 4 + 1, n7);
                        graphics.drawLine(n6 - 4, n7 + 1, n6 + 4, n7 + 1);
                    }
                    else {
                        graphics.drawLine(n6, n7 - 2, n6, n7 - 2);
                        graphics.drawLine(n6 - 1, n7 - 1, n6 + 1, n7 - 1);
                        graphics.drawLine(n6 - 2, n7, n6 + 2, n7);
                        graphics.drawLine(n6 - 2, n7 + 1, n6 + 2, n7 + 1);
                    }
                }
            }
        }
        graphics.setColor(16711680);
        // Ten points at state[76 + 4l] (x at +2, y at +3) form a ring, with point 9 wrapping to 0.
        // A segment to the next point is drawn only when the next y is larger, as two lines; the
        // second is shifted right by state[6] world units plus 4 pixels.
        for (int l = 0; l < 10; ++l) {
            int n9 = l + 1;
            if (n9 >= 10) {
                n9 -= 10;
            }
            if (GameCanvas.state[76 + n9 * 4 + 3] > GameCanvas.state[76 + l * 4 + 3]) {
                graphics.drawLine(3 + (GameCanvas.state[76 + l * 4 + 2] - n) / 12, 30 + (GameCanvas.state[76 + l * 4 + 3] - n2) / 12, 3 + (GameCanvas.state[76 + n9 * 4 + 2] - n) / 12, 30 + (GameCanvas.state[76 + n9 * 4 + 3] - n2) / 12);
                graphics.drawLine(7 + (GameCanvas.state[76 + l * 4 + 2] + GameCanvas.state[6] - n) / 12, 30 + (GameCanvas.state[76 + l * 4 + 3] - n2) / 12, 7 + (GameCanvas.state[76 + n9 * 4 + 2] + GameCanvas.state[6] - n) / 12, 30 + (GameCanvas.state[76 + n9 * 4 + 3] - n2) / 12);
            }
        }
    }
    
    /**
     * Resets the store so every record is free.
     */
    public static final void initTrails() {
        GameCanvas.trails = new int[428];
        for (int i = 0; i < 428; ++i) {
            GameCanvas.trails[i] = -1;
        }
    }
    
    public static final void addTrailPoint() {
        // A segment is stored only once state[15] has moved more than 8 past the last stored point
        // state[64], for example from 100 to 109. It runs from the previous point (state[63],
        // state[64]) to the current one, which then becomes the previous point.
        if (GameCanvas.state[15] - GameCanvas.state[64] > 8) {
            // Takes the first free record. When none is free, nothing is stored and the previous
            // point stays put, so the next stored segment spans the whole gap.
            for (int i = 0; i < 426; i += 4) {
                if (GameCanvas.trails[i] == -1 && GameCanvas.trails[i + 1] == -1) {
                    GameCanvas.trails[i] = GameCanvas.state[15];
                    GameCanvas.trails[i + 1] = GameCanvas.state[14];
                    GameCanvas.trails[i + 2] = GameCanvas.state[64];
                    GameCanvas.trails[i + 3] = GameCanvas.state[63];
                    GameCanvas.state[64] = GameCanvas.state[15];
                    GameCanvas.state[63] = GameCanvas.state[14];
                    break;
                }
            }
        }
    }
    
    /**
     * Draws each stored segment as a dotted line of part 61 of sprite 33. Records whose y has
     * fallen to state[2] - 20 or less are freed instead of drawn.
     */
    public static final void drawTrails(final Graphics graphics) {
        for (int i = 0; i < 426; i += 4) {
            if (GameCanvas.trails[i] != -1) {
                if (GameCanvas.trails[i] > GameCanvas.state[2] - 20) {
                    // Segments ending within 10 of state[15] are kept but not drawn yet.
                    if (GameCanvas.trails[i] <= GameCanvas.state[15] - 10) {
                        final int n = GameCanvas.trails[i] - GameCanvas.state[2];
                        final int n2 = GameCanvas.trails[i + 1] - GameCanvas.state[1];
                        int n3;
                        final int n4 = n3 = GameCanvas.trails[i + 2] - GameCanvas.state[2];
                        int n5 = GameCanvas.trails[i + 3] - GameCanvas.state[1];
                        // Dots are placed every 2 pixels of y, starting from the older end. Each
                        // step moves x toward the newer end by twice the remaining x gap over the
                        // remaining y gap; recomputing this per dot keeps rounding from piling up.
                        // For example, y 100 to 110 draws dots at 100, 102, ..., 108.
                        if (n - n4 > 0) {
                            for (int n6 = 0; n4 + n6 * 2 < n; ++n6) {
                                GameCanvas.sprites[33].drawPart(graphics, 61, n5, n3, 0, 0, 0);
                                n5 += (n2 - n5) * 2 / (n - n3);
                                n3 += 2;
                            }
                        }
                    }
                }
                else {
                    GameCanvas.trails[i] = -1;
                    GameCanvas.trails[i + 1] = -1;
                    GameCanvas.trails[i + 2] = -1;
                    GameCanvas.trails[i + 3] = -1;
                }
            }
        }
    }
    
    /**
     * While state[22] is 1 the boost is running. The meter state[4] drops by one on calls where
     * state[7] is a multiple of 3, and the boost ends once the meter is 0 or less, resetting icons
     * and sprite 21.
     */
    public static final void updateBoost() {
        if (GameCanvas.state[22] == 1) {
            if (GameCanvas.state[4] <= 0) {
                GameCanvas.state[22] = 0;
                GameCanvas.state[4] = 0;
                GameCanvas.sprites[21].play(13, 0, true);
                refreshIcons(false);
            }
            if (GameCanvas.state[7] % 3 == 0) {
                --GameCanvas.state[4];
            }
        }
        // A boost starts only from exactly 100, the cap that moveStep enforces, and only with
        // input bit 0 set.
        if (GameCanvas.state[4] == 100 && (GameCanvas.keyState & 0x1) != 0x0) {
            setShake(5, 0);
            GameCanvas.state[22] = 1;
            playDance(10);
            GameCanvas.sprites[21].play(13, 1, true);
            startPlayer(6);
            refreshIcons(true);
        }
    }
    
    /**
     * Restarts the animation of every slot whose field 0 is 1, so icons match the boost state
     * after it changes. The frame is 5 plus the colour variant while boosted, and the colour
     * variant alone otherwise.
     */
    public static final void refreshIcons(final boolean b) {
        for (int i = 0; i < 12; ++i) {
            if (GameCanvas.state[67 + i * 8] == 1) {
                GameCanvas.sprites[20].play(15 + i, (b ? 5 : 0) + GameCanvas.state[67 + i * 8 + 7], true);
            }
        }
    }
    
    /**
     * Picks a new track when slot 6 of sprite 22 has finished or musicAlt differs from
     * lastMusicAlt. Boost wins first (11 or 4), then state[3] above 4 (track 0), then flag 2,
     * which a miss sets (track 3), else track 0. playDance turns track 0 into a random 0..2.
     */
    public static final void updateDance() {
        if (GameCanvas.sprites[22].isFinished(6) || GameCanvas.musicAlt != GameCanvas.lastMusicAlt) {
            if (GameCanvas.state[22] == 1) {
                if (GameCanvas.musicAlt) {
                    playDance(11);
                    return;
                }
                playDance(4);
                return;
            }
            if (GameCanvas.state[3] > 4) {
                playDance(0);
                return;
            }
            if (hasFlag(2)) {
                playDance(3);
                return;
            }
            playDance(0);
        }
    }
    
    /**
     * Sets state[6] to 2 once state[1] reaches state[15], or else to 1 once it reaches state[14],
     * and otherwise leaves it unchanged. A state[36] of 0 or below moves state[0] to 2 and calls
     * startGame(false).
     */
    public static final void checkLevelEnd() {
        if (GameCanvas.state[1] >= GameCanvas.state[15]) {
            GameCanvas.state[6] = 2;
        }
        else if (GameCanvas.state[1] >= GameCanvas.state[14]) {
            GameCanvas.state[6] = 1;
        }
        if (GameCanvas.state[36] <= 0) {
            GameCanvas.state[0] = 2;
            startGame(false);
        }
    }
    
    /**
     * Adds n to state[1] and stores in state[25] the position of the first changed character of
     * its five-place text form, or 5 if none changed. For example, 00190 to 00200 stores 2. Both
     * strings need at least five characters for charAt.
     */
    public static final void advanceDistance(final int n) {
        final String before = zeroPad(GameCanvas.state[1], 5);
        GameCanvas.state[1] += n;
        final String after = zeroPad(GameCanvas.state[1], 5);
        int i = 0;
        while (i < 5) {
            if (before.charAt(i) != after.charAt(i)) {
                break;
            }
            ++i;
        }
        // index of the first digit that changed
        GameCanvas.state[25] = i;
    }
    
    /**
     * Applies one hit (b true) or one miss. A hit raises the counter state[2] and adds
     * getMultiplier(state[3]) * 10 to state[1]. It also refills state[36] by state[45] and,
     * outside a boost, state[4] by state[17], both capped at 100. A miss counts up state[58],
     * steps state[55] through 0..2, may request a spawn, zeroes state[2] and state[3], and drains
     * state[36] by state[18] down to 0 unless boosted.
     */
    public static final void moveStep(final boolean b) {
        if (b) {
            startPlayer(4);
            GameCanvas.state[58] = 0;
            clearFlag(2);
            ++GameCanvas.state[2];
            advanceDistance(getMultiplier(GameCanvas.state[3]) * 10);
            GameCanvas.state[36] += GameCanvas.state[45];
            if (GameCanvas.state[36] >= 100) {
                GameCanvas.state[36] = 100;
            }
            if (GameCanvas.state[22] != 1) {
                GameCanvas.state[4] += GameCanvas.state[17];
            }
            if (GameCanvas.state[4] >= 100) {
                GameCanvas.state[4] = 100;
            }
            GameCanvas.sprites[20].play(14, 16, false);
            // isCheckpoint is tested after the increment, so state[7] is set to 8 only at counts 4
            // and 8.
            if (isCheckpoint(GameCanvas.state[2])) {
                GameCanvas.state[7] = 8;
            }
            GameCanvas.feedbackType = 1;
            GameCanvas.feedbackTimer = 5;
            // The bonus tier follows the new count. A new nonzero tier is remembered in state[5]
            // and sets state[57] to 134; otherwise state[57] gets one of 135..137 at random.
            GameCanvas.state[3] = getSpeedBonus(GameCanvas.state[2]);
            if (GameCanvas.state[3] != 0 && GameCanvas.state[5] != GameCanvas.state[3]) {
                GameCanvas.state[5] = GameCanvas.state[3];
                GameCanvas.state[57] = 134;
            }
            else {
                GameCanvas.state[57] = 135 + ((GameCanvas.random.nextInt() & 0x7fffffff) % 3 + 0);
            }
            // Both branches set state[23] to 20 less than state[39]; state[56] is 100 after a hit
            // and 0 after a miss.
            GameCanvas.state[23] = GameCanvas.state[39] - 20;
            GameCanvas.state[56] = 100;
            return;
        }
        GameCanvas.state[58]++;
        // state[55] is also the entry count for the entity list loops in drawSprites and
        // drawRadar, so this cycles how many entries they visit through 0, 1 and 2.
        GameCanvas.state[55] = (GameCanvas.state[55] + 1) % 3;
        // A miss asks trySpawn for an id in 165..168, plus the variant offset.
        trySpawn(165);
        setFlag(2);
        GameCanvas.state[2] = 0;
        if (GameCanvas.state[22] != 1) {
            GameCanvas.state[36] -= GameCanvas.state[18];
            if (GameCanvas.state[36] < 0) {
                GameCanvas.state[36] = 0;
            }
        }
        GameCanvas.sprites[20].play(14, 17, false);
        GameCanvas.feedbackType = 2;
        GameCanvas.feedbackTimer = 5;
        GameCanvas.state[57] = 138;
        GameCanvas.state[23] = GameCanvas.state[39] - 20;
        GameCanvas.state[56] = 0;
        GameCanvas.state[3] = getSpeedBonus(GameCanvas.state[2]);
    }
    
    /**
     * Starts the next wave once state[43] reaches the start time in state[34] while state[29] is
     * at most state[32] - 2. The wave is counted in state[29] even when all twelve slots are busy
     * and nothing gets placed.
     */
    public static final void spawnWave() {
        if (GameCanvas.state[43] >= GameCanvas.state[34] && GameCanvas.state[29] <= GameCanvas.state[32] - 2) {
            ++GameCanvas.state[29];
            int i = 0;
            while (i < 12) {
                if (GameCanvas.state[67 + i * 8] == 0) {
                    GameCanvas.state[67 + i * 8] = 1;
                    // The slot starts 130 from the centre. Fields 1 and 2 both take the direction,
                    // and field 7 takes a colour variant 0..4.
                    GameCanvas.state[67 + i * 8 + 1] = GameCanvas.intData[GameCanvas.levelIndex][GameCanvas.state[29] * 3 + 1];
                    GameCanvas.state[67 + i * 8 + 3] = 130;
                    GameCanvas.state[67 + i * 8 + 2] = GameCanvas.intData[GameCanvas.levelIndex][GameCanvas.state[29] * 3 + 1];
                    GameCanvas.state[67 + i * 8 + 7] = (GameCanvas.random.nextInt() & 0x7fffffff) % 5 + 0;
                    final int n2;
                    // A parameter above 63 adds a beam whose tip is at 130 + state[10] * (p / 90)
                    // using integer division. So 80 puts the tip at 130, and 180 puts it at 130 +
                    // 2 * state[10].
                    if ((n2 = GameCanvas.intData[GameCanvas.levelIndex][GameCanvas.state[29] * 3 + 2]) > 63) {
                        GameCanvas.state[67 + i * 8 + 5] = GameCanvas.state[67 + i * 8 + 3] + GameCanvas.state[10] * (n2 / 90);
                        GameCanvas.state[67 + i * 8 + 6] = GameCanvas.gradientColors[GameCanvas.state[67 + i * 8 + 1]];
                    }
                    else {
                        GameCanvas.state[67 + i * 8 + 6] = -1;
                    }
                    GameCanvas.sprites[20].play(15 + i, ((GameCanvas.state[22] == 1) ? 5 : 0) + GameCanvas.state[67 + i * 8 + 7], true);
                    break;
                }
                ++i;
            }
            // Before the last wave, the next start time is loaded. After the last wave, state[40]
            // becomes 12 plus the distance over state[10], for example 12 + 130/10 = 25, so
            // state[10] must be nonzero here; a last wave that found no free slot counts 130.
            if (GameCanvas.state[29] < GameCanvas.state[32] - 1) {
                GameCanvas.state[34] = GameCanvas.intData[GameCanvas.levelIndex][(GameCanvas.state[29] + 1) * 3];
            }
            else {
                if (i == 12 || GameCanvas.state[67 + i * 8 + 6] == -1) {
                    GameCanvas.state[40] = 12 + 130 / GameCanvas.state[10];
                }
                else {
                    GameCanvas.state[40] = 12 + GameCanvas.state[67 + i * 8 + 5] / GameCanvas.state[10];
                }
            }
        }
    }
    
    public static final boolean isNearCenter(final int n) {
        // Field 3 is the slot's distance from the centre; anything within 20 either side counts as
        // near.
        final int n2 = GameCanvas.state[67 + n * 8 + 3];
        return n2 <= 20 && n2 >= -20;
    }
    
    public static final boolean isOffScreen(final int n, final boolean b) {
        // A slot counts as off screen once field 3 falls below -20, that is, past the centre on
        // the far side.
        return GameCanvas.state[67 + n * 8 + 3] < -20;
    }
    
    public static final int getMultiplier(final int n) {
        // Tier 0 scores as 1, so a hit in moveStep always adds at least 10. Other tiers multiply
        // directly, so 4 gives 40.
        if (n == 0) {
            return 1;
        }
        return n * 1;
    }
    
    public static final int getSpeedBonus(int n) {
        // Counts are capped at 8 and mapped in steps of four to 0, 2 or 4 (3 gives 0, 4 gives 2,
        // 12 gives 4), then doubled during a boost.
        if (n > 8) {
            n = 8;
        }
        return n / 4 * 2 * ((GameCanvas.state[22] == 1) ? 2 : 1);
    }
    
    public static final boolean isCheckpoint(final int n) {
        // True only for counts 0, 4 and 8.
        return n <= 8 && n % 4 == 0;
    }
    
    /**
     * Draws the twelve wave slots to screenGraphics around the point (160, state[39]). Each slot
     * sits along its direction at distance field 3. When field 6 is not -1, an 18-pixel-wide beam
     * runs from the slot out to the tip at field 5.
     */
    public static final void drawBeatSlots(final Graphics graphics) {
        // The rectangle values carry over between slots but are read only when hasBeam is true,
        // and every direction branch sets them in that case.
        int rectX = 0;
        int rectY = 0;
        int rectW = 0;
        int rectH = 0;
        for (int i = 0; i < 12; ++i) {
            if (GameCanvas.state[67 + i * 8] != 0) {
                int x = 160;
                int tipX = 160;
                int y;
                int tipY = y = GameCanvas.state[39];
                final boolean hasBeam = GameCanvas.state[67 + i * 8 + 6] != -1;
                // direction: 0 right, 1 left, 2 down, 3 up
                if (GameCanvas.state[67 + i * 8 + 1] == 0) {
                    // For example, field 3 of 130 and field 5 of 150 put the slot at x 290 and the
                    // tip at 310, giving a beam from 290 that is 20 wide.
                    x = 160 + GameCanvas.state[67 + i * 8 + 3];
                    if (hasBeam) {
                        tipX = 160 + GameCanvas.state[67 + i * 8 + 5];
                        rectX = x;
                        rectY = y - 9;
                        rectW = tipX - x;
                        rectH = 18;
                    }
                }
                else if (GameCanvas.state[67 + i * 8 + 1] == 1) {
                    x = 160 - GameCanvas.state[67 + i * 8 + 3];
                    if (hasBeam) {
                        rectX = tipX = 160 - GameCanvas.state[67 + i * 8 + 5];
                        rectY = tipY - 9;
                        rectW = x - tipX;
                        rectH = 18;
                    }
                }
                else if (GameCanvas.state[67 + i * 8 + 1] == 2) {
                    y += GameCanvas.state[67 + i * 8 + 3];
                    if (hasBeam) {
                        tipY += GameCanvas.state[67 + i * 8 + 5];
                        // 151 is 160 - 9, which centres the 18-wide vertical beam on the axis.
                        rectX = 151;
                        rectY = y;
                        rectW = 18;
                        rectH = tipY - y;
                    }
                }
                else if (GameCanvas.state[67 + i * 8 + 1] == 3) {
                    y -= GameCanvas.state[67 + i * 8 + 3];
                    if (hasBeam) {
                        tipY -= GameCanvas.state[67 + i * 8 + 5];
                        rectX = 151;
                        rectY = tipY;
                        rectW = 18;
                        rectH = y - tipY;
                    }
                }
                if (hasBeam) {
                    // During a boost, the beam alternates between white and a fixed colour on each
                    // blink. Slots in state 3 alternate with the second colour set; all others use
                    // their variant colour.
                    if (GameCanvas.state[22] == 1 && GameCanvas.frameCounter % 2 == 0) {
                        GameCanvas.screenGraphics.setColor(16777215);
                    }
                    else if (GameCanvas.state[22] == 1) {
                        GameCanvas.screenGraphics.setColor(1708900);
                    }
                    else if (GameCanvas.state[67 + i * 8] == 3 && GameCanvas.frameCounter % 2 == 0) {
                        GameCanvas.screenGraphics.setColor(GameCanvas.beamColors[5 + GameCanvas.state[67 + i * 8 + 7]]);
                    }
                    else {
                        GameCanvas.screenGraphics.setColor(GameCanvas.beamColors[GameCanvas.state[67 + i * 8 + 7]]);
                    }
                    // Beams that start at x 320 or further right are not filled.
                    if (rectX < 320) {
                        GameCanvas.screenGraphics.fillRect(rectX, rectY, rectW, rectH);
                    }
                    // The tip part follows the same choice: field 6 + 5 on blink frames, 48 +
                    // direction on boosted off frames, and field 6 + variant otherwise.
                    if (GameCanvas.state[22] == 1 && GameCanvas.frameCounter % 2 == 0) {
                        GameCanvas.sprites[20].drawPart(GameCanvas.screenGraphics, GameCanvas.state[67 + i * 8 + 6] + 5, tipX, tipY, 0, 0, 0);
                    }
                    else if (GameCanvas.state[22] == 1) {
                        GameCanvas.sprites[20].drawPart(GameCanvas.screenGraphics, 48 + GameCanvas.state[67 + i * 8 + 1], tipX, tipY, 0, 0, 0);
                    }
                    else if (GameCanvas.state[67 + i * 8] == 3 && GameCanvas.frameCounter % 2 == 0) {
                        GameCanvas.sprites[20].drawPart(GameCanvas.screenGraphics, GameCanvas.state[67 + i * 8 + 6] + 5, tipX, tipY, 0, 0, 0);
                    }
                    else {
                        GameCanvas.sprites[20].drawPart(GameCanvas.screenGraphics, GameCanvas.state[67 + i * 8 + 6] + GameCanvas.state[67 + i * 8 + 7], tipX, tipY, 0, 0, 0);
                    }
                }
                GameCanvas.sprites[20].drawAnimation(GameCanvas.screenGraphics, 15 + i, x, y, 0, 0, 0);
                GameCanvas.sprites[20].advance(15 + i, GameCanvas.animating);
            }
        }
    }
    
    /**
     * Requests a spawn only while state[53] and state[66] are both negative, and then with a 30 in
     * 101 chance (values 0..29 out of 0..100). On success, the id base + offset + 12 * variant
     * goes to state[52] and lastSpawn, state[53] becomes 35, and true is returned.
     */
    public static final boolean trySpawn(final int base) {
        if (GameCanvas.state[53] < 0 && GameCanvas.state[66] < 0) {
            if ((GameCanvas.random.nextInt() & 0x7fffffff) % 101 + 0 < 30) {
                int offset;
                // pick a variant different from the last one spawned
                do {
                    // Base 159 draws an offset of 0..5, 165 draws 0..3, and any other base draws
                    // 0..1. A repeat is redrawn, which always ends because each range has at least
                    // two values. For example, variant 1, base 165 and offset 2 give 179.
                    if (base == 159) {
                        offset = (GameCanvas.random.nextInt() & 0x7fffffff) % 6 + 0;
                    }
                    else if (base == 165) {
                        offset = (GameCanvas.random.nextInt() & 0x7fffffff) % 4 + 0;
                    }
                    else {
                        offset = (GameCanvas.random.nextInt() & 0x7fffffff) % 2 + 0;
                    }
                } while (GameCanvas.lastSpawn - 12 * GameCanvas.activeSlot == base + offset);
                GameCanvas.state[52] = base + offset;
                GameCanvas.state[52] += 12 * GameCanvas.activeSlot;
                GameCanvas.lastSpawn = GameCanvas.state[52];
                GameCanvas.state[53] = 35;
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Chooses the sprite 21 part that drawIcon uses: 8 for n of 0, and 7 for anything else.
     */
    public static final void setIconFrame(final int n) {
        if (n == 0) {
            GameCanvas.state[37] = 8;
            return;
        }
        GameCanvas.state[37] = 7;
    }
    
    public static final void drawIcon(final Graphics graphics, final int x, final int y) {
        GameCanvas.sprites[21].drawPart(graphics, GameCanvas.state[37], x, y, 0, 0, 0);
    }
    
    /**
     * Starts track n in slot 6 of sprite 22 and a matching animation in slot 7 of the sprite
     * indexed by state[62]. Tracks 3 and 4 set frame 1 of sprite 23 slot 1, and all others frame
     * 0. Track 0 is replaced by a random 0..2, and tracks 4 and 11 are shifted by variant.
     */
    public static final void playDance(int n) {
        if (n != 3 && n != 4) {
            GameCanvas.sprites[23].play(1, 0, true);
        }
        else {
            GameCanvas.sprites[23].play(1, 1, true);
        }
        if (n == 0) {
            n = 0 + ((GameCanvas.random.nextInt() & 0x7fffffff) % 3 + 0);
        }
        GameCanvas.sprites[22].play(6, n + ((n != 4 && n != 11) ? 0 : GameCanvas.activeSlot), false);
        // The state[62] sprite receives 10 as 5 and 11 as 6. For example, 11 with variant 1 plays
        // frame 12 on sprite 22 and frame 6 here.
        if (n == 10) {
            n = 5;
        }
        else if (n == 11) {
            n = 6;
        }
        GameCanvas.sprites[GameCanvas.state[62]].play(7, n, false);
    }
    
    /**
     * Points frameData at the level chosen by levelIndex and copies the first four signed bytes of
     * its first row into state[1..4]. It then sets the view offsets state[31] and state[32].
     */
    public static final void loadLevel() {
        GameCanvas.frameData = GameCanvas.animData[0 + GameCanvas.levelIndex];
        GameCanvas.state[1] = GameCanvas.frameData[0][0];
        GameCanvas.state[2] = GameCanvas.frameData[0][1];
        GameCanvas.state[3] = GameCanvas.frameData[0][2];
        GameCanvas.state[4] = GameCanvas.frameData[0][3];
        // Subtraction binds before the shift, so state[1] of 10 and state[3] of 20 give (240 -
        // 200) >> 1 = 20.
        GameCanvas.state[31] = (240 - GameCanvas.state[1] * GameCanvas.state[3] >> 1);
        GameCanvas.state[32] = 0;
    }

/*
 * Runs a grid maze game on a MIDP canvas, with nearly all mutable state held in the shared int
 * array state at fixed offsets: grid size, scroll, timers, pickup and item tables, and entity
 * records. Update methods read the player record, picked by state[34], and monster records, change
 * their state codes and coordinates, and restart FrameTable animations. Draw methods then render
 * tiles, pickups and key items at scroll offset state[31]/state[32] plus a caller anchor.
 * Directions are bit flags 1, 2, 4 and 8, and directionIndex maps them to 0..3 so that animation
 * sequences come in banks of four.
 */

	/**
	 * Slot 40 animates the player, 42 pickups, the hazard and key items, and 46 and 47 the two
	 * tile layers.
	 */

	/**
	 * Bit mask read only by selectDirection, which tests fixed groups of its bits.
	 */

	// Shared game state; entity records start at 969, eight ints each
	// (type, state, kind, direction, x, y, speed, animation slot).

	/**
	 * Draws only the visible window of cells, starting at the first column and row the scroll and
	 * anchor expose, and stops at the map width state[3] and height state[4]. Layer 1 is drawn
	 * before layer 0 in each cell, so layer 0 appears on top.
	 */
	public static final void drawLayers(Graphics g, int anchorX, int anchorY) {
		// With scroll plus anchor at -50 and tiles 16 wide, startX is 3 and x starts at -2, so a
		// partly hidden column is still drawn.
		int startX = -(state[31] + anchorX) / state[1];

		int startY = -(state[32] + anchorY) / state[2];

		int y = state[32] + anchorY + startY * state[2];

		// The extra two cells cover partly visible tiles at both edges of the 320 by 213 view.
		int mapDepth = 213 / state[2] + 2;
		int mapWidth = 320 / state[1] + 2;
		int mapY = startY * state[3];
		for (int row = startY; row < startY + mapDepth && row < state[4]; row++) {
			int x = state[31] + anchorX + startX * state[1];
			for (int col = startX; col < startX + mapWidth && col < state[3]; col++) {
				byte tile;
				// A byte of -126 (0x82) draws frame 2 mirrored, and -1 is reserved for empty, so
				// it never draws.
				if ((tile = frameData[1][4 + mapY + col]) != -1) {
					int frame = tile & 0x7f;
					int mirrored = ((tile & 0x80) == 0) ? 0 : 1;
					sprites[46].drawFrame(g, frame, x, y, mirrored);
				}
				if ((tile = frameData[0][4 + mapY + col]) != -1) {
					int frame = tile & 0x7f;
					int mirrored = ((tile & 0x80) == 0) ? 0 : 1;
					sprites[47].drawFrame(g, frame, x, y, mirrored);
				}
				x += state[1];
			}

			mapY += state[3];
			y += state[2];
		}
	}

	/**
	 * Places a pickup at the centre of every empty layer-0 cell that isOccupied rejects, storing
	 * status, x and y as triples from state[47] and the count in state[11].
	 */
	public static final void spawnPickups() {
		state[11] = 0;
		for (int row = 0; row < state[4]; row++) {
			for (int col = 0; col < state[3]; col++) {
				byte cell;
				if ((cell = frameData[0][4 + row * state[3] + col]) == -1) {
					// The cell index modulo 4 picks one of four looks. With 10 columns, cell (2,
					// 1) has index 12, so it uses look 0, and with 16 by 16 tiles it sits at x 40,
					// y 24.
					int look = 0 + (row * state[3] + col) % 4;
					int x = col * state[1] + (state[1] >> 1);
					int y = row * state[2] + (state[2] >> 1);
					if (!isOccupied(x, y)) {
						// 42 + n - 34 reduces to 8 + n, so pickup n owns animation slot 8 + n in
						// sprite 42.
						sprites[42].setAnimation(42 + state[11] - 34, look, true);
						state[47 + state[11] * 3 + 0] = 0;
						state[47 + state[11] * 3 + 1] = x;
						state[47 + state[11] * 3 + 2] = y;
						state[11]++;
					}
				}
			}
		}
	}

	/**
	 * Status 0 becomes 1 when the player is within Manhattan distance 6, which also counts the
	 * pickup in state[12]. Status 1 becomes 2 once the collect animation ends, and drawPickups
	 * skips status 2 for good.
	 */
	public static final void updatePickups() {
		for (int i = 0; i < state[11]; i++) {
			if (state[47 + i * 3 + 0] == 0) {
				if (Math.abs(state[47 + i * 3 + 1] - state[969 + state[34] * 8 + 4])
						+ Math.abs(state[47 + i * 3 + 2] - state[969 + state[34] * 8 + 5]) < 6) {
					sprites[42].setAnimation(42 + i - 34, 4, false);
					state[47 + i * 3 + 0] = 1;
					state[12]++;
				}
			} else if (state[47 + i * 3 + 0] == 1 && sprites[42].isFinished(42 + i - 34))

			{
				state[47 + i * 3 + 0] = 2;
			}
		}
	}

	/**
	 * Positions are map pixels and are shifted by the scroll and the anchor, as in drawLayers.
	 * Each visible pickup's animation is advanced after it is drawn.
	 */
	public static final void drawPickups(Graphics g, int anchorX, int anchorY) {
		for (int i = 0; i < state[11]; i++) {
			if (state[47 + i * 3 + 0] == 2) {
				continue;
			}
			sprites[42].drawAnimation(g, 42 + i - 34, state[31] + state[47 + i * 3 + 1] + anchorX,

					state[32] + state[47 + i * 3 + 2] + anchorY, 0, 0, 0);

			sprites[42].updateAnimation(42 + i - 34, animating);
		}
	}

	/**
	 * state[17] is a countdown tested before its decrement, so a spawn is tried only on the call
	 * that finds it at zero. A successful spawn reloads it from state[15].
	 */
	public static final void spawnMonster() {
		int slotIndex;
		if (state[17]-- == 0 && (slotIndex = findEntityByType(4)) >= 0) {
			// Chooses one of two spawn points, stored as triples from state[947].
			int pick = (random.nextInt() & 0x7fffffff) % 2 + 0;
			state[969 + slotIndex * 8 + 4] = state[947 + pick * 3 + 1];
			state[969 + slotIndex * 8 + 5] = state[947 + pick * 3 + 2];
			// State 3 plays the one-shot appearance animation 20, and updateMonsters moves the
			// monster to state 2 when that animation ends.
			state[969 + slotIndex * 8 + 1] = 3;
			int spriteIdx = spriteIndexFor(state[969 + slotIndex * 8 + 2]);
			sprites[spriteIdx].setAnimation(state[969 + slotIndex * 8 + 7], 20, false);
			state[17] = state[15];
		}
	}

	/**
	 * Returns false while the state[30] cooldown is positive or state[0] is not 1. Both modes also
	 * refuse while the player is in state 4, 7 or 8.
	 */
	public static final boolean canPlayerAct(boolean strict) {
		if (state[30] > 0 || state[0] != 1) {
			return false;
		}
		if (strict) {
			if (state[969 + state[34] * 8 + 1] == 4 || state[969 + state[34] * 8 + 1] == 7
					|| state[969 + state[34] * 8 + 1] == 8) {
				return false;
			}
		} else if (state[969 + state[34] * 8 + 1] == 4 || state[969 + state[34] * 8 + 1] == 7
				|| state[969 + state[34] * 8 + 1] == 8) {
			return false;
		}
		return true;
	}

	public static final void updatePlayer() {
		// state[30] counts down on every call. It is set to 50 after a teleport, and its sign also
		// decides whether monsters steer toward the player.
		state[30]--;

		state[10] = selectDirection(state[10]);

		int action;
		// With hasDoubleJump, sequences 8..11 and 33 shift up by 12, so 9 becomes 21 and still
		// falls in the 0..23 movement range.
		if (((action = sprites[40].getSequence(state[969 + state[34] * 8 + 7])) >= 8 && action <= 11 || action == 33)
				&& hasDoubleJump) {
			action += 12;
		}
		// True once the current non-looping animation has ended.
		boolean finished = sprites[40].isFinished(state[969 + state[34] * 8 + 7]);

		// State 7 is the key-item teleport: when sequence 38 ends, the player jumps to item
		// state[40] and plays 39. When 39 ends, the saved sequence state[39] and state state[38]
		// are restored.
		if (state[969 + state[34] * 8 + 1] == 7) {
			if (action == 38) {
				if (finished) {
					state[969 + state[34] * 8 + 4] = state[953 + state[40] * 2 + 0];
					state[969 + state[34] * 8 + 5] = state[953 + state[40] * 2 + 1];
					sprites[40].setAnimation(state[969 + state[34] * 8 + 7], 39, false);
					startPlayer(8);
					return;
				}
			} else if (action == 39 && finished) {
				sprites[40].setAnimation(state[969 + state[34] * 8 + 7], state[39], true);
				state[969 + state[34] * 8 + 1] = state[38];
				// Gives 50 calls during which canPlayerAct returns false.
				state[30] = 50;
				return;
			}
		} else if (state[969 + state[34] * 8 + 1] == 8) {
			if (finished) {
				resetPlayer();
				return;
			}
		} else {
			if (action >= 0 && action <= 23) {
				// States 3 and 5 move at double the base speed held in the record's speed field.
				int step = state[969 + state[34] * 8 + 1] == 3 || state[969 + state[34] * 8 + 1] == 5
						? state[969 + state[34] * 8 + 6] << 1
						: state[969 + state[34] * 8 + 6];

				// Movement freezes while the hazard is in state 4.
				if (state[18] == 4) {
					step = 0;
				}

				boolean atCenter;
				// Turns are taken only near a cell centre, and only to a buffered direction in
				// state[10] that the mask from getOpenDirections allows. The buffer is cleared
				// once the turn is used.
				if (atCenter = isNearCenter(state[969 + state[34] * 8 + 4], state[969 + state[34] * 8 + 5], step)) {
					int allowed = getOpenDirections(state[969 + state[34] * 8 + 4] / state[1],
							state[969 + state[34] * 8 + 5] / state[2], false, false);
					if ((state[10] & allowed) != 0 && state[969 + state[34] * 8 + 3] != state[10]) {
						state[969 + state[34] * 8 + 3] = state[10];
						state[10] = 0;
						snapEntityToGrid(true, 0);
						sprites[40].setAnimation(state[969 + state[34] * 8 + 7],
								encodeDirection(action, state[969 + state[34] * 8 + 3]), true);
					}
				}
				// Near a centre where isBlocked holds, the player is snapped to the grid and not
				// advanced this call. Otherwise it steps by step in its direction.
				if (atCenter && isBlocked(state[969 + state[34] * 8 + 4] / state[1], state[969 + state[34] * 8 + 5] / state[2],
						state[969 + state[34] * 8 + 3], false, false)) {
					snapEntityToGrid(true, 0);
				} else {
					if (state[969 + state[34] * 8 + 3] == 1) {
						state[969 + state[34] * 8 + 5] -= step;
					} else if (state[969 + state[34] * 8 + 3] == 2) {
						state[969 + state[34] * 8 + 5] += step;
					} else if (state[969 + state[34] * 8 + 3] == 4) {
						state[969 + state[34] * 8 + 4] -= step;
					} else {
						state[969 + state[34] * 8 + 4] += step;
					}
					// Positions wrap around the map. With 10 columns of 16 px, an x of -2 becomes
					// 158.
					if (state[969 + state[34] * 8 + 4] < 0) {
						state[969 + state[34] * 8 + 4] = state[969 + state[34] * 8 + 4] + state[1] * state[3];
					} else if (state[969 + state[34] * 8 + 4] >= state[1] * state[3]) {
						state[969 + state[34] * 8 + 4] = state[969 + state[34] * 8 + 4] - state[1] * state[3];
					}

					if (state[969 + state[34] * 8 + 5] < 0) {
						state[969 + state[34] * 8 + 5] = state[969 + state[34] * 8 + 5] + state[2] * state[4];
					} else if (state[969 + state[34] * 8 + 5] >= state[2] * state[4]) {
						state[969 + state[34] * 8 + 5] = state[969 + state[34] * 8 + 5] - state[2] * state[4];
					}
				}
			} else if (action >= 32 && action <= 36) {
				if (finished) {
					sprites[40].setAnimation(state[969 + state[34] * 8 + 7],
							4 + (action - 32) * 4 + directionIndex(state[969 + state[34] * 8 + 3]), true);
				}
			} else if (action == 29) {
				if (state[10] != 0) {
					state[969 + state[34] * 8 + 3] = state[10];
					state[0] = 1;
					sprites[40].setAnimation(state[969 + state[34] * 8 + 7],
							0 + directionIndex(state[969 + state[34] * 8 + 3]), true);
					updatePlayer();
				}
			} else if (action == 30 && finished) {
				sprites[40].setAnimation(state[969 + state[34] * 8 + 7], 29, true);
			}
			// state[13] is the chase timer set by checkChaseStart, paused while the hazard is in
			// state 4. When it reaches zero, the player returns to state 2 with the plain walk
			// bank.
			if (state[18] != 4) {
				state[13]--;
			}
			if (state[13] == 0) {
				state[969 + state[34] * 8 + 1] = 2;
				sprites[40].setAnimation(state[969 + state[34] * 8 + 7],
						0 + directionIndex(state[969 + state[34] * 8 + 3]), true);
			}
		}
	}

	/**
	 * Does nothing without lanes (state[26] is 0). State 0 waits state[25] calls, state 1 runs the
	 * hazard across a lane, and state 4 waits for the defeat animation. Both end states reload the
	 * wait from state[24].
	 */
	public static final void updateHazard() {
		if (state[26] == 0) {
			return;
		}
		if (state[18] == 0) {
			state[25]--;
			if (state[25] < 0) {
				state[18] = 1;
				// The expression reduces to a value in 0..state[26]-1, which chooses a lane record
				// of two ints from state[961].
				int idx = (random.nextInt() & 0x7fffffff) % (state[26] - 1 - 0 + 1) + 0;
				// Lane kind 0 crosses horizontally from a random side, starting 20 px outside the
				// map at the lane row's centre. For row 3 with 16 px tiles, y is 8 + 48 = 56. Any
				// other kind crosses vertically.
				if (state[961 + idx * 2 + 0] == 0) {
					if ((random.nextInt() & 0x7fffffff) % 2 + 0 == 0) {
						state[19] = 8;
						state[20] = -20;
					} else {
						state[19] = 4;
						state[20] = state[1] * state[3] + 20;
					}
					state[21] = (state[2] >> 1) + state[2] * state[961 + idx * 2 + 1];
				} else {
					if ((random.nextInt() & 0x7fffffff) % 2 + 0 == 0) {
						state[19] = 2;
						state[21] = -20;
					} else {
						state[19] = 1;
						state[21] = state[2] * state[4] + 20;
					}
					state[20] = (state[1] >> 1) + state[1] * state[961 + idx * 2 + 1];
				}
				sprites[42].setAnimation(2, 9 + directionIndex(state[19]), true);
				startPlayer(8);
				return;
			}
		} else if (state[18] == 1) {
			checkCatch();
			int done;
			// The hazard moves state[23] px per call and is done once it is more than 20 px beyond
			// the edge it heads toward.
			if (state[19] == 1) {
				state[21] -= state[23];
				done = state[21] < -20 ? 1 : 0;
			} else if (state[19] == 2) {
				state[21] += state[23];
				done = state[21] > state[2] * state[4] + 20 ? 1 : 0;
			} else if (state[19] == 4) {
				state[20] -= state[23];
				done = state[20] < -20 ? 1 : 0;
			} else {
				state[20] += state[23];
				done = state[20] > state[1] * state[3] + 20 ? 1 : 0;
			}
			if (done != 0) {
				state[18] = 0;
				state[25] = state[24];
				return;
			}
		} else if (state[18] == 4 && sprites[42].isFinished(2)) {
			state[18] = 0;
			state[25] = state[24];
		}
	}

	/**
	 * Returns true whenever the hazard overlaps the player. A player in state 4 defeats the
	 * hazard; otherwise, if canPlayerAct allows, the player is caught (state 8), faces the hazard
	 * and plays 24..27.
	 */
	public static final boolean checkCatch() {
		if (state[18] == 4) {
			return false;
		}

		if (isNearTarget(state[969 + state[34] * 8 + 4], state[969 + state[34] * 8 + 5])) {
			if (state[969 + state[34] * 8 + 1] == 4) {
				state[18] = 4;
				sprites[42].setAnimation(2, 18, false);
				startPlayer(8);
				vibrate(500);
			} else if (canPlayerAct(false)) {
				state[969 + state[34] * 8 + 1] = 8;
				state[969 + state[34] * 8 + 3] = state[19];
				sprites[40].setAnimation(state[969 + state[34] * 8 + 7],
						24 + directionIndex(state[969 + state[34] * 8 + 3]), false);
				startPlayer(8);
			}
			return true;
		}

		return false;
	}

	/**
	 * Only a moving hazard can hit. The box is 10 by 18 px for vertical travel and 29 by 11 px for
	 * horizontal travel, with strict bounds on both axes.
	 */
	public static final boolean isNearTarget(int x, int y) {
		if (state[18] == 1) {

			int rangeX;
			int rangeY;

			if (state[19] == 1 || state[19] == 2) {
				rangeX = 10;
				rangeY = 18;
			} else {
				rangeX = 29;
				rangeY = 11;
			}

			if (Math.abs(x - state[20]) < rangeX && Math.abs(y - state[21]) < rangeY) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps the sequence's bank of four and replaces its direction, so sequence 22 with direction
	 * 8 gives 20 + 3 = 23.
	 */
	public static final int encodeDirection(int sequence, int dir) {
		return (sequence >> 2 << 2) + directionIndex(dir);
	}

	/**
	 * Any value other than 1, 2, 4 or 8 gives -1.
	 */
	public static final int directionIndex(int dir) {
		if (dir == 1) {
			return 0;
		} else if (dir == 2) {
			return 1;
		} else if (dir == 4) {
			return 2;
		} else if (dir == 8) {
			return 3;
		}
		return -1;
	}

	/**
	 * The first matching key group wins in the order 1, 2, 4, 8. With no key held, the current
	 * direction is kept, so a turn stays buffered.
	 */
	public static final int selectDirection(int current) {
		int result = current;

		if ((keyState & 16388) != 0) {
			result = 1;
		} else if ((keyState & 131328) != 0) {
			result = 2;
		} else if ((keyState & 32784) != 0) {
			result = 4;
		} else if ((keyState & 65600) != 0) {
			result = 8;
		}

		return result;
	}

	/**
	 * state[37] has one bit per present key item, with positions in pairs from state[953].
	 * Standing within distance 6 of one starts a teleport to a random other present item.
	 */
	public static final void checkItemPickup() {
		int found = 0;
		for (int i = 0; i < 4; i++) {
			if ((state[37] & 1 << i) == 0 || Math
					.abs(state[953 + i * 2 + 0] - state[969 + state[34] * 8 + 4])
					+ Math.abs(state[953 + i * 2 + 1] - state[969 + state[34] * 8 + 5]) >= 6) {
				continue;
			}
			found = 1;
			// state[41] latches after a teleport so that standing on an item does not retrigger
			// it. It clears on the first call the player is on no item.
			if (state[41] == 0) {
				state[38] = state[969 + state[34] * 8 + 1];
				state[39] = sprites[40].getSequence(state[969 + state[34] * 8 + 7]);
				state[969 + state[34] * 8 + 1] = 7;
				sprites[40].setAnimation(state[969 + state[34] * 8 + 7], 38, false);
				// Removes the touched item from the choice, so 0b1011 while on item 1 leaves
				// 0b1001.
				int mask = state[37] & ~(1 << i);
				state[40] = randomBit(mask);
				state[41] = 1;
				startPlayer(8);
			}
			break;
		}
		if (found == 0) {
			state[41] = 0;
		}
	}

	/**
	 * Key item i uses animation slot 4 + i of sprite 42 and is drawn only while its bit in
	 * state[37] is set.
	 */
	public static final void drawKeyItems(Graphics g, int anchorX, int anchorY) {
		for (int i = 0; i < 4; i++) {
			if ((state[37] & 1 << i) != 0) {
				sprites[42].drawAnimation(g, 4 + i, state[31] + state[953 + i * 2 + 0] + anchorX,

						state[32] + state[953 + i * 2 + 1] + anchorY, 0, 0, 0);

				sprites[42].updateAnimation(4 + i, animating);
			}
		}
	}

	/**
	 * Checks all 13 entity slots. The first type-3 entity in state 2 within distance 6 moves to
	 * state 1 and puts the player into state 4 for 150 calls of state[13].
	 */
	public static final void checkChaseStart() {
		for (int idx = 0; idx < 13; idx++) {
			if (state[969 + idx * 8 + 0] == 3 && state[969 + idx * 8 + 1] == 2
					&& Math.abs(state[969 + idx * 8 + 4] - state[969 + state[34] * 8 + 4])
							+ Math.abs(state[969 + idx * 8 + 5] - state[969 + state[34] * 8 + 5]) < 6) {
				state[969 + idx * 8 + 1] = 1;
				int sequence = 32 + state[969 + idx * 8 + 2];
				// Kind 1 with hasDoubleJump plays sequence 36 instead of 33.
				if (state[969 + idx * 8 + 2] == 1 && hasDoubleJump) {
					sequence = 36;
				}
				sprites[40].setAnimation(state[969 + state[34] * 8 + 7], sequence, false);
				state[969 + state[34] * 8 + 1] = 4;
				state[13] = 150;
				startPlayer(8);
				return;
			}
		}
	}

	/**
	 * Handles type-4 entities by state: 3 is appearing, 2 is roaming, 4 waits for an animation and
	 * then calls resetPlayer, and 5 or 6 is stunned and flung.
	 */
	public static final void updateMonsters() {
		int spriteIdx;
		int col;
		int row;
		for (int idx = 0; idx < 13; idx++) {
			if (state[969 + idx * 8 + 0] != 4) {
				continue;
			}
			spriteIdx = spriteIndexFor(state[969 + idx * 8 + 2]);
			col = state[969 + idx * 8 + 4] / state[1];
			row = state[969 + idx * 8 + 5] / state[2];
			if (state[969 + idx * 8 + 1] == 3) {
				if (sprites[spriteIdx].isFinished(state[969 + idx * 8 + 7])) {
					state[969 + idx * 8 + 1] = 2;
					state[969 + idx * 8 + 3] = randomDirectionBit(

							getOpenDirections(col, row, true, false));

					sprites[spriteIdx].setAnimation(state[969 + idx * 8 + 7],
							(state[13] > 0 ? 4 : 0) + directionIndex(state[969 + idx * 8 + 3]), true);
				}
			} else if (state[969 + idx * 8 + 1] == 2) {

				// A hazard hit or checkPlayerContact takes over this monster for the call.
				if (startStun(spriteIdx, idx) || checkPlayerContact(spriteIdx, idx)) {
					continue;
				}

				// Kind 2 playing sequences 22..25 advances a whole cell at a time once the
				// animation on sprite 45 ends.
				boolean lockedFlag = state[969 + idx * 8 + 2] == 2
						&& sprites[spriteIdx].getSequence(state[969 + idx * 8 + 7]) >= 22
						&& sprites[spriteIdx].getSequence(state[969 + idx * 8 + 7]) <= 25;

				int speed = state[969 + idx * 8 + 6];

				// Monsters move at half speed while the player is in state 4 or 6, so a speed of 3
				// becomes 1.
				if (state[969 + state[34] * 8 + 1] == 6 || state[969 + state[34] * 8 + 1] == 4) {
					speed >>= 1;
				}

				if (lockedFlag) {
					if (sprites[45].isFinished(state[969 + idx * 8 + 7])) {
						sprites[spriteIdx].setAnimation(state[969 + idx * 8 + 7],
								0 + directionIndex(state[969 + idx * 8 + 3]), true);
						moveEntity(idx,

								state[969 + idx * 8 + 3] == 4 || state[969 + idx * 8 + 3] == 8 ? state[1] : state[2]);
					}
				} else if (isNearCenter(state[969 + idx * 8 + 4], state[969 + idx * 8 + 5], speed)) {
					int allowed;
					// Kind 2 takes the alternate mask with a chance of state[14] percent, since
					// the roll runs over 0..100.
					if (state[969 + idx * 8 + 2] == 2 && (random.nextInt() & 0x7fffffff) % 101 + 0 < state[14]) {

						allowed = getOpenDirections(col, row, true, true);

					} else {
						allowed = getOpenDirections(col, row, true, false);
						// Kind 0 does not reverse while another exit is open.
						if (state[969 + idx * 8 + 2] == 0 && countBits(allowed) > 1) {
							allowed &= ~oppositeDirection(state[969 + idx * 8 + 3]);
						}
					}
					int dir;

					if (countBits(allowed) == 1) {
						dir = allowed;
					} else {
						int mask;
						// While state[30] is not negative any allowed exit may be chosen. Once it
						// is below zero, exits are narrowed toward the player, with a flag passed
						// when the player is in state 4.
						if (state[30] >= 0) {
							mask = 15;
						} else {
							mask = directionToward(state[969 + idx * 8 + 4], state[969 + idx * 8 + 5],

									state[969 + state[34] * 8 + 4], state[969 + state[34] * 8 + 5],

									state[969 + state[34] * 8 + 1] == 4);
						}
						if ((allowed & mask) != 0) {
							dir = allowed & mask;
						} else {
							dir = allowed;
						}
					}
					int dirMask;
					// randomDirectionBit picks one bit from the candidates, and isBlocked's result
					// for that bit goes to setEntityDirection.
					setEntityDirection(dirMask = randomDirectionBit(dir), idx,

							isBlocked(col, row, dirMask, false, false));

				}

				// Roaming monsters advance every call, whether or not they turned.
				moveEntity(idx, speed);

				resetSprite(idx);
			} else if (state[969 + idx * 8 + 1] == 4) {
				if (sprites[spriteIdx].isFinished(state[969 + idx * 8 + 7])) {
					state[969 + idx * 8 + 1] = 2;
					sprites[spriteIdx].setAnimation(state[969 + idx * 8 + 7],
							0 + directionIndex(state[969 + idx * 8 + 3]), true);
					resetPlayer();
				}
			} else if (state[969 + idx * 8 + 1] == 5 || state[969 + idx * 8 + 1] == 6) {
				if (sprites[spriteIdx].getSequence(state[969 + idx * 8 + 7]) >= 16
						&& sprites[spriteIdx].getSequence(state[969 + idx * 8 + 7]) <= 19) {
					// While flung (sequences 16..19), the monster moves at eight times its speed.
					moveEntity(idx, state[969 + idx * 8 + 6] << 3);
				}
				if (sprites[spriteIdx].isFinished(state[969 + idx * 8 + 7])) {
					state[969 + idx * 8 + 1] = 1;
					// Recovery sets the spawn countdown to a quarter of state[16], so 200 gives
					// 50.
					state[17] = state[16] >> 2;
				}
			}
		}
	}

	/**
	 * Picks the animation bank from the player's state: 4..7 while the chase timer runs with the
	 * player in state 4, 8..11 with the player in state 6, and 0..3 when the timer is exactly
	 * zero. The bank check avoids restarting an animation already in the right bank.
	 */
	public static final void resetSprite(int slot) {
		int spriteIdx = spriteIndexFor(state[969 + slot * 8 + 2]);
		int sequence = sprites[spriteIdx].getSequence(state[969 + slot * 8 + 7]);

		if (state[13] > 0) {
			if (state[969 + state[34] * 8 + 1] == 4 && (sequence < 4 || sequence > 7)) {
				sprites[spriteIdx].setAnimation(state[969 + slot * 8 + 7],
						4 + directionIndex(state[969 + slot * 8 + 3]), true);
				return;
			}
			if (state[969 + state[34] * 8 + 1] == 6 && (sequence < 8 || sequence > 11)) {
				sprites[spriteIdx].setAnimation(state[969 + slot * 8 + 7],
						8 + directionIndex(state[969 + slot * 8 + 3]), true);
				return;
			}
		} else if (state[13] == 0) {
			sprites[spriteIdx].setAnimation(state[969 + slot * 8 + 7],
					0 + directionIndex(state[969 + slot * 8 + 3]), true);
		}
	}

	/**
	 * A monster the moving hazard overlaps enters state 6 and plays the one-shot sequence 12 +
	 * direction. updateMonsters then flings it and brings it back to state 1.
	 */
	public static final boolean startStun(int spriteIdx, int entity) {
		if (isNearTarget(state[969 + entity * 8 + 4], state[969 + entity * 8 + 5])) {
			state[969 + entity * 8 + 1] = 6;
			sprites[spriteIdx].setAnimation(state[969 + entity * 8 + 7],
					12 + directionIndex(state[969 + entity * 8 + 3]), false);
			return true;
		}
		return false;
	}

/*
 * Holds a tile-based game's world in the static int array state and runs its entities: it loads a
 * level record, moves entities one direction at a time, tests tiles on the level map, resolves
 * contact with the player and paints everything in depth order. Thirteen entity records of eight
 * ints share state with level slots such as lives, view offset and the player's record index. Any
 * method that reorders the table must refresh S_PLAYER_NUM, and sortByDepth does this. loadLevel
 * must run before the other methods, because it fills the records, the start position and the
 * animation slots that drawing and contact handling read. Painting goes through paintFrame, which
 * sorts the table by y and then draws it in that order.
 */
/**
 * Every member is static, so all methods read and write one shared game state instead of
 * per-instance data.
 */

	// entity directions
	/**
	 * Each direction is a separate bit, so a set of directions is built with | and tested with &,
	 * as getOpenDirections, directionToward and randomDirectionBit do.
	 */
	public static final int NORTH= 1;
	public static final int SOUTH= 2;
	public static final int WEST= 4;
	public static final int EAST= 8;

	// state indices
	public static final int S_GAME_STATE= 0;
	/**
	 * Tile sizes are in pixels, and so are entity x and y (fields 4 and 5). A tile centre sits
	 * half a tile in, for example at 8 when the width is 16.
	 */
	public static final int S_TILE_WIDTH= 1;
	public static final int S_TILE_HEIGHT= 2;
	public static final int S_LEVELWIDTH= 3;
	public static final int S_LEVELHEIGHT= 4;
	public static final int S_BED_NUMBER= 26;
	public static final int S_LIVES= 27;
	public static final int S_VIEW_X= 31;
	public static final int S_VIEW_Y= 32;
	public static final int S_PLAYER_NUM= 34;
	/**
	 * Two records of three ints start here: active flag, x and y, ending at 952. Four fixed-object
	 * (x, y) pairs follow at 953, then four more pairs at 961. The entity table at 969 begins
	 * right after them and covers 969 to 1072 (13 × 8 = 104 ints).
	 */
	public static final int S_BED_KEYS= 947;
	// entity table: 13 entities of 8 values each
	public static final int S_FIRST_ENTITY= 969;

	/**
	 * Callers mask nextInt() with Integer.MAX_VALUE to clear the sign bit, so the following %
	 * gives a value from 0 up to the divisor minus one.
	 */

	/**
	 * A flat store for all game data, with fixed slots named by the S_ constants. Entity k starts
	 * at S_FIRST_ENTITY + k * 8, with fields 0 type (0 free, 1 player, 3 pickup, 4 enemy), 1
	 * status, 2 subtype, 3 direction, 4 x, 5 y, 6 a level-given value and 7 an animation slot.
	 */

	/**
	 * Handle contact between an entity and the player.
	 * 
	 * @return True if the contact had an effect.
	 */
	public static final boolean checkPlayerContact(int spriteIndex, int nr) {
		
		// Contact means a Manhattan distance below 6 pixels. For example, an enemy at (40, 24) and
		// the player at (43, 26) are 3 + 2 = 5 apart and touch.
		if (Math.abs(state[S_FIRST_ENTITY + (nr * 8) + 4] - state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 4]) + 
				Math.abs(state[S_FIRST_ENTITY + (nr * 8) + 5] - state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 5]) < 6) {
			
			// While the player has status 4 or 5, the enemy is the one affected: it gets status 5
			// and takes the player's direction.
			if (state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 1] == 4 ||
					state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 1] == 5) {
				
				// state[44] counts these enemy hits, one per call that reaches this branch.
				state[44]++;
				state[S_FIRST_ENTITY + (nr * 8) + 1]= 5;
				state[S_FIRST_ENTITY + (nr * 8) + 3]= state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 3];
				
				// The direction is copied before this line because the animation number is 16
				// (player status 4) or 12 (status 5) plus directionIndex of that copied direction.
				sprites[spriteIndex].setAnimation(state[S_FIRST_ENTITY + (nr * 8) + 7], (state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 1] == 4 ? 16 : 12) + directionIndex(state[S_FIRST_ENTITY + (nr * 8) + 3]), false);

				if (state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 1] == 4) {

					// Only a status-4 hit stores the player's position in state[42] and state[43]
					// and calls startPlayer(8). A status-5 hit skips this.
					state[42]= state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 4];
					state[43]= state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 5];
					sprites[40].setAnimation(1, 40, false);
					
					startPlayer(8);
				}

				vibrate(500);
				
				return true;
				
			} else {
				
				// Otherwise, if canPlayerAct(false) allows it, the enemy catches the player. The
				// enemy gets status 4 and the player status 8, which moves the player's drawing
				// from drawEntitiesInRange to drawEntities.
				if (canPlayerAct(false)) {
					
					state[S_FIRST_ENTITY + (nr * 8) + 1]= 4;
					state[S_FIRST_ENTITY + (nr * 8) + 4]= state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 4];
					state[S_FIRST_ENTITY + (nr * 8) + 5]= state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 5];
					
					// The snap comes after copying the player's position, so the enemy lands on a
					// tile centre even when the player was between tiles.
					snapEntityToGrid(false, nr);
					
					sprites[spriteIndex].setAnimation(state[S_FIRST_ENTITY + (nr * 8) + 7], 21, false);

					state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 1]= 8;

					sprites[40].setAnimation(state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 7 ], 41, false );

					startPlayer(7);
				
					return true;
					
				}

			}
			
		}
		
		// The entities are too far apart, or the player cannot act, so nothing changes.
		return false;
	}

	/**
	 * Moves an entity speed pixels along its field-3 direction, with y growing toward SOUTH. Any
	 * direction value other than NORTH, SOUTH or WEST, including 0, moves it east.
	 */
	public static final void moveEntity(int nr, int speed) {

		if (state[ S_FIRST_ENTITY + ( nr * 8 ) + 3 ] == NORTH) {

			state [ S_FIRST_ENTITY + ( nr * 8 ) + 5 ]-= speed;

		} else if (state [ S_FIRST_ENTITY + ( nr * 8 ) + 3 ] == SOUTH) {

			state [ S_FIRST_ENTITY + ( nr * 8 ) + 5 ]+= speed;

		} else if (state [ S_FIRST_ENTITY + ( nr * 8 ) + 3 ] == WEST) {

			state [ S_FIRST_ENTITY + ( nr * 8 ) + 4 ]-= speed;

		} else {
		
			state [ S_FIRST_ENTITY + ( nr * 8 ) + 4 ]+= speed;
			
		}

	} 

	/**
	 * Sort entities by y coordinate and find the player entity again.
	 */
	public static final void sortByDepth() {

		// An exchange sort by ascending y. Whenever d's y is smaller than s's, the whole records
		// swap, so after pass s slot s holds the smallest remaining y. Example: ys 30, 10, 20
		// become 10, 30, 20 after s = 0 and 10, 20, 30 after s = 1.
		for (int s= 0; s < 13; ++s) {

			for (int d= s + 1; d < 13; ++d) {

				if (state[ S_FIRST_ENTITY + ( d * 8 ) + 5 ] < state[ S_FIRST_ENTITY + ( s * 8 ) + 5 ]) {

					// switch couple
					for (int k= 0; k < 8; ++k) {

						// All eight fields move, including the animation slot in field 7, so each
						// entity keeps its own animation state after the swap.
						swapEntityField(s, d, k);

					}

				}

			}

		}

		// find player entity
		for (int k= 0; k < 13; ++k) {

			// The player record moves during the sort, so its index is found again by type 1. If
			// no type-1 record exists, S_PLAYER_NUM keeps its previous value.
			if (state[ S_FIRST_ENTITY + ( k * 8 ) + 0 ] == 1) {

				state[ S_PLAYER_NUM ]= k;
				break;

			}

		}

	}

	public static final void swapEntityField(int x, int y, int field) {
		
		int temp= state[ S_FIRST_ENTITY + ( x * 8 ) + field ];
		state[ S_FIRST_ENTITY + ( x * 8 ) + field ]= state[ S_FIRST_ENTITY + ( y * 8 ) + field ];
		state[ S_FIRST_ENTITY + ( y * 8 ) + field ]= temp;

	}

	/**
	 * Draws only entities in contact states: enemies with status 5 or 6 and the player with status
	 * 8, which are the states checkPlayerContact sets. paintFrame calls this before the y-range
	 * passes, so these entities are painted beneath everything drawn there, and
	 * drawEntitiesInRange skips exactly these states.
	 */
	public static final void drawEntities(Graphics g, int clipX, int clipY) {

		for (int k= 0; k < 13; k++) {

			if (state[ S_FIRST_ENTITY + ( k * 8 ) + 0 ] == 4
					&& (state[ S_FIRST_ENTITY + ( k * 8 ) + 1 ] == 5 || state[ S_FIRST_ENTITY + ( k * 8 ) + 1 ] == 6)) {
				
				// spriteIndexFor maps the subtype in field 2 to sprite table 43, 44 or 45.
				int frame= spriteIndexFor(state[ S_FIRST_ENTITY + ( k * 8 ) + 2 ]);
				
				// The screen position is the view offset plus the entity's pixel position plus the
				// offset passed in. Every draw in this class uses this same sum.
				sprites[ frame ].draw(g,
						state[ S_FIRST_ENTITY + ( k * 8 ) + 7 ],
						state[ S_VIEW_X ] + state[ S_FIRST_ENTITY + ( k * 8 ) + 4 ] + clipX,
						state[ S_VIEW_Y ] + state[ S_FIRST_ENTITY + ( k * 8 ) + 5 ] + clipY,
						0, 0, 0);
				
				// activate the cycle animation
				sprites[ frame ].advance(state[ S_FIRST_ENTITY + ( k * 8 ) + 7], animating);
				
			} else if (state[ S_FIRST_ENTITY + ( k * 8 ) + 0 ] == 1 && state[ S_FIRST_ENTITY + ( k * 8 ) + 1 ] == 8) {
				
				// The animation and frame are read before advance, so sprites[41] draws the
				// overlay frame that matches the sprites[40] frame drawn just below.
				int animation= sprites[ 40 ].getAnimation(state[ S_FIRST_ENTITY + ( k * 8 ) + 7]);
				int step= FrameTable.currentFrames[ state[ S_FIRST_ENTITY + ( k * 8 ) + 7]];
				int width= 0;
				
				sprites[ 40 ].draw(g, state[ S_FIRST_ENTITY + ( k * 8 ) + 7 ],
						state[ S_VIEW_X ] + state[ S_FIRST_ENTITY + ( k * 8 ) + 4 ] + clipX,
						state[ S_VIEW_Y ] + state[ S_FIRST_ENTITY + ( k * 8 ) + 5 ] + clipY, 0, 0, 0);
				
				sprites[ 40 ].advance(state[ S_FIRST_ENTITY + ( k * 8 ) + 7 ], animating);
				sprites[ 41 ].drawAnimationFrame(screenGraphics, animation, step,
						state[ S_VIEW_X ] + state[ S_FIRST_ENTITY + ( k * 8 ) + 4 ] + clipX,
						state[ S_VIEW_Y ] + state[ S_FIRST_ENTITY + ( k * 8 ) + 5 ] + clipY, 0, 0, 0);
				
			}

		}
			
	}

	/**
	 * Draw entities whose y coordinate lies in a range.
	 * 
	 * @param g
	 *            Graphics context
	 * @param clipUpperY
	 *            Entities must have a greater y
	 * @param clipLowerY
	 *            Highest y allowed to draw
	 * @param viewportX
	 *            Displacement of following graphics on the x axis
	 * @param viewportY
	 *            Displacement of following graphics on the y axis
	 */
	public static final void drawEntitiesInRange(Graphics g, int clipUpperY, int clipLowerY, int viewportX, int viewportY) {

		// Rolls 1 to 1000. Values above 800 are 200 of 1000, a 20 percent chance per call. A new
		// target is picked only while no countdown runs (state[45] ≤ 0) or while it still holds
		// its fresh value of 30.
		if (((random.nextInt() & Integer.MAX_VALUE) % 1000) + 1 > 800
				&& (state[45] <= 0 || state[45] == 30)) {

			state[46]= ((random.nextInt() & Integer.MAX_VALUE) % 14) + 0;

			// state[45] drops by one on each call that finds the target enemy in range, so the
			// tooltip check repeats for 30 such draws.
			state[45]= 30;
		}

		// tooltip over the chosen entity when it is far from the player
		for (int j= 0; j < 13; j++ ) {

			if ( state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] > clipUpperY
					 && state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] <= clipLowerY
					 && state[ S_FIRST_ENTITY + ( j * 8 ) + 0 ] == 4
					 && state[ S_FIRST_ENTITY + ( j * 8 ) + 1 ] >= 2
					 && state[ S_FIRST_ENTITY + ( j * 8 ) + 1 ] <= 4
					 && state[45] > 0 && state[46] == j) {

				int width= 0;
				int xx= state[ S_VIEW_X ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 4 ] + viewportX;
				int yy= state[ S_VIEW_Y ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] + viewportY;

				state[45]--;

				// dx and dy are the player's position minus the entity's. The tooltip needs the
				// player more than 50 px right, more than 20 px left, more than 20 px below or
				// more than 50 px above, and the entity must have subtype 0. Example: player x 200
				// and entity x 140 give dx 60, which is above 50.
				if ((state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 4 ] - state[ S_FIRST_ENTITY + ( j * 8 ) + 4 ] > 50
						|| state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 4 ] - state[ S_FIRST_ENTITY + ( j * 8 ) + 4 ] < -20
						|| state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 5 ] - state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] > 20
						|| state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 5 ] - state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] < -50)
						&& state[ S_FIRST_ENTITY + ( j * 8 ) + 2 ] == 0) {

					// The last argument is 1 when the anchor x (xx − 5) exceeds 160 and 2
					// otherwise, so it depends on where the anchor falls on screen.
					drawTooltip(g, labels[ 272 ], 2, true, xx - 5, yy - 35, 0, 60, xx - 5 > 160 ? 1 : 2);

				}

			}

		}

		for (int j= 0; j < 13; j++ ) {

			// The upper bound is exclusive and the lower bound inclusive, so two passes split at
			// one y never draw an entity twice. Passing −1 as the upper bound admits y = 0.
			if ( state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] > clipUpperY
					 && state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] <= clipLowerY ) {

				if ( state[ S_FIRST_ENTITY + ( j * 8 ) + 0 ] == 4
						 && ( state[ S_FIRST_ENTITY + ( j * 8 ) + 1 ] >= 2
								  && state[ S_FIRST_ENTITY + ( j * 8 ) + 1 ] <= 4) ) {
					
					// An enemy in status 2 to 4 first gets frame 38 of sprites[42] at its
					// position, then its own subtype animation drawn on top.
					sprites[ 42 ].drawFrame(g, 38,
							state[ S_VIEW_X ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 4 ] + viewportX,
							state[ S_VIEW_Y ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] + viewportY, 0, 0, 0);
					
					int frame = spriteIndexFor(state[ S_FIRST_ENTITY + ( j * 8 ) + 2 ]);

					int xx = state[ S_VIEW_X ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 4 ] + viewportX;
					int yy = state[ S_VIEW_Y ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] + viewportY;

					sprites[ frame ].draw(g, state[ S_FIRST_ENTITY + ( j * 8 ) + 7 ], xx, yy, 0, 0, 0);
					
					// activate the cycle animation
					sprites[ frame ].advance(state[ S_FIRST_ENTITY + ( j * 8 ) + 7], animating);

				} else if ( state[ S_FIRST_ENTITY + ( j * 8 ) + 0 ] == 1
						 && state[ S_FIRST_ENTITY + ( j * 8 ) + 1 ] != 8) {

					// the player blinks while state[30] counts down
					if (state[ 30 ] < 0 
							|| state[ 30 ] % 4 < 2
							|| state[ S_GAME_STATE ] == 2) {

						// Reached when state[30] is negative, its value mod 4 is 0 or 1, or the
						// game state is 2. Counting down from 50, the player hides at 50, 47 and
						// 46 and shows at 49, 48, 45 and 44, so it flickers every two steps.
						int animation= sprites[ 40 ].getAnimation(state[ S_FIRST_ENTITY + ( j * 8 ) + 7]);
						int step= FrameTable.currentFrames[ state[ S_FIRST_ENTITY + ( j * 8 ) + 7]];
						
						int width= 0;
						
						sprites[ 40 ].draw(g, state[ S_FIRST_ENTITY + ( j * 8 ) + 7 ],
								state[ S_VIEW_X ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 4 ] + viewportX,
								state[ S_VIEW_Y ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] + viewportY, 0, 0, 0);
						
						sprites[ 40 ].advance(state[ S_FIRST_ENTITY + ( j * 8 ) + 7 ], animating);
						sprites[ 41 ].drawAnimationFrame(screenGraphics, animation, step,
								state[ S_VIEW_X ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 4 ] + viewportX,
								state[ S_VIEW_Y ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] + viewportY, 0, 0, 0);
						
						// The labels[271] tooltip over the player appears only in game state 0,
						// the state that loadLevel sets.
						if (state[ S_GAME_STATE ] == 0) {

							drawTooltip(g, labels[ 271 ], 2,
								 true, state[ S_VIEW_X ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 4 ] + viewportX - 10,
									state[ S_VIEW_Y ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] + viewportY - 30,
										0, 60, 1);

						}

					}

				} else if (state[ S_FIRST_ENTITY + ( j * 8 ) + 0 ] == 3
						 && state[ S_FIRST_ENTITY + ( j * 8 ) + 1 ] == 2) {

					// draw a pickup
					sprites[ 42 ].draw(g, state[ S_FIRST_ENTITY + ( j * 8 ) + 7 ],
						state[ S_VIEW_X ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 4 ] + viewportX,
						state[ S_VIEW_Y ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] + viewportY,
						0, 0, 0);

					// Pickups (type 3, status 2, as placed by loadLevel) use sprites[42] with
					// their own animation slot and advance it after each draw.
					sprites[ 42 ].advance(state[ S_FIRST_ENTITY + ( j * 8 ) + 7 ], animating);
					
				}

			}

		}

	}

	/**
	 * Sorting first makes array order the drawing order, so entities with a larger y are painted
	 * later and cover those above them.
	 */
	public static final void paintFrame(Graphics g, int clipX, int clipY) {

		sortByDepth();
		drawEntities(g, clipX, clipY);
		
		// With state[18] at zero, one pass covers the whole level height of tile height × level
		// height pixels (for example 16 × 12 = 192). Otherwise the sprite at (state[20],
		// state[21]) is painted between two passes split at its y: entities at or above that y go
		// under it, and those below go over it.
		if (state [ 18 ] == 0) {

			drawEntitiesInRange(g, -1, state [ S_TILE_HEIGHT ] * state [ S_LEVELHEIGHT ], clipX, clipY);
			
		} else {

			// draw the entities above the marker
			drawEntitiesInRange(g, -1, state [ 21 ], clipX, clipY);
			
			sprites[ 42 ].draw(g, 2, state [ S_VIEW_X ] + state [ 20 ] + clipX,
					state [ S_VIEW_Y ] + state [ 21 ] + clipY, 0, 0, 0);

			sprites[ 42 ].advance(2, animating);

			// draw the entities below the marker
			drawEntitiesInRange(g, state [ 21 ],
					state [ S_TILE_HEIGHT ] * state [ S_LEVELHEIGHT ], clipX, clipY);

		}
		
	}

	/**
	 * Find an entity of the given type; type 0 marks a free slot.
	 */
	public static final int findEntityByType(int type) {

		// Type 0 accepts any slot of that type whatever its status, while other types match only
		// records with status 1. Returns the lowest matching index, or −1 when none of the 13
		// records match.
		for (int k= 0; k < 13; ++k) {

			if (state[ S_FIRST_ENTITY + ( k * 8 ) + 0 ] == type
					&& ( type == 0 || state[ S_FIRST_ENTITY + ( k * 8 ) + 1 ] == 1) ) {
				
				return k;

			}

		}

		return -1;

	}

	/**
	 * Subtypes 0, 1 and 2 map to sprite tables 43, 44 and 45. Any other value gives −1, so
	 * subtypes that reach the drawing and direction code must stay within 0 to 2.
	 */
	public static final int spriteIndexFor(int type) {

		int frameIndex;

		if ( type == 0 ) {

			frameIndex= 43;

		} else if ( type == 1 ) {

			frameIndex= 44;

		} else if ( type == 2 ) {

			frameIndex= 45;

		} else {

			frameIndex= -1;

		}

		return frameIndex;
		
	}

	public static final void setEntityDirection(int dir, int nr, boolean changeFrame) {

		// Subtype 2 with changeFrame set always re-aims, re-snaps and sets animation 22 plus
		// directionIndex on sprites[45], even when the direction has not changed. Every other case
		// returns early when the direction is the same.
		if (state [ S_FIRST_ENTITY + ( nr * 8 ) + 2 ] == 2 && changeFrame) {

			state [ S_FIRST_ENTITY + ( nr * 8 ) + 3 ]= dir;

			snapEntityToGrid(false, nr);

			sprites[ 45 ].setAnimation(state [ S_FIRST_ENTITY + ( nr * 8 ) + 7 ],
					22 + directionIndex(state [ S_FIRST_ENTITY + ( nr * 8 ) + 3 ]), false);

			return;

		}

		if (state [ S_FIRST_ENTITY + ( nr * 8 ) + 3 ] == dir) {
			
			return;
			
		}

		state [ S_FIRST_ENTITY + ( nr * 8 ) + 3 ]= dir;
		// Snapping on a turn keeps the entity on a tile centre, so it travels down the middle of
		// the new row or column.
		snapEntityToGrid(false, nr);

		int frame= spriteIndexFor(state [ S_FIRST_ENTITY + ( nr * 8 ) + 2 ]);

		// Here the new animation is derived by encodeDirection from the current animation number
		// and the new direction, not from a fixed base as in the subtype-2 path.
		int animation= sprites[ frame ].getAnimation(
			state[ S_FIRST_ENTITY + ( nr * 8 ) + 7 ] );

		sprites[ frame ].setAnimation(state[ S_FIRST_ENTITY + ( nr * 8 ) + 7 ],
			encodeDirection(animation, state[ S_FIRST_ENTITY + ( nr * 8 ) + 3 ]), true);

	}
		
	/**
	 * Handles single directions only. A combined set, or 0, gives 0.
	 */
	public static final int oppositeDirection(int direction) {

		if (direction == NORTH) {
			
			return SOUTH;
			
		} else if (direction == SOUTH) {
			
			return NORTH;
			
		} else if (direction == EAST) {
			
			return WEST;
			
		} else if (direction == WEST) {

			return EAST;

		}

		return 0; // no direction

	}

	/**
	 * Pick a random direction from the set passed in.
	 * 
	 * @param directions
	 *            Bitstruct of allowed directions. Use constants NORTH, SOUTH, WEST, and EAST.
	 * 
	 * @return One of the directions in the set.
	 */
	public static final int randomDirectionBit(int directions) {

		// move is uniform over 0 to amount − 1. The loop walks the set bits from NORTH upward and
		// returns the move-th one. Example: NORTH | EAST (9) has two bits, and move 1 passes NORTH
		// at mask 0 and returns EAST when mask reaches 1.
		int amount= countBits(directions);
		int move= (random.nextInt() & Integer.MAX_VALUE) % (amount - 1 - 0 + 1) + 0;
		int mask= -1;

		for (int k= 0; k < 4; ++k) {

			if ( ( 1 << k & directions ) != 0 && ++mask == move) {

				return ( 1 << k );

			}

		}

		return -1;

	}

	/**
	 * Checks if a position is aligned enough with the cell to perform an action such as change direction.
	 * 
	 * @param px
	 *            X coordinate
	 * @param py
	 *            Y coordinate
	 * @param epsilon
	 *            Acceptable distance
	 * 
	 * @return True if the position is near the centre of a cell.
	 */
	public static final boolean isNearCenter(int px, int py, int epsilon) {
		// Both axes must be within epsilon of the half-tile offset. Example: width 16 gives half
		// 8, and px 37 gives 37 % 16 = 5 and |5 − 8| = 3, which passes for epsilon 4.
		return (Math.abs( ( px % state[ S_TILE_WIDTH ] ) - ( state[ S_TILE_WIDTH ] >> 1 ) ) < epsilon
			&& Math.abs( ( py % state[ S_TILE_HEIGHT ] ) - ( state[ S_TILE_HEIGHT ] >> 1 ) ) < epsilon);
	}

	/*
	 * Check if the tile next to a tile in a given direction is a wall; coordinates wrap around the level.
	 * @param wrap If set, tiles on the level border count as walls
	 * @param bothTiles If set, the tile after that one must be a wall too
	 */
	public static final boolean isBlocked(int x, int y, int direction, boolean wrap, boolean bothTiles) {
		// Steps one tile from (x, y). A direction value other than the four leaves the position
		// unchanged.
		int newX= x;
		int newY= y;

		if (direction == NORTH) {

			newY--;

		} else if (direction == SOUTH) {

			newY++;

		} else if (direction == WEST) {

			newX--;

		} else if (direction == EAST) {

			newX++;

		}

		// A coordinate one past either edge wraps to the opposite edge, so x = −1 on a 20-wide
		// level becomes 19.
		if (newX == -1) {

			newX= state[ S_LEVELWIDTH ] - 1;

		} else if (newX == state[ S_LEVELWIDTH ]) {

			newX= 0;

		}

		if (newY == -1) {

			newY= state[ S_LEVELHEIGHT ] - 1;

		} else if (newY == state[ S_LEVELHEIGHT ]) {

			newY= 0;

		}
		
		boolean isTo1;

		// Tile values are read from frameData[0] in row-major order after its first four bytes,
		// and a value of 0 or more counts as a wall. With wrap set, any tile on the outer border
		// also counts as a wall whatever its value.
		if (wrap) {

			isTo1= newX == 0 || newX == state[ S_LEVELWIDTH ] - 1 || newY == 0
				|| newY == state[ S_LEVELHEIGHT ] - 1 || frameData[0][4 + ( newY * state[ S_LEVELWIDTH ] ) + newX ] >= 0;
			
		} else {

			isTo1= frameData[0][4 + ( newY * state[ S_LEVELWIDTH ] ) + newX ] >= 0;
			
		}

		// both tiles must be walls
		if (bothTiles) {
			
			// The second check starts from the first neighbour with bothTiles false, so the
			// recursion stops after one more step.
			boolean canToo= isBlocked(newX, newY, direction, wrap, false);
			
			return isTo1 && canToo;
			
		}

		return isTo1;
		
	}

	/*
	 * Place an entity so that it occupies the centre of a tile.
	 * 
	 * @param player Set if player
	 * @param nr Index of entity to move
	 */
	public static final void snapEntityToGrid(boolean player, int nr) {

		// With player set, nr is ignored and the record at S_PLAYER_NUM is snapped instead.
		if (player) {
			
			state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 4 ]=
					snapToGrid(state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 4 ], state[ S_TILE_WIDTH ]);
			
			state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 5 ]=
					snapToGrid(state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 5 ], state[ S_TILE_HEIGHT ]);
			
		} else {

			state[ S_FIRST_ENTITY + ( nr * 8 ) + 4 ]=
					snapToGrid(state[ S_FIRST_ENTITY + ( nr * 8 ) + 4 ], state[ S_TILE_WIDTH ]);
			
			state[ S_FIRST_ENTITY + ( nr * 8 ) + 5 ]=
					snapToGrid(state[ S_FIRST_ENTITY + ( nr * 8 ) + 5 ], state[ S_TILE_HEIGHT ]);

		}
	}

	public static final int snapToGrid(int coord, int tileSize) {
		// Rounds down to the tile, then adds half a tile. Coord 37 with size 16 gives 2 × 16 + 8 =
		// 40, and every coordinate inside that tile maps to the same centre.
		return (coord / tileSize) * tileSize + (tileSize >> 1);
	}

	/**
	 * Return a bitstruct of open directions, given tile coordinates
	 * @param wrap If set, tiles on the level border count as walls
	 * @param bothTiles If set, a direction is closed only by two walls in a row
	 */
	public static final int getOpenDirections(int tileX, int tileY, boolean wrap, boolean bothTiles) {
		// The result is a set of open bits, and 0 means every neighbour is a wall. Plain
		// assignment for NORTH has the same effect as | because the value starts at 0.
		int openDirections= 0;

		if (!isBlocked(tileX, tileY, NORTH, wrap, bothTiles)) {
			openDirections= NORTH;
		}

		if (!isBlocked(tileX, tileY, SOUTH, wrap, bothTiles)) {
			openDirections |= SOUTH;
		}
		
		if (!isBlocked(tileX, tileY, WEST, wrap, bothTiles)) {
			openDirections |= WEST;
		}
		
		if (!isBlocked(tileX, tileY, EAST, wrap, bothTiles)) {
			openDirections |= EAST;
		}

		return openDirections;
	}

	/**
	 * Given two locations, generate a heading from A to B; optionally inverted.
	 * 
	 * @param x
	 *            Starting X pixel coordinate
	 * @param y
	 *            Starting Y pixel coordinate
	 * @param targetX
	 *            Target X pixel coordinate
	 * @param targetY
	 *            Target Y pixel coordinate
	 * @param invert
	 *            If set, the bits of the heading are flipped.
	 * 
	 * @return Direction bitstruct.
	 */
	public static final int directionToward(int x, int y, int targetX, int targetY, boolean invert) {
		// Builds one horizontal bit and one vertical bit pointing at the target. Equal coordinates
		// count as WEST and NORTH. Example: (0, 0) toward (10, 10) gives EAST | SOUTH = 10.
		int path= ((x < targetX) ? EAST : WEST) | ((y < targetY) ? SOUTH : NORTH);

		if (invert) {
			// XOR with 15 flips all four bits, which turns the two toward-target bits into the two
			// away bits: 10 becomes 5, NORTH | WEST.
			path= 15 ^ path;
			
		} else {

			// chance ranges from 0 to 100, which is 101 values. Below 30 is 30 of them, so about
			// 30 percent of non-inverted calls return all four directions.
			int chance= (random.nextInt() & Integer.MAX_VALUE) % (100 - 0 + 1) + 0;
			
			if (chance < 30) {

				// allow every direction
				path= NORTH | SOUTH | WEST | EAST;

			}
			
		}
		
		return path;
	}

	/*
	 * Count the number of set bits in the lowest four bits of the argument
	 */
	public static final int countBits(int n) {
		int count= 0;

		for (int j= 0; j < 4; ++j) {

			if ( ( 1 << j & n ) != 0) {
				
				++count;
				
			}

		}

		return count;

	}

	/*
	 * Test if a pickup, a level object or the player is at a position.
	 */
	public static final boolean isOccupied(int x, int y) {
		// pickups
		for (int j= 0; j < 13; ++j) {
			// Pickups count whatever their status. The comparisons use exact pixel equality, which
			// matches when both positions are tile centres as set by loadLevel and snapToGrid.
			if (state[S_FIRST_ENTITY + (j * 8) + 0] == 3 &&
					x == state[S_FIRST_ENTITY + (j * 8) + 4] && y == state[S_FIRST_ENTITY + (j * 8) + 5]) {
				return true;
			}
		}

		// active objects
		for (int j= 0; j < 2; ++j) {
			// Only records whose active flag is 1 count. loadLevel sets the flag to 0 for entries
			// placed at a negative x.
			if (state[S_BED_KEYS + (j * 3) + 0] == 1 &&
					x == state[S_BED_KEYS + (j * 3) + 1] && y == state[S_BED_KEYS + (j * 3) + 2]) {
				return true;
			}
		}
		
		// fixed objects
		for (int j= 0; j < 4; ++j) {
			// All four fixed-object slots are compared, whether or not loadLevel found an object
			// for them.
			if (x == state[953 + (j * 2) + 0] && y == state[953 + (j * 2) + 1]) {
				return true;
			}
		}
		
		// player
		if (x == state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 4]
				&& y == state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 5]) {
			return true;
		}
		
		return false;
	}

	/**
	 * Clears the entity records and counters before a level load. The map values that loadLevel()
	 * has just set, state[1..4], [31] and [32], stay.
	 */
	public static final void clearLevelState() {
		for (int i = 5; i < state.length; i++) {
			if (i != S_VIEW_X && i != S_VIEW_Y) {
				state[i] = 0;
			}
		}
	}

	/**
	 * Load a level.
	 * 
	 * @param destructive If set, only the enemies and the player are set up again
	 */
	public static final void loadLevel(boolean destructive) {

		// Each level owns a 46-byte record in levelData[4] starting at 46 × levelIndex. Bytes 0–3
		// hold two tile pairs for S_BED_KEYS, 4–11 four pairs, 12 and 13 single values, 14–21
		// enemies, 22–29 fixed objects, 30–41 pickups and 44–45 the player's start tile.
		if (destructive == false) {
			clearLevelState();
			
			for (int j= 0; j < 2; ++j) {

				// Tile coordinates become pixel centres: tile 3 at width 16 gives 8 + 48 = 56. A
				// tile of −1 gives −8, and that negative x marks the record inactive.
				state[S_BED_KEYS + (j * 3) + 1]= (state[S_TILE_WIDTH] >> 1)
					+ state[S_TILE_WIDTH] * levelData[4][0 + j * 2 + 46 * levelIndex];
	
				state[S_BED_KEYS + (j * 3) + 2]= (state[S_TILE_HEIGHT] >> 1)
					+ state[S_TILE_HEIGHT] * levelData[4][0 + j * 2 + 1 + 46 * levelIndex];
	
				if (state[S_BED_KEYS + (j * 3) + 1] < 0) {
	
					state[S_BED_KEYS + (j * 3) + 0]= 0; // off screen coordinate
	
				} else {

					state[S_BED_KEYS + (j * 3) + 0]= 1;

				}

			}
	
			// S_BED_NUMBER ends up as the count of the four pairs at 961 whose first value is not
			// −1.
			state[S_BED_NUMBER]= 0;

			for (int j= 0; j < 4; j++) {

				state[961 + (j * 2) + 0]= levelData[4][4 + j * 2 + 46 * levelIndex];
				state[961 + (j * 2) + 1]= levelData[4][4 + j * 2 + 1 + 46 * levelIndex];

				if (state[961 + (j * 2) + 0] != -1) {

					state[S_BED_NUMBER]++;

				}
	
			}
	
			for (int j= 0; j < 4; ++j) {

				state[953 + j * 2 + 0]= levelData[4][22 + j * 2 + 46 * levelIndex];

				if (state[953 + j * 2 + 0] >= 0) {
	
					// Bit j of state[37] records that fixed object j exists. The (1 + 2t) ×
					// half-tile formula below matches the tile-centre formula for even tile sizes:
					// t = 3 at width 16 gives 7 × 8 = 56.
					state[37]|= (1 << j);

					state[953 + j * 2 + 1]= levelData[4][22 + j * 2 + 1 + 46 * levelIndex];

					state[953 + j * 2 + 0]= (1 + 2 * state[953 + j * 2 + 0]) * (state[S_TILE_WIDTH] >> 1);
					state[953 + j * 2 + 1]= (1 + 2 * state[953 + j * 2 + 1]) * (state[S_TILE_HEIGHT] >> 1);

					sprites[ 42 ].setAnimation(4 + j, 17, true);

				}

			}
	
			state[23]= levelData[4][12 + 46 * levelIndex];

			// state[24] is ten times the stored byte, so 5 becomes 50.
			state[24]= 10 * levelData[4][13 + 46 * levelIndex];
	
			// init pickups
			for (int l= 0; l < 4; ++l) {

				// A free slot is fetched before the subtype is known. When the subtype is −1, only
				// field 2 is written and the slot stays type 0, so the next search returns the
				// same slot.
				int free= findEntityByType(0);

				state[S_FIRST_ENTITY + (free * 8) + 2]= levelData[4][30 + l * 3 + 46 * levelIndex];

				if (state[S_FIRST_ENTITY + (free * 8) + 2] != -1) {
	
					state[S_FIRST_ENTITY + (free * 8) + 0]= 3;
					state[S_FIRST_ENTITY + (free * 8) + 1]= 2;
					state[S_FIRST_ENTITY + (free * 8) + 4]= (state[S_TILE_WIDTH] >> 1)
						+ state[S_TILE_WIDTH] * levelData[4][30 + l * 3 + 1 + 46 * levelIndex];
		
					state[S_FIRST_ENTITY + (free * 8) + 5]= (state[S_TILE_HEIGHT] >> 1)
						+ state[S_TILE_HEIGHT] * levelData[4][30 + l * 3 + 2 + 46 * levelIndex];
		
					// Animation slots are 308 plus the record index, so each record drives its own
					// animation state, and sortByDepth carries the slot along with the record.
					state[S_FIRST_ENTITY + (free * 8) + 7]= 308 + free;

					sprites[ 42 ].setAnimation(state[S_FIRST_ENTITY + (free * 8) + 7], 5 + state[S_FIRST_ENTITY + (free * 8) + 2], true);
	
				}

			}

			// Bytes 415 to 417 sit at fixed offsets outside the per-level record. They are masked
			// with 0xff so they read as 0 to 255 instead of going negative.
			state[14]= levelData[4][415] & 0xff;
	
			state[15]= levelData[4][416] & 0xff;

			state[16]= levelData[4][417] & 0xff;

		}
 
		for (int j= 0; j < 4; j++) {
	
			// init enemies
			int free= findEntityByType(0);

			state[ S_FIRST_ENTITY + ( free * 8 ) + 2 ]= levelData[4][ 14 + j * 2 + 46 * levelIndex ];
	
			if (state[ S_FIRST_ENTITY + ( free * 8 ) + 2 ] != -1) {
	
				state[ S_FIRST_ENTITY + ( free * 8 ) + 0 ]= 4;
				state[ S_FIRST_ENTITY + ( free * 8 ) + 1 ]= 1;
				state[ S_FIRST_ENTITY + ( free * 8 ) + 6 ]= levelData[4][14 + j * 2 + 1 + 46 * levelIndex];

				state[ S_FIRST_ENTITY + ( free * 8 ) + 7 ]= 308 + free;

			}

		}
	
		state[35]= levelData[4][44 + 46 * levelIndex];
	
		state[36]= levelData[4][45 + 46 * levelIndex];
	
		// init player
		state[ S_PLAYER_NUM ]= findEntityByType(0);

		state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 0 ]= 1;
		state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 1 ]= 2;
		// (1 + 2 × tile) × half a tile puts the player on the centre of start tile (state[35],
		// state[36]). resetPlayer uses the same formula.
		state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 4 ]=
			( 1 + 2 * state[ 35 ] ) * ( state[ S_TILE_WIDTH ] >> 1 );

		state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 5 ]=
			( 1 + 2 * state[ 36 ] ) * ( state[ S_TILE_HEIGHT ] >> 1 );
			
		state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 6 ]= levelData[4][ 414 ] & 0xff;
		state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 3 ]= NORTH;

		state [ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 7 ]= 308 + state [ S_PLAYER_NUM ];

		state[ 13 ]= -1;
	
		// spawnPickups runs only on a full load, after all the records above are placed.
		if (destructive == false) {

			spawnPickups();

		}

		sprites[ 40 ].setAnimation(state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 7 ], 29, true);
		
		state[ S_GAME_STATE ]= 0;
		state[ 10 ]= 0;
		state[ 18 ]= 0;
		state[ 17 ]= 0;
		state[ 25 ]= 20;

		// Lives are set to 3 only on a full load, so a destructive reload keeps the current count.
		if (destructive == false) {

			// player lives
			state[ S_LIVES ]= 3;

		}
	}

	/**
	 * Lives are decremented first. Reaching 0 or below sets game state 3 and returns with the
	 * player left where it was, so one remaining life makes this call end the game.
	 */
	public static final void resetPlayer() {

		// reduce lives
		state[ S_LIVES ]--;
		
		if (state[ S_LIVES ] <= 0) {
			
			state[ S_GAME_STATE ]= 3;
			
			return;
			
		}
		
		// the player blinks while this counts down
		state[ 30 ]= 50;
		
		// move the player to the start position
		state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 1 ]= 2;
		// Puts the player back on the start tile that loadLevel read into state[35] and state[36],
		// facing NORTH with status 2, the same as after loading.
		state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 4 ]=
			( 1 + 2 * state[ 35 ] ) * ( state[ S_TILE_WIDTH ] >> 1 );
		
		state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 5 ]=
			( 1 + 2 * state[ 36 ] ) * ( state[ S_TILE_HEIGHT ] >> 1 );
		
		state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 3 ]= NORTH;

		state[ 10 ]= 0;

		// Unlike loadLevel, which starts animation 29 with true, a reset starts animation 30 with
		// false.
		sprites[ 40 ].setAnimation(state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 7 ], 30, false);
	}

/*
 * Builds the entity slots for a level and runs the per-frame reaction of one slot to the hero.
 * loadRunnerLevel fills slots 3 and up, either from spawnObstacle in mode 2 or from level byte rows. It
 * then sets the fixed slots 0–2 and leaves the slot count in intTableB[25]. selectAnimation gives
 * each loaded slot a starting animation on sprites[53] channel 5 + slot, and updateEntity's
 * branches test those animations. updateEntity(i) dispatches on the slot's type, writes shared
 * globals in intTableB, then moves the slot by its speeds; since all state is static, loadRunnerLevel
 * must run first.
 */
// Entity slot i keeps its values in intTableB at 50 + i + k * 50:
// k = 0 state, 1 type, 2 x speed, 3 y speed, 4 x, 5 y.

    /**
     * Channel 0 of index 48 animates the hero, and channel 5 + slot of index 53 animates each
     * slot; index 54 is also set in loadRunnerLevel.
     */

    // Level data, indexed from 9 + currentLevel.

    /**
     * Value 2 fills slots from spawnObstacle and respawns retired slots; value 1 makes types 13
     * and 14 start in state 3.
     */

    /**
     * Indices below 50 are shared globals: 25 is the slot count, 24 counts slots that reached
     * state 3, and 6 is the value most update branches compare and switch.
     */

    /**
     * Leaves intTableB[25] one past the last used slot: level slots start at 3 and the final += 3
     * covers slots 0–2, so loops over j < intTableB[25] visit every slot. A level row 0 of length
     * 10 gives six entities in slots 3..8 and a count of 9.
     */
    public static final void loadRunnerLevel() {

        // Mode 2 ignores the level rows: it fixes globals 38–46 and fills slots 3 through 49 with
        // spawnObstacle.
        if (worldType == 2) {
            state[38] = -1;
            state[39] = -1;
            state[40] = 800;
            state[41] = 20;
            state[42] = 30;
            state[43] = 0;
            state[44] = 0;
            // Masking with 0xFF reads the byte as 0–255, so large values do not turn negative
            // before the multiply by 10.
            state[46] = (levelData[5][30] & 0xFF) * 10;

            state[25] = 47;
            for (int k = 0; k < state[25]; k++) {
                spawnObstacle(k + 3);
                // Each spawned slot's x (offset 200) is pushed 5000 further right, and
                // intTableB[40] receives the same shift after the loop.
                state[50 + k + 3 + 200] += 5000;
            }
            state[40] += 5000;

        } else {
            // The first four bytes of each level row are skipped; entity j reads column j + 4 of
            // rows 0, 1 and 2 and is stored in slot j + 3.
            state[25] = animData[9 + levelIndex][0].length - 4;

            // x is cumulative: each entity sits its row-1 byte times 10 to the right of the
            // previous one, starting from 5000, so gaps 10 and 20 place the first two at 5100 and
            // 5300.
            int x = 5000;
            for (int j = 0; j < state[25]; j++) {
                x += animData[9 + levelIndex][1][j + 4] * 10;

                // In mode 1, types 13 and 14 start in state 3 and are counted at index 24 at once,
                // the same counter the update code increments when a slot reaches state 3.
                if (worldType == 1 && (animData[9 + levelIndex][0][j + 4] == 13
                        || animData[9 + levelIndex][0][j + 4] == 14)) {
                    state[50 + j + 3 + 0] = 3;
                    state[24]++;
                } else {
                    state[50 + j + 3 + 0] = 0;
                }

                state[50 + j + 3 + 50] = animData[9 + levelIndex][0][j + 4];
                state[50 + j + 3 + 200] = x;
                // y is 180 minus the row-2 byte, so a byte of 30 places the entity at 150; 180 is
                // the height updateEntity snaps falling slots back to.
                state[50 + j + 3 + 250] = 180 - animData[9 + levelIndex][2][j + 4];
                selectAnimation(state[50 + j + 3 + 50], j + 3);
            }
            // Stores the negated x of the last level entity, or -5000 if the level has none.
            state[37] = -x;
        }

        // Position hero at left edge, ground level
        state[50] = 2;
        // Together with the line above, slot 0 gets state 2, type 2, x 180 and y 43 (offsets 0,
        // 50, 200 and 250 of slot 0).
        state[100] = 2;
        state[250] = 180;
        state[300] = 43;
        state[8] = 0;
        setPosition(-100, 180);
        // Index 6 = 5 with index 19 = 0 is the same pair a type 2 or 11 contact writes, so the
        // level starts as if that contact were with slot 0.
        state[6] = 5;
        state[19] = 0;
        sprites[48].setAnimation(0, 4, true);

        sprites[48].setAnimation(5, 20, false);
        // Slots 1 and 2 are type 11 in state 1 at x -300, at heights 180 and 100, with zero x
        // speed; their animations go on sprites[48] channels 5 and 6 rather than through
        // selectAnimation.
        state[51] = 1;
        state[101] = 11;
        state[151] = 0;
        state[251] = -300;
        state[301] = 180;

        sprites[48].setAnimation(6, 21, true);
        state[52] = 1;
        state[102] = 11;
        state[152] = 0;
        state[252] = -300;
        state[302] = 100;

        sprites[54].setAnimation(7, 0, true);

        // The count now includes the three fixed slots.
        state[25] += 3;
    }

    /**
     * Maps a slot type to a looping animation on sprites[53] channel 5 + slot; types without a
     * case, such as 16–19, leave the channel unchanged. updateEntity only acts while some slots
     * show these values (18 for type 3, 7 for type 4, 25 for type 7, 37 for type 10), so changing
     * a mapping changes behavior as well as looks.
     */
    public static final void selectAnimation(int animType, int slot) {
        switch (animType) {
        case 0:
            sprites[53].setAnimation(5 + slot, 0, true);
            break;
        case 1:
            sprites[53].setAnimation(5 + slot, 3, true);
            break;
        case 2:
            sprites[53].setAnimation(5 + slot, 4, true);
            break;
        case 3:
            sprites[53].setAnimation(5 + slot, 18, true);
            break;
        case 4:
            sprites[53].setAnimation(5 + slot, 7, true);
            break;
        case 5:
            sprites[53].setAnimation(5 + slot, 29, true);
            break;
        case 6:
            sprites[53].setAnimation(5 + slot, 30, true);
            break;
        case 7:
            sprites[53].setAnimation(5 + slot, 25, true);
            break;
        case 8:
            sprites[53].setAnimation(5 + slot, 35, true);
            break;
        case 9:
            sprites[53].setAnimation(5 + slot, 33, true);
            break;
        case 10:
            sprites[53].setAnimation(5 + slot, 37, true);
            break;
        case 11:
            sprites[53].setAnimation(5 + slot, 12, true);
            break;
        case 12:
            sprites[53].setAnimation(5 + slot, 1, true);
            break;
        case 13:
            sprites[53].setAnimation(5 + slot, 31, true);
            break;
        case 14:
            sprites[53].setAnimation(5 + slot, 32, true);
            break;
        case 15:
            sprites[53].setAnimation(5 + slot, 33, true);
            break;
        // These types share animation 39 and also share one branch in updateEntity.
        case 20:
        case 21:
        case 22:
        case 23:
        case 30:
        case 31:
            sprites[53].setAnimation(5 + slot, 39, true);
            break;
        default:
            break;
        }
    }

    /**
     * Reacts by type first, then adds the x and y speeds (offsets 100 and 150) to the position
     * (offsets 200 and 250), so any speed written in a branch takes effect in this same call.
     * Index 19 records the slot a branch last acted on and is set to -1 to clear it.
     */
    public static final void updateEntity(int i) {
        // The slot's type, at offset 50.
        int type = state[50 + i + 50];
        switch (type) {

        case 0:
        case 12:
            // Once index 6 is 4, further contacts with type 0 or 12 do nothing here.
            if (collidesWithObstacle(i) && state[6] != 4) {
                state[50 + i + 0] = 2;
                state[9] = 0;
                state[6] = 4;
                sprites[48].setAnimation(0, 14, false);
                if (type == 12) {
                    sprites[53].setAnimation(5 + i, 2, true);
                }
                startPlayer(4);

                // Index 19 > 0 excludes slot 0. For an active type 4 slot, the speed becomes
                // (intTableB[5] + 768) >> 8, exactly 3 more than intTableB[5] >> 8. Its offset-300
                // limit becomes 20 plus a multiple of 33: x - intTableB[4] = 100 gives (80 / 33 +
                // 1) * 33 = 99, a limit of 119, past which the type 4 branch clamps the speed
                // back.
                if (state[19] > 0 && state[50 + state[19] + 0] == 1
                        && state[50 + state[19] + 50] == 4) {
                    state[50 + state[19] + 100] = state[5] + 768 >> 8;
                    state[50 + state[19] + 300] =
                            20 + ((state[50 + state[19] + 200] - state[4] - 20) / 33 + 1) * 33;
                }
            }
            break;

        case 1:
            // Moves the hero to this slot's x and y, clears indices 8 and 9, and sets index 6 to
            // 3, the value the type 4 branch treats as a release.
            if (collidesWithObstacle(i)) {
                state[50 + i + 0] = 2;
                state[6] = 3;
                state[8] = 0;
                state[9] = 0;
                setPosition(state[50 + i + 200], state[50 + i + 250]);
                sprites[48].setAnimation(0, 13, false);
                startPlayer(8);
            }
            break;
        case 2:
        case 11:
            // Types 2 and 11 differ only in the slot animation they switch to (5 or 15); index 22
            // is set to 50.
            if (collidesWithObstacle(i)) {
                state[50 + i + 0] = 2;
                state[8] = 0;
                setPosition(state[50 + i + 200], state[50 + i + 250]);
                state[6] = 5;
                state[19] = i;
                state[22] = 50;
                sprites[48].setAnimation(0, 4, true);
                if (type == 2) {
                    sprites[53].setAnimation(5 + i, 5, true);
                } else {
                    sprites[53].setAnimation(5 + i, 15, true);
                }
                startPlayer(14);
            }
            break;

        case 3:
            // Type 3 is keyed on its animation: 18 is its resting state, 20 lasts until its y
            // would pass 180, and 21 plays once after a contact while index 6 is 7.
            if (sprites[53].getAnimation(5 + i) == 18) {
                if (collidesWithObstacle(i)) {
                    // With index 6 at 7, contact stops the slot and plays 21. Otherwise the slot
                    // is captured at x = intTableB[12] with offset 350 set to 1.
                    if (state[6] == 7) {
                        state[50 + i + 100] = 0;
                        sprites[48].setAnimation(0, 6, false);
                        state[8] = 0;
                        sprites[53].setAnimation(5 + i, 21, false);
                        startPlayer(14);
                    } else {
                        state[8] = 0;
                        state[19] = i;
                        state[6] = 8;
                        state[50 + i + 100] = 0;
                        state[50 + i + 200] = state[12];
                        state[50 + i + 350] = 1;
                        state[50 + i + 0] = 2;
                        sprites[48].setAnimation(0, 8, false);
                        sprites[53].setAnimation(5 + i, 22, false);
                        startPlayer(8);
                    }
                } else {
                    // Compares with slot i - 1 whatever its type: if this slot is 1 to 39 units
                    // ahead of it, animation 20 starts. This branch sets no y speed itself.
                    if (i > 0 && state[50 + i + 200] - state[50 + i - 1 + 200] > 0
                            && state[50 + i + 200] - state[50 + i - 1 + 200] < 40) {
                        sprites[53].setAnimation(5 + i, 20, false);
                    }
                }
            } else if (sprites[53].getAnimation(5 + i) == 21) {
                // Once 21 has finished and the slot still moves, it is retired when its x is more
                // than intTableB[31] + 250 past intTableB[4]: position and speeds are zeroed,
                // state 3 is set and counted, and mode 2 respawns it.
                if (sprites[53].isAnimationDone(5 + i) && state[50 + i + 100] != 0) {
                    if (state[50 + i + 200] > state[4] + state[31] + 250) {
                        state[50 + i + 200] = state[50 + i + 250] = 0;
                        state[50 + i + 100] = state[50 + i + 150] = 0;
                        state[50 + i + 0] = 3;
                        state[24]++;
                        if (worldType == 2) {
                            spawnObstacle(i);
                        }
                    }
                }
            } else if (sprites[53].getAnimation(5 + i) == 20) {
                // Tests the y this call's move would give; past 180 the slot is snapped to 180 and
                // returns to 18.
                if (state[50 + i + 250] + state[50 + i + 150] > 180) {
                    state[50 + i + 150] = 0;
                    state[50 + i + 250] = 180;
                    sprites[53].setAnimation(5 + i, 18, true);
                }
            }
            break;

        case 4:
            // Runs before the animation checks: once past its offset-300 limit relative to
            // intTableB[4], the slot's speed is clamped down to intTableB[5] >> 8.
            if (state[50 + i + 100] > state[5] >> 8
                    && state[50 + i + 200] - state[4] > state[50 + i + 300]) {
                state[50 + i + 100] = state[5] >> 8;
            }
            if (sprites[53].getAnimation(5 + i) == 7) {
                // x - intTableB[12] < 80 also holds when the slot is already behind intTableB[12].
                if (state[50 + i + 200] - state[12] < 80) {
                    sprites[53].setAnimation(5 + i, 8, false);
                    startPlayer(14);
                }
            } else if (sprites[53].getAnimation(5 + i) == 8) {
                // When x falls behind intTableB[4] + 20, the slot is pinned there with speed
                // intTableB[5] >> 8 and intTableB[8] gets intTableB[5] + 768. Index 22 restarts at
                // 0 as the landing count for animation 11.
                if (state[50 + i + 200] < state[4] + 20) {
                    state[22] = 0;
                    state[19] = i;
                    state[8] = state[5] + 768;
                    state[18] = 1;
                    state[17] = 120;
                    state[3] = 1;
                    state[50 + i + 200] = state[4] + 20;
                    state[50 + i + 100] = state[5] >> 8;
                    sprites[53].setAnimation(5 + i, 10, true);

                }
            } else if (sprites[53].getAnimation(5 + i) == 10) {

                // Index 6 at 3, set by a type 1 contact, releases the slot back to animation 7
                // with zero speed.
                if (state[6] == 3) {
                    state[19] = -1;
                    state[50 + i + 0] = 2;
                    state[50 + i + 100] = 0;
                    sprites[53].setAnimation(5 + i, 7, true);

                } else {
                    // Any state 1 or 2 slot 1 to 39 units ahead starts a hop with y speed -32 and
                    // animation 11. The loop stops at the first match, and the capture test below
                    // still runs in the same call.
                    for (int j = 0; j < state[25]; j++) {
                        if ((state[50 + j + 0] == 1 || state[50 + j + 0] == 2)
                                && state[50 + j + 200] - state[50 + i + 200] > 0
                                && state[50 + j + 200] - state[50 + i + 200] < 40) {
                            state[50 + i + 150] = -32;
                            sprites[53].setAnimation(5 + i, 11, false);
                            break;
                        }
                    }
                    // Uses the next x (x plus speed), so capture happens on the frame the slot
                    // would reach intTableB[12], and only while index 6 is 1.
                    if (state[50 + i + 200] + state[50 + i + 100] >= state[12]) {
                        if (state[6] == 1) {
                            state[8] = 0;
                            state[19] = i;
                            state[6] = 6;
                            state[50 + i + 100] = 0;
                            state[50 + i + 150] = 0;
                            state[50 + i + 200] = state[12];
                            state[50 + i + 350] = 1;
                            state[50 + i + 0] = 2;
                            state[16] = 80;
                            state[3] = 0;
                            sprites[48].setAnimation(0, 19, false);
                            sprites[53].setAnimation(5 + i, 9, true);
                            startPlayer(16);
                        }
                    }
                }
            } else if (sprites[53].getAnimation(5 + i) == 11) {
                // Adds 8 of gravity per call: a hop started at -32 climbs 80 to y 100 and is back
                // at 180 after eight calls here. The ninth, whose speed of 40 would pass 180,
                // counts the landing.
                state[50 + i + 150] += 8;
                if (state[50 + i + 250] + state[50 + i + 150] > 180) {
                    state[22]++;
                    state[50 + i + 150] = 0;
                    state[50 + i + 250] = 180;
                    // After six landings the slot lets go: index 19 becomes -1, intTableB[8]
                    // becomes intTableB[5] - 768, and the slot stops in animation 7. Fewer
                    // landings send it back to 10 to wait for the next slot ahead.
                    if (state[22] >= 6) {
                        state[19] = -1;
                        state[8] = state[5] - 768;
                        state[18] = 2;
                        state[17] = 80;
                        state[50 + i + 0] = 2;
                        state[50 + i + 100] = 0;
                        sprites[53].setAnimation(5 + i, 7, true);
                    } else {
                        sprites[53].setAnimation(5 + i, 10, true);
                    }
                }
            }
            break;

        case 5:
            // Collected on contact: state 3, counted at index 24, respawned in mode 2. Index 7
            // grows by one only while it is at most 5, so it tops out at 6.
            if (collidesWithObstacle(i)) {
                state[50 + i + 0] = 3;
                state[24]++;
                if (worldType == 2) {
                    spawnObstacle(i);
                }
                if (state[7] <= 5) {
                    state[7]++;
                }
                startPlayer(8);
            }
            break;

        case 6:
            if (collidesWithObstacle(i)) {
                state[50 + i + 0] = 3;
                state[24]++;
                if (worldType == 2) {
                    spawnObstacle(i);
                }
                // Raises index 7 straight to 5, never lowering a larger value.
                if (state[7] < 5) {
                    state[7] = 5;
                }
                startPlayer(8);
            }
            break;

        case 7:
            // frameBoxes holds four values per frame; entry 0 serves as the left offset from the
            // slot's x and entry 2 as the width, giving the span x + box[0] to x + box[0] +
            // box[2].
            if (sprites[53].getAnimation(5 + i) == 25) {
                int frameIndex = sprites[53].currentFrame(5 + i);
                // While index 6 is 11 on this slot, the hold ends once intTableB[12] passes the
                // span's right edge.
                if (state[6] == 11 && state[19] == i) {
                    if (state[12] > sprites[53].frameBoxes[frameIndex * 4 + 2] + sprites[53].frameBoxes[frameIndex * 4 + 0]
                            + state[50 + i + 200]) {
                        state[6] = 4;
                        sprites[48].setAnimation(0, 14, false);
                        state[19] = -1;
                    }
                } else if (state[11] < 148 && state[13] >= 148
                        && state[12] >= sprites[53].frameBoxes[frameIndex * 4 + 0] + state[50 + i + 200]
                        && state[12] <= sprites[53].frameBoxes[frameIndex * 4 + 2] + sprites[53].frameBoxes[frameIndex * 4 + 0]
                                + state[50 + i + 200]) {
                    state[19] = i;
                    state[9] = 0;
                    state[6] = 11;
                    setPosition(state[12], 148);
                    sprites[48].setAnimation(0, 0, true);
                }
                // Runs after the landing test, so a landing in this call sets index 6 to 11 and
                // skips it. The span is widened by 38 to the left, and every type 7 slot from 3 up
                // gets x speed -(intTableB[8] >> 8) and offset 350 set to 1.
                if (state[6] != 11 && state[6] != 13
                        && state[13] >= 148
                        && state[12] >= sprites[53].frameBoxes[frameIndex * 4 + 0] + state[50 + i + 200] - 38
                        && state[12] <= sprites[53].frameBoxes[frameIndex * 4 + 2] + sprites[53].frameBoxes[frameIndex * 4 + 0]
                                + state[50 + i + 200]) {
                    for (int j = 3; j < state[25]; j++) {
                        if (state[50 + j + 50] == 7) {
                            state[50 + j + 100] = -(state[8] >> 8);
                            state[50 + j + 350] = 1;
                        }
                    }
                    state[8] = 0;
                    state[9] = 0;
                    state[6] = 13;
                    sprites[48].setAnimation(0, 18, false);
                    startPlayer(4);
                }
            }
            break;

        case 8:
            // Captures like type 3, but also moves the hero to this slot's y and sets index 6 to
            // 6.
            if (collidesWithObstacle(i)) {
                state[8] = 0;
                state[9] = 0;
                setPosition(state[12], state[50 + i + 250]);
                state[19] = i;
                state[6] = 6;
                state[50 + i + 100] = 0;
                state[50 + i + 200] = state[12];
                state[50 + i + 350] = 1;
                state[50 + i + 0] = 2;
                sprites[48].setAnimation(0, 10, false);
                sprites[53].setAnimation(5 + i, 36, false);
                startPlayer(14);
            }
            break;

        case 9:
            // Same effect as a type 0 contact on index 6 and the hero's animation, but with no
            // guard against repeats and no startPlayer call.
            if (collidesWithObstacle(i)) {
                state[9] = 0;
                state[19] = i;
                state[6] = 4;
                state[50 + i + 0] = 2;
                sprites[48].setAnimation(0, 14, false);
            }
            break;

        case 10:
            // Contact is only tested once animation 37 has given way to 38, which starts when the
            // slot is less than 50 ahead of intTableB[12].
            if (sprites[53].getAnimation(5 + i) == 37) {
                if (state[50 + i + 200] - state[12] < 50) {
                    sprites[53].setAnimation(5 + i, 38, false);
                }
            } else {
                if (collidesWithObstacle(i)) {
                    // -4096 is -16 after the >> 8 applied when index 8 feeds slot speeds.
                    state[8] = -4096;
                    state[9] = 0;
                    state[6] = 10;
                    setPosition(state[12], state[50 + i + 250]);
                    state[50 + i + 0] = 2;
                    sprites[48].setAnimation(0, 17, false);
                    startPlayer(4);
                }
            }
            break;

        case 15:
            if (collidesWithObstacle(i)) {
                state[9] = 0;
                state[19] = i;
                state[6] = 4;
                state[50 + i + 0] = 2;
                sprites[48].setAnimation(0, 14, false);
            } else {
                // Starts moving once intTableB[12] is more than 50 past it, and only while its x
                // speed is 0, so this fires once unless intTableB[35] is 0.
                if (state[12] - state[50 + i + 200] > 50) {
                    if (state[50 + i + 100] == 0) {
                        state[50 + i + 100] = state[35];
                        sprites[53].setAnimation(5 + i, 18, true);
                    }
                }
            }
            break;

        case 20:
        case 21:
        case 22:
        case 23:
        case 30:
        case 31:
            // The only branch that sets state 4; it also sets indices 28 and 29 to 10 and restarts
            // index 22, with no animation change or startPlayer call.
            if (collidesWithObstacle(i)) {
                state[19] = i;
                state[50 + i + 0] = 4;
                state[29] = 10;
                state[28] = 10;
                state[6] = 9;
                state[22] = 0;
            }
            break;
        default:
            break;
        }

        // Runs for every type, including the default and branches that did nothing; slots whose
        // speeds are 0 stay where they are.
        state[50 + i + 200] += state[50 + i + 100];
        state[50 + i + 250] += state[50 + i + 150];
    }

/*
 * Runs the per-frame game logic and drawing, all driven by the shared int array state and the
 * FrameTable sprites. updateState moves the player through a state machine on screens 8 and 9 and
 * then steps a fixed-point position under gravity. collidesWithObstacle, spawnObstacle and
 * isSpawnBlocked work on per-object slots stored inside state. updateScrolling, updateFlight,
 * computeSpeed and addSpeed read the same array under a different index layout, so indices from
 * one group mean nothing in the other. drawRunnerBackground and drawGround render parallax tiles, tips
 * and the transformed ground image from the values the update methods leave behind.
 */
/**
 * Every member is static, so all methods share one set of values and need no instance.
 */

	/**
	 * Each draw is masked with 0x7fffffff before the modulo, so indices taken from it are never
	 * negative.
	 */

	/**
	 * Indexed as [9 + levelIndex][row][j + 4] in spawnObstacle, with rows 0 to 4 holding type,
	 * minimum and maximum repeat, leading gap and trailing gap per pattern.
	 */

	/**
	 * updateState does nothing but its final step unless this is 8 or 9, and several branches
	 * differ between the two.
	 */

	/**
	 * Bit mask of pressed keys, and 262176 is the action mask tested by updateState.
	 */

	/**
	 * Object slot n keeps its fields at 50 + n + k: +0 status, +50 type, +100 x step, +200 x, +250
	 * y, +350 a hit marker.
	 */

	/**
	 * Advances the player one tick: the mode in state[6] chooses a branch, then the x target in
	 * state[18] is checked, and finally state[7] either ends the game or the velocity (state[8],
	 * state[9], 1/256 px units) is applied.
	 */
	public static final void updateState() {
		if (currentScreen == 9 || currentScreen == 8) {
			switch (state[6]) {
			case 1:
				if (currentScreen == 8) {
					// Objects 1 and 2 drift by their own x steps, for example from x -80 by 6 px
					// per tick after case 5 sets them.
					state[251] += state[151];
					state[252] += state[152];
					if (state[12] - state[4] > 213 && state[5] == 0)
						state[5] = 1536;
					if (state[5] > 0) {
						// state[49] counts ticks once state[5] is set, and 21 ticks later the
						// speed jumps to state[35] << 8 and the x offset state[17] becomes 80.
						if (state[49] > 20) {
							state[17] = 80;
							state[5] = (state[35] << 8);
						}
						state[49]++;
					}
				} else {
					if ((keyState & 262176) != 0 && state[20] >= 0)
						switch (state[50 + state[20] + 50]) {
						case 0:
						case 1:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 12:
						case 15:
							// A jump of -8192 moves up 32 px on its first tick, and gravity of
							// 2128 per tick stops the rise after about four ticks; type 7 starts
							// faster at -9472.
							state[6] = 2;
							if (state[50 + state[20] + 50] == 7)
								state[9] = -9472;
							else
								state[9] = -8192;
							sprites[48].setSequence(0, 2, false);
							startPlayer(4);
							break;

						case 3:
							// less than 50 px short of the object
							if (state[50 + state[20] + 200]
									- state[12] < 50)
								state[6] = 7;
							break;
						}
				}
				break;

			// Every branch that decrements state[7] goes back to mode 1 only while state[7] stays
			// positive, and at zero the check after the switch ends the game.
			case 3:
				if (sprites[48].isSequenceDone(0)) {
					state[7]--;
					if (state[7] > 0) {
						state[6] = 1;
						state[8] = state[5];
						// Moves the player 35 px forward before running resumes.
						setPosition(state[12] + 35, state[13]);
						sprites[48].setSequence(0, 0, true);
					}
				}
				break;

			case 4:
				// Waits until the animation has ended and the player is on the ground at y 180.
				if (sprites[48].isSequenceDone(0) && state[13] == 180) {
					if (state[50 + state[19] + 50] == 9) {
						// The player must be at least 22 px past slot state[19] before its type-9
						// or type-15 effect stops all motion.
						if (state[12]
								- state[50 + state[19] + 200] >= 22) {
							state[8] = 0;
							state[9] = 0;
							state[6] = 6;
							sprites[48].setSequence(0, 12, false);
							sprites[53].setSequence(5 + state[19], 34, false);
							startPlayer(14);
							vibrate(500);
						}
					} else if (state[50 + state[19] + 50] == 15) {
						if (state[12]
								- state[50 + state[19] + 200] >= 22) {
							state[8] = 0;
							state[9] = 0;
							state[6] = 14;
							sprites[48].setSequence(0, 12, false);
							sprites[53].setSequence(5 + state[19], 34, false);
						}
					} else {
						state[7]--;
						if (state[7] > 0) {
							state[6] = 1;
							state[8] = state[5];
							sprites[48].setSequence(0, 0, true);
						}
					}
				}
				break;

			case 5:
				if (currentScreen == 8) {
					// The value -1000 in state[250], slot 0's x, lets this reset run only once.
					if (sprites[48].isSequenceDone(5) && state[250] != -1000) {
						state[250] = -1000;
						state[6] = 1;
						state[4] = 100;
						state[8] = 1536;
						state[18] = 2;
						state[17] = -1000;
						setPosition(60, 180);
						sprites[48].setSequence(0, 0, true);
						state[19] = -1;
						state[251] = -80;
						state[151] = 6;
						state[252] = -20;
						state[152] = 6;
					} else if (FrameTable.currentFrames[5] == 13) {
						System.out.println("dialog: ");
						// Shows labels[232] (233 + -1) for 60 ticks at the fixed point (180, 135)
						// through drawRunnerBackground.
						state[34] = 60;
						state[33] = -1;
						state[47] = 180;
						state[48] = 135;
					}
				} else {
					// The meter loses 5 a tick and gains 15 on a tick with the action key down, a
					// net +10, so from 50 it passes 100 after six held ticks and drops below 0
					// after eleven idle ones.
					state[22] -= 5;
					if ((keyState & 262176) != 0)
						state[22] += 15;
					if (state[22] < 0) {
						state[6] = 6;
						state[50 + state[19] + 350] = 1;
						if (state[50 + state[19] + 50] == 2) {
							sprites[48].setSequence(0, 11, false);
							sprites[53].setSequence(5 + state[19], 6, true);
							startPlayer(16);
						} else {
							sprites[48].setSequence(0, 11, false);
							sprites[53].setSequence(5 + state[19], 16, true);
							startPlayer(16);
						}
					}
					if (state[22] > 100) {
						state[6] = 1;
						state[8] = state[5];
						sprites[48].setSequence(0, 0, true);
						if (state[50 + state[19] + 50] == 2)
							sprites[53].setSequence(5 + state[19], 4, true);
						else
							sprites[53].setSequence(5 + state[19], 12, true);
						state[19] = -1;
					}
				}
				break;

			case 6:
				if (sprites[48].isSequenceDone(0)) {
					state[7]--;
					if (state[7] > 0) {
						state[6] = 1;
						state[8] = state[5];
						// Restores the object's animation for its type, and other types keep their
						// current sequence.
						if (state[50 + state[19] + 50] == 2)
							sprites[53].setSequence(5 + state[19], 4, true);
						else if (state[50 + state[19] + 50] == 4)
							sprites[53].setSequence(5 + state[19], 7, true);
						else if (state[50 + state[19] + 50] == 8)
							sprites[53].setSequence(5 + state[19], 35, true);
						else if (state[50 + state[19] + 50] == 9)
							sprites[53].setSequence(5 + state[19], 33, true);
						else if (state[50 + state[19] + 50] == 11)
							sprites[53].setSequence(5 + state[19], 12, true);
						sprites[48].setSequence(0, 0, true);
						state[50 + state[19] + 350] = 0;
						state[19] = -1;
					} else if (state[50 + state[19] + 50] == 8
							|| state[50 + state[19] + 50] == 4);
					else
						sprites[48].setSequence(0, 9, true);
				}
				break;

			case 7:
				if (sprites[48].isSequenceDone(0)) {
					state[6] = 1;
					state[8] = state[5];
					sprites[48].setSequence(0, 0, true);
				}
				break;

			case 8:
				if (sprites[48].isSequenceDone(0)) {
					state[7]--;
					if (state[7] > 0) {
						state[6] = 1;
						state[8] = state[5];
						state[50 + state[19] + 350] = 0;
						sprites[48].setSequence(0, 0, true);
						sprites[53].setSequence(5 + state[19], 18, true);
						state[19] = -1;
					}
				}
				break;

			case 9:
				// Three steps of 10 ticks each. The middle step applies a type of 30 or more to
				// state[2], or a type from 20 to 29 to state[1], for example type 23 gives
				// state[1] = 3, then marks the slot status 2.
				state[28]--;
				if (state[28] <= 0) {
					if (state[22] == 0) {
						state[28] = 10;
						state[22] = 1;
					} else if (state[22] == 1) {
						state[28] = 10;
						state[22] = 2;
						if (state[50 + state[19] + 50] >= 30)
							state[2] = state[50 + state[19] + 50] - 30;
						else if (state[50 + state[19] + 50] >= 20)
							state[1] = state[50 + state[19] + 50] - 20;
						state[50 + state[19] + 0] = 2;
						state[19] = -1;
					} else {
						state[29] = 0;
						state[6] = 1;
					}
				}
				break;

			case 10:
				if (sprites[48].isSequenceDone(0)) {
					state[7]--;
					if (state[7] > 0) {
						state[6] = 1;
						state[8] = state[5];
						sprites[48].setSequence(0, 0, true);
					}
				}
				break;

			case 11:
				if ((keyState & 262176) != 0) {
					state[6] = 2;
					// The launch speed follows the gap to the next slot: the ticks needed to cross
					// it, halved and times gravity. A 100 px gap with state[5] 1536 gives (25600 /
					// 4096) = 6, so state[9] = -12768.
					if (state[50 + state[19] + 1 + 50] == 7) {
						int gap = state[50 + state[19] + 1 + 200] - state[50
								+ state[19] + 200];
						int speed = state[5] + 512;
						state[9] = -2128 * ((gap << 8) / (speed * 2));
					} else {
						state[9] = -8192;
					}
					sprites[48].setSequence(0, 2, false);
					state[19] = -1;
					startPlayer(8);
				}
				break;

			case 13:
				if (sprites[48].isSequenceDone(0) && state[13] == 180) {
					// Setting state[7] to 0 ends the game after the switch.
					state[7] = 0;
					sprites[48].setSequence(0, 16, true);
				}
				break;

			case 14:
				if (sprites[48].isSequenceDone(0)) {
					state[7]--;
					if (state[7] > 0) {
						state[6] = 1;
						state[8] = state[5];
						if (state[50 + state[19] + 50] == 15) {
							sprites[53].setSequence(5 + state[19], 33, true);
						}
						sprites[48].setSequence(0, 0, true);
						state[50 + state[19] + 350] = 0;
						state[19] = -1;
					} else if (state[50 + state[19] + 50] == 8) {
						;
					} else {
						sprites[48].setSequence(0, 9, true);
					}
				}
				break;
			}
			// state[18] 1 or 2 means the player is moving forward or back toward the x target
			// state[4] + state[17]. Once it is reached or passed, x snaps to the target and the
			// base speed comes back.
			if (state[18] == 1) {
				if (state[12] >= state[4] + state[17]) {
					state[8] = state[5];
					state[12] = state[4] + state[17];
					state[18] = 0;
				}
			} else if (state[18] == 2) {
				if (state[12] <= state[4] + state[17]) {
					state[8] = state[5];
					state[12] = state[4] + state[17];
					state[18] = 0;
					state[16] = state[17];
					state[3] = 0;
					if (currentScreen == 8) {
						System.out.println("deactive");
						state[51] = 2;
						state[151] = 0;
						// On screen 8, slots from 3 up to state[25] - 1 are moved by state[4] -
						// 5000 so that they stay aligned with the new base.
						for (int i = 3; i < state[25]; i++)
							state[50 + i + 200] = state[50 + i + 200] - 5000
									+ state[4];
						if (worldType == 2)
							state[40] = state[40] - 5000 + state[4];
						state[37] = -state[37] - 5000 + state[4];

						bonusMeter = 0;
					}
				}
			}
		}
		// With no tries left, mode 2 passes the distance (state[4] - 100) / 10 to raiseHighScore
		// before starting the next game.
		if (state[7] <= 0) {
			state[23] = 1;
			if (worldType == 2) {
				startGame(raiseHighScore(1, (state[4] - 100) / 10));
			} else {
				startGame(false);
			}
		} else {
			// The position is stepped before gravity is added, so the new velocity applies on the
			// next tick.
			setFixedPosition(state[14] + state[8], state[15] + state[9]);
			if (state[6] == 2 || state[6] == 4 || state[6] == 13)
				state[9] += 2128;
			// The ground is y 180, and a landing clears vertical speed and ends a plain jump.
			if (state[13] > 180) {
				state[9] = 0;
				setPosition(state[12], 180);
				if (state[6] == 2) {
					state[6] = 1;
					sprites[48].setSequence(0, 0, true);
				}
			}
		}
	}

	/**
	 * Boxes come from four values per frame in frameCoords (x, y, width, height), shifted by each
	 * position and passed as left, top, right, bottom. For offsets (-10, -40, 20, 40) at (60,
	 * 180), the player box is 50,140 to 70,180.
	 */
	public static final boolean collidesWithObstacle(int slot) {
		if (state[6] == 3)
			return false;
		int i = sprites[48].currentFrame(0);
		int j = sprites[53].currentFrame(5 + slot);
		if (rectOverlaps(sprites[48].frameCoords[i * 4
				+ 0]
				+ state[12], sprites[48].frameCoords[i
				* 4 + 1]
				+ state[13], sprites[48].frameCoords[i * 4
				+ 2]
				+ sprites[48].frameCoords[i * 4 + 0]
				+ state[12], sprites[48].frameCoords[i * 4
				+ 3]
				+ sprites[48].frameCoords[i * 4 + 1]
				+ state[13], sprites[53].frameCoords[j * 4
				+ 0]
				+ state[50 + slot + 200], sprites[53].frameCoords[j
				* 4 + 1]
				+ state[50 + slot + 250], sprites[53].frameCoords[j * 4
				+ 2]
				+ sprites[53].frameCoords[j * 4 + 0]
				+ state[50 + slot + 200], sprites[53].frameCoords[j * 4
				+ 3]
				+ sprites[53].frameCoords[j * 4 + 1]
				+ state[50 + slot + 250]))
			return true;
		return false;
	}

	/**
	 * Takes coordinates in 1/256 px, so 15488 gives pixel 60.
	 */
	public static final void setFixedPosition(int x, int y) {
		state[14] = x;
		state[15] = y;
		state[12] = state[14] >> 8;
		state[13] = state[15] >> 8;
	}

	/**
	 * Takes whole pixels and stores the 1/256 px copy too, so 60 becomes 15360.
	 */
	public static final void setPosition(int x, int y) {
		state[12] = x;
		state[13] = y;
		state[14] = state[12] << 8;
		state[15] = state[13] << 8;
	}

	/**
	 * Draws sky, two ground bands, two parallax layers scaled by state[27] and state[26], and the
	 * tip tooltip.
	 */
	public static final void drawRunnerBackground(Graphics g) {
		fillGradient(g, 0, 0, state[31], 91 + state[30], 824319, 6802943, 1,
				false);
		g.setColor(13156286);
		g.fillRect(0, state[31] - 41 - 64, state[31], 41);
		g.setColor(14604246);
		g.fillRect(0, state[31] - 64, state[31], 64);

		int i = 0;
		for (int j = 0; j < 2; j++) {
			i = state[4] * state[27] / (state[35] << 8);
			// Tiles are 359 px wide and i / 359 * 359 - i is -(i mod 359) for non-negative i, so i
			// = 500 draws tiles at -141 and 218.
			sprites[67].drawFrame(g, 1, j * 359 + (i / 359 * 359 - i),
					state[30], 0, 0, 0);
		}

		for (int k = 0; k < 2; k++) {
			i = state[4] * state[26] / (state[35] << 8);
			sprites[67].drawFrame(g, 4, k * 359 + (i / 359 * 359 - i),
					state[30] + 30, 0, 0, 0);
			sprites[67].drawFrame(g, 7, k * 359 + (i / 359 * 359 - i),
					state[30] + 30, 0, 0, 0);
			sprites[68].drawFrame(g, 0,
					(k * 359 + (i / 359 * 359 - i) - 30),
					state[30] + 30, 0, 0, 0);
			// state[32] latches when the marker at 380 - i % 359 enters 0 to 200, so that one tip
			// is chosen per pass, and it clears once the marker goes below 0.
			if (state[32] == 0 && 380 - i % 359 >= 0
					&& 380 - i % 359 <= 200) {
				state[32] = 1;
				state[34] = 20;// time to keep showing
				int tip;
				do {
					tip = 0 + ((random.nextInt() & 0x7fffffff) % 4);
				} while (state[33] % 4 == tip);
				state[33] = tip + activeSlot * 4;// select a tip
			} else if (state[32] == 1
					&& (380 - i % 359) < 0) {
				state[32] = 0;
			}
		}
		if (state[34] > 0 && state[2] == 0) {
			state[34]--;
			// A fixed point in state[47] and state[48] is used only when both are positive, and
			// otherwise the tip follows the marker.
			if (state[47] > 0 && state[48] > 0)
				drawTooltip(g,
						labels[233 + state[33]], 2, true,
						state[47], state[48], 0, 60, 2);
			else
				drawTooltip(g,
						labels[233 + state[33]], 2, true,
						(380 - i % 359),
						(130 + state[30]), 0, 60, 8);
			if (state[34] == 0) {
				state[47] = 0;
				state[48] = 0;
			}
		}
	}

	/**
	 * state[1] picks the standard Sprite transform: 1 and 3 rotate the tall 213x320 region to
	 * landscape, 2 and the default draw the wide region, state[2] selects the mirrored variant,
	 * and state[29] shifts it in x or y.
	 */
	public static final void drawGround(Graphics g) {
		if (state[1] == 1) {
			g.drawRegion(image, 0, 0, 213, 320, state[2] != 0 ? 4 : 6,
					state[29], 0, 0);
			return;
		}
		if (state[1] == 2) {
			g.drawRegion(image, 0, 107, 320, 213, state[2] != 0 ? 1 : 3, 0,
					state[29], 0);
			return;
		}
		if (state[1] == 3) {
			g.drawRegion(image, 0, 0, 213, 320, state[2] != 0 ? 7 : 5,
					state[29], 0, 0);
			return;
		} else {
			g.drawRegion(image, 0, 107, 320, 213, state[2] != 0 ? 2 : 0, 0,
					state[29], 0);
			return;
		}
	}

	public static final void spawnObstacle(int index) {
		// the first three object slots are never spawned into
		if (index < 3)
			return;
		// Pattern columns begin at index 4 of each row, so the pattern count is the row length
		// minus 4.
		int count = animData[9 + levelIndex][0].length - 4;
		int j;
		int type;
		// A pattern is repeated while state[43] counts down, keeping its index and type.
		if (state[43] > 0) {
			state[43]--;
			j = state[38];
			type = state[39];
		} else {
			do {
				j = 0 + ((random.nextInt() & 0x7fffffff) % (count - 1 - 0 + 1));
			} while (isSpawnBlocked(type = animData[9 + levelIndex][0][j + 4]));
			// The repeat count is (min - 1) + rand % (max - min + 1), so min 2 and max 4 give 1 to
			// 3 repeats.
			state[43] = (animData[9 + levelIndex][1][j + 4] - 1)
					+ ((random.nextInt() & 0x7fffffff) % (animData[9 + levelIndex][2][j
							+ 4]
							- 1 - (animData[9 + levelIndex][1][j + 4] - 1)
							+ 1));
		}
		int k1 = state[40];
		if (type == 7 && type == state[39])
			k1 += 140;
		else
			k1 += (state[39] == -1 ? 0 : animData[9 + levelIndex][4][state[38] + 4] * 10
					+ animData[9 + levelIndex][3][j + 4] * 10) + state[46];

		state[50 + index + 0] = 0;
		state[50 + index + 50] = type; // object type
		state[50 + index + 200] = k1; // object x position
		state[50 + index + 250] = 180;
		state[50 + index + 100] = 0;
		selectAnimation(state[50 + index + 50], index);
		state[38] = j;
		state[39] = type;
		state[40] = k1;
		// state[44] counts spawns since the last type of 20 or more, and state[41] and state[42]
		// hold the last type from 20 to 29 and the last type of 30 or more.
		state[44]++;
		if (type >= 30) {
			state[42] = type;
			state[44] = 0;
		} else if (type >= 20) {
			state[41] = type;
			state[44] = 0;
		}
		state[45]++;
		// Every levelData[5][32] spawns, the extra gap shrinks by ten times levelData[5][31], down
		// to 0. The & 0xff reads each byte as unsigned.
		if (state[46] != 0 && (state[45] % (levelData[5][32] & 0xff)) == 0) {
			if ((state[46] -= (levelData[5][31] & 0xff) * 10) < 0)
				state[46] = 0;
		}
	}

	/**
	 * Returns true for types spawnObstacle must skip. A type under 20 passes unless it repeats the
	 * previous type. A type of 20 or more passes only if it matches none of the last three and
	 * more than 10 spawns have passed, and never on the first spawn.
	 */
	public static final boolean isSpawnBlocked(int type) {
		boolean flag = true;
		if (state[39] == -1) { // nothing spawned yet
			if (type < 20)
				flag = false;
		} else if (state[39] != type && state[41] != type
				&& state[42] != type) {
			if (type < 20)
				flag = false;
			else if (state[44] > 10)
				flag = false;
		}
		return flag;
	}

	/**
	 * Uses the flight layout: state[1] and state[2] are horizontal and vertical speed, and
	 * state[6] is taken off the vertical speed each tick.
	 */
	public static final void updateScrolling() {
		int j = 0 - state[6];
		int i = 0;
		int k = sprites[55].currentSequence(0);
		// At height 210, which updateFlight sets on touching the ground, vertical change stops and
		// horizontal speed drops by 1 every state[7] frames.
		if (state[11] == 210) {
			if (frameCounter % state[7] == 0)
				i--;
			j = 0;
		}
		// Just before vertical speed would turn non-positive above height 1061, it is zeroed and
		// sequence 6 starts, and sequences 6 and 7 freeze vertical speed.
		if (state[2] > 0 && state[2] + j <= 0 && state[9] > 1061
				&& k != 6 && k != 7) {
			setFlag(16384);
			sprites[55].setSequence(0, 6, false);
			k = 6;
			state[50] = 0;
			state[2] = 0;
		}
		state[1] += i;
		if (k != 6 && k != 7)
			state[2] += j;
		// Horizontal speed below twice state[4] is cut to 0.
		if (state[1] < state[4] * 2)
			state[1] = 0;
		if (k == 1) {
			int l;
			if ((l = vectorLength(state[1], state[2])) > state[3])
				l = state[3];
			// The speed is scaled into 1 to 3 against the cap state[3]: 150 of 300 gives 1 and 300
			// gives 3.
			state[44] = l * 3 / state[3];
			if (state[44] <= 0)
				state[44] = 1;
		}
	}

	public static final void updateFlight() {
		// Flags 4096 and 32768 divide the movement step by 5 or 10, and handleAction clears 4096.
		if (hasFlag(4096))
			state[51] = 5;
		else if (hasFlag(32768))
			state[51] = 10;
		else
			state[51] = 1;
		if (sprites[55].currentSequence(0) == 6
				&& ((keyState & 32784) != 0 || (keyState & 65600) != 0))
			state[11] += 60;

		state[10] += state[1] / state[51];
		state[11] += state[2] / state[51];
		state[27] += state[1] / state[51];

		state[8] = state[10] / 6;
		// Past state[35] + 420 outside mode 2, flight ends in state[0] = 4, and the step count
		// comes from the height above 35 in units of 32.
		if (state[10] > state[35] + 420 && worldType != 2) {
			state[0] = 4;
			state[63] = state[8] + 320;
			state[64] = (state[9] - 35) / 32;
			if (state[64] == 0 && state[9] != 35)
				state[64] = 2;
			System.out.println((new StringBuffer("FLYIN_VAR_POSY: "))
					.append(state[9]).toString());
			System.out.println((new StringBuffer(
					"FLYIN_VAR_WINING_STEP_Y: ")).append(state[64])
					.toString());
		} else {
			// Height is state[11] / 6, and above 4920 the excess is halved. For example 6120 gives
			// 820 + 600 / 6 = 920 instead of 1020, and both rules give 820 at 4920.
			if (state[11] > 4920) {
				state[9] = 820 + (state[11] - 4920) / 2 / 6;
			} else
				state[9] = state[11] / 6;
			// On ground contact, state[20] picks the bounce: 0 stops it, 2 halves and reverses the
			// speed once and then becomes 1, and other values keep three quarters. A speed of -100
			// gives 75, and anything above 60 starts the effect.
			if (state[9] < 35) {
				state[9] = 35;
				state[11] = 210;
				if (state[20] == 0)
					state[2] = 0;
				else {
					if (state[20] == 2) {
						state[20] = 1;
						state[2] = -state[2] / 2;
					} else {
						state[2] = -state[2] * 3 / 4;
					}
					if (state[2] > 60) {
						state[49] = 9;
						state[47] = state[8];
						state[48] = state[9];
						sprites[57].setSequence(2, state[49], false);
						sprites[55].setSequence(0, 13, false);
					}
				}
			} else if (state[9] == 35 && state[1] == 0) {
				sprites[55].setSequence(0, 14, false);
				setFlag(1);
			}
			// The view keeps x 160 px behind the player and y between 71 and 159 above it. Both
			// are clamped so x never goes below 0 and y never below 213.
			state[18] = state[8] - 160;
			if (state[2] >= 0) {
				if (state[19] - state[9] < 71)
					state[19] = state[9] + 71;
				if (sprites[55].currentSequence(1) != 16 && state[9] > 821)
					sprites[55].setSequence(1, 16, false);
			} else if (state[2] < 0) {
				if (state[19] - state[9] > 159)
					state[19] = state[9] + 159;
				if (state[9] < 605
						&& sprites[55].currentSequence(1) == 16)
					sprites[55].setSequence(1, 15, false);
			} else if (state[19] - state[9] > 159)
				state[19] = state[9] + 159;
			if (state[18] < 0)
				state[18] = 0;
			if (state[19] < 213)
				state[19] = 213;
		}
	}

	/**
	 * Speed runs from state[4] to state[3] by state[12] percent: 100, 400 and 50 give 250. It is
	 * split by the angle state[14] and its complement, with 12 bits dropped, and each part is
	 * capped at two thirds of state[3].
	 */
	public static final void computeSpeed() {
		int speed = state[4] + (state[3] - state[4]) * (state[12] - 0)
				/ 100;
		state[1] = (speed * cos(state[14]) >> 12);
		if (state[1] > (state[3] * 2) / 3)
			state[1] = (state[3] * 2) / 3;
		state[2] = (speed * cos(90 - state[14])) >> 12;
		if (state[2] > (state[3] * 2) / 3)
			state[2] = (state[3] * 2) / 3;
	}

	/**
	 * Type 0 adds to the horizontal speed, capped at state[3], and type 1 adds to the vertical
	 * speed. The vertical cap then applies whatever the type.
	 */
	public static final void addSpeed(int type, int initV) {
		if (type == 0) {
			state[1] += initV;
			if (state[1] > state[3])
				state[1] = state[3];
		} else if (type == 1)
			state[2] += initV;
		else if (type == 1) {
			int i = state[1];
			int j = state[2];
			int k;
			int l = (k = vectorLength(state[1], state[2])) + initV;
			state[1] = l * i / k;
			state[2] = l * j / k;
		}
		if (state[2] > state[3])
			state[2] = state[3];
	}

	/**
	 * Every action clears field 4 of cell slot i % 10, where slots are 5 ints wide and 10 wrap to
	 * 0, and clears flags 4096 and 512. Actions 2 to 4 also restart sequence 1.
	 */
	public static final void handleAction(int i, int j) {
		switch (j) {
		case 1:
			clearFlag(4096);
			clearFlag(512);
			cellData[i % 10 * 5
					+ 4] = -1;
			break;

		case 2:
			cellData[i % 10 * 5
					+ 4] = -1;
			clearFlag(4096);
			clearFlag(512);
			sprites[55].setSequence(0, 1, true);
			break;

		case 3:
			clearFlag(4096);
			clearFlag(512);
			cellData[i % 10 * 5
					+ 4] = -1;
			sprites[55].setSequence(0, 1, true);
			break;

		case 4:
			cellData[i % 10 * 5
					+ 4] = -1;
			clearFlag(4096);
			clearFlag(512);
			sprites[55].setSequence(0, 1, true);
			break;
		}
	}

/*
 * Runs one frame of a side-scrolling run and draws it, all through the shared static `state` array
 * and the `sprites` tables. Items are spawned ahead of the player into a ten-slot ring in
 * `cellData`, whose live entries run from `state[22]` to `state[23]`. Items are dropped once the
 * camera x `state[18]` has passed them, and a hit changes speeds, flags, messages and shake.
 * Enemies advance only while on screen. Drawing maps world points to a 320x213 view as x minus
 * `state[18]` and `state[19]` minus height, so `state[19]` is the height at the top edge. Per
 * frame, `render` paints the background first, then `drawObjects`, `drawPlayer` and `drawHud`
 * paint over it.
 */

	/**
	 * Indices used here: 55 is the player, 56 is drawn in step with it, 58 holds items, enemies
	 * and HUD parts, 59 holds the background rows, and 1 and 3 draw text.
	 */

	/**
	 * Read by index: message ids from showMessage, HUD captions, and labels[524] as the padding
	 * passed to padNumber.
	 */

	/**
	 * Screen 17 keeps the player drawn but stops its body animation from advancing.
	 */

	/**
	 * Passed to every updateFrame call, so one switch drives all sprite animation steps.
	 */

	// Screen shake
	/**
	 * Both offsets are added to world-space draw positions; the HUD and the marker drawn by
	 * drawObjects ignore them.
	 */

	/**
	 * Spawns new items, drops the ones left behind and resolves the player's hits on the others.
	 */
	public static final void updateItems() {
		// Item x is stored divided by 6, so multiplying by 6 puts it back in the units of
		// `state[27]`. Example: last item at 100 gives 600; with `state[27]` at 1000 and a gap of
		// 300-50, 400 > 250 and a new item spawns.
		if ((state[27] - cellData[(state[23] - 1) % 10 * 5 + 2] * 6) > (state[24] + state[25])) {
			spawnItem(state[27]);
		}
		// Drop items that scrolled out behind the camera
		for (int ai = state[22]; ai < state[23]; ai++) {
			if (cellData[(ai % 10) * 5 + 2] < state[18]) {
				// A hit item that scrolls away still gets its handleAction, so its effect is never
				// lost.
				if (isItemHit(ai)) {
					handleAction(ai, cellData[(ai % 10) * 5 + 0]);
				}
				state[22]++;
			}
		}

		for (int ai = state[22]; ai < state[23]; ai++) {
			int frame = cellData[(ai % 10) * 5 + 1];
			int obsId = cellData[(ai % 10) * 5 + 0];
			if (!isItemHit(ai)) {
				continue;
			}
			// Each case first switches the item's sprite to a result frame; checking that frame
			// keeps the effect to a single run, and later passes call handleAction once the
			// frame's animation has finished.
			switch (obsId) {
				case 0:
					if (sprites[58].frameAt(frame) != 5) {
						// Only this type marks its hit state -1; the others use 1.
						cellData[(ai % 10) * 5 + 4] = -1;
						showMessage(133, 1);
						setShake(5, 0);
						sprites[58].setFrame(frame, 5, false);
						sprites[55].setFrame(0, 8, false);
						setFlag(1);
						state[1] = 0;
						state[2] = 0;
						state[9] = 35;
					}
					break;
				case 1:
					if (sprites[58].frameAt(frame) != 6) {
						cellData[(ai % 10) * 5 + 4] = 1;
						// The hit leaves `state[2]` non-negative, e.g. -12 becomes 12, before
						// addSpeed runs.
						if (state[2] < 0) {
							state[2] = -state[2];
						}
						addSpeed(1, 55);
						addSpeed(0, 55);
						showMessage(130, 1);
						setFlag(0x1000);
						setFlag(0x200);
						sprites[58].setFrame(frame, 6, false);
					} else if (sprites[58].isFinished(frame)) {
						handleAction(ai, obsId);
					}
					break;
				case 2:
					// When 0x1000 is already set, for example by an earlier hit, the item is not
					// applied again and only waits for its animation to end.
					if (hasFlag(0x1000)) {
						if (sprites[58].isFinished(frame)) {
							handleAction(ai, obsId);
						}
					} else if (cellData[(ai % 10) * 5 + 4] == 0) {
						showMessage(129, 1);
						sprites[58].setFrame(frame, 8, false);
						setFlag(0x1000);
						setFlag(0x200);
						if (state[2] < 0) {
							state[2] = -state[2];
						}
						addSpeed(1, 80);
						cellData[(ai % 10) * 5 + 4] = 1;
						sprites[55].setFrame(0, 10, false);
					}
					break;
				case 3:
					if (hasFlag(0x1000)) {
						if (sprites[58].isFinished(frame)) {
							handleAction(ai, obsId);
						}
					} else if (cellData[(ai % 10) * 5 + 4] == 0) {
						addSpeed(0, 80);
						showMessage(131, 1);
						sprites[58].setFrame(frame, 9, false);
						setFlag(0x1000);
						setFlag(0x200);
						cellData[(ai % 10) * 5 + 4] = 1;
						sprites[55].setFrame(0, 11, false);
					}
					break;
				case 4:
					if (sprites[58].frameAt(frame) != 7) {
						cellData[(ai % 10) * 5 + 4] = 1;
						// Cuts `state[1]` to 40 percent, e.g. 25 gives 10, and zeroes it below 10.
						if (state[1] < 10) {
							state[1] = 0;
						} else {
							state[1] = (4 * state[1]) / 10;
						}
						// Under 10 in magnitude, the vertical part stops and the player is put
						// back at height 35. Otherwise it keeps 40 percent with Java's truncation
						// toward zero, so -30 gives -12.
						if (Math.abs(state[2]) < 10) {
							sprites[55].setFrame(0, 13, false);
							state[9] = 35;
							state[11] = 210;
							state[2] = 0;
						} else {
							state[2] = (4 * state[2]) / 10;
						}
						showMessage(132, 1);
						setFlag(0x1000);
						setFlag(0x200);
						sprites[58].setFrame(frame, 7, false);
						sprites[55].setFrame(0, 9, false);
					} else if (sprites[58].isFinished(frame)) {
						handleAction(ai, obsId);
					}
					break;
			}
		}
	}

	/**
	 * Moves the visible enemies and checks them against the player.
	 */
	public static final void updateEnemies() {
		// Enemy step per frame, e.g. `state[1]` 160 gives 20, or 2 while slowed.
		state[57] = state[1] / 8;
		// The hit flag lasts while the countdown is above zero.
		if (state[58] <= 0) {
			clearFlag(0x8000);
		}
		for (int ai = 0; ai < state[56]; ai++) {
			int lx = enemies[ai * 5 + 2] - state[18];
			// Height above the screen bottom. drawObjects tests `state[19]` minus y over the same
			// 0..213 range, so both agree on which enemies are visible.
			int ly = enemies[ai * 5 + 3] - (state[19] - 213);
			// Only enemies on screen are updated
			if (!(lx > 320 || lx < 0 || ly < 0 || ly > 213)) {
				if (collidesWithEnemy(ai)) {
					// The hit state makes each enemy trigger the hit only once, even while it
					// keeps overlapping.
					if (enemies[ai * 5 + 4] == 0) {
						setFlag(0x10);
						setFlag(0x8000);
						state[58] = 15;
						enemies[ai * 5 + 4] = 1;
						sprites[55].setFrame(0, 5, true);
					}
				}
				// Slowed down while the hit countdown runs
				if (state[58] >= 0) {
					enemies[ai * 5 + 2] += (state[57] / 10);
				} else {
					enemies[ai * 5 + 2] += state[57];
				}
			}
		}
		// the countdown falls once a frame
		if (state[58] >= 0) {
			--state[58];
		}
	}

	// ===== UI helpers =====

	/**
	 * Fills both meters by one per frame; a full meter (400) adds one charge, up to 5 and 3.
	 */
	public static final void updateMeters() {
		// Each meter counts up to 400. At exactly 400 it steps to 401 and adds one charge, so the
		// charge comes once. After that neither branch matches and the meter stops at 401.
		// Example: from 0, the charge arrives on the 401st call. At the cap of 5 charges, or 3 for
		// the second meter, the meter does not fill.
		if (state[37] < 5) {
			if (state[52] < 400) {
				state[52]++;
			} else if (state[52] == 400) {
				state[52]++;
				state[37]++;
			}
		}
		if (state[38] < 3) {
			if (state[55] < 400) {
				state[55]++;
			} else if (state[55] == 400) {
				state[55]++;
				state[38]++;
			}
		}
	}

	/**
	 * Draws the player, its overlays and the current message above it.
	 */
	public static final void drawPlayer(Graphics g) {
		// On screen 17 the body frames are still drawn but not advanced.
		boolean advance = (currentScreen != 17);
		g.setClip(0, 0, 320, 213);
		int pk = sprites[55].frameAt(0);
		// Phase 3 adds one extra layer. The flag-24 case draws at the separate point (`state[60]`,
		// `state[61]`). A non-zero `state[59]` draws sprite 58's alternate frame at the player.
		// Otherwise sprite 55 frame 1 is drawn.
		if (state[0] == 3) {
			if (hasFlag(24)) {
				sprites[58].paintFrame(g, 19 + pathXs.length / 5 + 1 + 10, state[60] - state[18], state[19] - state[61], 0, 0, 0);
				sprites[58].updateFrame(19 + pathXs.length / 5 + 1 + 10, animating);
			} else if (state[59] != 0) {
				sprites[58].paintFrame(g, 19 + pathXs.length / 5 + 1 + 10, state[8] - state[18] + shakeX, state[19] - state[9] + shakeY, 0, 0, 0);
				sprites[58].updateFrame(19 + pathXs.length / 5 + 1 + 10, animating);
			} else {
				sprites[55].paintFrame(g, 1, state[8] - state[18] + shakeX, state[19] - state[9] + shakeY, 0, 0, 0);
				sprites[55].updateFrame(1, animating);
			}
		}
		if (hasFlag(0x100)) {
			// Restarting frame 17 when it finishes keeps this overlay looping. Its screen y is
			// tied to height 1061, the same line the far layer uses.
			if (sprites[55].isFinished(4)) {
				sprites[55].setFrame(4, 17, false);
			}
			sprites[55].paintFrame(g, 4, 160, state[19] - 1061, 0, 0, 0);
			sprites[55].updateFrame(4, animating);
		}
		if (hasFlag(0x80)) {
			int fr = sprites[55].frameAt(0);
			int fs = FrameTable.currentFrames[0];
			sprites[56].paintAnimFrame(g, fr, fs, state[8] - state[18] + shakeX, state[19] - state[9] + shakeY, 0, 0, 0);
			sprites[55].paintFrame(g, 0, state[8] - state[18] + shakeX, state[19] - state[9] + shakeY, 0, 0, 0);
		} else if (pk == 1) {
			sprites[55].paintAnimFrame(g, pk, state[45], state[8] - state[18] + shakeX, state[19] - state[9] + shakeY, 0, 0, 0);
			sprites[56].paintAnimFrame(g, pk, state[45], state[8] - state[18] + shakeX, state[19] - state[9] + shakeY, 0, 0, 0);
			if (advance) {
				// Steps through 12 frames by `state[44]` per draw, wrapping, e.g. 10 + 3 gives 1.
				state[45] = (state[45] + state[44]) % 12;
			}
		} else {
			int fr = sprites[55].frameAt(0);
			int fs = FrameTable.currentFrames[0];
			sprites[56].paintAnimFrame(g, fr, fs, state[8] - state[18] + shakeX, state[19] - state[9] + shakeY, 0, 0, 0);
			sprites[55].paintFrame(g, 0, state[8] - state[18] + shakeX, state[19] - state[9] + shakeY, 0, 0, 0);
			if (advance) {
				sprites[55].updateFrame(0, animating);
			}
		}
		sprites[55].paintFrame(g, 7, state[8] - state[18] + shakeX, state[19] - state[9] + shakeY, 0, 0, 0);
		sprites[55].updateFrame(7, animating);
		// Message shown above the player for a few frames
		if (state[0] == 3 && state[41] != -1) {
			sprites[1].palette = state[42];
			sprites[1].drawString(g, labels[state[41]], state[8] - state[18] + shakeX, state[19] - state[9] + shakeY + 25, 33);
			if (--state[43] == 0) {
				state[41] = -1;
			}
		}
	}

	/**
	 * Sky gradient between heights 628 and 174, drawn in 10 pixel bands.
	 */
	public static final void drawSkyGradient(Graphics g) {
		// Nothing to draw when the screen's bottom edge is above 628.
		if (state[19] - 213 > 628) {
			return;
		}
		int r = 0;
		int gg = 0;
		int bl = 0;
		int r1 = 0;
		int gg1 = 0;
		int bl1 = 0;
		int r2 = 0;
		int ysl;
		// Aligns the first band so 628 - yy stays a multiple of 10, keeping bands fixed in the
		// world. Example: `state[19]` 500 gives 508, then 498 and so on.
		if (state[19] > 628) {
			ysl = 628;
		} else {
			ysl = state[19] + (628 - state[19]) % 10;
		}
		int yel;
		if (state[19] - 213 > 174) {
			yel = state[19] - 213 + (628 - state[19] + 213) % 10;
		} else {
			// At 184 the last band covers heights 184 down to 174.
			yel = 184;
		}
		int gg2 = 0;
		int bl2 = 0;
		int r3 = 0;
		for (int yy = ysl; yy >= yel; yy -= 10) {
			// Fades linearly over the 454 units from (39,0,232) at height 628 to (160,247,254) at
			// 174.
			g.setColor(((39 + (628 - yy) * 121 / 454) << 16) + ((0 + (628 - yy) * 247 / 454) << 8)
					+ (232 + (628 - yy) * 22 / 454));
			// Screen y is `state[19]` - yy, and each band fills 10 pixels downward, i.e. heights
			// yy to yy-10.
			g.fillRect(0, state[19] - yy, 320, 10);
		}
	}

	/**
	 * Deep gradient between heights 1314 and 650, with the tiled layer above it.
	 */
	public static final void drawDeepGradient(Graphics g) {
		if (state[19] < 650) {
			return;
		}
		if (state[19] > 1314) {
			int x1 = scrollOffset(20, 140);
			int top;
			if ((top = state[19] - 213) <= 1314) {
				sprites[59].paintModule(g, 6, x1, state[19] - 1314, 0, 0, 0);
				sprites[59].paintModule(g, 6, x1 + 140, state[19] - 1314, 0, 0, 0);
			} else {
				// ty - 213 always falls in 0..212, so the two rows start 213 apart. Example:
				// `state[19]` 1600 gives top 1387 and ty 322, with the other row at 109.
				int ty = 213 + top % 213;
				sprites[59].paintModule(g, 6, x1, ty, 0, 0, 0);
				sprites[59].paintModule(g, 6, x1 + 140, ty, 0, 0, 0);
				sprites[59].paintModule(g, 6, x1, ty - 213, 0, 0, 0);
				sprites[59].paintModule(g, 6, x1 + 140, ty - 213, 0, 0, 0);
			}
		}
		// The gradient itself is skipped once the screen bottom is above 1314.
		if (state[19] - 213 > 1314) {
			return;
		}
		int r = 0;
		int gg = 0;
		int bl = 0;
		int r1 = 0;
		int gg1 = 0;
		int bl1 = 0;
		int r2 = 0;
		int yt;
		// Aligned to the 10-unit grid measured from 1314, as in drawSkyGradient, and capped at
		// 1314.
		if ((yt = state[19] + (1314 - state[19]) % 10) > 1314) {
			yt = 1314;
		}
		int yb;
		if (state[19] - 213 > 650) {
			yb = state[19] - 213 + (1314 - state[19] + 213) % 10;
		} else {
			yb = 660;
		}
		int gg2 = 0;
		int bl2 = 0;
		int r3 = 0;
		for (int y = yt; y >= yb; y -= 10) {
			// From black at height 1314 to (46,24,213) at 650, over 664 units.
			g.setColor(((0 + (1314 - y) * 46 / 664) << 16) + ((0 + (1314 - y) * 24 / 664) << 8)
					+ (0 + (1314 - y) * 213 / 664));
			g.fillRect(0, state[19] - y, 320, 10);
		}
	}

	/**
	 * Draws the background: the wireframe screen or the gradients with their tile rows.
	 */
	public static final void render(Graphics g) {
		g.setClip(0, 0, 320, 213);
		// Flag 0x40 swaps the whole background for a fill in `state[62]` with two lines from each
		// point.
		if (hasFlag(0x40)) {
			g.setColor(state[62]);
			g.fillRect(0, 0, 320, 213);
			g.setColor(12352562);
			for (int i = 0; i < frameCoords.length / 2; i++) {
				g.drawLine(frameCoords[i * 2], frameCoords[i * 2 + 1], lineSegments[i * 2 * 2], lineSegments[i * 2 * 2 + 1]);
				g.drawLine(frameCoords[i * 2], frameCoords[i * 2 + 1], lineSegments[(i * 2 + 1) * 2], lineSegments[(i * 2 + 1) * 2 + 1]);
			}
		} else {
			// Layers are painted back to front, so each later one covers the earlier ones.
			g.setColor(0);
			g.fillRect(0, 0, 320, 213);
			drawSkyGradient(g);
			drawDeepGradient(g);
			drawFarLayer(g);
			for (int i = 0; i < pathXs.length / 5; i++) {
				// Row i covers heights base to base + height and uses frame 19+i.
				drawTileRow(g, pathXs[i * 5 + 1] + pathXs[i * 5 + 3], pathXs[i * 5 + 2], pathXs[i * 5 + 1], 19 + i, pathXs[i * 5 + 4]);
			}
		}
		// Drawn last, so the object at world (`state[47]`, `state[48]`) sits over either
		// background.
		sprites[57].paintFrame(g, 2, state[47] - state[18] + shakeX, state[19] - state[48] + shakeY, 0, 0, 0);
		sprites[57].updateFrame(2, animating);
	}

	/**
	 * Far layer, scrolling at a fiftieth of the camera speed.
	 */
	public static final void drawFarLayer(Graphics g) {
		// Puts the layer at x 160 when the screen center reaches world x 1000, and moves it 1
		// pixel per 50. Example: camera 3340 gives center 3500, an offset of -2500/50 = -50 and x
		// 110.
		int fx = 160 + (1000 - (state[18] + 160)) * 1 / 50;
		if (state[19] > 1061) {
			// Above 1062 the layer is pinned at screen y 1 without vertical shake. At exactly 1062
			// the formula also gives 1, plus shakeY.
			if (state[19] > 1062) {
				sprites[59].paintFrame(g, 19 + pathXs.length / 5 + 1, fx + shakeX, 1, 0, 0, 0);
				sprites[59].updateFrame(19 + pathXs.length / 5 + 1, animating);
				return;
			}
			sprites[59].paintFrame(g, 19 + pathXs.length / 5 + 1, fx + shakeX, state[19] - 1061 + shakeY, 0, 0, 0);
			sprites[59].updateFrame(19 + pathXs.length / 5 + 1, animating);
		}
	}

	/**
	 * White band with its tile row.
	 */
	public static final void drawWhiteBand(Graphics g) {
		g.setClip(0, 0, 320, 213);
		g.setColor(16777215);
		// Fills heights 767 down to 629.
		g.fillRect(0, state[19] - 767, 320, 138);
		drawTileRow(g, 758, 352, 503, 19 + pathXs.length / 5, 1);
	}

	/**
	 * Repeats one frame across the screen width when the row between base and top is visible.
	 */
	public static final void drawTileRow(Graphics g, int top, int spacing, int base, int frame, int speed) {
		// Visible when the row's top is above the screen bottom and its base is below the screen
		// top.
		if (top > state[19] - 213 && base < state[19]) {
			int x1 = scrollOffset(speed, spacing);
			sprites[59].paintFrame(g, frame, x1 + shakeX, state[19] - base + shakeY, 0, 0, 0);
			sprites[59].updateFrame(frame, animating);
			sprites[59].paintFrame(g, frame, x1 + spacing + shakeX, state[19] - base + shakeY, 0, 0, 0);
			sprites[59].updateFrame(frame, animating);
			// Two copies are always drawn, then more every spacing pixels until the right edge.
			for (int tx = x1 + (spacing << 1); tx < 320; tx += spacing) {
				sprites[59].paintFrame(g, frame, tx + shakeX, state[19] - base + shakeY, 0, 0, 0);
				sprites[59].updateFrame(frame, animating);
			}
		}
	}

	/**
	 * Draws the spawned items and the enemies on screen.
	 */
	public static final void drawObjects(Graphics g) {
		g.setClip(0, 0, 320, 213);
		// The player marker is drawn only while the camera is low (screen bottom at or below
		// height 35) and the phase is below 5, with no shake.
		if (state[19] <= 248 && state[0] < 5) {
			sprites[55].paintModule(g, 103, state[8] - state[18], state[19] - 35, 0, 0, 0);
		}
		if (state[0] != 4) {
			for (int i = state[22]; i < state[23]; i++) {
				// A height of 0 marks a slot not yet placed; spawnItem sets 35.
				if (cellData[i % 10 * 5 + 3] != 0) {
					int x = cellData[i % 10 * 5 + 2] - state[18];
					int y = state[19] - cellData[i % 10 * 5 + 3];
					sprites[58].paintFrame(g, cellData[i % 10 * 5 + 1], x + shakeX, y + shakeY, 0, 0, 0);
					sprites[58].updateFrame(cellData[i % 10 * 5 + 1], animating);
				}
			}
		}
		for (int i = 0; i < state[56]; i++) {
			int x = enemies[i * 5 + 2] - state[18];
			int y = state[19] - enemies[i * 5 + 3];
			if (x <= 320 && x >= 0 && y >= 0 && y <= 213) {
				sprites[58].paintFrame(g, 19 + pathXs.length / 5 + 1 + 10 + 1, x + shakeX, y + shakeY, 0, 0, 0);
			}
		}
	}

	/**
	 * Draws the distances, the two meters with their charges and the item track.
	 */
	public static final void drawHud(Graphics g) {
		g.setClip(0, 0, 320, 213);
		sprites[1].palette = 0;
		if (worldType == 2) {
			sprites[1].drawString(g,
					new StringBuffer().append(labels[124]).append("~").append(2).append(" ").append(padNumber(recordScores[2] / 10, 3, labels[524]))
					.append("~").append(0).append(" M").toString(), 195, 0, 20);
		} else {
			sprites[1].drawString(g,
					new StringBuffer().append(labels[123]).append("~").append(2).append(" ")
					.append(padNumber(state[35] / 10, 3, labels[524])).append("~").append(0).append(" M").toString(), 195, 0, 20);
		}
		// At 9999999 or more, a fixed 999999 is shown instead of the distance.
		if (state[10] - 420 < 9999999) {
			sprites[1].drawString(g,
					new StringBuffer().append(labels[125]).append("~").append(1).append(" ")
					.append(padNumber((state[10] - 420) / 10, 3, labels[524])).append("~").append(0).append(" M").toString(), 195, 20,
					20);
		} else {
			sprites[1].drawString(g,
					new StringBuffer().append(labels[125]).append("~").append(1).append(" ").append(padNumber(999999, 3, labels[524]))
					.append("~").append(0).append(" M").toString(), 195, 20, 20);
		}
		sprites[3].palette = 1;
		if (hasFlag(1024) && state[0] < 4) {
			sprites[58].paintFrame(g, 5, 2, 8, 0, 0, 0);
			sprites[58].updateFrame(5, animating);
			drawTooltip(g, new StringBuffer().append(labels[279]).append(" 5").toString(), 2, false, 25, 45, 0, 320, 2);
		}
		// Picks one of five meter images per 100 points, the last at 400 and above.
		if (state[52] < 100) {
			sprites[58].paintModule(g, 61, 2, 8, 0, 0, 0);
		} else if (state[52] < 200) {
			sprites[58].paintModule(g, 62, 2, 8, 0, 0, 0);
		} else if (state[52] < 300) {
			sprites[58].paintModule(g, 63, 2, 8, 0, 0, 0);
		} else if (state[52] < 400) {
			sprites[58].paintModule(g, 64, 2, 8, 0, 0, 0);
		} else if (state[52] >= 400) {
			sprites[58].paintModule(g, 65, 2, 8, 0, 0, 0);
		}
		sprites[3].drawString(g, new StringBuffer().append(" X").append(state[37]).toString(), 26, 8, 20);
		if (hasFlag(2048) && state[0] < 4) {
			sprites[58].paintFrame(g, 6, 2, 28, 0, 0, 0);
			sprites[58].updateFrame(6, animating);
			drawTooltip(g, new StringBuffer().append(labels[279]).append(" 5").toString(), 2, false, 25, 45, 0, 320, 2);
		}
		if (state[55] < 100) {
			sprites[58].paintModule(g, 56, 2, 28, 0, 0, 0);
		} else if (state[55] < 200) {
			sprites[58].paintModule(g, 57, 2, 28, 0, 0, 0);
		} else if (state[55] < 300) {
			sprites[58].paintModule(g, 58, 2, 28, 0, 0, 0);
		} else if (state[55] < 400) {
			sprites[58].paintModule(g, 59, 2, 28, 0, 0, 0);
		} else if (state[55] >= 400) {
			sprites[58].paintModule(g, 60, 2, 28, 0, 0, 0);
		}
		sprites[3].drawString(g, new StringBuffer().append(" X").append(state[38]).toString(), 26, 28, 20);
		// A strip along y 213 is scrolled with period 334; further copies from x1 + 668 follow
		// every 32 pixels.
		int x1 = scrollOffset(1, 334);
		sprites[58].paintModule(g, 32, x1, 213, 0, 0, 0);
		sprites[58].paintModule(g, 32, x1 + 334, 213, 0, 0, 0);
		for (int x = x1 + 668; x < 320; x += 32) {
			sprites[58].paintModule(g, 32, x, 213, 0, 0, 0);
		}
		g.setClip(0, 0, 320, 213);
		// Item track: marks the items up to 583 pixels ahead of the player
		int trackEnd = state[8] + 583;
		for (int i = state[22]; i < state[23]; i++) {
			int ix;
			// Items qualify from the camera edge, but the mapping is measured from the player, so
			// items between them give mx below 38.
			if ((ix = cellData[i % 10 * 5 + 2]) > state[18] && ix < trackEnd) {
				// Maps 0..583 ahead of the player onto 38..320. Example: 291 ahead gives 38 + 141
				// = 179.
				int mx = 38 + 282 * (ix - state[8]) / 583;
				// Each item type has its own track module, 27 + type.
				sprites[58].paintModule(g, 27 + cellData[i % 10 * 5 + 0], mx, 209, 0, 0, 0);
			}
		}
		if (hasFlag(512)) {
			sprites[58].paintModule(g, 75, 38, 209, 0, 0, 0);
		}
	}

	// ===== Collision =====

	/**
	 * Checks the player's box against the box of an item; with frontOnly set, items behind the
	 * player's center do not count.
	 */
	public static final boolean collidesWithItem(int slot, boolean frontOnly) {
		// Boxes are four values per collision frame, [x, y, w, h], relative to the sprite's drawn
		// position. Both are moved to screen space, and left, top, right, bottom of each box are
		// passed on.
		int e1 = sprites[55].collisionFrame(0);
		int e2 = sprites[58].collisionFrame(cellData[slot % 10 * 5 + 1]);
		// The cut uses the player's x plus half the box width, without the box's x offset.
		if (frontOnly && state[8] + sprites[55].boxes[e1 * 4 + 2] / 2 > cellData[slot % 10 * 5 + 2]) {
			return false;
		}
		int ix = cellData[slot % 10 * 5 + 2] - state[18];
		int iy = state[19] - cellData[slot % 10 * 5 + 3];
		return rectOverlaps(sprites[55].boxes[e1 * 4 + 0] + (state[8] - state[18]), sprites[55].boxes[e1 * 4 + 1] + (state[19] - state[9]),
				sprites[55].boxes[e1 * 4 + 2] + sprites[55].boxes[e1 * 4 + 0] + (state[8] - state[18]),
				sprites[55].boxes[e1 * 4 + 3] + sprites[55].boxes[e1 * 4 + 1] + (state[19] - state[9]), sprites[58].boxes[e2 * 4 + 0] + ix,
				sprites[58].boxes[e2 * 4 + 1] + iy, sprites[58].boxes[e2 * 4 + 2] + sprites[58].boxes[e2 * 4 + 0] + ix,
				sprites[58].boxes[e2 * 4 + 3] + sprites[58].boxes[e2 * 4 + 1] + iy);
	}

	/**
	 * Checks the player's box against the box of an enemy.
	 */
	public static final boolean collidesWithEnemy(int index) {
		int e1 = sprites[55].collisionFrame(0);
		// Every enemy uses the box of sprite 58's frame 18.
		int e2 = sprites[58].collisionFrame(18);
		int ex = enemies[index * 5 + 2] - state[18];
		int ey = state[19] - enemies[index * 5 + 3];
		return rectOverlaps(sprites[55].boxes[e1 * 4 + 0] + (state[8] - state[18]), sprites[55].boxes[e1 * 4 + 1] + (state[19] - state[9]),
				sprites[55].boxes[e1 * 4 + 2] + sprites[55].boxes[e1 * 4 + 0] + (state[8] - state[18]),
				sprites[55].boxes[e1 * 4 + 3] + sprites[55].boxes[e1 * 4 + 1] + (state[19] - state[9]), sprites[58].boxes[e2 * 4 + 0] + ex,
				sprites[58].boxes[e2 * 4 + 1] + ey, sprites[58].boxes[e2 * 4 + 2] + sprites[58].boxes[e2 * 4 + 0] + ex,
				sprites[58].boxes[e2 * 4 + 3] + sprites[58].boxes[e2 * 4 + 1] + ey);
	}

	/**
	 * Shows a label above the player for 15 frames.
	 */
	public static final void showMessage(int label, int color) {
		state[41] = label;
		state[42] = color;
		state[43] = 15;
	}

	/**
	 * Spawns a random item type at the given distance and picks the random gap to the next one.
	 */
	public static final void spawnItem(int advdist) {
		// Clearing the sign bit keeps the roll in 0..100. The first type whose threshold is above
		// the roll wins, so a roll at or over the last threshold spawns nothing.
		int cu = (random.nextInt() & 0x7fffffff) % 101;
		for (int oi = 0; oi < 5; oi++) {
			if (cu < bytes[oi]) {
				// Sprite slots cycle through frames 9 to 18, one per ring slot.
				state[28] = (state[28] + 1) % 10;
				sprites[58].setFrame(9 + state[28], oi, true);
				cellData[(state[23] % 10) * 5 + 2] = advdist / 6;
				cellData[(state[23] % 10) * 5 + 3] = 35;
				cellData[(state[23] % 10) * 5 + 0] = oi;
				cellData[(state[23] % 10) * 5 + 4] = 0;
				cellData[(state[23] % 10) * 5 + 1] = 9 + state[28];
				state[23]++;
				if (state[23] == state[22]) {
				}
				break;
			}
		}
		// The next gap offset is uniform in -adv..adv. Example: `state[24]` 300 and `state[26]` 20
		// give adv 60 and an offset in -60..60.
		int adv = (state[24] * state[26] / 100);
		state[25] = -adv + ((random.nextInt() & 0x7fffffff) % (adv + adv + 1));
	}

/*
 * Runs the per-frame game logic for a paddle-and-ball style level, with all of the live game state
 * kept in static fields and in the shared int array state. loadLevelLayout reads a level grid from
 * animData and fills an entity table inside state through spawnEntity. After that, updateGameState
 * steps the player's state machine in state[19] from the key bits in keyState and heldKeys, and
 * updateEntities animates and moves the spawned entities. Every routine drives animations through
 * sprites[55], sprites[61] and sprites[63]. Bit flags share the word state[46], and the hasFlag,
 * setFlag and clearFlag helpers read and write it.
 */
    /**
     * Shared generator: spawnEntity uses it for direction coin flips, and loadLevelLayout uses it
     * to pick bit positions.
     */

    /**
     * Frame counter for case 5 of updateGameState; zero means the countdown has not been started
     * yet.
     */
    static int countdown;

    /**
     * Tested for the launch input in updateGameState and the kick inputs in updateFlightAnimation, while
     * heldKeys drives continuous movement.
     */

    /**
     * Shared game state addressed by fixed indexes; from index 76 it holds an entity table of
     * parallel columns, each 47 entries wide, so slot s of column k lives at 76+k*47+s.
     */

    /**
     * Squares and sums in int, widens the sum to long and hands it to sqrtLong; for example, (3,
     * 4) passes 25.
     */
    public static final int vectorLength(int x, int y) {
        return sqrtLong(x*x+y*y);
    }

    /**
     * The fifth int of the cell's record decides: negative means closed, positive means open, and
     * zero defers to hitsPlayer, which is told whether the record's first int is zero.
     */
    public static final boolean isItemHit(int cell) {
        if(GameCanvas.cellData[cell%10*5+4] < 0)
            return false;
        if(GameCanvas.cellData[cell%10*5+4] > 0)
            return true;
        return collidesWithItem(cell, GameCanvas.cellData[cell%10*5+0] == 0);
    }

    /**
     * All flag helpers work on single bits of state[46], so several flags can be set at once and a
     * mask tests any of its bits.
     */
    public static final boolean hasFlag(int flag) {
        if((state[46]&flag) != 0)
            return true;
        return false;
    }

    public static final void setFlag(int flag) {
        state[46] |= flag;
    }

    public static final void clearFlag(int flag) {
        state[46] &= ~flag;
    }

    /**
     * Chooses the next animation for slot 0 of sprites[55] from its current animation id, whether
     * that animation has finished, the sign of state[2] and the range that state[9] falls in
     * (below 660, below 900, below 1061, or above). Each branch returns after starting at most one
     * animation, so only one transition happens per call.
     */
    public static final void updateFlightAnimation() {
        int animId = GameCanvas.sprites[55].getFrame(0);
        boolean finished = GameCanvas.sprites[55].isFinished(0);
        // Animation 13 loops back to 1 once it is done, unless flag bit 1 is set.
        if(animId == 13 && finished && !hasFlag(1)) {
            GameCanvas.sprites[55].play(0, 1, true);
            return;
        }
        if(state[9] < 660) {
            if(animId == 3 && finished) {
                GameCanvas.sprites[55].play(0, 1, true);
                return;
            }
            if(state[2] < 0 && animId == 2) {
                GameCanvas.sprites[55].play(0, 3, false);
                return;
            }
        } else if(state[9] < 900) {
            if(state[2] < 0 && animId == 5 && state[9] < 627)
                GameCanvas.sprites[55].play(0, 4, true);
            if(state[2] > 0 && animId != 2) {
                GameCanvas.sprites[55].play(0, 2, true);
                return;
            }
        } else if(state[9] < 1061) {
            if(animId == 3 && finished) {
                GameCanvas.sprites[55].play(0, 1, true);
                return;
            }
            if(state[2] > 0 && animId == 2) {
                GameCanvas.sprites[55].play(0, 3, false);
                return;
            }
            if(state[2] < 0 && animId == 4) {
                GameCanvas.sprites[55].play(0, 1, true);
                return;
            }
        } else {
            // While state[9] is still under 1109 and state[2] is positive, flag 256 is raised on
            // every call.
            if(state[2] > 0 && state[9] < 1109)
                setFlag(256);
            if(animId == 3 && finished) {
                GameCanvas.sprites[55].play(0, 1, true);
                return;
            }
            if(animId == 6 && !finished) {
                // During animation 6, either of the direction masks that move state[26] in
                // updateGameState turns flag 16384 into flag 8192 and zeroes state[2]; the
                // finished-6 branch below then replays 6 once instead of moving to 7.
                if(hasFlag(16384) && ((keyState&0x8010) != 0 || (keyState&0x10040) != 0)) {
                    clearFlag(16384);
                    setFlag(8192);
                    state[2] = 0;
                }
            } else {
                if(animId == 6 && finished) {
                    if(hasFlag(8192)) {
                        GameCanvas.sprites[55].play(0, 6, false);
                        clearFlag(8192);
                        return;
                    }
                    GameCanvas.sprites[55].play(0, 7, false);
                    return;
                }
                if(animId == 7 && finished) {
                    // Finishing animation 7 reloads the idle timer, so animation 5 starts on the
                    // 19th later call that reaches the decrement.
                    state[50] = 19;
                    GameCanvas.sprites[55].play(0, 1, true);
                    return;
                }
                state[50]--;
                if(state[50] == 0)
                    GameCanvas.sprites[55].play(0, 5, true);
            }
        }
    }

    /**
     * Works out an offset from the scroll value state[18] centred on a 320-wide line. Example with
     * scale 1: step 1, lineStep 0, left equals state[18], and the result reduces to
     * -(state[18]%offset); for state[18]=50 and offset=16 that gives -2. An offset of 0, or a
     * scale that makes step 0, gives a remainder by zero and throws ArithmeticException.
     */
    public static final int scrollOffset(int scale, int offset) {
        int step = scale/1;
        int product = offset*step;
        int lineStep = (1-step)*320/2;
        int center = state[18]+160;
        int left = center-step*320/2;
        int result = 160+(left+(product-(left-lineStep)%product)-center)/step;
        return result-offset;
    }

    /**
     * Stores x, y and z in state[12] to state[14] and refreshes state[15] to state[17] as those
     * values shifted right by 8; for example x=2560 gives state[15]=10.
     */
    public static final void packXY(int x, int y, int z) {
        state[12] = x;
        state[13] = y;
        state[14] = z;
        state[15] = state[12]>>8;
        state[16] = state[13]>>8;
        state[17] = state[14]>>8;
    }

    /**
     * Inverse of packXY: the whole-unit coordinates go into state[15] and state[16], and state[12]
     * to state[14] are the same values times 256, so x=10 gives state[12]=2560.
     */
    public static final void unpackXY(int x, int y, int z) {
        state[15] = x;
        state[16] = y;
        state[17] = z;
        state[12] = state[15]<<8;
        state[13] = state[16]<<8;
        state[14] = state[17]<<8;
    }

    /**
     * Fills the next free slot, state[32], across the entity columns: status (+0), kind (+47), x
     * (+188), y (+235), x2 (+282) and y2 (+329). It starts the slot's animation on sprites[63] at
     * index slot+13 and then advances state[32]. The 47-wide columns mean no more than 47 slots
     * fit before columns overlap.
     */
    public static final void spawnEntity(int kind, int x, int y, int x2, int y2) {
        state[76+state[32]+0] = 1;
        state[76+state[32]+47] = kind;
        state[76+state[32]+188] = x;
        state[76+state[32]+235] = y;
        state[76+state[32]+282] = x2;
        state[76+state[32]+329] = y2;
        int spriteIndex = state[32]+13;
        switch(kind) {
        case 2:
            state[76+state[32]+94] = 100;
            state[46] += state[76+state[32]+94];
            GameCanvas.sprites[63].play(spriteIndex, 2, true);
        break;
        case 3:
            state[76+state[32]+94] = 100;
            state[46] += state[76+state[32]+94];
            // Masking the sign bit keeps the random value non-negative, so an even/odd test picks
            // a speed of +6 or -6 with equal weight, and the animation then matches the direction.
            state[76+state[32]+141] = (((random.nextInt()&Integer.MAX_VALUE)%2) == 0 ? 6 : -6);
            GameCanvas.sprites[63].play(spriteIndex, state[76+state[32]+141] < 0 ? 48 : 50, true);
        break;
        case 4:
            state[76+state[32]+94] = 100;
            state[46] += state[76+state[32]+94];
            GameCanvas.sprites[63].play(spriteIndex, 8, true);
        break;
        case 5:
            state[76+state[32]+94] = 100;
            state[46] += state[76+state[32]+94];
            state[76+state[32]+141] = (((random.nextInt()&Integer.MAX_VALUE)%2) == 0 ? 6 : -6);
            GameCanvas.sprites[63].play(spriteIndex, state[76+state[32]+141] < 0 ? 56 : 58, true);
        break;
        case 6:
            // Kind 6 gets status 3, so the status-1 and status-2 branches of updateEntities leave
            // its animation alone. Its speed of 2 or -2 depends on its y against the line
            // state[45], and each new one takes the next animation in steps of 5 (24, 29, 34...).
            state[76+state[32]+0] = 3;
            state[76+state[32]+376] = 0;
            state[76+state[32]+141] = state[76+state[32]+235] <= state[45] ? 2 : -2;
            GameCanvas.sprites[63].play(spriteIndex, (24+state[44]*5), true);
            state[44]++;
        break;
        case 7:
            state[76+state[32]+94] = 100;
            state[46] += state[76+state[32]+94];
            GameCanvas.sprites[63].play(spriteIndex, 69, true);
        break;
        }
        state[32]++;
    }

    /**
     * Writes the same columns as spawnEntity for an explicit slot, but leaves state[32] and the
     * animations as they are; updateGameState keeps slot 0 in step with the player's span this
     * way.
     */
    public static final void setEntitySlot(int slot, int kind, int x, int y, int x2, int y2) {
        state[76+slot+0] = 1;
        state[76+slot+47]  = kind;
        state[76+slot+188] = x;
        state[76+slot+235] = y;
        state[76+slot+282] = x2;
        state[76+slot+329] = y2;
    }

    /**
     * Reads the level grid as a byte row in which index 2 is the column count, index 3 is the row
     * count and the cells begin at index 4. Each cell is 21 by 16 pixels and the grid is centred
     * in a 320 by 229 area; for example, 10 columns and 5 rows give originX=(320-210)/2=55 and
     * originY=(229-80)/2=74.
     */
    public static final void loadLevelLayout() {
        boolean markerDrawn = false;
        byte cols = animData[19+levelIndex][0][2];
        byte rows = animData[19+levelIndex][0][3];
        int originX = (320-21*cols)/2;
        int originY = (229-16*rows)/2;
        int cellCount = animData[19+levelIndex][0].length-4;
        for(int cell = 0; cell < cellCount; cell++) {
            byte value;
            if((value = animData[19+levelIndex][0][cell+4]) > 0) {
                // A value of 5 is a marker cell: it pushes the line state[45] down to the lowest
                // marker row's bottom edge, and drawMarkers runs once, either here or after the
                // loop.
                if(value == 5) {
                    if(state[45] < originY+(cell/cols+1)*16)
                        state[45] = originY+(cell/cols+1)*16;
                    if(!markerDrawn) {
                        drawMarkers();
                        markerDrawn = true;
                    }
                } else {
                    // Any other positive value v spawns kind v+1 as a flat span along the cell's
                    // bottom edge, from its left pixel to one before the next cell, and counts it
                    // in state[40].
                    spawnEntity((value-1)+2,
                        originX+(cell%cols)*21,
                        originY+((cell/cols)+1)*16,
                        originX+((cell%cols)+1)*21-1,
                        originY+((cell/cols)+1)*16);
                    state[40]++;
                }
            }
        }
        if(!markerDrawn)
            drawMarkers();
        state[67] = 14;
        // Sets three distinct bits of state[66] in the range 0 to min(9, state[40]-1), retrying
        // until a drawn bit is still clear. With state[40]=5 the range is 0..4. The retry loop
        // needs at least three positions that are not already set in state[66].
        for(int i = 0; i < 3; i++) {
            int slot = 0+((random.nextInt()&Integer.MAX_VALUE)%((9<state[40]-1 ? 9 : state[40]-1)-0+1));
            while((state[66]&1<<slot) != 0) {
                slot = 0+((random.nextInt()&Integer.MAX_VALUE)%((9<state[40]-1 ? 9 : state[40]-1)-0+1));
            }
            state[66] |= 1<<slot;
        }
    }

    /**
     * Steps the player state machine in state[19]. The states are 0 (idle or steering before
     * launch), 1 (moving), 2 (launch animation), 3 (timed return), 5 (lost-ball countdown), 6
     * (ending sequence) and 7 (cleared-level sequence). After the switch it updates the sprite
     * slot, the remaining-tries icon and the shared timers.
     */
    public static final void updateGameState() {
        switch(state[19]) {
        case 0:
            // While state[1] is 0 the launch has not happened yet, and the player steers freely.
            if(state[1] == 0) {
                if((GameCanvas.keyState&0x40020) != 0) {
                    // Launch: the values are derived from state[49], so for example state[49]=50
                    // gives launchAgent a value of 150 and sets state[73] to 20. Negative
                    // state[55] is made positive and negative state[63] is cleared.
                    state[1] = 1;
                    launchAgent(0, state[49]*30/10, false);
                    state[73] = state[49]*20/50;
                    state[74] = 5;
                    state[19] = 2;
                    GameCanvas.sprites[61].play(0, 4, false);
                    state[75] = 2;
                    if(state[55] < 0)
                        state[55] = -state[55];
                    if(state[63] < 0)
                        state[63] = 0;
                } else if((GameCanvas.heldKeys&0x8010) != 0) {
                    // Left and right keep the span's left edge state[26] within 42..218 and move
                    // it by the current speed state[22].
                    state[26] -= state[22];
                    if(state[26] < 42)
                        state[26] = 42;
                    if(GameCanvas.sprites[61].getFrame(0) != 1)
                        GameCanvas.sprites[61].play(0, 1, true);
                } else if((GameCanvas.heldKeys&0x10040) != 0) {
                    state[26] += state[22];
                    if(state[26] > 218)
                        state[26] = 218;
                    if(GameCanvas.sprites[61].getFrame(0) != 2)
                        GameCanvas.sprites[61].play(0, 2, true);
                } else if(GameCanvas.sprites[61].getFrame(0) != 0)
                    GameCanvas.sprites[61].play(0, 0, true);
                setEntitySlot(0, 0, state[26], state[27], state[26]+60, state[27]);
                // Centres the launch point on the 60-pixel span, 13 pixels left of its middle, at
                // y 175.
                unpackXY(state[26]+60/2-13, 155+20, 0);
                if((GameCanvas.heldKeys&0x8010) != 0 || (GameCanvas.heldKeys&0x10040) != 0) {
                    // Holding a direction accelerates by state[25] per call, up to the cap
                    // state[24]; releasing stops the acceleration. State 1 restarts the speed from
                    // state[23].
                    state[22] += state[25];
                    if(state[22] > state[24])
                        state[22] = state[24];
                    if(GameCanvas.sprites[63].getFrame(3) != 19)
                        GameCanvas.sprites[63].play(3, 19, true);
                } else if(GameCanvas.sprites[63].getFrame(3) != 18)
                    GameCanvas.sprites[63].play(3, 18, true);
                break;
            }
            // After launch, a direction key switches to the moving state with the speed reset to
            // its starting value.
            if((GameCanvas.heldKeys&0x8010) != 0) {
                state[19] = 1;
                state[22] = state[23];
                GameCanvas.sprites[61].play(0, 7, true);
                break;
            }
            if((GameCanvas.heldKeys&0x10040) != 0) {
                state[19] = 1;
                state[22] = state[23];
                GameCanvas.sprites[61].play(0, 8, true);
            }
        break;
        case 1:
            if((GameCanvas.heldKeys&0x8010) != 0) {
                state[26] -= state[22];
                if(state[26] < 42)
                    state[26] = 42;
                if(GameCanvas.sprites[61].getFrame(0) != 7)
                    GameCanvas.sprites[61].play(0, 7, true);
            } else if ((GameCanvas.heldKeys&0x10040) != 0) {
                state[26] += state[22];
                if(state[26] > 218)
                    state[26] = 218;
                if(GameCanvas.sprites[61].getFrame(0) != 8)
                    GameCanvas.sprites[61].play(0, 8, true);
            } else {
                // Releasing both directions returns to state 0 and picks a resting animation,
                // which is 0 before launch and otherwise 13 or 14 depending on the direction just
                // used.
                state[19] = 0;
                int animId;
                if(state[1] == 0)
                    animId = 0;
                else
                    animId = GameCanvas.sprites[61].getFrame(0) == 8 ? 13 : 14;
                System.out.println(new StringBuffer().append("Cur anim = ").append(sprites[61].getFrame(0)).toString());
                GameCanvas.sprites[61].play(0, animId, true);
            }
            setEntitySlot(0, 0, state[26], state[27], state[26]+60, state[27]);

            if((GameCanvas.heldKeys&0x8010) != 0 || (GameCanvas.heldKeys&0x10040) != 0) {
                state[22] += state[25];
                if(state[22] > state[24])
                    state[22] = state[24];
            }
        break;
        case 2:
            if(GameCanvas.sprites[61].isFinished(0)) {
                state[19] = 0;
                GameCanvas.sprites[61].play(0, GameCanvas.sprites[61].getFrame(0) == 3 ? 13 : 14, true);
            }
            if((GameCanvas.heldKeys&0x8010) != 0) {
                state[19] = 1;
                state[22] = state[23];
                GameCanvas.sprites[61].play(0, 7, true);
                break;
            }
            if((GameCanvas.heldKeys&0x10040) != 0) {
                state[19] = 1;
                state[22] = state[23];
                GameCanvas.sprites[61].play(0, 8, true);
            }
        break;
        case 3:
            // When the timer state[21] runs out, state[26] is restored from entity slot 0:
            // state[264] is that slot's x, and state[358] is its x2, less the 60-pixel width.
            state[21]--;
            if(state[21] <= 0) {
                state[19] = 0;
                if(sprites[61].getFrame(0) == 7)
                    state[26] = state[264];
                else
                    state[26] = state[358]-60;
                System.out.println(new StringBuffer().append("GET_CURRENT_ANIMATION_EXT(SPRITE_ITEM(RES.SPRITE_FOOTBALL_MC), FOOTBALL_ANI_ID_MC): ").
                    append(sprites[61].getFrame(0)).toString());
                GameCanvas.sprites[61].play(0, sprites[61].getFrame(0) == 2 ? 13 : 14, true);
                setEntitySlot(0, 0, state[26], state[27], state[26]+60, state[27]);
            }
        break;
        case 5:
            // The first call sets the countdown to 15 and calls startPlayer. The following calls
            // count it down, and on the 15th call overall it reaches 1, takes one try from
            // state[20] and, if tries remain, resets the level and goes back to state 0.
            if(countdown == 0) {
                countdown = 15;
                startPlayer(16);
            } else if(countdown > 0)
                countdown--;
            if(countdown == 1) {
                state[20]--;
                countdown = 0;
                if(state[20] > 0) {
                    state[1] = 0;
                    resetLevel();
                    if(state[55] != 0)
                        state[55] = 0;
                    state[19] = 0;
                    GameCanvas.sprites[61].play(0, 0, true);
                }
            }
        break;
        case 6:
            // state[72] counts calls in this state; after 70 of them, state[70] drops by 10 per
            // call.
            state[72]++;
            if(state[72] > 70) {
                state[70]-=10;
                if(state[72] == 71)
                    sprites[61].play(0, 12, true);
                if(celebrating)
                    sprites[61].play(0, 18, false);
            } else {
                if(sprites[61].getFrame(0) == 12)
                    sprites[61].play(0, 18, false);
            }
            // Once state[70] is used up, goalCount climbs while cameraFollow is set. At 6 it holds
            // for 20 calls and then clears cameraFollow, after which goalCount falls back to 0 and
            // sets finalPhase. Animation 15 finishing ends the state.
            if(state[70] <= 0 && !finalPhase) {
                if(cameraFollow) {
                    if(!celebrating)
                        goalCount++;
                    if(goalCount == 6) {
                        if(!celebrating) {
                            celebrating = true;
                            holdTimer = 0;
                        }
                        holdTimer++;
                        if(holdTimer >= 20) {
                            if(holdTimer == 20)
                                sprites[61].play(0, 12, true);
                            holdTimer = 0;
                            cameraFollow = false;
                            celebrating = false;
                        }
                    }
                } else {
                    goalCount--;
                    if(goalCount == 0) {
                        cameraFollow = true;
                        finalPhase = true;
                    }
                }
            }
            if(finalPhase && sprites[61].getFrame(0) == 12)
                sprites[61].play(0, 15, false);
            if(GameCanvas.sprites[61].getFrame(0) == 15) {
                if(GameCanvas.sprites[61].isFinished(0))
                    state[19] = 0;
            }
        break;
        case 7:
            state[72]++;
            // From the 20th call on, goalCount rises to at most 15, and ballOffset moves by 10
            // toward making state[26]+ballOffset equal 130, snapping when the remaining gap is
            // under 10. For example, state[26]=105 takes ballOffset through 10 and 20 to 25.
            if(state[72] >= 20) {
                if(goalCount < 15)
                    goalCount++;
                if(state[26]+ballOffset < 130) {
                    if(state[26]+ballOffset+10 > 130) {
                        ballOffset = 130-state[26];
                    }
                    else ballOffset += 10;
                } else if(state[26]+ballOffset > 130) {
                    if(state[26]+ballOffset-10 < 130) {
                        ballOffset = 130-state[26];
                    }
                    else ballOffset -= 10;
                }
                if(state[72] == 20)
                    GameCanvas.sprites[61].play(0, 12, true);
            } else {
                GameCanvas.sprites[61].play(0, 18, false);
            }
            // goalCount reaching 15 ends the sequence through startGame(true).
            if(goalCount >= 15) {
                sprites[61].play(0, 18, false);
                startGame(true);
            }
        break;
        }
        if(state[19] == 7 || state[19] == 5) {
            sprites[61].palette = activeSlot;
        } else {
            switch(state[28]) {
            case 2:
            case 3:
                // With state[28] at 2 or 3 the sprite slot alternates every three values of
                // state[72], between slot 6 and activeSlot.
                if(state[72]%6 < 3) {
                    sprites[61].palette = 6;
                } else {
                    sprites[61].palette = activeSlot;
                }
            break;
            }
        }
        // With exactly one try left the icon on sprites[63] slot 1 uses animation 47; otherwise it
        // uses 18.
        if(state[20] == 1) {
            if(GameCanvas.sprites[63].getFrame(1) != 47)
                GameCanvas.sprites[63].play(1, 47, true);
        } else if(GameCanvas.sprites[63].getFrame(1) != 18) {
            GameCanvas.sprites[63].play(1, 18, true);
        }
        // state[41] latches, so running out of tries calls startGame(false) only once.
        if(state[20] <= 0 && state[41] == 0) {
            state[41] = 1;
            startGame(false);
            GameCanvas.sprites[61].play(0, 6, true);
        }
        // The timers state[63], state[55] and state[65] count down by one per call and stop at
        // zero.
        if(state[63] > 0)
            state[63]--;
        if(state[55] > 0)
            state[55]--;
        if(state[65] > 0)
            state[65]--;
    }

    /**
     * Walks the spawned slots from 4 up to state[32]. Slots below 4 are left out, so slot 0, which
     * setEntitySlot writes for the player, is never animated here. spriteIndex stays equal to
     * slot+13, matching the index that spawnEntity used. state[47] is rebuilt each call as the sum
     * of the positive +94 values.
     */
    public static final void updateEntities() {
        state[47] = 0;
        state[33] = 4;
        int spriteIndex = state[33]+13;
        while(state[33] < state[32]) {
            if(state[76+state[33]+0] == 1) {
                switch(state[76+state[33]+47]) {
                case 2:
                    if((GameCanvas.sprites[63].getFrame(spriteIndex) == 5 || GameCanvas.sprites[63].getFrame(spriteIndex) == 6) &&
                        GameCanvas.sprites[63].isFinished(spriteIndex))
                        GameCanvas.sprites[63].play(spriteIndex, 2+state[76+state[33]+423], true);
                break;
                case 3:
                    if(GameCanvas.sprites[63].getFrame(spriteIndex) == 53 || GameCanvas.sprites[63].getFrame(spriteIndex) == 54) {
                        if(GameCanvas.sprites[63].isFinished(spriteIndex)) {
                            // When the animation 53 or 54 ends, offset 1 restores the speed saved
                            // in column +376, halved after 53; offset 2 switches to animation 52.
                            if(state[76+state[33]+423] == 1) {
                                if(GameCanvas.sprites[63].getFrame(spriteIndex) == 53)
                                    state[76+state[33]+141] = state[76+state[33]+376]/2;
                                else
                                    state[76+state[33]+141] = state[76+state[33]+376];
                                GameCanvas.sprites[63].play(spriteIndex, state[76+state[33]+141] < 0 ? 48+state[76+state[33]+423] : 50+state[76+state[33]+423], true);
                            } else if(state[76+state[33]+423] == 2)
                                GameCanvas.sprites[63].play(spriteIndex, 52, true);
                        }
                        break;
                    }
                    // Moving kinds turn around when the next step would carry x2 to 260 or beyond,
                    // or x to 60 or below. For example, x2=256 with speed 6 gives 262, so the
                    // speed becomes -6 before both edges move.
                    if((state[76+state[33]+141] > 0 && state[76+state[33]+282]+state[76+state[33]+141] >= 260) ||
                        (state[76+state[33]+141] < 0 && state[76+state[33]+188]+state[76+state[33]+141] <= 60)) {
                        state[76+state[33]+141] = -state[76+state[33]+141];
                        GameCanvas.sprites[63].play(spriteIndex, state[76+state[33]+141] < 0 ? 48+state[76+state[33]+423] : 50+state[76+state[33]+423], true);
                    }
                    state[76+state[33]+188] += state[76+state[33]+141];
                    state[76+state[33]+282] += state[76+state[33]+141];
                break;
                case 4:
                    if(GameCanvas.sprites[63].getFrame(spriteIndex) == 15 || GameCanvas.sprites[63].getFrame(spriteIndex) == 16) {
                        if(GameCanvas.sprites[63].isFinished(spriteIndex))
                            GameCanvas.sprites[63].play(spriteIndex, 8+state[76+state[33]+423], true);
                    } else if(GameCanvas.sprites[63].getFrame(spriteIndex) == 13+state[76+state[33]+423]) {
                        if(GameCanvas.sprites[63].isFinished(spriteIndex)) {
                            // The end of this animation sets state[1] and starts the timer
                            // state[71] at 10.
                            state[1] = 1;
                            state[71] = 10;
                            GameCanvas.sprites[63].play(spriteIndex, 11+state[76+state[33]+423], false);
                        }
                    } else if(GameCanvas.sprites[63].getFrame(spriteIndex) == 11+state[76+state[33]+423]) {
                        if(GameCanvas.sprites[63].isFinished(spriteIndex))
                            GameCanvas.sprites[63].play(spriteIndex, 8+state[76+state[33]+423], true);
                    }
                break;
                case 5:
                    if(GameCanvas.sprites[63].getFrame(spriteIndex) == 65 || GameCanvas.sprites[63].getFrame(spriteIndex) == 66) {
                        if(GameCanvas.sprites[63].isFinished(spriteIndex)) {
                            if(state[76+state[33]+423] == 1) {
                                if(GameCanvas.sprites[63].getFrame(spriteIndex) == 65)
                                    state[76+state[33]+141] = state[76+state[33]+376]/2;
                                else
                                    state[76+state[33]+141] = state[76+state[33]+376];
                                GameCanvas.sprites[63].play(spriteIndex, state[76+state[33]+141] < 0 ? 56+state[76+state[33]+423] : 58+state[76+state[33]+423], true);
                            } else if(state[76+state[33]+423] == 2)
                                GameCanvas.sprites[63].play(spriteIndex, 60, true);
                        }
                        break;
                    }
                    if(GameCanvas.sprites[63].getFrame(spriteIndex) == 63+state[76+state[33]+423]) {
                        if(GameCanvas.sprites[63].isFinished(spriteIndex)) {
                            state[1] = 1;
                            state[71] = 10;
                            GameCanvas.sprites[63].play(spriteIndex, 61+state[76+state[33]+423], false);
                        }
                        break;
                    }
                    if(GameCanvas.sprites[63].getFrame(spriteIndex) == 61+state[76+state[33]+423]) {
                        if(GameCanvas.sprites[63].isFinished(spriteIndex)) {
                            state[76+state[33]+141] = state[76+state[33]+376];
                            GameCanvas.sprites[63].play(spriteIndex, state[76+state[33]+141] < 0 ? 56+state[76+state[33]+423] : 58+state[76+state[33]+423], true);
                        }
                        break;
                    }
                    if((state[76+state[33]+141] > 0 && state[76+state[33]+282]+state[76+state[33]+141] >= 260) ||
                        (state[76+state[33]+141] < 0 && state[76+state[33]+188]+state[76+state[33]+141] <= 60)) {
                        state[76+state[33]+141] = -state[76+state[33]+141];
                        GameCanvas.sprites[63].play(spriteIndex, state[76+state[33]+141] < 0 ? 56+state[76+state[33]+423] : 58+state[76+state[33]+423], true);
                    }
                    state[76+state[33]+188] += state[76+state[33]+141];
                    state[76+state[33]+282] += state[76+state[33]+141];
                break;
                case 7:
                    if((GameCanvas.sprites[63].getFrame(spriteIndex) == 72 || GameCanvas.sprites[63].getFrame(spriteIndex) == 73) &&
                        GameCanvas.sprites[63].isFinished(spriteIndex))
                        GameCanvas.sprites[63].play(spriteIndex, 69+state[76+state[33]+423], true);
                break;
                }
            } else {
                // Status 2 waits for the kind's own animation (5, 53, 15, 65 or 72 plus the slot
                // offset) to finish, then loops animation 1.
                if(state[76+state[33]+0] == 2) {
                    if((GameCanvas.sprites[63].getFrame(spriteIndex) == (5+state[76+state[33]+423]) ||
                        GameCanvas.sprites[63].getFrame(spriteIndex) == (53+state[76+state[33]+423]) ||
                        GameCanvas.sprites[63].getFrame(spriteIndex) == (15+state[76+state[33]+423]) ||
                        GameCanvas.sprites[63].getFrame(spriteIndex) == (65+state[76+state[33]+423]) ||
                        GameCanvas.sprites[63].getFrame(spriteIndex) == (72+state[76+state[33]+423])) &&
                        GameCanvas.sprites[63].isFinished(spriteIndex)) {
                        GameCanvas.sprites[63].play(spriteIndex, 1, true);
                    }
                }
            }
            if(state[76+state[33]+94] > 0)
                state[47] += state[76+state[33]+94];
            state[33]++;
            spriteIndex++;
        }
        // When the counter state[40] drops to zero or below, the state[41] latch moves
        // updateGameState into state 7 once, with its call counter state[72] reset.
        if(state[40] <= 0 && state[41] == 0) {
            state[41] = 1;
            state[72] = 0;
            state[19] = 7;
            state[608] = 0;
            GameCanvas.sprites[61].play(0, 12, true);
        }
    }

/*
 * Steps the per-frame play of a bouncing projectile against line-segment entries, and animates
 * those entries and the falling drops around it. updateGame moves the projectile in 1/256-pixel
 * fixed point. On each pass it finds the nearest segment crossed within the remaining distance,
 * bends the heading with bounceHeading, and applies the hit through updateUnit, which may
 * relaunch through launchAgent or destroy an entry through spawnPickup. updateAgents moves three
 * entries through idle, descending and sliding steps, and updateDrops lets released drops fall
 * until entry 0 catches them. Everything is shared through static fields, chiefly the int array
 * state, so all these methods read and write the same slots.
 */
	
	/**
	 * Per-entry tables start at 76, one field every 47 slots: +0 active flag (1 collidable, 2
	 * destroyed), +47 type, +94 hit points, +141 speed, +188/+235 first endpoint x/y, +282/+329
	 * second endpoint x/y, +376 step used by updateAgents, +423 damage level, +470 one-shot flag.
	 * Drop slots start at 76+517, one field every 3 slots. Indices 264, 311 and 358 are the x1, y1
	 * and x2 of entry 0.
	 */
	
	/**
	 * Works on the three consecutive entries starting at state[43], with state[33] as the loop
	 * index and sprite slots 13+index of sprites[63]. state[45] is the y where a descending entry
	 * lands, and a zero value disables the whole update.
	 */
	public static final void updateAgents() {
		if (state[45] == 0) {
			return;
		}
		state[33] = state[43];
		int spriteIndex = state[33] + 13;
		// At most one entry is started per call, while state[44]*state[46] exceeds four times
		// state[47], and each start uses one unit of state[44]. The do-while needs at least one of
		// the three steps to be 0.
		if (state[44] * state[46] > state[47] * 4) {
			state[44]--;
			// pick a random free lane among the three
			int slot;
			do {
				slot = (random.nextInt() & Integer.MAX_VALUE) % 3 + 0;
			} while (state[76 + state[33] + slot + 376] != 0);
			state[76 + state[33] + slot + 376] = 1;
		}
		while (state[33] < state[43] + 3) {
			// offset 0..2 selects a block of five animation ids per entry, so the third entry uses
			// 34..38 in place of 24..28.
			int offset = state[33] - state[43];
			switch (state[76 + state[33] + 376]) {
				// Step 4 is a one-frame handoff into step 3. Both steps slide the two x endpoints
				// by the +141 speed each frame, so the width is kept.
				case 4:
					state[76 + state[33] + 376] = 3;
					state[76 + state[33] + 188] += state[76 + state[33] + 141];
					state[76 + state[33] + 282] += state[76 + state[33] + 141];
					break;
				case 3:
					state[76 + state[33] + 188] += state[76 + state[33] + 141];
					state[76 + state[33] + 282] += state[76 + state[33] + 141];
					break;
				case 2:
					// While the 27-series animation plays, the entry does not move. Once it
					// finishes, the looped 28-series replaces it and the descent branches run from
					// the next frame.
					if (sprites[63].getAnimation(spriteIndex) == 27 + offset * 5) {
						if (sprites[63].isAnimationDone(spriteIndex))
							sprites[63].setAnimation(spriteIndex, 28 + offset * 5, true);
					} else if (Math.abs((state[76 + state[33] + 235]) - (state[45])) <= 2) {
						state[76 + state[33] + 376] = 3;
						state[76 + state[33] + 235] = state[76 + state[33] + 329] = state[45];
						state[76 + state[33] + 141] = 2;
						state[76 + state[33] + 0] = 1;
					} else {
						state[76 + state[33] + 235] += state[76 + state[33] + 141];
						state[76 + state[33] + 329] = state[76 + state[33] + 235];
					}
					break;
				case 1: {
					// A new descent is held back while any entry already in step 3 still has x1
					// below 50.
					int blocked = 0;
					for (int j = 0; j < 3; j++) {
						if (state[76 + state[43] + j + 376] == 3 && state[76 + state[43] + j + 188] < 50) {
							blocked = 1;
							break;
						}
					}
					if (blocked == 0) {
						state[76 + state[33] + 376] = 2;
						sprites[63].setAnimation(spriteIndex, 27 + offset * 5, false);
					}
					break;
				}
				case 0:
					// Step 0 only turns the entry toward state[16]. It uses the 26-series when
					// state[16] is more than 30 below y1, the 24-series when more than 30 above,
					// and the 25-series inside that band. setAnimation is skipped when the
					// animation is already set, so the loop is not restarted.
					if ((state[16]) < (state[76 + state[33] + 235]) - 30) {
						if (sprites[63].getAnimation(spriteIndex) != 26 + offset * 5)
							sprites[63].setAnimation(spriteIndex, 26 + offset * 5, true);
					} else if ((state[16]) > (state[76 + state[33] + 235]) + 30) {
						if (sprites[63].getAnimation(spriteIndex) != 24 + offset * 5)
							sprites[63].setAnimation(spriteIndex, 24 + offset * 5, true);
					} else if (sprites[63].getAnimation(spriteIndex) != 25 + offset * 5)
						sprites[63].setAnimation(spriteIndex, 25 + offset * 5, true);
					break;
			}
			state[33]++;
			spriteIndex++;
		}
	}
	
	public static final void updateGame() {
		// state[75] is a frame delay set by updateUnit after a type 0 hit, and the whole update
		// pauses while it counts down.
		if (state[75] > 0) {
			state[75]--;
		} else {
			switch (state[1]) {
				default:
					pushHistory(false);
					break;
				case 1: {
					if (state[71] > 0) {
						state[71]--;
					}
					pushHistory(true);
					if (state[74] > 0) {
						// The boost set by updateUnit lowers state[4] by state[73] for state[74]
						// frames, so 3000 minus 400 five times returns to 1000. Speed never goes
						// below 2048.
						state[4] -= state[73];
						state[74]--;
					}
					if (state[4] < 2048) {
						state[4] = 2048;
					}
					// state[6] is the distance still to travel this frame, in the same 1/256-pixel
					// units as state[12]/state[13]. Each pass keeps only the part left beyond the
					// nearest hit.
					state[6] = state[4];
					while (state[6] > 0) {
						state[37] = 0;
						state[10] = state[9] = 0;
						state[36] = -1;
						state[7] = state[12];
						state[8] = state[13];
						// cos results are scaled by 4096, which the >>12 removes, so x moves by
						// cos(heading) and y by minus cos(90 - heading) of the remaining distance.
						state[12] += clampFixed(state[6] * cos(state[3])) >> 12;
						state[13] += clampFixed(-state[6] * cos(90 - state[3])) >> 12;
						// Homing: when this step is at least as long as the pixel distance to the
						// target's top midpoint, the position jumps there and homing stops.
						if (state[68] == 1
								&& state[6] >> 8 >= approxDistance(state[15], state[16],
								(state[76 + state[69] + 188] + state[76 + state[69] + 282]) / 2, state[76 + state[69] + 235])) {
							state[12] = (state[76 + state[69] + 188] + state[76 + state[69] + 282]) / 2 << 8;
							state[13] = state[76 + state[69] + 235] << 8;
							state[68] = 0;
						}
						// find the nearest segment crossed by this step
						for (state[33] = 0; state[33] < state[32]; state[33]++) {
							// Only entries with +0 equal to 1, with their bit clear in mask
							// state[38], and accepted by isLaneHit are tested.
							if (state[76 + state[33] + 0] == 1 && (state[38] & 1 << state[33]) == 0 && isLaneHit(state[33])) {
								int x1 = state[76 + state[33] + 188];
								int y1 = state[76 + state[33] + 235];
								int x2 = state[76 + state[33] + 282];
								int y2 = state[76 + state[33] + 329];
								int fromX = state[7] >> 8;
								int fromY = state[8] >> 8;
								int toX = state[12] >> 8;
								int toY = state[13] >> 8;
								// state[34]/state[35] are read as the crossing point after
								// intersectSegment. To count, that point must also lie inside the
								// overlap of both segments' bounding boxes.
								if (intersectSegment(x1, y1, x2, y2, fromX, fromY, toX, toY)
										&& state[34] >= (((x1 < x2 ? x1 : x2) > (fromX < toX ? fromX : toX)) ? (x1 < x2 ? x1 : x2) : (fromX < toX ? fromX : toX))
										&& state[34] <= (((x1 > x2 ? x1 : x2) < (fromX > toX ? fromX : toX)) ? (x1 > x2 ? x1 : x2) : (fromX > toX ? fromX : toX))
										&& state[35] >= (((y1 < y2 ? y1 : y2) > (fromY < toY ? fromY : toY)) ? (y1 < y2 ? y1 : y2) : (fromY < toY ? fromY : toY))
										&& state[35] <= (((y1 > y2 ? y1 : y2) < (fromY > toY ? fromY : toY)) ? (y1 > y2 ? y1 : y2) : (fromY > toY ? fromY : toY))) {
									// The crossing nearest to the step's start pixel wins, and
									// state[36] of -1 means none has been found yet.
									int dist = approxDistance(fromX, fromY, state[34], state[35]);
									if (state[36] == -1
											|| (state[36] != -1 && dist < state[11])) {
										state[36] = state[33];
										state[9] = state[34];
										state[10] = state[35];
										state[11] = dist;
									}
								}
							}
						}
						// With no crossing, travel ends for this frame. Otherwise the travelled
						// pixels (state[11] << 8) come off the remainder, the heading is bent, the
						// position moves to the hit point, and updateUnit can stop travel by
						// returning false. For example, 4096 remaining (16 px) with a hit 5 px
						// away leaves 2816.
						if (state[36] < 0) {
							state[6] = 0;
						} else {
							updateHitMask();
							state[6] -= state[11] << 8;
							bounceHeading(state[36]);
							state[12] = state[9] << 8;
							state[13] = state[10] << 8;
							if (!updateUnit(state[36]))
								break;
						}
					}
					// Height state[14] rises by state[5], which loses 512 each frame. On reaching
					// 0, height is clamped there and state[5] restarts from the bounce speed
					// state[56].
					state[14] += state[5];
					state[5] -= 512;
					if (state[14] <= 0) {
						state[14] = 0;
						state[5] = state[56];
					}
					packXY(state[12], state[13], state[14]);
					// The clamp to 61..259 sits between packXY and unpackXY, so the limited
					// state[15] is what gets written back.
					if (state[15] <= 60)
						state[15] = 61;
					else if (state[15] >= 260)
						state[15] = 259;
					unpackXY(state[15], state[16], state[17]);
					if (state[68] == 1)
						state[3] = angleBetween(state[15], -state[16],
								(state[76 + state[69] + 188] + state[76 + state[69] + 282]) / 2,
								-state[76 + state[69] + 235]);
					// state[311] is y1 of entry 0 (76 + 235). Passing 40 pixels below it switches
					// state[19] to 5 once, with its animation and sound.
					if (state[19] != 5 && (state[16]) > (state[311]) + 40) {
						state[19] = 5;
						sprites[61].setAnimation(0, 6, true);
						startPlayer(16);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * An active drop is caught when this frame's fall from y to y + speed reaches entry 0's y1
	 * (state[311]) while its x lies between entry 0's x1 (state[264]) and x2 (state[358]).
	 */
	public static final void updateDrops() {
		for (int i = 0; i < 3; i++) {
			if (state[76 + i + 517 + 0] == 1) {
				if (state[76 + i + 517 + 9] < (state[311]) && state[76 + i + 517 + 9] + state[76 + i + 517 + 12] >= (state[311])
						&& state[76 + i + 517 + 6] >= (state[264])
						&& state[76 + i + 517 + 6] <= (state[358])) {
					state[76 + i + 517 + 0] = 0;
					// Kind k sets state[62] to 268+k-1 and state[63] to 30. Kind 1 adds to
					// state[20], and other kinds are held in state[28], which the next type 0 hit
					// reads.
					state[62] = 268 + state[76 + i + 517 + 3] - 1;
					state[63] = 30;
					if (state[76 + i + 517 + 3] == 1)
						state[20]++;
					else {
						state[28] = state[76 + i + 517 + 3];
						if (state[76 + i + 517 + 3] == 3)
							startPlayer(8);
					}
				} else {
					// A missed drop keeps falling and is removed 40 pixels past state[311]. A
					// caught drop is not moved that frame.
					state[76 + i + 517 + 9] += state[76 + i + 517 + 12];
					if (state[76 + i + 517 + 9] > (state[311]) + 40)
						state[76 + i + 517 + 0] = 0;
				}
			}
		}
	}
	
	/**
	 * Marks entry i as 2, so the collision search, which needs 1, skips it, and counts it off in
	 * state[40]. state[31] numbers each destroyed entry, and only entries whose bit is set in
	 * state[66] release a drop; 0b101 drops on the first and third. If no drop slot is free,
	 * nothing drops, but state[31] still advances.
	 */
	public static final void spawnPickup(int i) {
		state[40]--;
		state[76 + i + 0] = 2;
		if ((state[66] & 1 << state[31]) != 0) {
			for (int slot = 0; slot < 3; slot++) {
				if (state[76 + slot + 517 + 0] == 0) {
					state[76 + slot + 517 + 0] = 1;
					// The kind is one bit drawn from state[67] and then cleared there, so the same
					// mask cannot give that kind twice.
					state[76 + slot + 517 + 3] = randomBit(state[67]);
					state[67] &= ~(1 << state[76 + slot + 517 + 3]);
					state[76 + slot + 517 + 6] = (state[76 + i + 188] + state[76 + i + 282]) / 2;
					state[76 + slot + 517 + 9] = state[76 + i + 235];
					state[76 + slot + 517 + 12] = 5;
					sprites[(int) (63)].setAnimation(6 + slot, 21 + state[76 + slot + 517 + 3] - 1, true);
					break;
				}
			}
		}
		state[31]++;
	}
	
	/**
	 * Places the projectile at x state[26]+17, y 175, height 0. state[38] = 1 masks entry 0 out of
	 * collisions, and the power slots state[18]/state[28] are cleared.
	 */
	public static final void resetLevel() {
		unpackXY((state[26]) + 30 - 13, 175, 0);
		sprites[63].setAnimation(3, 18, true);
		state[38] = 1;
		state[37] = 0;
		state[18] = state[28] = 0;
		sprites[61].palette = activeSlot;
		layoutSlots();
	}
	
	/**
	 * Only i 0 and 1 do anything, and 1 adds 180 to reverse the heading. Both paths set speed
	 * state[4], vertical speed state[50] (also stored as bounce speed state[56]) and height 0.
	 */
	public static final void launchAgent(int i, int power, boolean useVariance) {
		if (useVariance) {
			if (i == 0 || i == 1) {
				// This picks a random heading in a spread of state[30] degrees centred on 90, so a
				// spread of 60 gives 60..120.
				state[3] = ((180 - state[30]) / 2
						+ ((random.nextInt() & Integer.MAX_VALUE) % (state[30] - 0 + 1)
						+ 0));
				if (i == 1)
					state[3] += 180;
				state[4] = power;
				state[5] = state[56] = state[50];
				unpackXY(state[15], state[16], 0);
				sprites[(int) (63)].setAnimation(3, 19, true);
				startPlayer(12);
			}
		} else if (i == 0 || i == 1) {
			// The heading follows where state[15] sits between entry 0's x1 and x2. At x2 it is
			// (180 - s)/2 and at x1 it is (180 + s)/2. With s = 60, x1 = 60, x2 = 260 and x = 160
			// it gives 60 + 100*60/200 = 90, then a random 5 either way.
			state[3] = ((180 - state[29]) / 2 + ((state[358]) - state[15])
					* state[29] / ((state[358]) - (state[264])));
			state[3] += ((random.nextInt() & Integer.MAX_VALUE) % 2 + 0 == 0 ? 5 : -5);
			if (i == 1)
				state[3] += 180;
			state[4] = power;
			state[5] = state[56] = state[50];
			unpackXY(state[15], state[16], 0);
			sprites[(int) (63)].setAnimation(3, 19, true);
			startPlayer(12);
		}
	}
	
	/**
	 * Applies a hit on entry i according to its type (+47). It returns false only when a type 4 or
	 * 5 hit starts a relaunch, which stops updateGame's step loop. state[2] is the damage per hit,
	 * and state[18] of 2 or 3 is an active power state.
	 */
	public static final boolean updateUnit(int i) {
		boolean proceed = true;
		int spriteIndex = i + 13;
		switch (state[(76 + i + 47)]) {
			case 1:
				// Type 1 lowers the bounce speed by state[54], not below 0, and cancels any upward
				// vertical speed.
				state[56] -= state[54];
				if (state[56] < 0)
					state[56] = 0;
				if (state[5] > 0)
					state[5] = 0;
				startPlayer(4);
				break;
			case 7:
			case 5:
			case 4:
			case 3:
			case 2:
				// In power state 2 or 3 the entry's hit points drop to 0, so the check below sets
				// level 2 and runs spawnPickup. State 2 is used up by this hit and resets speed to
				// state[49], while state 3 only sets state[61].
				if (state[18] == 2 || state[18] == 3) {
					if (state[18] == 2) {
						state[18] = 0;
						state[4] = state[49];
					} else
						state[61] = 1;
					state[76 + i + 94] = 0;
					sprites[(int) (63)].setAnimation(spriteIndex, 0, false);
					startPlayer(16);
				} else {
					switch (state[(76 + i + 47)]) {
						case 4:
							// state[8] >= state[13] holds when y did not increase over the step.
							// With +470 unset and a level below 2, the entry catches once: mode
							// state[1] becomes 2 and launchAgent(1, state[51], true) fires from 33
							// pixels above state[16].
							if (state[8] >= state[13] && state[76 + i + 470] == 0 && state[(76 + i + 423)] != 2) {
								state[76 + i + 470] = 1;
								proceed = false;
								state[1] = 2;
								unpackXY(state[15], state[16] - 33, 0);
								launchAgent(1, state[51], true);
								sprites[(int) (63)].setAnimation(spriteIndex, 13 + state[(76 + i + 423)], false);
							} else {
								state[76 + i + 94] -= state[2];
								sprites[(int) (63)].setAnimation(spriteIndex, 15 + state[(76 + i + 423)], false);
								startPlayer(16);
							}
							break;
						case 2: {
							state[76 + i + 94] -= state[2];
							sprites[(int) (63)].setAnimation(spriteIndex, 5 + state[(76 + i + 423)], false);
							startPlayer(16);
							break;
						}
						case 5:
							if (state[8] >= state[13] && state[76 + i + 470] == 0 && state[(76 + i + 423)] != 2) {
								state[76 + i + 470] = 1;
								proceed = false;
								state[1] = 2;
								// Type 5 copies its +141 speed into +376 and then zeroes it, which
								// stops the sliding that updateAgents applies.
								state[(76 + i + 376)] = state[(76 + i + 141)];
								state[(76 + i + 141)] = 0;
								unpackXY(state[15], state[16] - 33, 0);
								launchAgent(1, state[51], true);
								sprites[(int) (63)].setAnimation(spriteIndex, 63 + state[(76 + i + 423)], false);
							} else {
								// The copy into +376 is skipped while the 61-series animation is
								// showing.
								if (sprites[(int) (63)].getAnimation(spriteIndex) != 61 + state[(76 + i + 423)])
									state[(76 + i + 376)] = state[(76 + i + 141)];
								state[(76 + i + 141)] = 0;
								state[76 + i + 94] -= state[2];
								sprites[(int) (63)].setAnimation(spriteIndex, 65 + state[(76 + i + 423)], false);
								startPlayer(16);
							}
							break;
						case 3: {
							state[(76 + i + 376)] = state[(76 + i + 141)];
							state[(76 + i + 141)] = 0;
							state[76 + i + 94] -= state[2];
							sprites[(int) (63)].setAnimation(spriteIndex, 53 + state[(76 + i + 423)], false);
							startPlayer(16);
							break;
						}
						case 7:
							state[76 + i + 94] -= state[2];
							sprites[(int) (63)].setAnimation(spriteIndex, 72 + state[(76 + i + 423)], false);
							startPlayer(16);
							break;
					}
				}
				break;
			case 6:
				// Type 6 ends power state 2 and sets entry i to step 4, which updateAgents turns
				// into sliding on its next run.
				if (state[18] == 2)
					state[18] = 0;
				state[(76 + i + 376)] = 4;
				startPlayer(16);
				break;
			case 0: {
				// With one entry left (state[40] == 1), homing is armed toward the first
				// collidable entry from index 4 if its type takes damage. The heading then aims
				// from the hit point at that entry's top midpoint; target 0 means none was found.
				if (state[40] == 1) {
					int target = 0;
					for (int j = 4; j < state[32]; j++) {
						if (state[76 + j + 0] == 1) {
							target = j;
							break;
						}
					}
					if (target > 0
							&& (state[(76 + target + 47)] == 2 || state[(76 + target + 47)] == 3
							|| state[(76 + target + 47)] == 4 || state[(76 + target + 47)] == 5
							|| state[(76 + target + 47)] == 7)) {
						state[68] = 1;
						state[69] = target;
						state[3] = angleBetween(state[9], -state[10],
								(state[76 + target + 188] + state[76 + target + 282]) / 2, -state[76 + target + 235]);
					}
				}
				state[19] = 2;
				
				// Switches between animations 3 and 4, depending on whether animation 14 is
				// showing.
				int kickAnim = sprites[(int) (61)].getAnimation(0) == 14 ? 4 : 3;
				System.out.println("kickAnim: " + kickAnim);
				sprites[(int) (61)].setAnimation(0, kickAnim, false);
				// This makes updateGame skip its next two frames.
				state[75] = 2;
				state[5] = state[56] = state[50];
				if (state[18] == 3 && state[61] == 1)
					state[18] = 0;
				// The boost is three times state[49] and decays by two fifths of state[49] per
				// frame for five frames. For example, 1000 gives 3000, then 2600 down to 1000.
				state[4] = state[49] * 30 / 10;
				state[73] = state[49] * 20 / 50;
				state[74] = 5;
				// A held drop of kind 2 or 3 becomes the power state state[18] here. The boost
				// then uses state[48], and sprites 9..12 get animations 39..42 or 43..46.
				if (state[28] == 2 || state[28] == 3) {
					state[4] = state[48] * 30 / 10;
					state[73] = state[48] * 20 / 50;
					state[74] = 5;
					state[18] = state[28];
					state[28] = 0;
					state[61] = 0;
					sprites[(int) (61)].palette = activeSlot;
					for (int k = 0; k < 4; k++)
						sprites[(int) (63)].setAnimation(9 + k,
								(state[18] == 2 ? 39 : 43) + k, true);
					state[64] = state[18];
					state[65] = 30;
				}
				startPlayer(12);
				break;
			}
		}
		if (proceed) {
			if ((state[(76 + i + 47)] == 2 || state[(76 + i + 47)] == 3
					|| state[(76 + i + 47)] == 4 || state[(76 + i + 47)] == 5
					|| state[(76 + i + 47)] == 7)) {
				// The level becomes 2 once hit points are at or below one hit (state[2]), and
				// otherwise at least 1 after the first hit. At 0 or below, spawnPickup destroys
				// the entry.
				if (state[76 + i + 94] <= state[2])
					state[(76 + i + 423)] = 2;
				else if (state[(76 + i + 423)] == 0)
					state[(76 + i + 423)] = 1;
				if (state[76 + i + 94] <= 0)
					spawnPickup(i);
			}
			// Every hit costs speed, state[53] for type 1 and state[52] otherwise, with the same
			// 2048 floor as updateGame.
			if (state[(76 + i + 47)] == 1)
				state[4] -= state[53];
			else
				state[4] -= state[52];
			if (state[4] < 2048)
				state[4] = 2048;
		}
		return proceed;
	}
	
	/**
	 * Sets the heading after a hit on entry i. More than one bit in state[37] reverses it. A hit
	 * on entry 0 while state[38] has one bit aims by hit position, as launchAgent does. Otherwise
	 * the heading is mirrored about the segment.
	 */
	public static final void bounceHeading(int i) {
		int oldAngle = state[3];
		if (bitCount(state[37]) > 1)
			state[3] = (state[3] + 180) % 360;
		else if (i == 0 && bitCount(state[38]) == 1)
			state[3] = ((180 - state[29]) / 2 + (state[(76 + i + 282)] - (state[9]))
					* state[29] / (state[(76 + i + 282)] - (state[(76 + i + 188)])));
		else {
			int hitX;
			int hitY;
			// The endpoint ahead in the direction of travel is chosen by x for non-vertical
			// segments, and by y when x1 equals x2.
			if (state[(76 + i + 188)] != state[(76 + i + 282)]) {
				hitX = (state[9] > (state[7]) >> 8
						? ((state[(76 + i + 188)]) > (state[(76 + i + 282)])
						? (state[(76 + i + 188)])
						: (state[(76 + i + 282)]))
						: ((state[(76 + i + 188)]) < (state[(76 + i + 282)])
						? (state[(76 + i + 188)])
						: (state[(76 + i + 282)])));
				hitY = (hitX == (state[(76 + i + 188)]) ? (state[(76 + i + 235)])
						: (state[(76 + i + 329)]));
			} else {
				hitY = (state[10] > (state[8]) >> 8
						? ((state[(76 + i + 235)]) > (state[(76 + i + 329)])
						? (state[(76 + i + 235)])
						: (state[(76 + i + 329)]))
						: ((state[(76 + i + 235)]) < (state[(76 + i + 329)])
						? (state[(76 + i + 235)])
						: (state[(76 + i + 329)])));
				hitX = (hitY == (state[(76 + i + 235)]) ? (state[(76 + i + 188)])
						: (state[(76 + i + 282)]));
			}
			int otherX;
			int otherY;
			if (hitX == (state[(76 + i + 188)]) && hitY == (state[(76 + i + 235)])) {
				otherX = state[(76 + i + 282)];
				otherY = state[(76 + i + 329)];
			} else {
				otherX = state[(76 + i + 188)];
				otherY = state[(76 + i + 235)];
			}
			// mirror the heading about the segment's direction (y up, as the heading)
			int wallAngle = angleBetween(otherX, -otherY, hitX, -hitY);
			// The reflection is new = 2*wall - old. A wall at 0 with heading 30 gives -30, which
			// Java's % keeps negative, so the normalisation below adds 360 to reach 330.
			state[3] = (wallAngle + (wallAngle - state[3])) % 360;
		}
		state[3] = state[3] % 360;
		if (state[3] < 0)
			state[3] += 360;
		// Headings close to 90 or 270 are pushed 5 degrees further away: 90 becomes 95 and 85
		// becomes 80.
		if ((state[3] >= 90 && state[3] < 100) || (state[3] >= 270 && state[3] < 280))
			state[3] += 5;
		if ((state[3] > 80 && state[3] < 90) || (state[3] > 260 && state[3] < 270))
			state[3] -= 5;
		// In power state 3 with only one mask bit set, hits on damage-taking types keep the old
		// heading, so the projectile passes through.
		if (state[18] == 3 && bitCount(state[38]) == 1
				&& (state[(76 + state[36] + 47)] == 2 || state[(76 + state[36] + 47)] == 3
				|| state[(76 + state[36] + 47)] == 4
				|| state[(76 + state[36] + 47)] == 5
				|| state[(76 + state[36] + 47)] == 7))
			state[3] = oldAngle;
	}
	
	/**
	 * Divides dx by the approximate distance into a 4096-scaled ratio, looks up its angle, then
	 * places it in a quadrant by which point lies further right and lower. A point straight along
	 * +x gives ratio 4096.
	 */
	public static final int angleBetween(int x1, int y1, int x2, int y2) {
		int dist = approxDistance(x1, y1, x2, y2);
		int angle = 0;
		if (x2 >= x1) {
			int dx = x2 - x1;
			int ratio = (dx << 12) / dist;
			if (y2 >= y1)
				angle = angleFromRatio(ratio);
			else
				angle = 360 - angleFromRatio(ratio);
		} else {
			int dx = x1 - x2;
			int ratio = (dx << 12) / dist;
			if (y1 >= y2)
				angle = 180 + angleFromRatio(ratio);
			else
				angle = 180 - angleFromRatio(ratio);
		}
		return angle;
	}
	
	public static final int angleFromRatio(int ratio) {
		int angle = 0;
		// Scans 0..89 in order for the degree whose range from cos(deg+1) to cos(deg) holds the
		// ratio, and returns 0 when none matches.
		for (int deg = 0; deg < 90; deg++) {
			if (ratio <= cos(deg) && ratio >= cos(deg + 1)) {
				angle = deg;
				break;
			}
		}
		return angle;
	}
	
	public static final boolean pointOnSegment(int px, int py, int x1, int y1, int x2,
	                                           int y2) {
		boolean onSegment = false;
		// Needs exact integer collinearity (cross product 0) and the bounding box. For example,
		// (2,2) on (0,0)-(4,4) gives 2*4 - 4*2 = 0 and lies inside the box.
		if ((px - x1) * (y2 - y1) - (x2 - x1) * (py - y1) == 0
				&& ((x1 < x2 ? x1 : x2) <= px)
				&& (px <= (x1 > x2 ? x1 : x2))
				&& ((y1 < y2 ? y1 : y2) <= py)
				&& (py <= (y1 > y2 ? y1 : y2)))
			onSegment = true;
		return onSegment;
	}

/*
 * Keeps a game's state in static fields, mainly the int array state read at fixed indices and
 * shortTable, which holds one row per unit slot. Each frame spawnEnemies fills free slots in three
 * rows through spawnUnit. updateUnits then moves every slot and steps its status code in column 0
 * against keyState. releaseSlot returns the slot's first entry to valueTaken and to the state[10]
 * counter. Popup, HUD and scroll routines share the same state entries, so those indices must
 * agree across methods. Drawing repeats a 348-pixel background copy to cover the 320-pixel width,
 * and the geometry helpers read line data stored from state[76] in blocks 47 entries apart.
 */
	/**
	 * Six rows, one per slot: column 0 status (-1 free), 1 kind, 2 a 1/2 flag, 4 direction (+1 or
	 * -1), 5 front x, 6 row y (117, 155 or 195), 7 length times 15, and 8 to 14 entry values ended
	 * by -1.
	 */

	public static int laneGroup;
	public static int colorIndex;
	public static int colorStep;
	public static int stripeHeight;
	public static int fogDensity;

	/**
	 * Line i keeps its active flag at 76+i, its kind at 76+i+47, and its endpoints at 76+i+188/235
	 * and 76+i+282/329; state[32] is the line count.
	 */

	/**
	 * Builds the bounding box of line i from its two endpoints, and a second box from state[7],
	 * state[8], state[12] and state[13] shifted right 8 bits to drop the fixed-point fraction,
	 * then returns whether rectOverlaps accepts the pair.
	 */
	public static final boolean isLaneHit(int i)
	{if (rectOverlaps(Math.min(state[76 + i + 188], state[76 + i + 282]), Math.min(state[76 + i + 235], state[76 + i + 329]), Math.max(state[76 + i + 188], state[76 + i + 282]), Math.max(state[76 + i + 235], state[76 + i + 329]), Math.min(state[7] >> 8, state[12] >> 8), Math.min(state[8] >> 8, state[13] >> 8), Math.max(state[7] >> 8, state[12] >> 8), Math.max(state[8] >> 8, state[13] >> 8)))
		{return true;}else{return false;}}
	// Keeps non-zero values at least 1048576 away from zero
	public static final int clampFixed(int i){if (i > 0 && i < 1048576)
		{return 1048576;}else if (i < 0 && i > -1048576)
			{return -1048576;}else{return i;}}
	// Stores the crossing point of the two lines in state[34] and state[35]
	public static final boolean intersectSegment(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy)
	{if (state[71] > 0)
		{return false;}
	// Every branch below sets hit except where both lines are vertical or parallel, which leaves
	// hit false and stores 0,0.
	boolean hit = false;
	int ix = 0,iy = 0;
	// When the first line is vertical, x is ax and y comes from the second line's equation; for
	// c=(0,0), d=(4,4), ax=2 this gives iy=(4*2+0)/4=2, with integer division truncating toward
	// zero.
	if (ax == bx)
		{if (cx != dx)
			{hit = true;ix = ax;iy = ((dy - cy) * ix + (dx * cy - cx * dy)) / (dx - cx);}}
	else if (cx != dx)
		{if ((by - ay) * (dx - cx) != (dy - cy) * (bx - ax))
		{hit = true;ix = ((dx * cy - cx * dy) * (bx - ax) - (bx * ay - ax * by) * (dx - cx)) / ((by - ay) * (dx - cx) - (dy - cy) * (bx - ax));iy = ((by - ay) * ix + (bx * ay - ax * by)) / (bx - ax);}}
	else
		{hit = true;ix = cx;iy = ((by - ay) * ix + (bx * ay - ax * by)) / (bx - ax);}
	// Written even when hit is false, so callers must check the result before reading state[34]
	// and state[35].
	state[34] = ix;state[35] = iy;return hit;}
	/**
	 * For each active line the point (state[9], state[10]) touches, sets that line's bit in this
	 * frame's mask; bits not set last frame are also ORed into state[37], which this method never
	 * clears, before state[38] is replaced.
	 */
	public static final void updateHitMask()
	{int hits = 0;state[33] = 0;while (state[33] < state[32])
	{if (state[76 + state[33] + 0] == 1 && pointOnSegment(state[9], state[10], state[76 + state[33] + 188], state[76 + state[33] + 235], state[76 + state[33] + 282], state[76 + state[33] + 329]))
		{if ((state[38] & (1 << state[33])) == 0)
			{state[37] |= (1 << state[33]);}
		hits |= (1 << state[33]);}
	state[33]++;}state[38] = hits;}
	/**
	 * Adds three horizontal lines of kind 6, 20 pixels long and centred on x 0, at y 110, 125 and
	 * 144; state[43] keeps the line count from before they are added.
	 */
	public static final void drawMarkers()
	{int[] yy = {0,110,0,125,0,144};for (int i = 0; i < 3; i++)
	{if (i == 0)
		{state[43] = state[32];}spawnEntity(6, yy[i * 2] - 10, yy[i * 2 + 1], yy[i * 2] + 10, yy[i * 2 + 1]);}}
	/**
	 * wrap starts at 0 and only falls, so the test is true each pass and say climbs by one:
	 * entries 0, 1 and 2 get the values 0, 1 and 2 at state[611] to state[613], and their flags at
	 * state[608] to state[610] are cleared.
	 */
	public static final void layoutSlots()
	{int wrap = 0;int attr = 0;int say = 0;for (int k = 0; k < 3; k++)
	{state[76 + k + 517 + 15 + 0] = 0;state[76 + k + 517 + 15 + 3] = say;attr += 1;if (attr == 1 + (wrap > 0?1:0))
		{say += 1;attr = 0;wrap -= 1;}}}
	// Shifts the history entries down and stores the current values in the first one
	public static final void pushHistory(boolean b)
	{if (b)
		{for (int i = 2; i > 0; i--)
		{state[76 + i + 517 + 15 + 0] = state[76 + i - 1 + 517 + 15 + 0];state[76 + i + 517 + 15 + 6] = state[76 + i - 1 + 517 + 15 + 6];state[76 + i + 517 + 15 + 9] = state[76 + i - 1 + 517 + 15 + 9];state[76 + i + 517 + 15 + 12] = state[76 + i - 1 + 517 + 15 + 12];}
		// After the copies, entry 2's old values are gone and entry 0 holds state[15] to state[17]
		// with flag 1; when b is false, only the highest flagged entry is cleared, scanning from 2
		// down.
		state[608] = 1;state[614] = state[15];state[617] = state[16];state[620] = state[17];}
		else
		{for (int i = 2; i >= 0; i--)
		{if (state[76 + i + 517 + 15 + 0] == 1)
			{state[76 + i + 517 + 15 + 0] = 0;return;}}}}
	/**
	 * state[60] counts down on every call. When it expires while idle, a random active line from
	 * index 4 whose kind is not 6 is chosen and state[59] gets a residue 0 to 2 that differs from
	 * the last one, plus 3*laneGroup; the hold then lasts 30 frames. With no candidate the timer
	 * stays at or below 0 and retries each call. An expired hold, or a chosen line that stops
	 * being active, waits 10 to 100 frames.
	 */
	public static final void updateSpawnTimer()
	{if (state[60] <= 0)
		{if (state[58] == 0)
			{long lanesToSpawn = 0;for (int i = 4; i < state[32]; i++)
			{if (state[76 + i + 0] == 1 && state[76 + i + 47] != 6){lanesToSpawn |= (1 << i);}}if (lanesToSpawn > 0)
				{state[57] = randomBit(lanesToSpawn);state[58] = 1;int newLaneInSet = ((random.nextInt() & 0x7fffffff) % 3) + 0;while (state[59] % 3 == newLaneInSet)
					{newLaneInSet = ((random.nextInt() & 0x7fffffff) % 3) + 0;}state[59] = newLaneInSet + (3 * laneGroup);state[60] = 30;}}
		else
		{state[58] = 0;state[60] = ((random.nextInt() & 0x7fffffff) % 91) + 10;}}
	else
	{if (state[58] == 1 && state[76 + state[57] + 0] != 1)
		{state[58] = 0;state[60] = ((random.nextInt() & 0x7fffffff) % 91) + 10;}}state[60]--;}
	/**
	 * Outside screen 17, picks a stripe height of 5 to 12 and a colour step of -3 to 3 and saves
	 * the start index in fogDensity; screen 17 restores that start. A step of 0 becomes 1, and the
	 * index jumps to 14 below 0 and to 0 above 14, so colors2 needs 15 entries. With height 8 the
	 * last stripe at y 208 is cut to 5 rows.
	 */
	public static final void drawStripes(Graphics graphics, int[] colors2)
	{if (currentScreen != 17)
		{stripeHeight = (((random.nextInt() & 0x7fffffff) % 8) + 5);colorStep = (((random.nextInt() & 0x7fffffff) % 7) - 3);fogDensity = colorIndex;}else
		{colorIndex = fogDensity;}for (int y = 0; y < 213; y += stripeHeight)
	{colorStep = ((colorStep == 0)?1:colorStep);colorIndex += colorStep;if (colorIndex < 0)
		{colorIndex = 14;}else if (colorIndex > 14)
	{colorIndex = 0;}graphics.setColor(colors2[(colorIndex < 0?0:colorIndex)]);int h = stripeHeight;if ((y + h) > 213)
		{h = 213 - y;}graphics.fillRect(0, y, 320, h);}}
	/**
	 * Ten frames 34 pixels apart span 340 pixels; the second run starts 348 later and is drawn
	 * only once the first copy ends left of 320.
	 */
	public static final void drawTileRow(Graphics graphics, int y)
	{for (int i = 0; i < 10; i++)
	{sprites[67].drawFrame(graphics, 8, state[3] + (i * 34), y, 0, 0, 0);}if ((state[3] + 348) < 320)
		{for (int i = 0; i < 10; i++)
			{sprites[67].drawFrame(graphics, 8, state[3] + 348 + (i * 34), y, 0, 0, 0);}}}
		/**
		 * Frees all six slots, drops the selection, clears valueTaken and sets state[10] to 5, one per
		 * entry value. The popup clear that follows sets all three timers to -1 and state[26] to
		 * 0, so initPopups can start them again.
		 */
		public static final void resetSlots()
	{for (int i = 0; i < 6; i++)
	{shortTable[i][0] = -1;for (int k = 3; k < 15; k++)
		{shortTable[i][k] = -1;}}state[1] = -1;for (int i = 0; i < 5; i++)
	{valueTaken[i] = 0;}state[10] = 5;}public static final void clearPopups()
	{for (int i = 0; i < 3; i++)
	{state[44 + (i * 3) + 0] = -1;}state[26] = 0;}
/**
 * Needs a selected slot in state[1]; it runs only while state[26] is 0. Each popup holds timer, x
 * and y at state[44+3i]. Timers of 10, 12 and 14 stagger them, and all three start above the
 * slot's position.
 */
public static final void initPopups()
	{if (state[26] == 0)
		{for (int i = 0; i < 3; i++)
		{state[44 + (i * 3) + 0] = 10 + i * 2;state[44 + (i * 3) + 1] = shortTable[state[1]][5];state[44 + (i * 3) + 2] = shortTable[state[1]][6] - 35;}state[26] = 1;}}
/**
 * Timers above 10 only count down; from 10 to 1 the popup rises 10 pixels a frame while x closes
 * on 57 plus state[24]. When the last popup, which has the longest timer, runs out, state[26]
 * reopens initPopups.
 */
public static final void updatePopups()
	{int to = 57 + state[24] * 100 / 100;for (int i = 0; i < 3; i++)
	{if (state[44 + (i * 3) + 0] <= 0)
		{if (i == 2)
			{state[26] = 0;}}else
	{if (state[44 + (i * 3) + 0] <= 10)
		{state[44 + (i * 3) + 2] -= 10;
		// The timer is 1 to 10 here, so there is no division by zero and the last step lands
		// exactly on the target; from x 200 the first step is -143/10 = -14.
		state[44 + (i * 3) + 1] += (to - state[44 + (i * 3) + 1])/ state[44 + (i * 3) + 0];state[44 + (i * 3) + 0]--;}
	else
	{state[44 + (i * 3) + 0]--;}}}}
/**
 * Draws and advances a popup only during its 10 moving frames, on animation channel 12+i.
 */
public static final void drawPopups()
	{for (int i = 0; i < 3; i++)
	{if (state[44 + (i * 3) + 0] > 0 && state[44 + (i * 3) + 0] <= 10)
		{sprites[66].drawAnimation(screenGraphics, 12 + i, state[44 + (i * 3) + 1], state[44 + (i * 3) + 2], 0, 0, 0);sprites[66].updateAnimation((12 + i), animating);}}}
	/**
	 * When state[24] reaches 100 outside mode 2, only moveStars runs. Otherwise the three rows
	 * count down state[7], state[8] and state[9], and a row's timer falls only while the row is
	 * enabled by state[25]. A row with no free slot keeps its timer at 0 or below and retries on
	 * the next call. spawnUnit returns false on every path, so after each attempt the timer is
	 * reset to state[5] plus 0 to state[6].
	 */
	public static final void spawnEnemies()
	{{if (state[24] >= 100 && worldType != 2)
		{moveStars();return;}} {if ((--state[7]) <= 0)
		{for (int i = 0; i < 2; i++)
		{if (shortTable[i][0] == -1)
			{if (spawnUnit(i, -1, 320, 117))
				{return;}state[7] = state[5] + ((((random.nextInt() & 0x7fffffff) % ((state[6] - 0) + 1)) + 0));break;}}}} {if (state[25] >= 3 && (--state[8]) <= 0)
		{for (int i = 2; i < 4; i++)
		{if (shortTable[i][0] == -1)
			{if (spawnUnit(i, -1, 320, 155))
				{return;}state[8] = state[5] + ((((random.nextInt() & 0x7fffffff) % ((state[6] - 0) + 1)) + 0));break;}}}} {if (state[25] >= 2 && (--state[9]) <= 0)
		{for (int i = 4; i < 6; i++)
		{if (shortTable[i][0] == -1)
			{if (spawnUnit(i, -1, 320, 195))
				{return;}state[9] = state[5] + ((((random.nextInt() & 0x7fffffff) % ((state[6] - 0) + 1)) + 0));return;}}}}}
	/**
	 * Refuses when state[10] shows no free entry value. Row 155 units are kind 4 or 5 and
	 * alternate by frameCounter parity: on even frames they start at 0 moving right, on odd
	 * frames at 320 moving left. Other rows are kind 0 to 3 and use the caller's direction and x.
	 */
	public static final boolean spawnUnit(int slot, int direction, int x, int y)
	{boolean spawned = false;if (state[10] <= 0)
		{return false;}
	// Status 0 is the waiting state that updateUnits checks before selection.
	shortTable[slot][0] = 0;if (y == 155)
		{shortTable[slot][1] = (short)(4 + ((random.nextInt() & 0x7fffffff) % 2));}else
	{shortTable[slot][1] = (short)(((random.nextInt() & 0x7fffffff) % 4) + 0);}setUnitFrame(slot, shortTable[slot][1] * 5, true);if (y == 155){int use = ((frameCounter % 2) == 0?1:0);shortTable[slot][4] = (short)((use == 1)?1:-1);shortTable[slot][5] = (short)((use == 1)?0:320);}else
	{shortTable[slot][4] = (short)direction;shortTable[slot][5] = (short)x;}shortTable[slot][6] = (short)y;if (shortTable[slot][6] == 195 || (shortTable[slot][6] == 155 && shortTable[slot][4] == 1))
		{shortTable[slot][2] = 1;}else
	{shortTable[slot][2] = 2;}int length = 1;if (y == 155)
		{length = (((random.nextInt() & 0x7fffffff) % ((state[19] - state[18]) + 1)) + state[18]);}else
	{length = (((random.nextInt() & 0x7fffffff) % ((state[16] - state[17]) + 1)) + state[17]);}shortTable[slot][7] = (short)(length * 15);
		// Rolls 1 to 100 and walks the free values, each free one adding 100/state[10] to the
		// threshold. With 4 free, a roll of 60 passes 25 and 50 and takes the third at 75. The
		// turn check takes the last free value if every test fails.
		int spawn_chance = ((random.nextInt() & 0x7fffffff) % 100) + 1;int chance = 100 / state[10];int turn = 1;for (int i = 0; i < 5; i++)
	{if (valueTaken[i] == 0)
		{if (spawn_chance <= chance || turn == state[10])
			{state[10]--;valueTaken[i] = 1;shortTable[slot][8] = (short)i;sprites[66].setAnimation(21 + (slot * 7), 59 + i,true);break;}
		// Later entries are random 0 to 4 and may repeat, because only the first is reserved in
		// valueTaken; the columns 8 to 14 that other methods use allow a length of at most 7. In mode
		// 2, every state[22] spawns steps state[32] from 0 to 3, 6, then 9 and calls
		// loadUnitStats.
		turn++;chance += 100 / state[10];}}for (int i = 1; i < length; i++)
	{shortTable[slot][8 + i] = (short)(((random.nextInt() & 0x7fffffff) % 5) + 0);sprites[66].setAnimation(21 + (slot * 7) + i,(35 + shortTable[slot][8 + i]),true);}state[21] += 1;if (state[21] != state[22])
		{spawned = false;}else
			{if (worldType == 2)
			{if (state[32] == 0)
				{state[32] = 3;}else if (state[32] == 3)
				{state[32] = 6;}else if (state[32] == 6)
				{state[32] = 9;}state[21] = 0;loadUnitStats();spawned = false;}else {spawned = false;}}return spawned;}
	/**
	 * A finished channel 0 or 3 sets state[20], which lets scrollBackground move. Channels 3 and 5
	 * switch to the finished animations once state[41] is set. Channel 4 follows the selected slot
	 * through state[15].
	 */
	public static final void updateHud()
	{if (sprites[65].isAnimationDone(0))
		{state[20] = 1;sprites[65].setAnimation(0, 0, true);sprites[65].setAnimation(2, 1, true);}else if (sprites[65].isAnimationDone(2))
		{sprites[65].setAnimation(2, 1, true);}if (sprites[65].isAnimationDone(3))
		{state[20] = 1;if (state[41] == 1)
			{sprites[65].setAnimation(3, 18, true);sprites[65].setAnimation(5, 36 + state[43], true);
		}
		else
		{sprites[65].setAnimation(3, 9, true);sprites[65].setAnimation(5, 10, true);}}else if (sprites[65].isAnimationDone(5))
		{sprites[65].setAnimation(5, 10, true);}if (state[41] == 1)
			{sprites[65].setAnimation(2, 0, true);}int channel3Anim = sprites[65].getAnimation(3);int channel5Anim = sprites[65].getAnimation(5);
		// From 14 upward, channel 3 forces state[15] to -1 and channel 4 to animation 21, and the
		// rest is skipped.
		if (channel3Anim >= 14)
		{state[15] = -1;sprites[65].setAnimation(4, 21, true);return;}
		// For row 117 the midpoint x - dir*len/2 picks a third of the 320-pixel width: with x 150,
		// dir 1 and length 45, 150-22=128 gives type 1, below 106 gives 2 and from 213 up gives 0.
		if (sprites[65].isAnimationDone(4))
			{if (channel5Anim == 10)
				{state[15] = 0;sprites[65].setAnimation(4, 22 + state[43], true);}}
			else
		{if (sprites[65].getAnimation(4) <= 24 + state[43])
			{int type = 0;if (state[1] >= 0 && shortTable[state[1]][2] == 2)
				{if (shortTable[state[1]][6] == 117)
					{int pos = -1;if (((pos = shortTable[state[1]][5] - (shortTable[state[1]][4] * shortTable[state[1]][7] / 2))) < 106)
						{type = 2;}else if (pos < 213)
						{type = 1;}}else
					{type = 0;}if (state[15] != type)
						{state[15] = type;sprites[65].setAnimation(4, 22 + state[15] + state[43], true);}}else if (state[15] != 0)
				{state[15] = 0;sprites[65].setAnimation(4, 22 + state[15] + state[43], true);return;}}}}
/**
 * A state[1] of -2, set on release, becomes -1 a frame later, so a key press cannot select a new
 * slot in the same frame. Statuses 5 and 6, and slot state[27] while state[28] is positive, do not
 * move.
 */
public static final void updateUnits()
	{if (state[1] == -2)
		{state[1] = -1;}int level = 0;for (int i = 0; i < 6; i++)
	{if (shortTable[i][0] == -1)
		{continue;}if (!(state[28] > 0 && i == state[27]) && ((shortTable[i][0] != 5) && (shortTable[i][0] != 6)))
		{shortTable[i][5] += (shortTable[i][4] * state[4]);}
	// Restores the base frame for statuses 0 to 4 once the channel-15 animation ends.
	if (sprites[66].isAnimationDone(15 + i))
		{if (shortTable[i][0] <= 4)
		{setUnitFrame(i, shortTable[i][1] * 5, true);}}if (shortTable[i][0] == 0)
	{if (hasUnitEscaped(i, true))
		{releaseSlot(i);stepUnit(i, false);if (tryUnitAttack(i) == false)
			{shortTable[i][0] = 4;}}
		else if (state[1] == -1 && (keyState & values[shortTable[i][8]]) != 0)
	{
	// Selection: the slot's first entry matched a pressed key, so typing progress state[2] starts
	// at 1.
	state[1] = i;shortTable[state[1]][0] = 1;state[2] = 1;sprites[66].setAnimation(21 + (state[1] * 7), 41 + shortTable[state[1]][8], false);if (shortTable[state[1]][1] == 2)
		{if (shortTable[state[1]][2] == 1)
		{sprites[65].setAnimation(2, 4, false);}
		else
		{sprites[65].setAnimation(5, 13, false);}}}}
	else if (shortTable[i][0] == 1)
	{for (int k = 0; k < 7; k++)
		{if (shortTable[i][8 + k] != -1)
			{level = ((21 + (i * 7)) + k);if (sprites[66].isAnimationDone(level))
				{if (state[2] > k)
					{sprites[66].setAnimation(level, (46 + shortTable[i][8 + k]), true);startPlayer(4);}else
				{sprites[66].setAnimation(level, (35 + shortTable[i][8 + k]), true);}}}}if (hasUnitEscaped(i, true))
		{releaseSlot(i);stepUnit(i, false);if (tryUnitAttack(i) == false)
			{shortTable[i][0] = 4;}}
		else if ((keyState & values[shortTable[i][8 + state[2]]]) != 0)
	{if (shortTable[i][1] == 5 || shortTable[i][1] == 4)
		{setUnitFrame(i, shortTable[i][1] * 5, true);}sprites[66].setAnimation(21 + (i * 7) + state[2], 41 + shortTable[i][8 + state[2]], false);
		// Completing all seven entries, or reaching the -1 end, adds state[11] to state[13],
		// starts popups and sets status 2. Any pressed key outside mask 0x3c00 that does not match
		// sets status 3 instead.
		state[2] += 1;if (shortTable[state[1]][1] == 2)
		{if (shortTable[state[1]][2] == 1)
		{sprites[65].setAnimation(2, 4, false);}else
	{sprites[65].setAnimation(5, 13, false);}}if ((state[2] == 7) || shortTable[i][8 + state[2]] < 0)
		{state[13] += state[11];initPopups();stepUnit(i, true);for (int k = 0; k < 7; k++)
			{if (shortTable[i][8 + k] >= 0)
				{sprites[66].setAnimation(21 + (i * 7) + k, (67 + shortTable[i][8 + k]),false);}}state[1] = -2;shortTable[i][0] = 2;}}else if ((keyState & ~0x3c00) != 0)
		{sprites[66].setAnimation(21 + (i * 7) + state[2], 51 + shortTable[i][8 + state[2]], false);stepUnit(i, false);shortTable[i][0] = 3;}}
	else if (shortTable[i][0] == 3)
	{level = (21 + (i * 7) + state[2]);if (sprites[66].isAnimationDone(level))
		{releaseSlot(i);state[2] = 0;state[1] = -2;shortTable[i][0] = 4;}}else if (shortTable[i][0] == 2)
	{if (hasUnitEscaped(i, false))
		{if (tryUnitAttack(i) == false)
		{shortTable[i][0] = -1;}releaseSlot(i);}}else if (shortTable[i][0] == 4)
	{if (hasUnitEscaped(i, false))
		{if (tryUnitAttack(i) == false)
			{shortTable[i][0] = -1;}}}else if (shortTable[i][0] == 5)
	{if (hasUnitEscaped(i, false) && state[28] < 0)
		{shortTable[i][0] = -1;}}else if (shortTable[i][0] == 6)
	{if (sprites[66].isAnimationDone(15 + i))
		{shortTable[i][0] = -1;}}}if (state[12] <= 0)
		{state[0] = 2;sprites[65].setAnimation(3, 19, true);sprites[65].setAnimation(5, 35 + state[43], true);sprites[65].setAnimation(2, 0, true);}else{{if (state[13] < 0)
			{state[13] = 0;}}}if (state[24] >= 100)
		{state[24] = 100;}if (worldType != 2)
		{if (state[24] >= 100)
			{state[0] = 2;sprites[65].setAnimation(3, 18, true);sprites[65].setAnimation(2, 0, true);sprites[65].setAnimation(5, 36 + state[43], true);}}}
	/**
	 * Needs column 8 to hold a value 0 to 4, since it indexes valueTaken before the entries are
	 * cleared to -1; it then returns one count to state[10].
	 */
	public static final void releaseSlot(int slot)
	{valueTaken[shortTable[slot][8]] = 0;for (int z = 8; z < 15; z++)
	{shortTable[slot][z] = -1;}state[10]+= 1;if (state[1] == slot)
		{state[1] = -2;}}
	/**
	 * With start true the front x is tested, otherwise the tail x minus dir times length:
	 * rightward at x 350 with length 45, the front is past 320 but the tail at 305 is not. Row 155
	 * defers to isUnitAtGoal.
	 */
	public static final boolean hasUnitEscaped(int slot, boolean start)
	{boolean hit = false;int ex = shortTable[slot][5];if (start == false)
		{ex = shortTable[slot][5] - (shortTable[slot][4] * shortTable[slot][7]);}if (shortTable[slot][6] == 155){if (isUnitAtGoal(slot))
			{hit = true;}}else{if ((shortTable[slot][4] == 1 && ex > 320) || (shortTable[slot][4] == -1 && ex < 0) || shortTable[slot][6] < 0)
				{hit = true;}}return hit;}
		/**
		 * Fills the area above y 79 and the band from 79 to 213, then draws frame 0 and frame
		 * state[42] per background copy.
		 */
		public static final void drawTypingBackground(Graphics graphics)
	{graphics.setColor(13156286);graphics.fillRect(0, 79, 320, 134);graphics.setColor(824319);graphics.fillRect(0, 0, 320, 79);sprites[67].drawFrame(graphics, 0, state[3], -44, 0, 0, 0);sprites[67].drawFrame(graphics, state[42], state[3], -44, 0, 0, 0);if ((state[3] + 348) < 320)
	{sprites[67].drawFrame(graphics, 0, state[3] + 348, -44, 0, 0, 0);sprites[67].drawFrame(graphics, state[42], state[3] + 348, -44, 0, 0, 0);}}
/**
 * Runs only while state[20] is set and not on screen 17. Once the first copy is fully off screen,
 * it wraps by 348: -347 moves to -349 and wraps to -1. With state[13] at 100 or more outside mode
 * 2, the move is undone and the HUD switches once, guarded by state[41].
 */
public static final void scrollBackground()
	{if (state[20] > 0)
		{if (currentScreen != 17)
		{state[3] -= 2;state[39] -= 2;if (state[3] + 348 < 0)
			{if (state[13] >= 100 && worldType != 2)
				{state[3] += 2;state[39] += 2;if (state[41] == 0)
				{sprites[65].setAnimation(3, 18, true);sprites[65].setAnimation(2, 0, true);sprites[65].setAnimation(5, 36 + state[43], true);state[41] = 1;}}
			else
		{state[3] += 348;}}}}}
		/**
		 * Uses the same two-copy layout as drawTypingBackground, drawing sprites[67] frame 7 and
		 * sprites[68] frame 0.
		 */
		public static final void drawForeground(Graphics graphics)
	{sprites[67].drawFrame(graphics, 7, state[3], -44, 0, 0, 0);sprites[68].drawFrame(graphics, 0, state[3], -44, 0, 0, 0);if ((state[3] + 348) < 320)
	{sprites[67].drawFrame(graphics, 7, state[3] + 348, -44, 0, 0, 0);sprites[68].drawFrame(graphics, 0, state[3] + 348, -44, 0, 0, 0);}}

/*
 * Runs one side-on duel between the player and a computer opponent, with nearly all shared state
 * held in the static int array state. updatePlayerState moves the player's state code in state[2]
 * from key bitmasks, and updateEnemyAi moves the opponent's code in state[3] from random
 * percentage rolls. Both codes are one-hot values (1, 2, 4 … 32768), so masks such as 0x1001 or
 * 0xF8 test a whole group of states at once. A player strike calls endTurn, which compares the two
 * codes to decide a block or a hit and then subtracts damage from state[7]. stepUnit,
 * tryUnitAttack and the drawing helpers keep the per-unit rows of shortTable in step with the
 * animation channels of sprites 65 and 66.
 */

    /**
     * Every roll masks off the sign bit before taking the remainder, so (nextInt() & 0x7FFFFFFF) %
     * k is always in 0..k-1. A negative nextInt() would otherwise give a negative remainder.
     */

    /**
     * One row per unit, indexed by unit number. The code here reads column 0 as a status (2, 5 or
     * 6) and column 1 as a type that picks frame bases (type*5). Column 2 selects which sprite 65
     * channels are used, column 3 holds the current frame, and column 4 is a +1/-1 direction.
     * Columns 5 and 6 are x and y, column 7 is a width used to centre the body, and columns 8..14
     * are part slots, where a negative value means empty.
     */

    /**
     * Row 8 holds 16-byte records, one per value of state[32]. loadUnitStats reads them as
     * unsigned 0..255 values.
     */

    /**
     * Mixed into the opponent's target value as 280 + pick + 11 * activeSlot, so each slot owns
     * its own block of 11 values.
     */

    /**
     * Passed to every updateAnimation call, so one flag governs whether all unit animations
     * advance.
     */

    /**
     * Flipped between 0 and 1 whenever either side triggers its special move.
     */
    public static int specialToggle;

    /**
     * updatePlayerState tests the attack, special and dodge bits on keyState and the direction
     * bits on heldKeys. Several bits are often accepted for one action, for example 0x20 or
     * 0x40040 for a strike.
     */

    /**
     * Shared slots read and written by every method here. state[2] and state[3] are the two sides'
     * state codes, and state[1] is a parity source for the ±2 jitter stored in state[50] (player)
     * and state[51] (opponent). state[45] and state[46] feed the two sides' lockout checks, and
     * state[7] receives the damage from endTurn.
     */

    /**
     * Fills a bar that is 202 * state[24] / 100 pixels wide starting at x=60, so state[24] works
     * as a percentage. For example, 50 gives a width of 101 and puts the end markers at x=161. The
     * clip from x=60 keeps marker frame 7 from drawing left of the bar's start. The clip is reset
     * before the label so the text is not cut off. prepareText runs on the label before drawText
     * uses it.
     */
    public final static void drawProgressBar(Graphics g) {
        g.setColor(0xFF0000);
        sprites[31].drawFrame(g, 5, 57, 12, 0, 0, 0);
        g.setColor(0xFF0000);
        g.fillRect(60, 14, ((202 * state[24]) / 100), 12);
        g.setClip(60, 0, 320, 213);
        sprites[31].drawFrame(screenGraphics, 7, (60 + (((202 * state[24]) / 100))), 12, 0, 0, 0);
        g.setClip(0, 0, 320, 213);
        sprites[1].prepareText(labels[139]);
        sprites[1].drawText(screenGraphics, labels[139], 77, 5, 6);
        g.setClip(0, 0, 320, 213);
        sprites[31].drawFrame(screenGraphics, 8, (60 + (((202 * state[24]) / 100))), 12, 0, 0, 0);
    }

    /**
     * Draws the body animation (15 + leader) centred on x by subtracting direction * width / 2, at
     * y from column 6, with b choosing 1 or 0 for the draw flag. It then draws up to seven parts
     * (animation 21 + leader*7 + i) spaced 15 pixels apart against the facing direction, at height
     * n2, and skips slots whose column 8+i is negative. For example, with x=160 and direction 1,
     * part 2 sits at x=130. Each draw is followed by its own updateAnimation so the parts advance
     * together.
     */
    public final static void drawUnitStatus(Graphics g, final int leader, final int n2, final boolean b) {
        sprites[66].drawAnimation(g, 15 + leader, shortTable[leader][5] - shortTable[leader][4] * shortTable[leader][7] / 2, shortTable[leader][6], (b ? 1 : 0), 0, 0);
        sprites[66].updateAnimation(15 + leader, GameCanvas.animating);
        for (int i = 0; i < 7; ++i) {
            if (shortTable[leader][8 + i] >= 0) {
                sprites[66].drawAnimation(g, 21 + leader * 7 + i, shortTable[leader][5] - shortTable[leader][4] * i * 15, n2, 0, 0, 0);
                sprites[66].updateAnimation(21 + leader * 7 + i, GameCanvas.animating);
            }
        }
    }

    /**
     * Keeps column 3 of the unit's row equal to the frame handed to animation channel 15+n, so
     * later reads of the row match what is on screen.
     */
    public final static void setUnitFrame(final int n, final int n2, final boolean b) {
        shortTable[n][3] = (short)n2;

        sprites[66].setAnimation(15 + n, n2, b);
    }

    /**
     * Side 1 (column 2) uses sprite 65 channels 0 and 2 with a base frame of 0, and any other side
     * uses channels 3 and 5 with a base of 9. For codes of 5 and up, a looping follow-up frame 31
     * + (n2 - 5) + state[43] is also set, and state[20] is reset. The method always returns true.
     */
    public final static boolean showUnitMessage(final int n, final int n2, final boolean b) {
        if (shortTable[n][2] == 1) {
            sprites[65].setAnimation(0, 0 + n2, b);
            if (n2 >= 5) {
                state[20] = 0;
                sprites[65].setAnimation(2, 31 + (n2 - 5) + state[43], true);
            }
        }
        else {
            sprites[65].setAnimation(3, 9 + n2, b);
            if (n2 >= 5) {
                state[20] = 0;
                sprites[65].setAnimation(5, 31 + (n2 - 5) + state[43], true);
            }
        }
        return true;
    }

    /**
     * b true is a successful step. It bumps state[33], the streak in state[34] and the success
     * count in state[35], sets frame type*5+1 and sound 6, and periodically rerolls the target in
     * state[38]. b false is a miss. It sets sound 7, takes one from state[12] unless state[0] is
     * 2, and shows frame type*5+2, which loops only for types 4 and 5. It also clears the streak
     * and counts misses in state[36].
     */
    public final static void stepUnit(final int n, final boolean b) {
        if (b) {
            state[33]++;
            if (shortTable[n][1] != 0 && shortTable[n][1] != 1) {
                if (shortTable[n][1] == 2) {
                    startPlayer(6);
                }
                else if (shortTable[n][1] == 3) {
                    startPlayer(6);
                }
                else {
                    startPlayer(6);
                }
            }
            else {
                startPlayer(6);
            }
            setUnitFrame(n, shortTable[n][1] * 5 + 1, true);
            if (shortTable[n][2] == 1) {
                sprites[65].setAnimation(4, 25 + state[15] + state[43], false);
            }
            else {
                sprites[65].setAnimation(4, 25 + state[15] + state[43], false);
            }
            state[34]++;
            state[35]++;
            // state[4] goes up when the success count reaches half of (state[22] - 4) or 17/20 of
            // it. For example, state[22]=44 gives 40, so the bumps happen at counts 20 and 34.
            boolean b3 = state[35] == (state[22] - 4 >> 1);
            boolean b4 = state[35] == (state[22] - 4) * 17 / 20;
            if (b3 || b4) {
                state[4]++;
            }
            // Every fifth success in an unbroken streak sets state[40] to -46. A miss resets
            // state[34], so the streak must restart.
            if (state[34] % 5 == 0) {
                state[40] = -46;
            }
            if (state[35] % 3 == 0) {
                state[37] = 48;
                state[39] = 170;
                int n3;
                // pick a value that differs from the current one
                while (true) {
                    n3 = ((random.nextInt() & 0x7FFFFFFF) % 5 + 0);
                    // Subtracting 280 and taking the value mod 11 cancels the 11 * activeSlot term
                    // and recovers the previous pick. For example, activeSlot 2 and pick 3 give
                    // 305, and (305 - 280) % 11 = 3. The loop always ends because only one of the
                    // five picks is excluded. When state[38] is below 280, the remainder is
                    // negative, so every pick is accepted.
                    if ((state[38] - 280) % 11 != n3) {
                        break;
                    }
                }
                state[38] = 280 + n3 + 11 * activeSlot;
            }
        }
        else {
            startPlayer(7);
            if (state[0] != 2) {
                state[12]--;
            }
            setUnitFrame(n, shortTable[n][1] * 5 + 2, shortTable[n][1] == 5 || shortTable[n][1] == 4);
            if (shortTable[n][2] == 1) {
                sprites[65].setAnimation(4, 28 + state[15] + state[43], false);
            }
            else {
                sprites[65].setAnimation(4, 28 + state[15] + state[43], false);
            }
            state[34] = 0;
            state[36]++;
            // Only every second miss rerolls the target, and it draws from the upper band 5..10
            // instead of the 0..4 used for successes.
            if (state[36] % 2 == 0) {
                state[37] = 48;
                state[39] = 170;
                int n5;
                while (true) {
                    n5 = ((random.nextInt() & 0x7FFFFFFF) % 6 + 5);
                    if ((state[38] - 280) % 11 != n5) {
                        break;
                    }
                }
                state[38] = 280 + n5 + 11 * activeSlot;
            }
        }
    }

    /**
     * Only unit types 4 and 5 (column 1) can finish here, and only once isUnitAtGoal holds. A unit
     * with status 2 becomes status 5, with sound 6, a looping frame, message 5 and pending target
     * 13. Any other status becomes 6 with a one-shot frame and message 6 (type 5) or 7 (type 4).
     * It returns true when the unit was resolved, and false for other types or when the unit is
     * not at the goal.
     */
    public final static boolean tryUnitAttack(final int n) {
        switch (shortTable[n][1]) {
            case 5: {
                if (isUnitAtGoal(n)) {
                    if (shortTable[n][0] == 2) {
                        startPlayer(6);
                        shortTable[n][0] = 5;
                        setUnitFrame(n, 28, true);
                        showUnitMessage(n, 5, false);
                        setPendingTarget(n, 13);
                    }
                    else {
                        shortTable[n][0] = 6;
                        setUnitFrame(n, 29, false);
                        showUnitMessage(n, 6, false);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                if (isUnitAtGoal(n)) {
                    if (shortTable[n][0] == 2) {
                        startPlayer(6);
                        shortTable[n][0] = 5;
                        setUnitFrame(n, 23, true);
                        showUnitMessage(n, 5, false);
                        setPendingTarget(n, 13);
                    }
                    else {
                        shortTable[n][0] = 6;
                        setUnitFrame(n, 24, false);
                        showUnitMessage(n, 7, false);
                    }
                    return true;
                }
                break;
            }
        }
        return false;
    }

    public final static boolean isUnitAtGoal(final int n) {
        // The y coordinate must be exactly 155, so a unit passing that row between steps never
        // counts.
        if (shortTable[n][6] != 155) {
            return false;
        }
        // A unit facing +1 must be past x=153, and one facing -1 must be before x=167. A unit at
        // x=160 therefore qualifies in either direction, and direction 0 never does.
        return (shortTable[n][4] == 1 && shortTable[n][5] > 153) || (shortTable[n][4] == -1 && shortTable[n][5] < 167);
    }

    public final static void setPendingTarget(final int n, final int n2) {
        state[27] = n;
        // The stored value is one less than the given number, so passing 13 leaves 12 in
        // state[28].
        state[28] = n2 - 1;
    }

    public final static void updateCursorFrame() {
        // Channel 10 of sprite 66 gets frame 65 only while both message channels of sprite 65 are
        // at their base frames (0 and 9), and frame 66 otherwise. Each frame is set only when it
        // differs, so calling this every tick does not keep resetting the animation.
        if (sprites[65].getAnimation(0) != 0 || sprites[65].getAnimation(3) != 9) {
            if (sprites[66].getAnimation(10) != 66) {
                sprites[66].setAnimation(10, 66, true);
            }
            return;
        }
        if (sprites[66].getAnimation(10) != 65) {
            sprites[66].setAnimation(10, 65, true);
        }
    }

    public final static void loadUnitStats() {
        // Each record starts at 16 * state[32]; for example, state[32]=2 reads bytes 32..41.
        // Masking with 0xFF keeps byte values above 127 positive.
        state[4] = (levelData[8][9 + 16 * state[32]] & 0xFF);
        state[5] = (levelData[8][0 + 16 * state[32]] & 0xFF);
        // Integer division, so a value of 100 in state[5] gives 33.
        state[6] = state[5] / 3;
        state[11] = (levelData[8][2 + 16 * state[32]] & 0xFF);
        state[17] = (levelData[8][3 + 16 * state[32]] & 0xFF);
        state[16] = (levelData[8][4 + 16 * state[32]] & 0xFF);
        state[18] = (levelData[8][5 + 16 * state[32]] & 0xFF);
        state[19] = (levelData[8][6 + 16 * state[32]] & 0xFF);
        state[22] = (levelData[8][7 + 16 * state[32]] & 0xFF);
        state[25] = (levelData[8][8 + 16 * state[32]] & 0xFF);
    }

    public final static boolean isFrameInRange(final int n) {
        // The accepted window is frames 22..35 shifted by the same state[43] offset that
        // showUnitMessage and stepUnit add.
        return sprites[65].getAnimation(n) >= 22 + state[43] && sprites[65].getAnimation(n) <= 35 + state[43];
    }

    /**
     * Advances the player's state code in state[2] once per call. Code 1 is idle and reads input,
     * and codes 2 and 4 are the two directional moves. Codes 8, 16 and 32 are strikes, 128 is the
     * special, 256/512/1024/2048 are hit reactions, 4096 is a timed recovery, 16384 is a dodge and
     * 32768 is a held stun. Most exits return to idle through frame 27 when state[47] is 1, and
     * frame 0 otherwise.
     */
    public final static void updatePlayerState() {
        switch (state[2]) {
            case 1:
                // Strikes, the heavy move, the dodge key and the special all require state[47] ==
                // 0, so the lockout set when state[45] falls to 20 or below blocks them. The
                // directional moves stay available during the lockout.
                if (((GameCanvas.keyState & 0x20) != 0x0 || (GameCanvas.keyState & 0x40040) != 0x0) && state[47] == 0) {
                    // state[11] acts as a 12-bit shift register, with each strike adding a nibble
                    // of 5. Three strikes in a row go 0 → 0x5 → 0x55 → 0x555 = 1365, which selects
                    // the finisher frame 1 and clears the register; otherwise frame 4 is used.
                    // Every other action out of idle clears state[11], so only an unbroken chain
                    // counts.
                    state[11] <<= 4;
                    state[11] |= 5;
                    state[11] &= 0xFFF;
                    state[12] = 1000;
                    state[2] = 8;
                    if (state[11] == 1365) {
                        setCursorFrame(0, 1, false);
                        state[11] = 0;
                    }
                    else {
                        setCursorFrame(0, 4, false);
                    }
                    return;
                }
                if ((GameCanvas.keyState & 0x8) != 0x0 && state[47] == 0) {
                    state[13] |= 0x8;
                    state[2] = 8;
                    setCursorFrame(0, 1, false);
                    state[11] = 0;
                    return;
                }
                if ((GameCanvas.keyState & 0x200) != 0x0 && state[47] == 0) {
                    state[13] |= 512;
                    state[2] = 16;
                    setCursorFrame(0, 7, false);
                    state[11] = 0;
                    return;
                }
                if ((GameCanvas.heldKeys & 0x4004) != 0x0) {
                    state[2] = 2;
                    setCursorFrame(0, 18, true);
                    state[11] = 0;
                    state[62] = 0;
                    return;
                }
                if ((GameCanvas.heldKeys & 0x20100) != 0x0) {
                    state[2] = 4;
                    setCursorFrame(0, 20, true);
                    state[11] = 0;
                    state[62] = 0;
                    return;
                }
                if (((GameCanvas.keyState & 0x10) != 0x0 || (GameCanvas.keyState & 0x8000) != 0x0) && state[47] == 0) {
                    state[2] = 16384;
                    setCursorFrame(0, 33, false);
                    state[11] = 0;
                    return;
                }
                // The special needs the ready flag and uses it up. It also swaps specialToggle,
                // loads state[14] and state[72] and switches the music to track 6.
                if ((GameCanvas.heldKeys & 0x1) != 0x0 && GameCanvas.flagTable[0] && state[47] == 0) {
                    state[2] = 128;
                    GameCanvas.specialToggle = ((GameCanvas.specialToggle == 0) ? 1 : 0);
                    setCursorFrame(0, 10, false);
                    state[11] = 0;
                    GameCanvas.flagTable[0] = false;
                    state[14] = 1200;
                    state[72] = 2000;

                    stopMusic();
                    playMusic(6, 0);
                    return;
                }
                break;
            case 2:
                // state[62] is a grace countdown, so the move continues for a few ticks after the
                // key is released. Each time the cursor reaches the moving frame (19), the
                // countdown refills to 8 and the ±2 jitter follows the parity of state[1]. When
                // the animation finishes, the cursor returns to frame 18 and state[17] is set to
                // 3000.
                state[62]--;
                if ((GameCanvas.heldKeys & 0x4) != 0x0 || (GameCanvas.heldKeys & 0x4004) != 0x0 || state[62] > 0) {
                    if (getCursorOffset(0) == 19) {
                        state[62] = 8;
                        if (state[1] % 2 == 0) {
                            state[50] = 2;
                        }
                        else {
                            state[50] = -2;
                        }

                        if (sprites[70].isAnimationDone(0)) {
                            state[50] = 0;
                            setCursorFrame(0, 18, true);
                            state[17] = 3000;
                        }
                    }
                    // A strike pressed during the move counts as a strike (code 8) and resolves at
                    // once through endTurn instead of waiting in the strike states.
                    if ((GameCanvas.heldKeys & 0x40020) != 0x0 && state[62] > 0) {
                        state[2] = 8;
                        setCursorFrame(0, 1, false);

                        stopMusic();
                        playMusic(16, 0);
                        endTurn();
                    }
                    return;
                }
                setCursorFrame(0, (state[47] == 1) ? 27 : 0, true);
                state[2] = 1;
                break;
            case 4:
                state[62]--;
                // Mirrors case 2 for the other direction, with frames 20 and 21, but it does not
                // load state[17].
                if ((GameCanvas.heldKeys & 0x100) != 0x0 || (GameCanvas.heldKeys & 0x20100) != 0x0 || state[62] > 0) {
                    if (getCursorOffset(0) == 21) {
                        state[62] = 8;
                        if (state[1] % 2 == 0) {
                            state[50] = 2;
                        }
                        else {
                            state[50] = -2;
                        }

                        if (sprites[70].isAnimationDone(0)) {
                            state[50] = 0;
                            setCursorFrame(0, 20, true);
                        }
                    }
                    if ((GameCanvas.heldKeys & 0x40020) != 0x0 && state[62] > 0) {
                        state[2] = 8;
                        setCursorFrame(0, 1, false);

                        stopMusic();
                        playMusic(16, 0);
                        endTurn();
                    }
                    return;
                }
                setCursorFrame(0, (state[47] == 1) ? 27 : 0, true);
                state[2] = 1;
                break;
            case 8:
            case 16:
            case 32:
                // Once the animation ends, cursor offsets 1, 4, 7 and 14 are the striking frames,
                // so the hit is resolved through endTurn. Any other offset returns to idle, and
                // the lockout is set if state[45] has fallen to 20 or below.
                if (sprites[70].isAnimationDone(0)) {
                    if (getCursorOffset(0) == 1 || getCursorOffset(0) == 4 || getCursorOffset(0) == 7 || getCursorOffset(0) == 14) {
                        endTurn();
                        return;
                    }
                    state[2] = 1;
                    if (state[45] <= 20) {
                        state[47] = 1;
                        state[11] = 0;
                    }
                    setCursorFrame(0, (state[47] == 1) ? 27 : 0, true);
                    return;
                }
                break;
            case 128:
                // state[58] grows by state[59] while it is non-negative. On reaching 10, state[59]
                // becomes -1, so the value counts back down and stops changing once it drops below
                // 0.
                if (state[58] >= 0) {
                    state[58] += state[59];
                }
                if (state[58] >= 10) {
                    state[59] = -1;
                }
                if (sprites[70].isAnimationDone(0)) {
                    if (getCursorOffset(0) == 10) {
                        endTurn();
                        return;
                    }
                    state[2] = 1;
                    if (state[45] <= 20) {
                        state[47] = 1;
                        state[11] = 0;
                    }
                    setCursorFrame(0, (state[47] == 1) ? 27 : 0, true);
                    return;
                }
                break;
            case 256:
            case 512:
                // When the hit animation ends, the player is held in stun (32768, frame 24) while
                // state[67] is positive, and goes to timed recovery otherwise.
                if (sprites[70].isAnimationDone(0)) {
                    state[50] = 0;
                    if (state[67] > 0) {
                        state[2] = 32768;
                        setCursorFrame(0, 24, true);
                    }
                    else {
                        state[2] = 4096;
                        setCursorFrame(0, (state[47] == 1) ? 27 : 0, true);
                    }
                    return;
                }
                if (state[1] % 2 == 0) {
                    state[50] = 2;
                }
                else {
                    state[50] = -2;
                }
                break;
            case 1024:
                if (sprites[70].isAnimationDone(0)) {
                    state[2] = 4096;
                    setCursorFrame(0, (state[47] == 1) ? 27 : 0, true);
                    return;
                }
                break;
            case 2048:
                if (sprites[70].isAnimationDone(0)) {
                    state[2] = 32768;
                    if (state[6] > 0) {
                        setCursorFrame(0, 24, true);
                        return;
                    }
                    break;
                }
                break;
            case 4096:
                // Recovery lasts until state[16] reaches zero or below; endTurn sets it to 250
                // after a block.
                if (state[16] <= 0) {
                    state[2] = 1;
                    setCursorFrame(0, (state[47] == 1) ? 27 : 0, true);
                    break;
                }
                break;
            case 16384:
                if (sprites[70].isAnimationDone(0)) {
                    setCursorFrame(0, 0, true);
                    state[2] = 1;
                    return;
                }
                break;
            case 32768:
                // An empty state[6] forces state[67] negative, so the stun ends on this same tick.
                if (state[6] <= 0) {
                    state[67] = -1;
                }
                if (state[67] <= 0) {
                    state[2] = 4096;
                    setCursorFrame(0, (state[47] == 1) ? 27 : 0, true);
                    break;
                }
                break;
        }
    }

    public final static void updateEnemyAi() {

        // state[63] counts ticks since the opponent last chose an attack; chooseAttackAction
        // resets it, and once it passes 70 an attack is forced.
        state[63]++;

        // n falls in 1..100, so the test n <= state[k] succeeds with a probability of state[k]
        // percent; 0 never succeeds and 100 always does.
        final int n = (random.nextInt() & 0x7FFFFFFF) % 100 + 1;
        switch (state[3]) {
            case 1: {
                if (state[2] == 128) {
                    return;
                }
                if (state[63] > 70) {
                    chooseAttackAction();
                    return;
                }
                // The pair of thresholds used depends on what the player is doing. Idle or
                // recovering (codes 1 and 4096) uses state[33] and state[34], moving (2 and 4)
                // uses state[35] and state[36], and striking or special (8..128) uses state[37]
                // and state[38]. An attack also needs state[46] at 50 or more, or state[8] below
                // 8000.
                if ((state[2] & 0x1001) != 0x0) {
                    if (n <= state[33] && (state[46] >= 50 || state[8] < 8000)) {
                        chooseAttackAction();
                        return;
                    }
                    if (n <= state[34]) {
                        chooseMoveAction();
                        return;
                    }
                    break;
                }
                else {
                    if ((state[2] & 0x6) != 0x0) {
                        if (n <= state[35] && (state[46] >= 50 || state[8] < 8000)) {
                            chooseAttackAction();
                            return;
                        }
                        if (n <= state[36]) {
                            chooseMoveAction();
                            return;
                        }
                        break;
                    }
                    else {
                        if ((state[2] & 0xF8) == 0x0) {
                            break;
                        }
                        if (n <= state[37] && (state[46] >= 50 || state[8] < 8000)) {
                            chooseAttackAction();
                            return;
                        }
                        if (n <= state[38]) {
                            chooseMoveAction();
                            return;
                        }
                        break;
                    }
                }
            }
            case 2: {
                // Once the move animation reaches its frame (18), the opponent waits for its move
                // timer state[15] to run out. It then either attacks with a probability of
                // state[61] percent or goes back to idle. It never acts while the player is in the
                // special.
                if (getCursorOffset(1) == 18) {
                    if (state[15] <= 0 && state[2] != 128) {
                        if (n <= state[61]) {
                            chooseAttackAction();
                            return;
                        }
                        state[3] = 1;
                        setCursorFrame(1, (state[48] == 1) ? 27 : 0, true);
                        return;
                    }
                    break;
                }
                else {
                    // Until the target frame is reached, the opponent jitters ±2 in state[51] and
                    // snaps to frame 18 when the animation finishes.
                    if (state[1] % 2 == 0) {
                        state[51] = 2;
                    }
                    else {
                        state[51] = -2;
                    }
                    if (sprites[70].isAnimationDone(1)) {
                        state[51] = 0;
                        setCursorFrame(1, 18, true);
                        return;
                    }
                    break;
                }
            }
            case 4: {
                if (getCursorOffset(1) == 20) {
                    if (state[15] <= 0 && state[2] != 128) {
                        if (n <= state[61]) {
                            chooseAttackAction();
                            return;
                        }
                        state[3] = 1;
                        setCursorFrame(1, (state[48] == 1) ? 27 : 0, true);
                        return;
                    }
                    break;
                }
                else {
                    if (state[1] % 2 == 0) {
                        state[51] = 2;
                    }
                    else {
                        state[51] = -2;
                    }
                    if (sprites[70].isAnimationDone(1)) {
                        state[51] = 0;
                        setCursorFrame(1, 20, true);
                        return;
                    }
                    break;
                }
            }
            case 8:
            case 16:
            case 32: {
                if (sprites[70].isAnimationDone(1)) {
                    // The opponent's striking frames are 1, 7 and 14; frame 4, the player's strike
                    // frame, is not among them. Matching offsets call fire(), and others return to
                    // idle with the same state[46] <= 20 lockout as the player.
                    if (getCursorOffset(1) == 1 || getCursorOffset(1) == 7 || getCursorOffset(1) == 14) {
                        fire();
                        return;
                    }
                    state[3] = 1;
                    if (state[46] <= 20) {
                        state[48] = 1;
                        state[49] = 0;
                    }
                    setCursorFrame(1, (state[48] == 1) ? 27 : 0, true);
                    return;
                }
                break;
            }
            case 128: {
                if (sprites[70].isAnimationDone(1)) {
                    if (getCursorOffset(1) == 10) {
                        fire();
                        return;
                    }
                    state[3] = 1;
                    if (state[46] <= 20) {
                        state[48] = 1;
                        state[49] = 0;
                    }
                    setCursorFrame(1, (state[48] == 1) ? 27 : 0, true);
                    // After its special, the opponent goes into timed recovery (4096, frame 30) if
                    // state[17] is still positive.
                    if (state[17] > 0) {
                        setCursorFrame(1, 30, true);
                        state[3] = 4096;
                        return;
                    }
                    break;
                }
                break;
            }
            case 256:
            case 512: {
                if (sprites[70].isAnimationDone(1)) {
                    state[51] = 0;
                    if (state[67] > 0) {
                        state[3] = 32768;
                        setCursorFrame(1, 24, true);
                    }
                    else {
                        state[3] = 4096;
                        // A negative recovery timer is clamped to 0 so the 4096 state below exits
                        // on its next tick.
                        if (state[17] <= 0) {
                            state[17] = 0;
                        }
                        setCursorFrame(1, (state[48] == 1) ? 27 : 0, true);
                    }
                    return;
                }
                if (state[1] % 2 == 0) {
                    state[51] = 2;
                    break;
                }
                state[51] = -2;
                break;
            }
            case 1024: {
                if (sprites[70].isAnimationDone(1)) {
                    state[3] = 4096;
                    // If the timer has already expired, a heavy hit gives a recovery of 1750.
                    if (state[17] <= 0) {
                        state[17] = 1750;
                    }
                    setCursorFrame(1, (state[48] == 1) ? 27 : 0, true);
                    return;
                }
                break;
            }
            case 2048: {
                if (sprites[70].isAnimationDone(1)) {
                    state[3] = 32768;
                    if (state[7] > 0) {
                        setCursorFrame(1, 24, true);
                        return;
                    }
                    break;
                }
                break;
            }
            case 4096: {
                if (state[17] <= 0) {
                    state[3] = 1;
                    setCursorFrame(1, (state[48] == 1) ? 27 : 0, true);
                    break;
                }
                break;
            }
            case 32768: {
                // Same exit rule as the player's stun, but it tests state[7]; endTurn lowers
                // state[7] by the damage.
                if (state[7] <= 0) {
                    state[67] = -1;
                }
                if (state[67] <= 0) {
                    state[3] = 4096;
                    setCursorFrame(1, (state[48] == 1) ? 27 : 0, true);
                    break;
                }
                break;
            }
        }
    }

    /**
     * A ready special is used first, but only when sprite 8 channel 11 has finished its animation.
     * It swaps specialToggle, sets state[15] and state[73], and switches the music to track 6.
     * Otherwise a roll against state[39] picks a normal strike (code 8) or the heavy strike (code
     * 16, frame 7). The strike uses the same three-nibble register as the player, here in
     * state[49]. Reaching 1365 upgrades it to the finisher (code 32, frame 14).
     */
    public final static void chooseAttackAction() {
        state[63] = 0;
        final int n = (random.nextInt() & 0x7FFFFFFF) % 100 + 1;
        if (GameCanvas.flagTable[1] && sprites[8].isAnimationDone(11)) {
            GameCanvas.flagTable[1] = false;
            state[3] = 128;
            GameCanvas.specialToggle = ((GameCanvas.specialToggle == 0) ? 1 : 0);
            setCursorFrame(1, 10, false);
            state[15] = 1200;
            state[73] = 2000;
            stopMusic();
            playMusic(6, 0);
            return;
        }
        if (n <= state[39]) {
            setCursorFrame(1, 1, false);
            state[3] = 8;
            final int[] array = state;
            final int n2 = 49;
            array[n2] <<= 4;
            final int[] array2 = state;
            final int n3 = 49;
            array2[n3] |= 5;
            final int[] array3 = state;
            final int n4 = 49;
            array3[n4] &= 0xFFF;
            if (state[49] == 1365) {
                state[3] = 32;
                setCursorFrame(1, 14, false);
                state[49] = 0;
            }
        }
        else {
            setCursorFrame(1, 7, false);
            state[3] = 16;
            state[49] = 0;
        }
    }

    public final static void chooseMoveAction() {
        final int n = (random.nextInt() & 0x7FFFFFFF) % 100 + 1;
        // With a probability of state[60] percent, the opponent reacts to a player heavy strike
        // (bit 0x10) with move 4 and picks move 2 otherwise. Failing that roll, it takes move 2
        // 60% of the time and move 4 40% of the time.
        if (n <= state[60]) {
            state[3] = ((state[2] & 0x10) != 0x0) ? 4 : 2;
        }
        else {
            final int n2 = (random.nextInt() & 0x7FFFFFFF) % 100 + 1;
            state[3] = ((n2 <= 60) ? 2 : 4);
        }
        setCursorFrame(1, (state[3] == 4) ? 20 : 18, true);
        // The move timer is drawn from 250..1500, because % 1251 gives 0..1250 before the 250 is
        // added.
        state[15] = (random.nextInt() & 0x7FFFFFFF) % 1251 + 250;
        state[49] = 0;
    }

    /**
     * Resolves a player strike against the opponent's current state. State[45] drains by 8 for
     * codes 8 and 16 or by 10 otherwise, but not while state[67] is positive, and it is clamped at
     * 0. Opponent move 2 blocks every player action except the heavy strike, and move 4 blocks
     * only the heavy strike. A block sets the recovery timer state[16] to 250 and plays track 16.
     * Any other outcome is a hit.
     */
    public final static void endTurn() {
        int n = 0;
        state[49] = 0;
        if (state[67] <= 0) {
            state[45] -= (((state[2] & 0x18) != 0x0) ? 8 : 10);
        }
        if (state[45] < 0) {
            state[45] = 0;
        }
        if (state[3] == 2 && state[2] != 16) {
            state[16] = 250;
            if (state[2] == 8) {
                setCursorFrame(0, (getCursorOffset(0) == 4) ? 6 : 3, false);
                setCursorFrame(1, 19, false);
            }
            else if (state[2] == 32) {
                setShake(1, 0);
                setCursorFrame(0, 16, false);
                setCursorFrame(1, 19, false);
            }
            else if (state[2] == 128) {
                setCursorFrame(0, 12, false);
                setCursorFrame(1, 19, false);
            }
            stopMusic();
            playMusic(16, 0);
            return;
        }
        if (state[3] == 4 && state[2] == 16) {
            state[16] = 250;
            setCursorFrame(0, 9, false);
            setCursorFrame(1, 21, false);
            stopMusic();
            playMusic(16, 0);
            return;
        }
        // Unblocked exchanges are counted unless the opponent is already stunned. After nine of
        // them, the counter restarts and the player's special becomes ready.
        if (state[3] != 32768) {
            state[66]++;
        }
        if (state[66] > 8) {
            state[66] = 0;
            if (!GameCanvas.flagTable[0]) {
                GameCanvas.flagTable[0] = true;
                sprites[8].setAnimation(10, 5, false);
            }
        }
        // The player's code sets both the opponent's reaction and the base damage. Codes 8 and 16
        // give reactions 256 and 512 with a base of 8. Code 32 gives reaction 1024 with a base of
        // 20, shakes the screen and readies the special. Code 128 gives 2048 with a base of 20 and
        // a 30-unit stun in state[67]. Any other code leaves a base of 0. An opponent still reeling
        // from the special (2048) takes half damage.
        int before = state[3];
        if (state[2] == 8) {
            n = 8;
            setCursorFrame(0, (getCursorOffset(0) == 4) ? 5 : 2, false);
            setCursorFrame(1, 22, false);
            state[3] = 256;
        }
        else if (state[2] == 16) {
            n = 8;
            setCursorFrame(0, 8, false);
            setCursorFrame(1, 26, false);
            state[3] = 512;
        }
        else if (state[2] == 32) {
            setShake(5, 0);
            n = 20;
            setCursorFrame(0, 15, false);
            setCursorFrame(1, 25, false);
            state[3] = 1024;
            if (!GameCanvas.flagTable[0]) {
                GameCanvas.flagTable[0] = true;
                sprites[8].setAnimation(10, 5, false);
            }
        }
        else if (state[2] == 128) {
            n = 20;
            setCursorFrame(0, 11, false);
            setCursorFrame(1, 23, false);
            state[3] = 2048;
            state[67] = 30;
        }
        // Damage scales with state[45] as a percentage. For example, a finisher (base 20) with
        // state[45]=60 deals 20 * 60 / 100 = 12, which is taken from state[7] and recorded in
        // state[54].
        int n2 = n * state[45] / 100;
        if (before == 2048 && state[2] != 128) {
            n2 /= 2;
        }
        state[7] -= n2;
        state[54] = n2;
        stopMusic();
        playMusic(17, 0);
    }
}
