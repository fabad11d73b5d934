/*
 * Game-wide state lives in static fields and the shared int array state, and paint2 drives each
 * frame. It reads keys, then dispatches the command at the head of an 8-slot ring queue to a
 * GameLoop handler with category 0, 1, 2 or 3. To switch screens, callers use enqueueCommand and
 * then hasPendingCommands. That sets dragging, so the next painted frame dispatches category 3 to
 * the outgoing command, advances the head, and dispatches category 0 once to the new one. The
 * other helpers resolve attacks, run a timed press minigame, draw HUD bars and level tiles, keep a
 * stack inside state, track level progress, load texts, pause and resume, and decay screen shake.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Every use below masks nextInt() with 2147483647 to clear the sign bit, so the following
     * modulo is never negative.
     */
    public static Random random = new Random();
    public static long frameTime;

    public static int timeLimit = 22000;
    static boolean paused2;

    public static Image image;

    public static short[] lineSegments;

    public static int[] palette;

    public static short[][] shortTable;

    public static int[] values;

    public static byte[] flags3;

    public static int mode2;

    public static int[] counterValues;

    public static final int[] charWidths;

    public static final int[] cursorOffsets;

    public static final int[] bitMasks;

    public static boolean clickable;

    public static boolean gameOver;

    public static FrameTable[] sprites;

    public static String[] labels;

    public static int menuIndex;

    public static boolean gameOver3;

    public static byte difficulty;

    public static int lapCount;

    public static int coins2;

    public static String playerName;

    public static String statusText;

    public static int cursor;

    public static boolean levelDone;

    public static boolean keyHeld;

    public static int initStep;

    public static final int[] levelTargets;

    public static int combo;

    public static byte defaultLevel;

    public static int levelTimer;

    public static int energy;

    public static int[] levelSpeeds;

    public static int[] slotPosY;

    public static byte[] laneBytes;

    public static byte[] terrain;

    public static int cameraY;

    public static boolean cameraLocked;

    public static int[] cursorFrames;

    public static int alternate;

    public static int cursorX;

    public static int battleStateA;
    public static int battleStateB;

    public static int[] menuActions;
    public static int[] menuItemTypes;

    public static String[] labels2;
    public static int menuCursor;
    public static int menuItemCount;
    public static int lives;
    public static int coins;
    public static int menuLastSelectable;
    public static int frameCounter;
    public static int heldKeys;
    public static int loadCount;

    public static int previousScreen;
    public static int currentScreen;

    public static boolean hasDoubleJump;
    public static int activeSlot;

    public static int gameType;
    public static boolean needsMenuRedraw;
    public static boolean showingOptions;
    public static boolean downHeld;
    public static boolean fireHeld;
    public static boolean animating;
    public static int currentPlayer;

    public static int lastPlayer;
    public static int lastTrack;
    public static byte shopTab;
    public static byte[] bytesB;
    public static long lastInputTime;
    public static long lastFrameNanos;
    public static Graphics screenGraphics;
    /**
     * Bit value 2 is set while paused and makes paint2 return before any dispatch. Bit value 1
     * gates the category 2 and 3 dispatches in paint2.
     */
    public static int flags2;
    public static long frameStart;
    public static long elapsedNanos;
    public static long idleNanos;
    public static boolean frameReady;
    public static int frameCounter2;
    /**
     * Head index of commandQueue, always kept in 0..7 by masking with 7; commandQueue[currentMenu]
     * is the command whose handlers run each frame.
     */
    public static int currentMenu;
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
    public static int[] commandQueue;
    public static int dialogLine;
    public static int keyState;
    public static int dialogSpeed;

    public static int heldKeys2;

    public static boolean redrawPending;

    public static boolean loadRequested;

    public static boolean quitRequested;

    /**
     * Shared numeric state addressed by fixed slot numbers; from slot 4 upward it also holds the
     * stack managed by pushState and popState, with its depth in slot 3.
     */
    public static int[] state;

    public static boolean[] flagTable;
    public static int coinTotal;

    public static int coinTimer;
    /**
     * True while paused; pauseGame and resumeGame each return at once if it already has the wanted
     * value, so repeated calls do nothing.
     */
    public static boolean coinFlash;
    String frameStatus = "";
    public static int shakeX;
    public static int shakeY;
    public static int fontSize;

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

        sprites[2].variant = 0;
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
    public static final int toSlotIndex(int slot) {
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
        sprites[1].variant = 1;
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
            if (combo <= 5 && energy >= levelTargets[combo]) {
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
        sprites[19].variant = 2;
        sprites[19].drawFrame(g,6,142,34,0,0,0);
        sprites[17].variant = 1;
        sprites[17].drawFrame(g,6,142,34,0,0,0);
        for (int i = 0; i <= 5; ++i) {
            if ((bytesB[i] == -2 ? 1 : 0) == 1) {
                sprites[12].drawFrame(g,7 + i,142,34,0,0,0);
            } else {
                sprites[17].variant = 0;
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
                sprites[19].variant = frameCounter2 / 3 % 2 == 0 ? 1 : 0;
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
                openStream("/TEXTS");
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
                openStream("/TEXTS1");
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
                openStream("/TEXTS2");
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
            if (battleStateA != 2 && battleStateB != 2) {
                if (currentScreen == 17) {
                    if (showingOptions || downHeld || fireHeld) {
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
                if (battleStateA != 2 && battleStateB != 2) {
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

}
