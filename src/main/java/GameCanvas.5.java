/*
 * Runs the per-frame rules and drawing of a scrolling game whose mutable values all live at fixed
 * indices of the shared static int array state, so every method here reads and writes the same
 * slots. moveStep applies a hit or a miss: it updates the counter in state[2], the five-place
 * value in state[1], two meters capped at 100 and spawn requests. updateBoost turns a full
 * state[4] into a timed boost that changes music, slot icons and beam colours. spawnWave fills up
 * to twelve 8-int slots from the per-level waves table, and drawObjects draws them around a fixed
 * centre. drawSprites, drawRadar and drawTrails draw the 12-int entity records and stored trail
 * segments, shifting positions by offsets kept in state.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Every random pick here masks the sign bit of nextInt before taking a remainder, which gives
     * 0..k-1; the raw value alone could be negative.
     */
    public static Random rng = new Random();
    public static int baseTime = 22000;
    static boolean enabled;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static Image backgroundImage;
    /**
     * Fill colours for beams, indexed by a slot's colour variant 0..4; indices 5..9 are used on
     * the alternate blink frame of slots whose field 0 is 3.
     */
    public static int[] beamColors;
    /**
     * Indexed by slot direction 0..3; the value becomes the slot's base tip part in field 6, to
     * which the colour variant or 5 is added when drawing.
     */
    public static int[] beamFrames;
    /**
     * moveStep sets this to 1 on a hit and 2 on a miss, each time with a timer of 5.
     */
    public static int feedbackType;
    public static int feedbackTimer;
    public static byte[][] levelData;
    public static byte[] byteBuffer;
    public static int[] tableValues;
    public static int[] tableOffsets;
    public static short[][] shortTables;
    public static int[] counters;
    public static byte[] byteValues;
    public static int cursor;
    public static int[] indexList;
    public static final int[] fixedTable;
    /**
     * Indexed by fixed positions (11, 20 to 23, 33, 37, 39) and by entity sprite ids; animation
     * slots 9+n belong to entity n and 15+i to wave slot i.
     */
    public static FrameTable[] sprites;
    public static byte[][] spriteData;
    public static byte[][] mapData;
    public static String[] resourceNames;
    public static byte[][][] levels;
    /**
     * One int row per level, holding a triple per wave: start time compared against state[43],
     * direction 0..3, and a beam parameter that only adds a beam above 63.
     */
    public static int[][] waves;
    public static int primaryValue;
    public static int secondaryValue;
    public static boolean optionEnabled;
    public static boolean optionActive;
    public static int selection;
    public static int screenMode;
    public static byte levelIndex;
    public static int variant;
    public static boolean animate;
    /**
     * Indexed by an entity's field 1 and field 3; drawSprites lifts that entity's marker by twice
     * the value.
     */
    public static byte[][] bobOffsets;
    /**
     * Records of four ints: y, x, previous y, previous x. A -1 in the first two ints marks a
     * record as free.
     */
    public static int[] trails;
    /**
     * While boosted, musicAlt picks track 11 over 4; updateMusic picks again whenever it differs
     * from lastMusicAlt.
     */
    public static boolean musicAlt;
    public static boolean lastMusicAlt;
    /**
     * Last id chosen by trySpawn, including the 12 * variant offset, so that the next pick can
     * avoid repeating it.
     */
    public static int lastSpawn;
    public static Graphics screenGraphics;
    /**
     * Its parity alternates beam colours and tip parts in drawObjects.
     */
    public static int blinkCounter;
    /**
     * Bit 0 starts the boost in updateBoost, but only while state[4] is exactly 100.
     */
    public static int inputMask;
    // Shared game state; entity records start at 116 with 12 ints each, wave slots at 67 with 8 ints each
    public static int[] state;
    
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
                            GameCanvas.sprites[GameCanvas.state[116 + n3 * 12 + 2]].drawFrame(graphics, 9 + n3, GameCanvas.state[116 + n3 * 12 + 6] + GameCanvas.state[14] - GameCanvas.state[1] + GameCanvas.state[39], GameCanvas.state[116 + n3 * 12 + 7] + GameCanvas.state[15] - GameCanvas.state[2] + GameCanvas.state[39], (GameCanvas.state[116 + n3 * 12 + 5] == 1) ? 1 : 0, 0, 0);
                            if (n2 != 0) {
                                GameCanvas.sprites[GameCanvas.state[116 + n3 * 12 + 2]].setAnimating(9 + n3, GameCanvas.animate);
                            }
                        }
                        else {
                            // Screen y relative to state[2]. It is reused below for the marker
                            // position and the lower-edge check.
                            final int n4 = GameCanvas.state[116 + n3 * 12 + 7] - GameCanvas.state[2];
                            GameCanvas.sprites[GameCanvas.state[116 + n3 * 12 + 2]].drawFrame(graphics, 9 + n3, GameCanvas.state[116 + n3 * 12 + 6] - GameCanvas.state[1] + GameCanvas.state[39], n4 + GameCanvas.state[39], (GameCanvas.state[116 + n3 * 12 + 5] == 1) ? 1 : 0, 0, 0);
                            if (n2 != 0) {
                                GameCanvas.sprites[GameCanvas.state[116 + n3 * 12 + 2]].setAnimating(9 + n3, GameCanvas.animate);
                            }
                            // Entities whose field 1 is 1 get a marker, part 2 of sprite 39. It is
                            // drawn 10 pixels higher when the entity is dormant; otherwise it is
                            // lifted by twice the bob offset for its field 3.
                            if (GameCanvas.state[116 + n3 * 12 + 1] == 1) {
                                if (isDormant(n3)) {
                                    GameCanvas.sprites[39].drawPart(graphics, 2, GameCanvas.state[116 + n3 * 12 + 6] - GameCanvas.state[1] + GameCanvas.state[39], n4 + GameCanvas.state[39] - 10, 0, 0, 0);
                                }
                                else {
                                    GameCanvas.sprites[39].drawPart(graphics, 2, GameCanvas.state[116 + n3 * 12 + 6] - GameCanvas.state[1] + GameCanvas.state[39], n4 + GameCanvas.state[39] - 2 * GameCanvas.bobOffsets[GameCanvas.state[116 + n3 * 12 + 1]][GameCanvas.state[116 + n3 * 12 + 3]], 0, 0, 0);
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
        if ((GameCanvas.screenMode == 0 || GameCanvas.screenMode == 1) && GameCanvas.state[15] >= GameCanvas.state[7] - 26) {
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
            // Each tick that does not end the round sets state[54] to 2 and calls vibrate2 with
            // 500.
            GameCanvas.state[54] = 2;
            vibrate2(500);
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
        if (GameCanvas.screenMode != 2) {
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
        GameCanvas.trails = new int[426];
        for (int i = 0; i < 426; ++i) {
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
        if (GameCanvas.state[4] == 100 && (GameCanvas.inputMask & 0x1) != 0x0) {
            setShake(5, 0);
            GameCanvas.state[22] = 1;
            playMusicFor(10);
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
     * which a miss sets (track 3), else track 0. playMusicFor turns track 0 into a random 0..2.
     */
    public static final void updateMusic() {
        if (GameCanvas.sprites[22].isFinished(6) || GameCanvas.musicAlt != GameCanvas.lastMusicAlt) {
            if (GameCanvas.state[22] == 1) {
                if (GameCanvas.musicAlt) {
                    playMusicFor(11);
                    return;
                }
                playMusicFor(4);
                return;
            }
            if (GameCanvas.state[3] > 4) {
                playMusicFor(0);
                return;
            }
            if (hasFlag(2)) {
                playMusicFor(3);
                return;
            }
            playMusicFor(0);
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
        final String before = formatNumber(GameCanvas.state[1], 5);
        GameCanvas.state[1] += n;
        final String after = formatNumber(GameCanvas.state[1], 5);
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
                GameCanvas.state[57] = 135 + ((GameCanvas.rng.nextInt() & 0x7fffffff) % 3 + 0);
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
                    GameCanvas.state[67 + i * 8 + 1] = GameCanvas.waves[GameCanvas.levelIndex][GameCanvas.state[29] * 3 + 1];
                    GameCanvas.state[67 + i * 8 + 3] = 130;
                    GameCanvas.state[67 + i * 8 + 2] = GameCanvas.waves[GameCanvas.levelIndex][GameCanvas.state[29] * 3 + 1];
                    GameCanvas.state[67 + i * 8 + 7] = (GameCanvas.rng.nextInt() & 0x7fffffff) % 5 + 0;
                    final int n2;
                    // A parameter above 63 adds a beam whose tip is at 130 + state[10] * (p / 90)
                    // using integer division. So 80 puts the tip at 130, and 180 puts it at 130 +
                    // 2 * state[10].
                    if ((n2 = GameCanvas.waves[GameCanvas.levelIndex][GameCanvas.state[29] * 3 + 2]) > 63) {
                        GameCanvas.state[67 + i * 8 + 5] = GameCanvas.state[67 + i * 8 + 3] + GameCanvas.state[10] * (n2 / 90);
                        GameCanvas.state[67 + i * 8 + 6] = GameCanvas.beamFrames[GameCanvas.state[67 + i * 8 + 1]];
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
            // state[10] must be nonzero here.
            if (GameCanvas.state[29] < GameCanvas.state[32] - 1) {
                GameCanvas.state[34] = GameCanvas.waves[GameCanvas.levelIndex][(GameCanvas.state[29] + 1) * 3];
            }
            else {
                if (GameCanvas.state[67 + i * 8 + 6] == -1) {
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
    public static final void drawObjects(final Graphics graphics) {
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
                    if (GameCanvas.state[22] == 1 && GameCanvas.blinkCounter % 2 == 0) {
                        GameCanvas.screenGraphics.setColor(16777215);
                    }
                    else if (GameCanvas.state[22] == 1) {
                        GameCanvas.screenGraphics.setColor(1708900);
                    }
                    else if (GameCanvas.state[67 + i * 8] == 3 && GameCanvas.blinkCounter % 2 == 0) {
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
                    if (GameCanvas.state[22] == 1 && GameCanvas.blinkCounter % 2 == 0) {
                        GameCanvas.sprites[20].drawPart(GameCanvas.screenGraphics, GameCanvas.state[67 + i * 8 + 6] + 5, tipX, tipY, 0, 0, 0);
                    }
                    else if (GameCanvas.state[22] == 1) {
                        GameCanvas.sprites[20].drawPart(GameCanvas.screenGraphics, 48 + GameCanvas.state[67 + i * 8 + 1], tipX, tipY, 0, 0, 0);
                    }
                    else if (GameCanvas.state[67 + i * 8] == 3 && GameCanvas.blinkCounter % 2 == 0) {
                        GameCanvas.sprites[20].drawPart(GameCanvas.screenGraphics, GameCanvas.state[67 + i * 8 + 6] + 5, tipX, tipY, 0, 0, 0);
                    }
                    else {
                        GameCanvas.sprites[20].drawPart(GameCanvas.screenGraphics, GameCanvas.state[67 + i * 8 + 6] + GameCanvas.state[67 + i * 8 + 7], tipX, tipY, 0, 0, 0);
                    }
                }
                GameCanvas.sprites[20].drawFrame(GameCanvas.screenGraphics, 15 + i, x, y, 0, 0, 0);
                GameCanvas.sprites[20].setAnimating(15 + i, GameCanvas.animate);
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
            if ((GameCanvas.rng.nextInt() & 0x7fffffff) % 101 + 0 < 30) {
                int offset;
                // pick a variant different from the last one spawned
                do {
                    // Base 159 draws an offset of 0..5, 165 draws 0..3, and any other base draws
                    // 0..1. A repeat is redrawn, which always ends because each range has at least
                    // two values. For example, variant 1, base 165 and offset 2 give 179.
                    if (base == 159) {
                        offset = (GameCanvas.rng.nextInt() & 0x7fffffff) % 6 + 0;
                    }
                    else if (base == 165) {
                        offset = (GameCanvas.rng.nextInt() & 0x7fffffff) % 4 + 0;
                    }
                    else {
                        offset = (GameCanvas.rng.nextInt() & 0x7fffffff) % 2 + 0;
                    }
                } while (GameCanvas.lastSpawn - 12 * GameCanvas.variant == base + offset);
                GameCanvas.state[52] = base + offset;
                GameCanvas.state[52] += 12 * GameCanvas.variant;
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
    
    public static final void drawIcon(final Graphics graphics, final int n, final int n2) {
        GameCanvas.sprites[21].drawPart(graphics, GameCanvas.state[37], n, n2, 0, 0, 0);
    }
    
    /**
     * Starts track n in slot 6 of sprite 22 and a matching animation in slot 7 of the sprite
     * indexed by state[62]. Tracks 3 and 4 set frame 1 of sprite 23 slot 1, and all others frame
     * 0. Track 0 is replaced by a random 0..2, and tracks 4 and 11 are shifted by variant.
     */
    public static final void playMusicFor(int n) {
        if (n != 3 && n != 4) {
            GameCanvas.sprites[23].play(1, 0, true);
        }
        else {
            GameCanvas.sprites[23].play(1, 1, true);
        }
        if (n == 0 || n == 0) {
            n = 0 + ((GameCanvas.rng.nextInt() & 0x7fffffff) % 3 + 0);
        }
        GameCanvas.sprites[22].play(6, n + ((n != 4 && n != 11) ? 0 : GameCanvas.variant), false);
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
     * Points levelData at the level chosen by levelIndex and copies the first four signed bytes of
     * its first row into state[1..4]. It then resets the wave count state[32].
     */
    public static final void loadLevel() {
        GameCanvas.levelData = GameCanvas.levels[0 + GameCanvas.levelIndex];
        GameCanvas.state[1] = GameCanvas.levelData[0][0];
        GameCanvas.state[2] = GameCanvas.levelData[0][1];
        GameCanvas.state[3] = GameCanvas.levelData[0][2];
        GameCanvas.state[4] = GameCanvas.levelData[0][3];
        // Subtraction binds before the shift, so state[1] of 10 and state[3] of 20 give (240 -
        // 200) >> 1 = 20.
        GameCanvas.state[31] = (240 - GameCanvas.state[1] * GameCanvas.state[3] >> 1);
        GameCanvas.state[32] = 0;
    }
}
