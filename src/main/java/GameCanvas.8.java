/*
 * Builds the entity slots for a level and runs the per-frame reaction of one slot to the hero.
 * loadLevel2 fills slots 3 and up, either from spawnObstacle in mode 2 or from level byte rows. It
 * then sets the fixed slots 0–2 and leaves the slot count in intTableB[25]. selectAnimation gives
 * each loaded slot a starting animation on sprites[53] channel 5 + slot, and updateEntity's
 * branches test those animations. updateEntity(i) dispatches on the slot's type, writes shared
 * globals in intTableB, then moves the slot by its speeds; since all state is static, loadLevel2
 * must run first.
 */
import javax.microedition.lcdui.Canvas;

// Entity slot i keeps its values in intTableB at 50 + i + k * 50:
// k = 0 state, 1 type, 2 x speed, 3 y speed, 4 x, 5 y.
public final class GameCanvas extends Canvas implements Runnable {

    public static int timeLimit = 22000;

    public static byte[][] byteTableA;
    public static int[] byteTableB;

    /**
     * Channel 0 of index 48 animates the hero, and channel 5 + slot of index 53 animates each
     * slot; index 54 is also set in loadLevel2.
     */
    public static FrameTable[] sprites;

    public static byte[][] byteTableC;
    public static byte[][] byteTableD;

    public static String[] texts;

    // Level data, indexed from 9 + currentLevel.
    public static byte[][][] byteTableF;

    /**
     * Value 2 fills slots from spawnObstacle and respawns retired slots; value 1 makes types 13
     * and 14 start in state 3.
     */
    public static int currentMode;

    public static int[] intTableA;

    public static byte currentLevel;

    /**
     * Indices below 50 are shared globals: 25 is the slot count, 24 counts slots that reached
     * state 3, and 6 is the value most update branches compare and switch.
     */
    public static int[] intTableB;

    /**
     * Leaves intTableB[25] one past the last used slot: level slots start at 3 and the final += 3
     * covers slots 0–2, so loops over j < intTableB[25] visit every slot. A level row 0 of length
     * 10 gives six entities in slots 3..8 and a count of 9.
     */
    public static final void loadLevel2() {

        // Mode 2 ignores the level rows: it fixes globals 38–46 and fills slots 3 through 49 with
        // spawnObstacle.
        if (currentMode == 2) {
            intTableB[38] = -1;
            intTableB[39] = -1;
            intTableB[40] = 800;
            intTableB[41] = 20;
            intTableB[42] = 30;
            intTableB[43] = 0;
            intTableB[44] = 0;
            // Masking with 0xFF reads the byte as 0–255, so large values do not turn negative
            // before the multiply by 10.
            intTableB[46] = (byteTableC[5][30] & 0xFF) * 10;

            intTableB[25] = 47;
            for (int k = 0; k < intTableB[25]; k++) {
                spawnObstacle(k + 3);
                // Each spawned slot's x (offset 200) is pushed 5000 further right, and
                // intTableB[40] receives the same shift after the loop.
                intTableB[50 + k + 3 + 200] += 5000;
            }
            intTableB[40] += 5000;

        } else {
            // The first four bytes of each level row are skipped; entity j reads column j + 4 of
            // rows 0, 1 and 2 and is stored in slot j + 3.
            intTableB[25] = byteTableF[9 + currentLevel][0].length - 4;

            // x is cumulative: each entity sits its row-1 byte times 10 to the right of the
            // previous one, starting from 5000, so gaps 10 and 20 place the first two at 5100 and
            // 5300.
            int score = 5000;
            for (int j = 0; j < intTableB[25]; j++) {
                score += byteTableF[9 + currentLevel][1][j + 4] * 10;

                // In mode 1, types 13 and 14 start in state 3 and are counted at index 24 at once,
                // the same counter the update code increments when a slot reaches state 3.
                if (currentMode == 1 && (byteTableF[9 + currentLevel][0][j + 4] == 13
                        || byteTableF[9 + currentLevel][0][j + 4] == 14)) {
                    intTableB[50 + j + 3 + 0] = 3;
                    intTableB[24]++;
                } else {
                    intTableB[50 + j + 3 + 0] = 0;
                }

                intTableB[50 + j + 3 + 50] = byteTableF[9 + currentLevel][0][j + 4];
                intTableB[50 + j + 3 + 200] = score;
                // y is 180 minus the row-2 byte, so a byte of 30 places the entity at 150; 180 is
                // the height updateEntity snaps falling slots back to.
                intTableB[50 + j + 3 + 250] = 180 - byteTableF[9 + currentLevel][2][j + 4];
                selectAnimation(intTableB[50 + j + 3 + 50], j + 3);
            }
            // Stores the negated x of the last level entity, or -5000 if the level has none.
            intTableB[37] = -score;
        }

        // Position hero at left edge, ground level
        intTableB[50] = 2;
        // Together with the line above, slot 0 gets state 2, type 2, x 180 and y 43 (offsets 0,
        // 50, 200 and 250 of slot 0).
        intTableB[100] = 2;
        intTableB[250] = 180;
        intTableB[300] = 43;
        intTableB[8] = 0;
        setPosition(-100, 180);
        // Index 6 = 5 with index 19 = 0 is the same pair a type 2 or 11 contact writes, so the
        // level starts as if that contact were with slot 0.
        intTableB[6] = 5;
        intTableB[19] = 0;
        sprites[48].setAnimation(0, 4, true);

        sprites[48].setAnimation(5, 20, false);
        // Slots 1 and 2 are type 11 in state 1 at x -300, at heights 180 and 100, with zero x
        // speed; their animations go on sprites[48] channels 5 and 6 rather than through
        // selectAnimation.
        intTableB[51] = 1;
        intTableB[101] = 11;
        intTableB[151] = 0;
        intTableB[251] = -300;
        intTableB[301] = 180;

        sprites[48].setAnimation(6, 21, true);
        intTableB[52] = 1;
        intTableB[102] = 11;
        intTableB[152] = 0;
        intTableB[252] = -300;
        intTableB[302] = 100;

        sprites[54].setAnimation(7, 0, true);

        // The count now includes the three fixed slots.
        intTableB[25] += 3;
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
        // Despite its name, this is the type value at offset 50.
        int spriteId = intTableB[50 + i + 50];
        switch (spriteId) {

        case 0:
        case 12:
            // Once index 6 is 4, further contacts with type 0 or 12 do nothing here.
            if (collidesWithObstacle(i) && intTableB[6] != 4) {
                intTableB[50 + i + 0] = 2;
                intTableB[9] = 0;
                intTableB[6] = 4;
                sprites[48].setAnimation(0, 14, false);
                if (spriteId == 12) {
                    sprites[53].setAnimation(5 + i, 2, true);
                }
                startPlayer(4);

                // Index 19 > 0 excludes slot 0. For an active type 4 slot, the speed becomes
                // (intTableB[5] + 768) >> 8, exactly 3 more than intTableB[5] >> 8. Its offset-300
                // limit becomes 20 plus a multiple of 33: x - intTableB[4] = 100 gives (80 / 33 +
                // 1) * 33 = 99, a limit of 119, past which the type 4 branch clamps the speed
                // back.
                if (intTableB[19] > 0 && intTableB[50 + intTableB[19] + 0] == 1
                        && intTableB[50 + intTableB[19] + 50] == 4) {
                    int spare = 0;
                    intTableB[50 + intTableB[19] + 100] = intTableB[5] + 768 >> 8;
                    intTableB[50 + intTableB[19] + 300] =
                            20 + ((intTableB[50 + intTableB[19] + 200] - intTableB[4] - 20) / 33 + 1) * 33;
                }
            }
            break;

        case 1:
            // Moves the hero to this slot's x and y, clears indices 8 and 9, and sets index 6 to
            // 3, the value the type 4 branch treats as a release.
            if (collidesWithObstacle(i)) {
                intTableB[50 + i + 0] = 2;
                intTableB[6] = 3;
                intTableB[8] = 0;
                intTableB[9] = 0;
                setPosition(intTableB[50 + i + 200], intTableB[50 + i + 250]);
                sprites[48].setAnimation(0, 13, false);
                startPlayer(8);
            }
            break;
        case 2:
        case 11:
            // Types 2 and 11 differ only in the slot animation they switch to (5 or 15); index 22
            // is set to 50.
            if (collidesWithObstacle(i)) {
                intTableB[50 + i + 0] = 2;
                intTableB[8] = 0;
                setPosition(intTableB[50 + i + 200], intTableB[50 + i + 250]);
                intTableB[6] = 5;
                intTableB[19] = i;
                intTableB[22] = 50;
                sprites[48].setAnimation(0, 4, true);
                if (spriteId == 2) {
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
                    if (intTableB[6] == 7) {
                        intTableB[50 + i + 100] = 0;
                        sprites[48].setAnimation(0, 6, false);
                        intTableB[8] = 0;
                        sprites[53].setAnimation(5 + i, 21, false);
                        startPlayer(14);
                    } else {
                        intTableB[8] = 0;
                        intTableB[19] = i;
                        intTableB[6] = 8;
                        intTableB[50 + i + 100] = 0;
                        intTableB[50 + i + 200] = intTableB[12];
                        intTableB[50 + i + 350] = 1;
                        intTableB[50 + i + 0] = 2;
                        sprites[48].setAnimation(0, 8, false);
                        sprites[53].setAnimation(5 + i, 22, false);
                        startPlayer(8);
                    }
                } else {
                    // Compares with slot i - 1 whatever its type: if this slot is 1 to 39 units
                    // ahead of it, animation 20 starts. This branch sets no y speed itself.
                    if (i > 0 && intTableB[50 + i + 200] - intTableB[50 + i - 1 + 200] > 0
                            && intTableB[50 + i + 200] - intTableB[50 + i - 1 + 200] < 40) {
                        sprites[53].setAnimation(5 + i, 20, false);
                    }
                }
            } else if (sprites[53].getAnimation(5 + i) == 21) {
                // Once 21 has finished and the slot still moves, it is retired when its x is more
                // than intTableB[31] + 250 past intTableB[4]: position and speeds are zeroed,
                // state 3 is set and counted, and mode 2 respawns it.
                if (sprites[53].isAnimationDone(5 + i) && intTableB[50 + i + 100] != 0) {
                    if (intTableB[50 + i + 200] > intTableB[4] + intTableB[31] + 250) {
                        intTableB[50 + i + 200] = intTableB[50 + i + 250] = 0;
                        intTableB[50 + i + 100] = intTableB[50 + i + 150] = 0;
                        intTableB[50 + i + 0] = 3;
                        intTableB[24]++;
                        if (currentMode == 2) {
                            spawnObstacle(i);
                        }
                    }
                }
            } else if (sprites[53].getAnimation(5 + i) == 20) {
                // Tests the y this call's move would give; past 180 the slot is snapped to 180 and
                // returns to 18.
                if (intTableB[50 + i + 250] + intTableB[50 + i + 150] > 180) {
                    intTableB[50 + i + 150] = 0;
                    intTableB[50 + i + 250] = 180;
                    sprites[53].setAnimation(5 + i, 18, true);
                }
            }
            break;

        case 4:
            // Runs before the animation checks: once past its offset-300 limit relative to
            // intTableB[4], the slot's speed is clamped down to intTableB[5] >> 8.
            if (intTableB[50 + i + 100] > intTableB[5] >> 8
                    && intTableB[50 + i + 200] - intTableB[4] > intTableB[50 + i + 300]) {
                intTableB[50 + i + 100] = intTableB[5] >> 8;
            }
            if (sprites[53].getAnimation(5 + i) == 7) {
                // x - intTableB[12] < 80 also holds when the slot is already behind intTableB[12].
                if (intTableB[50 + i + 200] - intTableB[12] < 80) {
                    sprites[53].setAnimation(5 + i, 8, false);
                    startPlayer(14);
                }
            } else if (sprites[53].getAnimation(5 + i) == 8) {
                // When x falls behind intTableB[4] + 20, the slot is pinned there with speed
                // intTableB[5] >> 8 and intTableB[8] gets intTableB[5] + 768. Index 22 restarts at
                // 0 as the landing count for animation 11.
                if (intTableB[50 + i + 200] < intTableB[4] + 20) {
                    intTableB[22] = 0;
                    intTableB[19] = i;
                    intTableB[8] = intTableB[5] + 768;
                    intTableB[18] = 1;
                    intTableB[17] = 120;
                    intTableB[3] = 1;
                    intTableB[50 + i + 200] = intTableB[4] + 20;
                    intTableB[50 + i + 100] = intTableB[5] >> 8;
                    sprites[53].setAnimation(5 + i, 10, true);

                }
            } else if (sprites[53].getAnimation(5 + i) == 10) {

                // Index 6 at 3, set by a type 1 contact, releases the slot back to animation 7
                // with zero speed.
                if (intTableB[6] == 3) {
                    intTableB[19] = -1;
                    intTableB[50 + i + 0] = 2;
                    intTableB[50 + i + 100] = 0;
                    sprites[53].setAnimation(5 + i, 7, true);

                } else {
                    // Any state 1 or 2 slot 1 to 39 units ahead starts a hop with y speed -32 and
                    // animation 11. The loop stops at the first match, and the capture test below
                    // still runs in the same call.
                    for (int j = 0; j < intTableB[25]; j++) {
                        if ((intTableB[50 + j + 0] == 1 || intTableB[50 + j + 0] == 2)
                                && intTableB[50 + j + 200] - intTableB[50 + i + 200] > 0
                                && intTableB[50 + j + 200] - intTableB[50 + i + 200] < 40) {
                            intTableB[50 + i + 150] = -32;
                            sprites[53].setAnimation(5 + i, 11, false);
                            break;
                        }
                    }
                    // Uses the next x (x plus speed), so capture happens on the frame the slot
                    // would reach intTableB[12], and only while index 6 is 1.
                    if (intTableB[50 + i + 200] + intTableB[50 + i + 100] >= intTableB[12]) {
                        if (intTableB[6] == 1) {
                            intTableB[8] = 0;
                            intTableB[19] = i;
                            intTableB[6] = 6;
                            intTableB[50 + i + 100] = 0;
                            intTableB[50 + i + 150] = 0;
                            intTableB[50 + i + 200] = intTableB[12];
                            intTableB[50 + i + 350] = 1;
                            intTableB[50 + i + 0] = 2;
                            intTableB[16] = 80;
                            intTableB[3] = 0;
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
                intTableB[50 + i + 150] += 8;
                if (intTableB[50 + i + 250] + intTableB[50 + i + 150] > 180) {
                    intTableB[22]++;
                    intTableB[50 + i + 150] = 0;
                    intTableB[50 + i + 250] = 180;
                    // After six landings the slot lets go: index 19 becomes -1, intTableB[8]
                    // becomes intTableB[5] - 768, and the slot stops in animation 7. Fewer
                    // landings send it back to 10 to wait for the next slot ahead.
                    if (intTableB[22] >= 6) {
                        intTableB[19] = -1;
                        intTableB[8] = intTableB[5] - 768;
                        intTableB[18] = 2;
                        intTableB[17] = 80;
                        intTableB[50 + i + 0] = 2;
                        intTableB[50 + i + 100] = 0;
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
                intTableB[50 + i + 0] = 3;
                intTableB[24]++;
                if (currentMode == 2) {
                    spawnObstacle(i);
                }
                if (intTableB[7] <= 5) {
                    intTableB[7]++;
                }
                startPlayer(8);
            }
            break;

        case 6:
            if (collidesWithObstacle(i)) {
                intTableB[50 + i + 0] = 3;
                intTableB[24]++;
                if (currentMode == 2) {
                    spawnObstacle(i);
                }
                // Raises index 7 straight to 5, never lowering a larger value.
                if (intTableB[7] < 5) {
                    intTableB[7] = 5;
                }
                startPlayer(8);
            }
            break;

        case 7:
            // frameBoxes holds four values per frame; entry 0 serves as the left offset from the
            // slot's x and entry 2 as the width, giving the span x + box[0] to x + box[0] +
            // box[2].
            if (sprites[53].getAnimation(5 + i) == 25) {
                int frameIndex = sprites[53].getFrame(5 + i);
                // While index 6 is 11 on this slot, the hold ends once intTableB[12] passes the
                // span's right edge.
                if (intTableB[6] == 11 && intTableB[19] == i) {
                    if (intTableB[12] > sprites[53].frameBoxes[frameIndex * 4 + 2] + sprites[53].frameBoxes[frameIndex * 4 + 0]
                            + intTableB[50 + i + 200]) {
                        intTableB[6] = 4;
                        sprites[48].setAnimation(0, 14, false);
                        intTableB[19] = -1;
                    }
                } else if (intTableB[11] < 148 && intTableB[13] >= 148
                        && intTableB[12] >= sprites[53].frameBoxes[frameIndex * 4 + 0] + intTableB[50 + i + 200]
                        && intTableB[12] <= sprites[53].frameBoxes[frameIndex * 4 + 2] + sprites[53].frameBoxes[frameIndex * 4 + 0]
                                + intTableB[50 + i + 200]) {
                    intTableB[19] = i;
                    intTableB[9] = 0;
                    intTableB[6] = 11;
                    setPosition(intTableB[12], 148);
                    sprites[48].setAnimation(0, 0, true);
                }
                // Runs after the landing test, so a landing in this call sets index 6 to 11 and
                // skips it. The span is widened by 38 to the left, and every type 7 slot from 3 up
                // gets x speed -(intTableB[8] >> 8) and offset 350 set to 1.
                if (intTableB[6] != 11 && intTableB[6] != 13
                        && intTableB[13] >= 148
                        && intTableB[12] >= sprites[53].frameBoxes[frameIndex * 4 + 0] + intTableB[50 + i + 200] - 38
                        && intTableB[12] <= sprites[53].frameBoxes[frameIndex * 4 + 2] + sprites[53].frameBoxes[frameIndex * 4 + 0]
                                + intTableB[50 + i + 200]) {
                    for (int j = 3; j < intTableB[25]; j++) {
                        if (intTableB[50 + j + 50] == 7) {
                            intTableB[50 + j + 100] = -(intTableB[8] >> 8);
                            intTableB[50 + j + 350] = 1;
                        }
                    }
                    intTableB[8] = 0;
                    intTableB[9] = 0;
                    intTableB[6] = 13;
                    sprites[48].setAnimation(0, 18, false);
                    startPlayer(4);
                }
            }
            break;

        case 8:
            // Captures like type 3, but also moves the hero to this slot's y and sets index 6 to
            // 6.
            if (collidesWithObstacle(i)) {
                intTableB[8] = 0;
                intTableB[9] = 0;
                setPosition(intTableB[12], intTableB[50 + i + 250]);
                intTableB[19] = i;
                intTableB[6] = 6;
                intTableB[50 + i + 100] = 0;
                intTableB[50 + i + 200] = intTableB[12];
                intTableB[50 + i + 350] = 1;
                intTableB[50 + i + 0] = 2;
                sprites[48].setAnimation(0, 10, false);
                sprites[53].setAnimation(5 + i, 36, false);
                startPlayer(14);
            }
            break;

        case 9:
            // Same effect as a type 0 contact on index 6 and the hero's animation, but with no
            // guard against repeats and no startPlayer call.
            if (collidesWithObstacle(i)) {
                intTableB[9] = 0;
                intTableB[19] = i;
                intTableB[6] = 4;
                intTableB[50 + i + 0] = 2;
                sprites[48].setAnimation(0, 14, false);
            }
            break;

        case 10:
            // Contact is only tested once animation 37 has given way to 38, which starts when the
            // slot is less than 50 ahead of intTableB[12].
            if (sprites[53].getAnimation(5 + i) == 37) {
                if (intTableB[50 + i + 200] - intTableB[12] < 50) {
                    sprites[53].setAnimation(5 + i, 38, false);
                }
            } else {
                if (collidesWithObstacle(i)) {
                    // -4096 is -16 after the >> 8 applied when index 8 feeds slot speeds.
                    intTableB[8] = -4096;
                    intTableB[9] = 0;
                    intTableB[6] = 10;
                    setPosition(intTableB[12], intTableB[50 + i + 250]);
                    intTableB[50 + i + 0] = 2;
                    sprites[48].setAnimation(0, 17, false);
                    startPlayer(4);
                }
            }
            break;

        case 15:
            if (collidesWithObstacle(i)) {
                intTableB[9] = 0;
                intTableB[19] = i;
                intTableB[6] = 4;
                intTableB[50 + i + 0] = 2;
                sprites[48].setAnimation(0, 14, false);
            } else {
                // Starts moving once intTableB[12] is more than 50 past it, and only while its x
                // speed is 0, so this fires once unless intTableB[35] is 0.
                if (intTableB[12] - intTableB[50 + i + 200] > 50) {
                    if (intTableB[50 + i + 100] == 0) {
                        intTableB[50 + i + 100] = intTableB[35];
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
                intTableB[19] = i;
                intTableB[50 + i + 0] = 4;
                intTableB[29] = 10;
                intTableB[28] = 10;
                intTableB[6] = 9;
                intTableB[22] = 0;
            }
            break;
        default:
            break;
        }

        // Runs for every type, including the default and branches that did nothing; slots whose
        // speeds are 0 stay where they are.
        intTableB[50 + i + 200] += intTableB[50 + i + 100];
        intTableB[50 + i + 250] += intTableB[50 + i + 150];
    }

}
