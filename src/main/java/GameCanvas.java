/*
 * Holds the game's shared state as static fields and draws the shared screen pieces: soft-key
 * labels, a scrolling text menu, a title bar, background bands and a sliding-stripe transition. It
 * also provides a cosine lookup that reads from a byte table. The static initializer fills fixed
 * lookup tables and starting values. Menus follow a fixed call order: initMenu allocates the item
 * arrays, addMenuItem fills them, menuUp/menuDown move the cursor and scroll window, and drawMenu
 * renders the result. Every drawing method reads frames from the sprites array, which starts with
 * 74 empty slots that must be filled before any draw call.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Nearly all state is static, so every method here and any other class reads and writes the same
 * single copy.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Random random = new Random();
    public static long lastMusicStart;
    public static long frameTime;
    public static int timeLimit = 22000;
    static boolean paused2;
    public static Image image;
    public static Graphics bufferGraphics;
    public static Image backImage;
    public static Graphics gfx;
    public static short[] frameCoords;
    public static short[] lineSegments;
    public static int[] palette;
    public static int[] gradientColors;
    public static int[] cloudSlots;
    public static int counter2;
    public static int currentPhase;
    public static byte[][] frameData;
    public static byte[] bytes;
    public static int[] cellData;
    public static int[] enemies;
    public static short[][] shortRows;
    public static int[] values;
    public static byte[] flags3;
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
    public static byte[][] dataTables;
    public static byte[][] byteTables;
    public static String[] labels;
    public static byte[][][] animData;
    public static int[][] intData;
    public static int stage;
    public static int currentLevel;
    public static boolean fastMode;
    public static boolean gameOver2;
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
    public static boolean gameOver3;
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
    public static int[] slotValues;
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
     * setSoftKeys is called.
     */
    public static int leftSoftKey;
    public static int rightSoftKey;
    /**
     * Parallel arrays with one slot per menu item, indexed 0..menuItemCount-1 and sized by
     * initMenu.
     */
    public static int[] menuActions;
    public static int[] menuItemTypes;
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
     * Transition progress from 0 to 20. drawTransition reads it but never changes it, so the
     * caller must advance it each frame.
     */
    public static int bgSlideStep;
    public static long lastSaveTime;
    public static byte levelIndex;
    public static int hpMax;
    public static int mpMax;
    public static int currentScreen;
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
    public static boolean firstRun;
    public static boolean showingOptions;
    public static boolean downHeld;
    public static boolean fireHeld;
    public static boolean networkOn;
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
    public static int netRetries;
    public static int netTimeout;
    public static int netStatus;
    public static int loadProgress;
    public static int loadTotal;
    public static int scrollStart;
    public static int highestLevel;
    public static int[] scoreBuffer;
    public static int bufferHead;
    public static int rateScale;
    public static int volumeLevel;
    public static boolean isTouch;
    public static int[] bitsA;
    public static byte[] bytesA;
    public static int[] bestTimes;
    public static int[] intsB;
    public static int[] bestScores;
    public static byte shopTab;
    public static byte shopPage;
    public static byte[] bytesB;
    public static byte[] achievements;
    public static byte[] bytesD;
    public static byte music;
    public static byte selectedSlot;
    public static byte helpPage;
    public static int[] enemyRanks;
    public static int lineColor;
    public static int frameRate;
    public static int[][] stars;
    public static int difficultyLevel;
    public static int bossPhase;
    public static byte[][] animationFrames;
    public static byte[] hitSounds;
    public static byte[] hitSounds2;
    public static byte[] deathSounds;
    public static byte[] deathFrames;
    public static byte[][] actions;
    public static byte[][] damageTable;
    public static byte[] idleFrames;
    public static byte[] crouchFrames;
    public static short[] hitboxes;
    public static byte[][] animations;
    public static int[] particleColors;
    public static int particleCount;
    public static long playTime;
    public static long bestTime;
    public static long lastPauseTime;
    public static boolean firePressed;
    public static boolean firePrevious;
    public static long lastInputTime;
    public static long lastFrameNanos;
    public static long sleepTime;
    public static int inputX;
    public static int inputY;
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
    public static boolean running;
    public static int[] keyCodes;
    public static int keyState;
    public static boolean keyPressed;
    public static int lastKey;
    public static int sceneIndex;
    public static int nextScene;
    public static boolean sceneChanged;
    public static boolean sceneLoading;
    /**
     * The current scene id is sceneStack[sceneIndex]. Scene ids 2, 57, 59, 60 and 73 change how
     * menus sound and draw.
     */
    public static int[] sceneStack;
    public static int sceneTimer;
    public static int sceneStep;
    public static int loadStep;
    public static int touchX;
    public static int touchY;
    public static boolean touchDown;
    public static boolean touchDragged;
    public static boolean touchReleased;
    public static int touchedItem;
    public static int[] keyTimes;
    public static boolean[] keyStates;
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
    public static int fontSize;
    static DataInputStream dataStream;
    static String[] configNames;
    static int[] configValues;
    static int[] hitTimes;
    static int recordCount;
    static int currentFileIndex;
    static int loadPhase;
    static int scrollPixels;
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
        palette = new int[]{836390, 16711680, 16765440, 255, 16494429, 16777215, 16777215, 16777215, 16777215, 16777215};
        gradientColors = new int[]{25, 31, 13, 19};
        cloudSlots = new int[]{16388, 131328, 32784, 65600, 262176};
        counter2 = -1;
        shortRows = new short[6][15];
        // values and bitMasks hold the same five numbers as cloudSlots, but each is a separate
        // array, so writing to one leaves the others unchanged.
        values = new int[]{16388, 131328, 32784, 65600, 262176};
        flags3 = new byte[5];
        charWidths = new int[]{24, 25, 26, 27, 28, 29, 30};
        cursorOffsets = new int[]{0, 37, 74, 0, 0, 37, 0};
        int[] cursorFlags = {0, 1, 0, 1, 0, 1, 1};
        bitMasks = new int[]{16388, 131328, 32784, 65600, 262176};
        gameOver = false;
        // All 74 slots start as null and must be filled before any draw method in this class runs.
        sprites = new FrameTable[74];
        dataTables = new byte[11][];
        byteTables = new byte[18][];
        animData = new byte[28][][];
        intData = new int[9][];
        moving = true;
        codeEntry = false;
        counters = new int[]{1, 3, 4, 6};
        gameOver3 = false;
        levelDone = false;
        keyHeld = false;
        scoreThresholds = new int[]{200000, 250000, 300000, 350000, 400000, 500000};
        levelSpeeds = new int[]{3, 3, 3, 3, 4, 5};
        slotValues = new int[]{10, 11, 5, 7, 9, 6, 8, 7, 5, 11, 9, 8, 6, 10, 11, 7, 8, 9, 6, 10, 5};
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
        frameRate = 60;
        difficultyLevel = 2;
        animationFrames = new byte[][]{{1, 7, 15, 11, 19, 19, 23, 27}, {2, 0, 1}};
        hitSounds = new byte[]{1, 9, 17, 13, 21, 21, 25, 29};
        hitSounds2 = new byte[]{1, 10, 18, 14, 22, 21, 25, 29};
        deathSounds = new byte[]{1, 8, 16, 12, 20, 20, 24, 28};
        deathFrames = new byte[]{99, 1, 2, 1, 2, 2, 1, 1};
        actions = new byte[][]{{8, 8, 8, 8, 8, -1, 8, 8}, {8, 8, 8}};
        damageTable = new byte[][]{{8, 14, 16, 14, 0, 0, 0, 0}, {45, 19, 21}};
        idleFrames = new byte[]{63, 90, 103};
        crouchFrames = new byte[]{31, 40, 46};
        hitboxes = new short[]{100, 119, 129};
        animations = new byte[][]{{0, 8, 2, 2, 1, 2, 2, 2}, {0, 0, 5}};
        firePressed = false;
        firePrevious = false;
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
        running = false;
        keyCodes = new int[]{1024, 8, 128, 128};
        keyPressed = false;
        touchedItem = -1;
        fontSize = 12;
        currentFileIndex = -1;
        loadPhase = 1;
    }

    /**
     * Only records the two frame indices; nothing is drawn until drawSoftKeys is called. Pass -1
     * to hide a side.
     */
    public static final void setSoftKeys(int left, int right) {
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
            return (short) ((dataTables[0][angle << 1] & 0xff) << 8 | dataTables[0][(angle << 1) + 1] & 0xff);
        }
        // Shift binds more loosely than subtraction, so 180 - angle << 1 means (180 - angle) * 2.
        // Second quadrant uses cos(a) = -cos(180 - a); for example, 120 degrees returns the
        // negated entry 60.
        if (angle <= 180) {
            return -(short) ((dataTables[0][180 - angle << 1] & 0xff) << 8 | dataTables[0][(180 - angle << 1) + 1] & 0xff);
        }
        // Third quadrant uses cos(a) = -cos(a - 180); for example, 200 degrees returns the negated
        // entry 20.
        if (angle <= 270) {
            return -(short) ((dataTables[0][angle - 180 << 1] & 0xff) << 8 | dataTables[0][(angle - 180 << 1) + 1] & 0xff);
        }
        // Fourth quadrant uses cos(a) = cos(360 - a); for example, 300 degrees returns entry 60.
        return (short) ((dataTables[0][360 - angle << 1] & 0xff) << 8 | dataTables[0][(360 - angle << 1) + 1] & 0xff);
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
     * Calls playSound(4) only when the current scene is 2; in any other scene a cursor move is
     * silent.
     */
    public static final void onMenuMove() {
        if (sceneStack[sceneIndex] == 2) {
            playSound(4);
        }
    }

    /**
     * Adding menuItemCount - 1 before the % keeps the result non-negative. With 5 items, cursor 0
     * wraps to (0 + 4) % 5 = 4. Scrolling is only adjusted when the list is longer than its
     * visible window.
     */
    public static final void menuUp() {
        onMenuMove();
        if (menuItemCount > 1) {
            menuCursor = (menuCursor + menuItemCount - 1) % menuItemCount;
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
    public static final void menuDown() {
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
        int savedColor = font.fontColor;
        int rows = menuItemCount;
        if (menuVisibleRows > 0 && menuVisibleRows < menuItemCount) {
            rows = menuVisibleRows;
        }
        // Centres the rows vertically. With 3 rows and spacing 20, offsetY starts at -20, so items
        // land at y - 20, y and y + 20.
        int offsetY = -(rows - 1) * spacing / 2;
        for (int item = menuScrollTop; item < menuScrollTop + rows; item++) {
            if (item == menuCursor) {
                font.fontColor = menuSelectedColor;
            } else {
                font.fontColor = menuColor;
            }
            // Type 3 overrides both the selected and normal colours, so such items never show the
            // highlight colour.
            if (menuItemTypes[item] == 3) {
                font.fontColor = 2;
            }
            // The icon and marker positions below read FrameTable.textWidth after measureText runs
            // for this label, so they follow each label's width.
            font.measureText(menuLabels[item]);
            if (item == menuScrollTop + 2 && sceneStack[sceneIndex] == 57) {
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
            if (item == menuCursor && sceneStack[sceneIndex] != 73) {
                sprites[15].drawFrame(graphics, 0, x - FrameTable.textWidth / 2 - 18, y + offsetY + 2, 0, 0, 0);
                if ((sceneStack[sceneIndex] != 59 || menuItemTypes[item] == 0) && (menuItemTypes[item] != 3 || selectedSlot != 0)) {
                    sprites[15].drawFrame(graphics, 0, x + FrameTable.textWidth / 2 + 18, y + offsetY + 2, 0, 0, 0);
                }
            }
            offsetY += spacing;
        }
        // Scene 73 draws no arrows. Scenes 2 and 60 always draw both arrows. Every other scene
        // shows the up arrow only when rows are hidden above, and the down arrow only when rows
        // are hidden below.
        if (sceneStack[sceneIndex] != 73) {
            if (sceneStack[sceneIndex] != 2 && sceneStack[sceneIndex] != 60) {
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
        font.fontColor = savedColor;
    }

    /**
     * Title text is centred at x 160 inside a 200-wide box. Two sprites[15] markers are placed 24
     * pixels outside half of FrameTable.textWidth on either side, and everything shifts vertically
     * by shakeY.
     */
    public static final void drawTitle(Graphics graphics, String title) {
        sprites[13].drawFrame(graphics, 10, 0, 0 + shakeY, 0, 0, 0);
        sprites[1].fontColor = 1;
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
    public static final void drawBackgroundBand(Graphics graphics, int top, int height, boolean flag) {
        graphics.setClip(0, top, 320, height);
        drawBackground(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, top, 320, 5);
        graphics.fillRect(0, top + height - 5, 320, 5);
        graphics.setClip(0, 0, 320, 213);
    }

    // Stripes slide in alternately from left and right over 20 steps.
    public static final void drawTransition(Graphics graphics) {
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
}
