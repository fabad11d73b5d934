/*
 * Runs the game's canvas: a fixed-rate loop repaints and sleeps to a target frame time, key
 * callbacks become bit masks for pressed, held and released keys, and a loader streams game data
 * from bundled resource files. The constructor reads a record table from /CONFIG. streamRecords
 * then first frees what the current stage no longer needs and, on each later call, loads one more
 * record or record group into the static sprites, byteTableH, levelData, animData and intData
 * arrays. All state is static and shared, so the load counters, loadPhase and the open stream must
 * be left alone between streamRecords calls until it returns true.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {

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


    public static int timeLimit = 22000;

    public static Graphics bufferGraphics;

    public static Image backImage;


    public static final int[] charWidths;

    public static final int[] cursorOffsets;


    public static FrameTable[] sprites;

    public static byte[][] levelData;
    public static byte[][] byteTableH;
    public static String[] labels;
    public static byte[][][] animData;
    public static int[][] intData;
    public static int stage;
    public static int currentLevel;
    public static boolean fastMode;
    public static boolean gameOver2;
    public static boolean codeEntry;
    public static int initStep;
    public static boolean ballKicked;
    public static boolean isNewGame;
    public static String[] labels2;
    public static int menuCursor;
    public static int frameCounter;
    public static int heldKeys;
    public static int[] bannerColors;
    public static int lineSpacing;
    public static int loadCount;
    public static int bgSlideStep;
    public static long lastSaveTime;
    public static byte levelIndex;
    public static int hpMax;
    public static int mpMax;
    public static int currentScreen;
    public static int activeSlot;
    public static int grenades;
    /**
     * Bit 0 keeps run looping; bit 1 skips painting for a frame.
     */
    public static int flags2;
    public static long frameStart;
    public static long frameEnd;
    public static long elapsedNanos;
    /**
     * Read only as a sequence of key masks that keyPressed compares against while codeEntry is
     * set.
     */
    public static int[] cameraBounds;
    public static int comboIndex;
    public static boolean comboDone;
    public static int frameCounter2;
    public static int currentMenu;
    public static int cursorY2;
    public static boolean dragging;
    public static boolean autoRepeat;
    public static int[] commandQueue;
    /**
     * Mask of keys counted as newly pressed; cleared by clearStalePress after one frame.
     */
    public static int dialogLine;
    public static int keyState;
    /**
     * Mask of keys currently held, built up by keyPressed and keyRepeated and reduced by releases.
     */
    public static int dialogSpeed;
    public static int heldKeys2;
    public static int keysReleased;
    public static int pendingCommand;
    public static int fontSize;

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


    static boolean paused2;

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
     * 3, 4 and 5 seen so far in a walk. That count is each resource's slot in sprites, byteTableH,
     * levelData, animData and intData.
     */
    static int maxScroll;
    static int hudPadding;
    static int bitmapIndex;
    static int animIndex;
    static int hudIconSize;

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
                byteTableH[(GameCanvas.hudPadding)] = null;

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
                        byteTableH[(GameCanvas.hudPadding)] = null;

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
                byteTableH[(GameCanvas.hudPadding)] = readRecordBytes(GameCanvas.hitTimes[(first * 4 + 3)], i);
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
