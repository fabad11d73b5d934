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
    public static int timeLimit = 22000;
    static boolean paused2;
    public static Image image;
    public static Graphics bufferGraphics;
    public static Image backImage;
    public static Graphics gfx;
    public static short[] frameCoords;
    public static short[] lineSegments;
    public static int[] beamColors;
    public static int[] gradientColors;
    public static int[] cloudSlots;
    public static int feedbackType;
    public static int currentPhase;
    public static byte[][] frameData;
    public static byte[] bytes;
    public static int[] cellData;
    public static int[] enemies;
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
    public static byte[][] levelData;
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
    public static int[][] stars;
    public static int bossPhase;
    public static byte[][] spawnAnimations;
    public static byte[] wakeAnimations;
    public static byte[] activeAnimations;
    public static byte[] hitAnimations;
    public static byte[] hitValues;
    public static byte[][] hitSounds;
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
    public static boolean musicAlt;
    public static boolean lastMusicAlt;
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
    public static int keyState;
    public static int frameCounter2;
    public static int nextScene;
    public static boolean sceneChanged;
    public static boolean sceneLoading;
    /**
     * The current scene id is sceneStack[sceneIndex]. Scene ids 2, 57, 59, 60 and 73 change how
     * menus sound and draw.
     */
    public static int sceneTimer;
    public static int sceneStep;
    public static int loadStep;
    public static int touchX;
    public static int touchY;
    public static boolean touchDown;
    public static boolean touchDragged;
    public static boolean touchReleased;
    public static int[] keyTimes;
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
        beamColors = new int[]{836390, 16711680, 16765440, 255, 16494429, 16777215, 16777215, 16777215, 16777215, 16777215};
        gradientColors = new int[]{25, 31, 13, 19};
        cloudSlots = new int[]{16388, 131328, 32784, 65600, 262176};
        feedbackType = -1;
        shortTable = new short[6][15];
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
        levelData = new byte[11][];
        soundData = new byte[18][];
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
        fontSize = 12;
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
     * Calls playSound(4) only when the current scene is 2; in any other scene a cursor move is
     * silent.
     */
    public static final void onMenuMove() {
        if (commandQueue[currentMenu] == 2) {
            startPlayer(4);
        }
    }

    /**
     * Adding menuItemCount - 1 before the % keeps the result non-negative. With 5 items, cursor 0
     * wraps to (0 + 4) % 5 = 4. Scrolling is only adjusted when the list is longer than its
     * visible window.
     */
    public static final void selectPreviousItem() {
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
 * players and scrolling text. updateGameState2 runs per frame: it tests bits of keyState, moves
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
			// levelTimer holds the screen that was up before pausing. When it was 6 or 12 the
			// scrolling background keeps being drawn behind the panel.
			if(previousScreen == 6 || previousScreen == 12)
				drawScrollingBackground(g);
			drawClippedPanel(g, 15, 180, redrawPending);
			// The networkOn branch picks its heading and body text by levelSelection, offset by 5,
			// so levelSelection 5 reads labels 103 and 111.
			if(networkOn)
			{
				sprites[1].drawString(g, "^1" + labels[103 + levelSelection - 5], 160, 70, 3);
				sprites[3].palette = 0;
				sprites[3].drawWrappedText(g, labels[111 + levelSelection - 5], 160, 125, 310, -1, -1, 3, 0, true);
				setSelection(-1, 1);
			}
			else if(confirmingQuit)
			{
				sprites[1].drawWrappedText(g, labels[40], 160, 60, 320, -1, -1, 17, 0, true);
				drawMenu(g, sprites[1], 160, 135, 28);
			}
			else if(showingOptions)
			{
				sprites[1].drawWrappedText(g, labels[38], 160, 60, 320, -1, -1, 17, 0, true);
				drawMenu(g, sprites[1], 160, 135, 28);
			}
			else if(downHeld)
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
	public static final void updateGameState2()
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
						// Sets stage, gameOver2 and currentLevel before queuing commands 0 and 72,
						// so they must be in place before hasPendingCommands runs the queue.
						stage = 1;
						gameOver2 = false;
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
			dialogLine = 0;
			dialogSpeed = 0;
			keyState = 0;
			heldKeys2 = 0;
			break;

			case 17: // pause menu
			if(currentPlayer != 4 && currentPlayer != -1 && currentPlayer != 4)
			{
				stopMusic();
			}
			// Any bit of 0x41020 activates the item under menuIndex. menuActions maps that item to
			// one of the action codes below.
			if((keyState & 0x41020) != 0)
			{
				switch(menuActions[menuCursor])
				{
					case 0:
					resumeState();
					break;

					case 1:
					// Actions 1, 6 and 9 each replace the menu with a two-item submenu. menuIndex
					// = 1 preselects its second entry. A flag records which submenu is open, so
					// the back key and paintState can find their way back.
					initMenu(-1, 1, 0);
					addMenuItem(labels[36], 12, true);
					addMenuItem(labels[37], 13, true);
					menuCursor = 1;
					confirmingQuit = true;
					break;

					case 2:
					initMenu(-1, 1, 0);
					// The option labels are chosen from the current setting. Actions 3 and 4
					// rewrite only the selected entry in labels2, so the menu is not rebuilt.
					addMenuItem(soundLoaded ? labels[29] : labels[30], 3, true);
					addMenuItem(isTouch ? labels[31] : labels[32], 4, true);
					firstRun = true;
					break;

					case 3: // toggle sound
					soundLoaded = !soundLoaded;
					// Playing music id 4 right after the toggle does nothing when sound was just
					// turned off, apart from recording the id in currentPlayer.
					playMusic(4, 0);
					menuLabels[menuCursor] = soundLoaded ? labels[29] : labels[30];
					break;

					case 4: // toggle vibration
					isTouch = !isTouch;
					vibrate2(500);
					// Only the vibration toggle calls saveToStore here. The sound toggle changes
					// soundLoaded without it.
					saveToStore();
					menuLabels[menuCursor] = isTouch ? labels[31] : labels[32];
					break;

					case 5:
					if(!networkOn)
					{
						networkOn = true;
						// While networkOn is set, paintState shows the help text and up/down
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
					showingOptions = true;
					break;

					case 7:
					{
						bonusMeter = 0;
						// Resets the bonus and queues commands 0 and 2, with stage, gameOver2 and
						// currentLevel set first as the queued work reads them.
						if(gameOver3) gameOver3 = false;
						stage = 1;
						gameOver2 = false;
						currentLevel = levelIndex;
						enqueueCommand(0);
						enqueueCommand(2);
						hasPendingCommands();
						animating = false;
					}
					break;

					case 8:
					showingOptions = false;
					// Setting needsMenuRedraw rebuilds the top pause menu at the end of this
					// method and clears every submenu flag.
					needsMenuRedraw = true;
					break;

					case 9:
					initMenu(-1, 1, 0);
					addMenuItem(labels[36], 10, true);
					addMenuItem(labels[37], 11, true);
					menuCursor = 1;
					downHeld = true;
					break;

					case 10:
					// Flips only bit 0 of flags2 and leaves the submenu open.
					flags2 ^= 1;
					break;

					case 11:
					downHeld = false;
					needsMenuRedraw = true;
					break;

					case 12:
					dispatchCommand(0);
					if(bonusMeter != 0)
						currentScreen = 8;
					else
						currentScreen = 9;
					animating = false;
					confirmingQuit = false;
					setSelection(2, -1);
					break;

					case 13:
					confirmingQuit = false;
					needsMenuRedraw = true;
					break;
				}
			}
			else if((keyState & 0x2000) != 0) // back out one menu level
			{
				// The back key unwinds one level in a fixed order: options list, network text, the
				// three confirmation submenus, and finally leaves the pause menu.
				if(firstRun)
				{
					firstRun = false;
					needsMenuRedraw = true;
				}
				else if(networkOn)
				{
					networkOn = false;
					needsMenuRedraw = true;
					setSelection(0, 1);
				}
				else if(confirmingQuit)
				{
					confirmingQuit = false;
					needsMenuRedraw = true;
				}
				else if(showingOptions)
				{
					showingOptions = false;
					needsMenuRedraw = true;
				}
				else if(downHeld)
				{
					downHeld = false;
					needsMenuRedraw = true;
				}
				else
				{
					resumeState();
				}
			}
			else if((keyState & 0x20100) != 0 && !networkOn)
			{
				selectNextItem();
			}
			else if((keyState & 0x4004) != 0 && !networkOn)
			{
				selectPreviousItem();
			}
			dialogLine = 0;
			dialogSpeed = 0;
			keyState = 0;
			heldKeys2 = 0;
			dialogSpeed = 0;
			dialogLine = 0;
			break;

			case 12:
			stopMusic();
			// bgSlideStep counts frames. Step 10 queues the work, and at 20 or later the screen
			// saved in hpMax is restored.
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
					gameOver2 = true;
					currentLevel = levelIndex + ((worldType != 0) ? 1 : 0);
					pendingAdvance = true;
					enqueueCommand(0);
				}
				enqueueCommand(51);
				hasPendingCommands();
				// Records the current screen, 12, before hasPendingCommands may change
				// currentScreen.
				hpMax = currentScreen;
				setSelection(-1, -1);
			}
			else if(bgSlideStep >= 20)
			{
				currentScreen = hpMax;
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
					dialogLine = 0;
					dialogSpeed = 0;
					keyState = 0;
					heldKeys2 = 0;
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
					dialogLine = 0;
					dialogSpeed = 0;
					keyState = 0;
					heldKeys2 = 0;
				}
			}
			break;
		}
		lastSaveTime = System.currentTimeMillis();
		// open the pause menu
		if((keyState & 0x1000) != 0 && currentScreen != 17 && currentScreen != 16 && (currentScreen != 12 || bgSlideStep != 10) && (currentScreen != 6 || bgSlideStep != 10) && currentScreen != 11 && currentScreen != 18 && (pendingCommand != 8 || state[29] == 0))
		{
			setSelection(0, 1);
			// levelTimer keeps the screen to return to, lastPlayer the interrupted music, and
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
			dialogLine = 0;
			dialogSpeed = 0;
			keyState = 0;
			heldKeys2 = 0;
			fontSize = 12;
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
			firstRun = false;
			networkOn = false;
			confirmingQuit = false;
			showingOptions = false;
			downHeld = false;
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
		// Header title is label 103 offset by titleIndex. The line below depends on worldType.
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
			    // Progress is shown one-based. For example, stepIndex 2 with levelSpeeds[combo] 4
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
		// 5. It indexes bestTimes, bestScores, labels 146+ and sprite 13 frames 14+.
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
		gameOver2 = true;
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
			// While coinFlash is set the player is prepared but not started.
			if(coinFlash == false)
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
		bytesB = new byte[6];
		achievements = new byte[8];
		bytesD = new byte[3];
		bitsA = new int[4];
		bytesA = new byte[4];
		bestTimes = new int[18];
		intsB = new int[6];
		bestScores = new int[12];
	}

	/**
	 * Milliseconds compared in resumeState against the time from lastMusicStart to frameTime.
	 */
	public static short shortTable[][];
	public static byte soundData[][];

	public static boolean pendingAdvance;
	public static int worldType;

	/**
	 * Action code of each menu item, kept in step with labels2 and selected by menuIndex.
	 */
	// menu item labels, rebuilt by the menu code
	/**
	 * Frame counter for screens 6 and 12: work is queued at 10 and the screen changes at 20.
	 */
	/**
	 * On screen 12 it holds the screen to restore when bgSlideStep reaches 20.
	 */
	/**
	 * Screen that was up when the pause menu opened. resumeState returns to it.
	 */
	/**
	 * Bonus time in milliseconds, counted down on screen 8. While nonzero, screen 8 is chosen over
	 * 9.
	 */

	public static boolean confirmingQuit;
	public static boolean levelStarted;

	public static int scrollWidth;
	/**
	 * Scroll lead-in pixels, set by setScrollText.
	 */
	/**
	 * Total scroll length in pixels, the text height plus the lead-in.
	 */
	/**
	 * Break count saved with scoreBuffer for paintScrollText.
	 */
	/**
	 * Time the pause menu opened, from currentTimeMillis despite the name.
	 */
	public static int flags2;
	/**
	 * Copied into frameTime when pausing.
	 */
	public static long frameStart;
	public static long loadStartTime;
	public static int currentMenu;
	public static int commandQueue[];
	public static int dialogLine;
	public static int dialogSpeed;
	public static int heldKeys2;
	public static boolean redrawPending;
	public static int pendingCommand;
	public static int state[];
	public static boolean coinFlash;

/*
 * Keeps the game's global state in static fields and provides helpers around it: saving player
 * progress, score bookkeeping, integer math and collision tests, and a few drawing routines.
 * Progress goes from the static fields through saveState into a 250-byte buffer, which saveToStore
 * writes as record 1 of the "FT_GL" record store; loadFromStore reads it back through loadState
 * or, when no valid record exists, seeds defaults with resetProgress. Each progress mutator ends
 * by calling saveToStore, so the stored record follows every change. The arrays bytesB,
 * achievements, bytesD, bitsA, bytesA, bestTimes, intsB and bestScores must be allocated before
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
	// The layout is fixed: bytes 0-6 hold single fields, 7-10 healthPoints, 11-16 bytesB, 17-24
	// achievements, 25-27 bytesD, 28-43 bitsA, 44-47 bytesA, 48-119 bestTimes, 120-143 intsB,
	// 144-191 bestScores, 192-194 music and the shop bytes, and 195 coinTotal. That is 196 of the
	// 250 bytes; the rest stay zero. Ints are stored big-endian.
	int pos = 0;

	pos++;
	thebuffer2[pos - 1] = selectedSlot; // 0

	pos++;
	thebuffer2[pos - 1] = (byte) (isTouch ? 1 : 0); // 1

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
	    thebuffer2[pos - 1] = bytesB[i];
	}

	for (int i = 0; i < 8; i++) {
	    pos++;
	    thebuffer2[pos - 1] = achievements[i];
	}

	for (int i = 0; i < 3; i++) {
	    pos++;
	    thebuffer2[pos - 1] = bytesD[i];
	}

	for (int i = 0; i < 4; i++) {
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((bitsA[i] & 0xFF000000) >> 24);
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((bitsA[i] & 0x00FF0000) >> 16);
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((bitsA[i] & 0x0000FF00) >> 8);
	    pos++;
	    thebuffer2[pos - 1] = (byte) (bitsA[i] & 0x000000FF);
	}

	for (int i = 0; i < 4; i++) {
	    pos++;
	    thebuffer2[pos - 1] = bytesA[i];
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
	    thebuffer2[pos - 1] = (byte) ((intsB[i] & 0xFF000000) >> 24);
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((intsB[i] & 0x00FF0000) >> 16);
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((intsB[i] & 0x0000FF00) >> 8);
	    pos++;
	    thebuffer2[pos - 1] = (byte) (intsB[i] & 0x000000FF);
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
	// Any byte other than 1 reads as false, so a zero-filled buffer gives isTouch false.
	isTouch = thebuffer2[pos - 1] == 1; // 1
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
	    bytesB[i] = thebuffer2[pos++];
	}

	for (int i = 0; i < 8; i++) {
	    achievements[i] = thebuffer2[pos++];
	}

	for (int i = 0; i < 3; i++) {
	    bytesD[i] = thebuffer2[pos++];
	}

	for (int i = 0; i < 4; i++) {
	    bitsA[i] = (thebuffer2[pos] & 255) << 24 | (thebuffer2[pos + 1] & 255) << 16 | (thebuffer2[pos + 2] & 255) << 8 | thebuffer2[pos + 3] & 255;
	    pos += 4;
	}

	for (int i = 0; i < 4; i++) {
	    bytesA[i] = thebuffer2[pos++];
	}

	for (int i = 0; i < 18; i++) {
	    bestTimes[i] = (thebuffer2[pos] & 255) << 24 | (thebuffer2[pos + 1] & 255) << 16 | (thebuffer2[pos + 2] & 255) << 8 | thebuffer2[pos + 3] & 255;
	    pos += 4;
	}

	for (int i = 0; i < 6; i++) {
	    intsB[i] = (thebuffer2[pos] & 255) << 24 | (thebuffer2[pos + 1] & 255) << 16 | (thebuffer2[pos + 2] & 255) << 8 | thebuffer2[pos + 3] & 255;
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
	isTouch = true;
	helpPage = 0;
	difficulty = 0;
	keyCount = -1;
	gameType = -1;
	hasDoubleJump = false;

	combo2 = 0;
	healthPoints = 0;

	for (int i = 0; i < 6; i++) {
	    // The cast stores -2, the marker that checkUnlock and anyAchievementPending test for; only
	    // entry 0 of bytesB starts at 0.
	    bytesB[i] = (byte) 0xFE;
	}

	bytesB[0] = 0;

	for (int i = 0; i < 8; i++) {
	    achievements[i] = (byte) 0xFE;
	}

	for (int i = 0; i < 3; i++) {
	    bytesD[i] = 1;
	}

	bitsA[0] = 40;
	bitsA[1] = 1000;
	bitsA[2] = 70000;
	bitsA[3] = 10;

	for (int i = 0; i < 4; i++) {
	    bytesA[i] = 0;
	}

	for (int i = 0; i < 18; i++) {
	    bestTimes[i] = 0;
	}

	for (int i = 0; i < 6; i++) {
	    intsB[i] = 0;
	}

	for (int i = 0; i < 12; i++) {
	    bestScores[i] = 0;
	}

	music = 0;
	shopTab = 0;
	shopPage = 0;

	saveToStore();
    }

    public static final void resetLevel2() {
	// Resets only the run state (options, totals, bytesB and intsB). Achievements, bitsA, bytesA,
	// bestTimes, bestScores, music and shop bytes are kept, as is hasDoubleJump.
	isTouch = true;
	helpPage = 0;
	difficulty = 0;
	keyCount = -1;
	gameType = -1;

	combo2 = 0;
	healthPoints = 0;

	for (int i = 0; i < 6; i++) {
	    bytesB[i] = (byte) 0xFE;
	}

	bytesB[0] = 0;

	for (int i = 0; i < 6; i++) {
	    intsB[i] = 0;
	}

	saveToStore();
    }

    public static final void finishLevel() {
	isTouch = true;

	// Rebuilds healthPoints from intsB first, so the score recorded is the sum of the level scores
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
	    bytesB[i] = (byte) 0xFE;
	}

	bytesB[0] = 0;

	for (int i = 0; i < 6; i++) {
	    intsB[i] = 0;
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

	// Only keys 1, 3, 4 and 6 also feed bytesA, through mapKeyToSlot, and each slot flips from 0
	// to 1 at most once. saveToStore runs even when nothing changed.
	if (key2 == 1 || key2 == 3 || key2 == 4 || key2 == 6) {
	    if (bytesA[mapKeyToSlot(key2)] == 0) {
		if (enemyHp[mapKeyToSlot(key2)] == num) {
		    bytesA[mapKeyToSlot(key2)] = 1;
		}
	    }
	}

	saveToStore();
    }

    public static final boolean raiseHighScore(int num, int score) {
	// Higher is better: the value is replaced and saved only on a strict increase, so an equal
	// score returns false and writes nothing.
	if (score > bitsA[num]) {
	    bitsA[num] = score;
	    saveToStore();
	    return true;
	}

	return false;
    }

    public static final boolean anyUnlocked() {
	for (int i = 0; i < 4; i++) {
	    // True as soon as any of the four bytesA flags has been set, as checkUnlock does when it
	    // writes 1.
	    if (bytesA[i] >= 1) {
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
	if (extra > intsB[nivel]) {
	    // healthPoints grows by the improvement only, so it stays equal to the sum of intsB. For
	    // example, if intsB[2] is 30 and extra is 50, healthPoints gains 20.
	    healthPoints += extra - intsB[nivel];
	    intsB[nivel] = extra;
	    saveToStore();
	}
    }

    public static final void recomputeTotal() // sums the per-level scores
    {
	healthPoints = 0;
	for (int i = 0; i < 6; i++) {
	    healthPoints += intsB[i];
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
    public static final int sqrtLong(long X) {
	if (X <= 0L) {
	    return 0;
	}

	long c = X;
	byte g = 0;
	// Each 4-bit shift adds 4 to g, leaving c as the top nibble of X. The first guess shifts X
	// right by half of g plus a 3-bit field picked from the packed constant by c.
	while (c > 15L) {
	    c >>= 4;
	    g = (byte) (g + 4);
	}

	long x = X >> (int) (((long) g + (4919131752702878224L >> (int) (c * 4L) & 7L)) >> 1);

	for (;;) {
	    // Newton step, parsed as (x + X / x) >> 1. Starting from 12 for X = 100, it gives 10, then
	    // 10 again, and returns once two estimates differ by at most 1.
	    long y = x + X / x >> 1;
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

    public static final void drawTooltip(Graphics g, String s, int fontIndex, boolean above, int x, int y, int height, int maxWidth, int retriever) {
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
	// box fits left of x - height. Otherwise the box goes left only when it would pass 316 on the
	// right.
	if ((retriever & 8) != 0) {
	    flip = true;
	} else {
	    if ((retriever & 16) != 0) {
		flip = false;
	    } else {
		if ((retriever & 1) != 0) {
		    flip = (x - height) - width > 0;
		} else {
		    if ((retriever & 2) != 0) {
			flip = (x + height) + width > 316;
		    } else {
			flip = (x + height) + width > 316;
		    }
		}
	    }
	}

	int realX = 0;
	if (flip) {
	    realX = x - height - width;
	} else {
	    realX = x + height;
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

    public static final String padNumber(int num, int terraAmount, String s) {
	String tempStr = s;
	String str = "";
	int lvl = 1;
	// lvl becomes 10^terraAmount, the size of each group.
	for (int i = 0; i < terraAmount; i++) {
	    lvl *= 10;
	}

	for (; num / lvl != 0;) {
	    // Peels off the low group while a higher one remains, joining groups with s as the
	    // separator. For 1234567 with 3, the groups are 567 and 234, then the leading 1.
	    // Math.abs keeps minus signs out of the groups, so only the leading part shows the sign.
	    str = tempStr + zeroPad(Math.abs(num) % lvl, terraAmount) + str;
	    num /= lvl;
	}

	return "" + num + str;
    }

    public static final void vibrate2(int milliseconds) {
	// Vibration is gated on isTouch, which resetProgress and finishLevel set true. Platform errors
	// are ignored.
	if (!isTouch) {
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
    public static int[] arrColor;

    /**
     * The color arrColor currently holds, so a repeated color skips the refill.
     */
    public static int colorRecord;

    // fills a rectangle with a (possibly translucent) ARGB color, in strips of 8 rows
    public static final void fillPattern(Graphics g, int realX, int realY, int pixelWidth, int pixelHeight, int color) {
	int i;
	int totalCount, i2, xDiff;

	if (color != colorRecord) {
	    if (arrColor == null) {
		// 2560 is 320 × 8, enough for one strip read with scan length 320.
		arrColor = new int[2560];
	    }

	    for (i = 0; i < 2560; i++) {
		arrColor[i] = color;
	    }

	    colorRecord = color;
	}

	// Draws the area in strips of at most 8 rows, with alpha honoured. A height of 20 gives three
	// strips of 8, 8 and 4 rows.
	for (totalCount = (pixelHeight + 8 - 1) / 8, i2 = -1; i2++ < totalCount - 1;) {
	    xDiff = 8;
	    if ((i2 + 1) * 8 > pixelHeight) {
		xDiff = pixelHeight - 8 * i2;
	    }

	    g.drawRGB(arrColor, 0, 320, realX, realY + (i2 * 8), pixelWidth, xDiff, true);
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

    public static int previousScreen;

    /**
     * Bit value 2 is set while paused and makes paint2 return before any dispatch. Bit value 1
     * gates the category 2 and 3 dispatches in paint2.
     */
    public static long elapsedNanos;
    public static long idleNanos;
    public static boolean frameReady;
    /**
     * Head index of commandQueue, always kept in 0..7 by masking with 7; commandQueue[currentMenu]
     * is the command whose handlers run each frame.
     */
    /**
     * Tail index of commandQueue, where enqueueCommand writes next; the queue is empty when it
     * equals currentMenu.
     */
    public static int cursorY2;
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
     * True while paused; pauseGame and resumeGame each return at once if it already has the wanted
     * value, so repeated calls do nothing.
     */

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
        // the next exchange.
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
        if (state[2] == 2048 && state[3] != 128) {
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
     * drawProgressBar2.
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
        int index = 0;
        if (side == index) {
            sprites[70].animate(0,cursorOffsets[state[31]] + frame,loop);
            sprites[(state[29])].animate(2,(7 + frame),loop);
            state[50] = 0;
            // Frames 1 and 7 on side 0 also set the first FrameTable counter to 3.
            if (frame == 1 || frame == 7) {
                FrameTable.counters[0] = 3;
                FrameTable.counters[0] = 3;
            }
        } else {
            int index2 = 1;
            sprites[70].animate(index2,cursorOffsets[state[32]] + frame,loop);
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
    public static final void drawProgressBar2(Graphics g) {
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
        // Popping back to entry 4 while gameOver3 is set queues command 53 and then either 52 or
        // 2. It then flags the switch so paint2 performs it on the next frame.
        if (state[2] == 4 && gameOver3) {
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
    public static final int mapKeyToSlot(int slot) {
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
    public static final void advanceLevelTimer() {
        levelTimer += 1;
        // In game type 3 the final level is skipped straight to its end.
        if (gameType == 3 && combo == levelSpeeds.length - 1) {
            levelTimer = levelSpeeds[combo] + 1;
        }

        if (levelTimer > levelSpeeds[combo]) {
            levelTimer = -1;
            // A result of at least levelTargets[combo] marks the level cleared (1), records the
            // score and best time, and moves a locked next level (-2) to -3 so drawLevelTiles
            // plays its unlock animation.
            if (combo <= 5 && energy >= scoreThresholds[combo]) {
                bytesB[combo] = 1;
                addLevelScore(combo,energy);
                if (combo < 5 && bytesB[combo + 1] == -2) {
                    bytesB[combo + 1] = -3;
                }

                raiseBestTime(combo,difficulty,energy);
            }

            if (combo == levelSpeeds.length - 1) {
                menuIndex = 7;
                defaultLevel = 8;
            }

        } else {
            // A level that is not cleared is marked 0 (played) and saved on every step.
            if ((bytesB[combo] >= 1 ? 1 : 0) == 0) {
                bytesB[combo] = 0;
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
     * Draws six level tiles from bytesB. -2 shows the locked frame 7+i. -1, 0 and values of at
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
            if ((bytesB[i] == -2 ? 1 : 0) == 1) {
                sprites[12].drawFrame(g,7 + i,142,34,0,0,0);
            } else {
                sprites[17].palette = 0;
                if (bytesB[i] >= 1 || bytesB[i] == 0 || bytesB[i] == -1) {
                    sprites[17].drawFrame(g,i,142,34,0,0,0);
                }

                if (bytesB[i] >= 1) {
                    sprites[12].drawFrame(g,16 + i,142,34,0,0,0);
                }
            }

            if ((bytesB[i] == -1 ? 1 : 0) == 1) {
                sprites[12].drawAnimation(g,1,142,34,0,0,0);
                sprites[12].advance(1,animating);
            }

            if ((bytesB[i] == -3 ? 1 : 0) == 1) {
                if (!sprites[12].isAnimationDone(0)) {
                    sprites[12].drawAnimation(g,0,142,34,0,0,0);
                    sprites[12].advance(0,animating);
                }

                if (sprites[12].isAnimationDone(0)) {
                    cameraLocked = true;
                    bytesB[i] = -1;
                    saveToStore();
                    sprites[12].animate(1,10 + i,true);
                }
            }
        }

        for (int i = 0; i <= 5; ++i) {
            if (i == cameraY) {
                // The tile at cameraY switches variant every three frames, giving a blink cycle
                // six frames long.
                sprites[19].palette = frameCounter2 / 3 % 2 == 0 ? 1 : 0;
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
     * not listed here do nothing. category is 0 on entry, 1 every frame, 2 when flags2 bit 1 is
     * set, and 3 on leaving.
     */
    public static final void dispatchCommand(int category) {
        if (sprites[2] != null && sprites[2].drawMode != 2) {
            sprites[2].drawMode = 2;
        }

        if (commandQueue[currentMenu] == 6) {
            GameLoop.runPhase(category);
        } else if (commandQueue[currentMenu] == 5) {
            GameLoop.runLevelState(category);
        } else if (commandQueue[currentMenu] == 7) {
            GameLoop.runBonusState(category);
        } else if (commandQueue[currentMenu] == 8) {
            GameLoop.processPhase(category);
        } else if (commandQueue[currentMenu] == 9) {
            GameLoop.runPhase2(category);
        } else if (commandQueue[currentMenu] == 10) {
            GameLoop.runPhase3(category);
        } else if (commandQueue[currentMenu] == 11) {
            GameLoop.runBattlePhase(category);
        } else if (commandQueue[currentMenu] == 12) {
            GameLoop.runStage(category);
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
            GameLoop.updateItemMenu(category);
        } else if (commandQueue[currentMenu] == 52) {
            GameLoop.updateTitleScreen(category);
        } else if (commandQueue[currentMenu] == 53) {
            GameLoop.updateConfirmDialog(category);
        } else if (commandQueue[currentMenu] == 54) {
            GameLoop.updateVersionScreen(category);
        } else if (commandQueue[currentMenu] == 55) {
            GameLoop.runExitConfirmScreen(category);
        } else if (commandQueue[currentMenu] == 56) {
            GameLoop.runPauseScreen(category);
        } else if (commandQueue[currentMenu] == 57) {
            GameLoop.runAudioOptions(category);
        } else if (commandQueue[currentMenu] == 58) {
            GameLoop.runRankingList(category);
        } else if (commandQueue[currentMenu] == 59) {
            GameLoop.runStripeSettings(category);
        } else if (commandQueue[currentMenu] == 60) {
            GameLoop.runNumberedSelect(category);
        } else if (commandQueue[currentMenu] == 50) {
            GameLoop.runSlotSelect(category);
        } else if (commandQueue[currentMenu] == 51) {
            GameLoop.runPhase4(category);
        } else if (commandQueue[currentMenu] == 63) {
            GameLoop.runResultScreen(category);
        } else if (commandQueue[currentMenu] == 83) {
            GameLoop.updateWorldSelect(category);
        } else if (commandQueue[currentMenu] == 84) {
            GameLoop.updateStartMenu(category);
        } else if (commandQueue[currentMenu] == 73) {
            GameLoop.updateLevelSelect(category);
        } else if (commandQueue[currentMenu] == 86) {
            GameLoop.pauseScreen(category);
        }

    }

    /**
     * Saves frameStart into frameTime, blocks frame processing through flags2, and remembers
     * currentPlayer in lastTrack so resumeGame can restart that music. It also clears all key and
     * dialog input so no press carries across the pause.
     */
    public static final void pauseGame() {
        if (coinFlash) {
            return;
        }

        coinFlash = true;
        frameTime = frameStart;
        flags2 |= 2;
        lastTrack = currentPlayer;
        stopMusic();
        frameReady = false;
        dialogLine = 0;
        dialogSpeed = 0;
        keyState = 0;
        heldKeys2 = 0;
    }

    /**
     * Besides unpausing, this sets three redraw flags that paint2 passes along over two frames.
     * Frame one forces redrawPending and sets loadRequested again from quitRequested. Frame two
     * forces redrawPending once more.
     */
    public static final void resumeGame() {
        if (!coinFlash) {
            return;
        } else {

            coinFlash = false;
            frameReady = false;
            flags2 &= ~2;
            loadRequested = true;
            redrawPending = true;
            quitRequested = true;
        }

        // For gameplay commands 5 to 12 and 51: if neither battle state is 2, only the menu cursor
        // is adjusted. If either is 2, screen 17 opens as an overlay, with the current screen kept
        // in previousScreen.
        if (commandQueue[currentMenu] >= 5 && commandQueue[currentMenu] <= 12 || commandQueue[currentMenu] == 51) {
            if (leftSoftKey != 2 && rightSoftKey != 2) {
                if (currentScreen == 17) {
                    if (showingOptions || downHeld || confirmingQuit) {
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
                fontSize = 12;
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
        dialogLine = 0;
        dialogSpeed = 0;
        keyState = 0;
        heldKeys2 = 0;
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
        if ((cursorY2 + 1 & 7) == currentMenu) {
            return false;
        }

        commandQueue[cursorY2] = cmd;
        cursorY2 = (++cursorY2 & 7);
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
        if (currentMenu != cursorY2) {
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
        if ((flags2 & 2) != 0) {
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
            if ((flags2 & 1) == 0) {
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
                    if (currentMenu != cursorY2) {
                        currentMenu = (++currentMenu & 7);
                    }
                }

                frameCounter2 += 1;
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
 * record or record group into the static sprites, byteTableH, levelData, animData and intData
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
     * fontSize is the frames-per-second divisor used by run, so hiding the canvas puts the frame
     * rate back to 12 before pausing.
     */
    public final void hideNotify() {
        fontSize = 12;
        pauseGame();
    }

    protected final void keyPressed(int key) {
        // A new press replaces both the pressed mask and the held mask with just this key, so keys
        // held earlier drop out until they repeat.
        dialogLine = keyToMask(key);
        dialogSpeed = dialogLine;
        // Example: with a two-key sequence, pressing its first key moves comboIndex to 1; pressing
        // any other key then resets it to 0 and the sequence must start again.
        if (codeEntry) {
            // each matching key advances the key sequence; completing it toggles the flag
            if (cameraBounds[comboIndex] == dialogLine) {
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
            dialogSpeed |= keyToMask(key);
        }
    }

    protected final void keyReleased(int key) {
        // Releases only build up here; they take effect at the next updateKeyState call.
        keysReleased |= keyToMask(key);
    }

    /**
     * Takes a per-frame snapshot: heldKeys2 gets the held mask and keyState gets the pressed mask
     * as they were before any releases were applied.
     */
    final void updateKeyState() {
        heldKeys2 = dialogSpeed;
        keyState = dialogLine;
        if (keysReleased != 0) {
            // XOR with all ones is a bitwise NOT, so only the released bits are cleared from the
            // held mask; the pressed mask is then set to the keys still held.
            dialogSpeed &= (keysReleased ^ 0xFFFFFFFF);
            dialogLine = dialogSpeed;
        }
        keysReleased = 0;
    }

    /**
     * If it runs after updateKeyState, a key reported as pressed in the snapshot is cleared here,
     * so one press shows up for a single frame. Example: press '5' (mask 32); the snapshot
     * keyState is 32, 32 & 32 is not zero, and dialogLine goes back to 0.
     */
    final void clearStalePress() {
        if ((keyState & dialogLine) != 0) {
            dialogLine = 0;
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

    /**
     * Bit 0 keeps run looping; bit 1 skips painting for a frame.
     */
    public static long frameEnd;
    /**
     * Read only as a sequence of key masks that keyPressed compares against while codeEntry is
     * set.
     */
    public static int[] cameraBounds;
    public static int comboIndex;
    public static boolean comboDone;
    /**
     * Mask of keys counted as newly pressed; cleared by clearStalePress after one frame.
     */
    /**
     * Mask of keys currently held, built up by keyPressed and keyRepeated and reduced by releases.
     */
    public static int keysReleased;

    public GameCanvas() {
        setFullScreenMode(true);
        currentMenu = 0;
        cursorY2 = 0;
        dragging = false;
        autoRepeat = true;
        // Every one of the eight command slots starts at -1 before the first two commands are
        // queued.
        commandQueue = new int[8];
        for (int i = 0; i < 8; i++) {
            commandQueue[i] = -1;
        }
        frameEnd = System.currentTimeMillis();
        frameCounter2 = 0;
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
     * Runs until bit 0 of flags2 is cleared or paused2 is set, and then shuts the MIDlet down
     * itself.
     */
    public final void run() {
        flags2 |= 0x1;
        while (((flags2 & 0x1) != 0) && !paused2) {
            frameStart = System.currentTimeMillis();
            if ((flags2 & 0x2) == 0) {
                try {
                    repaint();
                    serviceRepaints();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            try {
                frameEnd = System.currentTimeMillis();
                // Frame pacing: each frame takes 1000 / fontSize ms. Example: at fontSize 12 that
                // is 83 ms, so a frame that took 30 ms sleeps 53 ms. A negative elapsed time, from
                // the clock going backwards, skips the sleep.
                if (((elapsedNanos = frameEnd - frameStart) < 1000 / fontSize) && (elapsedNanos >= 0L)) {
                    Thread.sleep(1000 / fontSize - elapsedNanos);
                }
            } catch (Exception ignored) {
            }
            // A pending URL is taken once and cleared, then handed to platformRequest. The loop
            // always stops afterwards because paused2 is set even if the request threw.
            if (PlatformFlags.pendingUrl != null) {
                try {
                    String url = PlatformFlags.pendingUrl;
                    PlatformFlags.pendingUrl = null;
                    GloftBFWH.instance.platformRequest(url);
                    Thread.sleep(200L);
                } catch (Exception ignored) {
                }
                paused2 = true;
            }
            if (paused2) {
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
     * One forward-only stream is shared by all reads; scrollPixels tracks how many bytes of the
     * current file have been consumed.
     */
    /**
     * Indexed by the file index in a record's third int, and used by loadRecord as that file's end
     * offset.
     */
    // four ints per record: type (low byte, 0x100 = loaded), stage mask,
    // file index (low 16 bits) with level mask above, offset in the file

    /**
     * Set to -1 by resetLoadState, which forces loadRecord to reopen a file on the next load.
     */

    /**
     * 0 means the freeing pass is still to run; any other value is one more than the record index
     * where loading resumes.
     */

    /**
     * maxScroll, hudPadding, bitmapIndex, animIndex and hudIconSize count records of types 0, 2,
     * 3, 4 and 5 seen so far in a walk. That count is each resource's slot in sprites, byteTableH,
     * levelData, animData and intData.
     */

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

    static final void loadTexts2() {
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
     * True when record i is marked loaded (0x100) but not wanted for stage j, either because its
     * stage bit is clear or, with levelFiltered, because its level bit is clear. The shift binds
     * after the addition, so the level bit tested is currentLevel + 16.
     */
    static final boolean isSlotBlocked(int i, int j, boolean levelFiltered) {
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
        return ((GameCanvas.hitTimes[i + 0] & 0x100) != 0 && (((GameCanvas.hitTimes[i + 1] & 1 << j) == 0) || (levelFiltered && ((GameCanvas.hitTimes[i + 2] & 1 << GameCanvas.currentLevel + 16) == 0))));
    }

    /**
     * Counterpart of isSlotBlocked: true only for a record that is not yet loaded, has stage j's
     * bit set and passes the level filter, and is not excluded by the same maxScroll 24 to 29 slot
     * rule.
     */
    static final boolean isSlotAvailable(int i, int j, boolean levelFiltered) {
        if (((GameCanvas.hitTimes[i + 0] & 0x100) == 0) && ((GameCanvas.hitTimes[i + 1] & 1 << j) != 0) && ((!levelFiltered) || ((GameCanvas.hitTimes[i + 2] & 1 << GameCanvas.currentLevel + 16) != 0))) {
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
                GameCanvas.animData[GameCanvas.animIndex] = ((byte[][]) null);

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
                        } else if ((GameCanvas.hitTimes[(k * 4 + 1)] & 1 << i) != 0 && ((!levelFiltered) || ((GameCanvas.hitTimes[(m * 4 + 2)] & 1 << j + 16) != 0))) {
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
                        animData[(GameCanvas.animIndex)] = ((byte[][]) null);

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
        GameCanvas.gameOver2 = false;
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
     * recordCnt is used as an absolute offset in the current file. The stream only moves forward,
     * so records of one file must be requested in rising offset order; an offset behind the
     * current position skips nothing and reads from wherever the stream is.
     */
    static final byte[] readRecordBytes(int recordCnt, int recordSize)
            throws Exception {
        int i;
        if ((i = recordCnt - GameCanvas.scrollPixels) > 0) {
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

}
