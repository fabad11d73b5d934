/*
 * Runs the per-frame game logic for a paddle-and-ball style level, with all of the live game state
 * kept in static fields and in the shared int array state. loadLevelLayout reads a level grid from
 * animData and fills an entity table inside state through spawnEntity. After that, updateGameState
 * steps the player's state machine in state[19] from the key bits in keyState and heldKeys2, and
 * updateEntities animates and moves the spawned entities. Every routine drives animations through
 * sprites[55], sprites[61] and sprites[63]. Bit flags share the word state[46], and the hasFlag,
 * setFlag and clearFlag helpers read and write it.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Shared generator: spawnEntity uses it for direction coin flips, and loadLevelLayout uses it
     * to pick bit positions.
     */
    public static Random random = new Random();
    public static int timeLimit = 22000;
    public static Image image;
    public static Graphics bufferGraphics;
    /**
     * Read in records of five ints, one record per value of cell%10, where the fifth int holds the
     * open/closed override that isCellOpen tests.
     */
    public static int[]   cellData;
    public static byte[]  flags3;
    public static int     mode2;
    public static FrameTable[] sprites;
    public static byte[][][]   animData;
    public static boolean fastMode;
    public static boolean gameOver2;
    public static boolean paused;
    public static int  comboCount;
    public static boolean levelDone;
    public static boolean keyHeld;
    public static int  initStep;
    public static boolean ballKicked;
    public static int  ammo;
    public static int  bulletCount;
    public static byte levelIndex;
    public static int  activeSlot;
    public static int  goalCount;
    public static int  ballOffset;
    public static int  holdTimer;
    public static boolean cameraFollow;
    public static boolean finalPhase;
    public static boolean celebrating;
    /**
     * Frame counter for case 5 of updateGameState; zero means the countdown has not been started
     * yet.
     */
    static int countdown;

    /**
     * Tested for the launch input in updateGameState and the kick inputs in updateKickState, while
     * heldKeys2 drives continuous movement.
     */
    public static int keyState;
    public static int heldKeys2;

    /**
     * Shared game state addressed by fixed indexes; from index 76 it holds an entity table of
     * parallel columns, each 47 entries wide, so slot s of column k lives at 76+k*47+s.
     */
    public static int[] state;

    /**
     * Squares and sums in int, widens the sum to long and hands it to sqrtLong; for example, (3,
     * 4) passes 25.
     */
    public static final int vectorLength(int x, int y) {
        return sqrtLong(((long)(x*x+y*y)));
    }

    /**
     * The fifth int of the cell's record decides: negative means closed, positive means open, and
     * zero defers to hitsPlayer, which is told whether the record's first int is zero.
     */
    public static final boolean isCellOpen(int cell) {
        if(GameCanvas.cellData[cell%10*5+4] < 0)
            return false;
        if(GameCanvas.cellData[cell%10*5+4] > 0)
            return true;
        return hitsPlayer(cell, GameCanvas.cellData[cell%10*5+0] == 0);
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
    public static final void updateKickState() {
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
    public static final int perspectiveOffset(int scale, int offset) {
        int step = scale/1;
        int product = offset*step;
        int lineStep = (1-step)*320/2;
        int center = state[18]+160;
        int left = center-step*320/2;
        int result = 160+(left+(product-(left-lineStep)%product)-center)/step;
        return result-offset;
    }

    /**
     * Stores x and y in state[12] and state[13] and refreshes state[15] to state[17] as those
     * values shifted right by 8; for example x=2560 gives state[15]=10. state[14] is rebuilt from
     * the earlier state[17].
     */
    public static final void packXY(int x, int y, int z) {
        state[12] = x;
        state[13] = y;
        state[14] = state[17]<<8;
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
        state[17] = state[17];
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
                    spawnEntity((int)(value-1)+2,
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
                int n = 0;
                int n2 = 0;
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
                } else if((GameCanvas.heldKeys2&0x8010) != 0) {
                    // Left and right keep the span's left edge state[26] within 42..218 and move
                    // it by the current speed state[22].
                    state[26] -= state[22];
                    if(state[26] < 42)
                        state[26] = 42;
                    if(GameCanvas.sprites[61].getFrame(0) != 1)
                        GameCanvas.sprites[61].play(0, 1, true);
                } else if((GameCanvas.heldKeys2&0x10040) != 0) {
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
                if((GameCanvas.heldKeys2&0x8010) != 0 || (GameCanvas.heldKeys2&0x10040) != 0) {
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
            if((GameCanvas.heldKeys2&0x8010) != 0) {
                state[19] = 1;
                state[22] = state[23];
                GameCanvas.sprites[61].play(0, 7, true);
                break;
            }
            if((GameCanvas.heldKeys2&0x10040) != 0) {
                state[19] = 1;
                state[22] = state[23];
                GameCanvas.sprites[61].play(0, 8, true);
            }
        break;
        case 1:
            if((GameCanvas.heldKeys2&0x8010) != 0) {
                state[26] -= state[22];
                if(state[26] < 42)
                    state[26] = 42;
                if(GameCanvas.sprites[61].getFrame(0) != 7)
                    GameCanvas.sprites[61].play(0, 7, true);
            } else if ((GameCanvas.heldKeys2&0x10040) != 0) {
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
                int n = 0;
                int animId;
                if(state[1] == 0)
                    animId = 0;
                else
                    animId = GameCanvas.sprites[61].getFrame(0) == 8 ? 13 : 14;
                System.out.println(new StringBuffer().append("Cur anim = ").append(sprites[61].getFrame(0)).toString());
                GameCanvas.sprites[61].play(0, animId, true);
            }
            setEntitySlot(0, 0, state[26], state[27], state[26]+60, state[27]);

            if((GameCanvas.heldKeys2&0x8010) != 0 || (GameCanvas.heldKeys2&0x10040) != 0) {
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
            if((GameCanvas.heldKeys2&0x8010) != 0) {
                state[19] = 1;
                state[22] = state[23];
                GameCanvas.sprites[61].play(0, 7, true);
                break;
            }
            if((GameCanvas.heldKeys2&0x10040) != 0) {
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
            sprites[61].frameSlot = activeSlot;
        } else {
            switch(state[28]) {
            case 2:
            case 3:
                // With state[28] at 2 or 3 the sprite slot alternates every three values of
                // state[72], between slot 6 and activeSlot.
                if(state[72]%6 < 3) {
                    sprites[61].frameSlot = 6;
                } else {
                    sprites[61].frameSlot = activeSlot;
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

}
