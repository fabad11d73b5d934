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
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Every roll masks off the sign bit before taking the remainder, so (nextInt() & 0x7FFFFFFF) %
     * k is always in 0..k-1. A negative nextInt() would otherwise give a negative remainder.
     */
    public static Random random = new Random();

    public static int timeLimit = 22000;
    static boolean gameOver3;
    public static Image backBuffer;
    public static int[] counterValues;
    /**
     * One row per unit, indexed by unit number. The code here reads column 0 as a status (2, 5 or
     * 6) and column 1 as a type that picks frame bases (type*5). Column 2 selects which sprite 65
     * channels are used, column 3 holds the current frame, and column 4 is a +1/-1 direction.
     * Columns 5 and 6 are x and y, column 7 is a width used to centre the body, and columns 8..14
     * are part slots, where a negative value means empty.
     */
    public static short[][] shortTable;
    public static int[] cursorFrames;
    public static int[] constantTable;
    public static Sprite[] sprites;
    /**
     * Row 8 holds 16-byte records, one per value of state[32]. loadUnitStats reads them as
     * unsigned 0..255 values.
     */
    public static byte[][] levelData;
    public static String[] labels;
    public static int[] targets;
    public static boolean cameraLocked;
    public static byte difficulty;
    public static int cameraX;
    public static int[] enemyHp;
    public static int[] aiState;
    public static byte[] terrain;
    public static int cameraY;
    public static int offsetValue;
    public static boolean toggleFlag;
    public static int tickCount;
    public static int[] valueTable;
    /**
     * Mixed into the opponent's target value as 280 + pick + 11 * activeSlot, so each slot owns
     * its own block of 11 values.
     */
    public static int activeSlot;
    /**
     * Passed to every updateAnimation call, so one flag governs whether all unit animations
     * advance.
     */
    public static boolean animating;
    /**
     * Flipped between 0 and 1 whenever either side triggers its special move.
     */
    public static int currentPlayer2;
    public static Graphics screenGraphics;
    /**
     * updatePlayerState tests the attack, special and dodge bits on keyState and the direction
     * bits on heldKeys2. Several bits are often accepted for one action, for example 0x20 or
     * 0x40040 for a strike.
     */
    public static int keyState;
    public static int heldKeys2;
    /**
     * Shared slots read and written by every method here. state[2] and state[3] are the two sides'
     * state codes, and state[1] is a parity source for the ±2 jitter stored in state[50] (player)
     * and state[51] (opponent). state[45] and state[46] feed the two sides' lockout checks, and
     * state[7] receives the damage from endTurn.
     */
    public static int[] state;
    /**
     * Slot 0 marks the player's special as ready and slot 1 does the same for the opponent. Each
     * flag is cleared when its special is used.
     */
    public static boolean[] flagTable;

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
                    final int[] array = state;
                    final int n = 11;
                    array[n] |= 5;
                    final int[] array2 = state;
                    final int n2 = 11;
                    array2[n2] &= 0xFFF;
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
                    final int[] array3 = state;
                    final int n3 = 13;
                    array3[n3] |= 0x8;
                    state[2] = 8;
                    setCursorFrame(0, 1, false);
                    state[11] = 0;
                    return;
                }
                if ((GameCanvas.keyState & 0x200) != 0x0 && state[47] == 0) {
                    final int[] array4 = state;
                    final int n4 = 13;
                    array4[n4] |= 512;
                    state[2] = 16;
                    setCursorFrame(0, 7, false);
                    state[11] = 0;
                    return;
                }
                if ((GameCanvas.heldKeys2 & 0x4004) != 0x0) {
                    state[2] = 2;
                    setCursorFrame(0, 18, true);
                    state[11] = 0;
                    state[62] = 0;
                    return;
                }
                if ((GameCanvas.heldKeys2 & 0x20100) != 0x0) {
                    state[2] = 4;
                    setCursorFrame(0, 20, true);
                    state[11] = 0;
                    state[62] = 0;
                    return;
                }
                if ((GameCanvas.keyState & 0x10) != 0x0 || ((GameCanvas.keyState & 0x8000) != 0x0 && state[47] == 0)) {
                    state[2] = 16384;
                    setCursorFrame(0, 33, false);
                    state[11] = 0;
                    return;
                }
                // The special needs the ready flag and uses it up. It also swaps currentPlayer2,
                // loads state[14] and state[72] and switches the music to track 6.
                if ((GameCanvas.heldKeys2 & 0x1) != 0x0 && GameCanvas.flagTable[0] && state[47] == 0) {
                    state[2] = 128;
                    GameCanvas.currentPlayer2 = ((GameCanvas.currentPlayer2 == 0) ? 1 : 0);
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
                if ((GameCanvas.heldKeys2 & 0x4) != 0x0 || (GameCanvas.heldKeys2 & 0x4004) != 0x0 || state[62] > 0) {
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
                    if ((GameCanvas.heldKeys2 & 0x40020) != 0x0 && state[62] > 0) {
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
                if ((GameCanvas.heldKeys2 & 0x100) != 0x0 || (GameCanvas.heldKeys2 & 0x20100) != 0x0 || state[62] > 0) {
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
                    if ((GameCanvas.heldKeys2 & 0x40020) != 0x0 && state[62] > 0) {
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
                    final int[] array5 = state;
                    final int n5 = 58;
                    array5[n5] += state[59];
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
     * It swaps currentPlayer2, sets state[15] and state[73], and switches the music to track 6.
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
            GameCanvas.currentPlayer2 = ((GameCanvas.currentPlayer2 == 0) ? 1 : 0);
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
            final int[] array = state;
            final int n3 = 45;
            array[n3] -= (((state[2] & 0x18) != 0x0) ? 8 : 10);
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
        // a 30-unit stun in state[67]. Any other code leaves a base of 0.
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
        if (state[3] == 2048 && state[2] != 128) {
            n2 /= 2;
        }
        final int[] array2 = state;
        final int n4 = 7;
        array2[n4] -= n2;
        state[54] = n2;
        stopMusic();
        playMusic(17, 0);
    }
}
