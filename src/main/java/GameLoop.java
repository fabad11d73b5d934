/*
 * Runs every screen and mini-game of the program as static handlers that
 * GameCanvas.dispatchCommand calls with a frame category. On category 0 each handler stores a
 * number in GameCanvas.pendingCommand (the same number the go() calls here use to reach it),
 * builds its menu or resets the part of GameCanvas.state its game uses, and reads the level's
 * values from levelData. Category 1 first updates (input, game rules, end checks) and then draws,
 * while category 8 adds a finished level's score to the tour's energy. Handlers pass control only
 * by queuing commands through go or enqueueCommand. They share this class's flags (started,
 * loaded, newTour, finalDuel and one end flag per game) and GameCanvas's statics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The screen and game handlers that GameCanvas.dispatchCommand calls with a frame category: 0 on
 * entry, 1 every frame, 2 every frame after 1, 3 on leaving, 8 when a level's result is final.
 */
public final class GameLoop {
    // Key groups of GameCanvas.keyToMask: fire, 5 or the left soft key; the right soft key; 8 or
    // down; 2 or up.
    static final int SELECT = 0x41020;
    static final int BACK = 0x2000;
    /**
     * DOWN and UP are also combined with 0x10040 and 0x8010 (the groups BEAT_KEYS uses for right
     * and left) in characterScreen and tourMapScreen, so that right and left step through those
     * lists as well.
     */
    static final int DOWN = 0x20100;
    static final int UP = 0x4004;

    // The one-time start-up of the loading screen has run.
    static boolean started;
    // The splash screen's load has finished, and when the splash began.
    static boolean loaded;
    /**
     * Set to the clock on entry to the splash; category 1 compares it with the clock so the splash
     * lasts at least 2000 ms even when loading is quicker.
     */
    static long splashStart;

    // A new tour was chosen: the character choice leads to the difficulty, not to the map.
    static boolean newTour;
    // The final duel of the tour is being played.
    static boolean finalDuel;

    // Switches to command cmd on the next frame.
    static final void go(int cmd) {
        // Every screen change in this class passes through here; toGameList and toMap queue
        // command 0 (the number loadingScreen records) right before it, so that command sits ahead
        // of the target.
        GameCanvas.enqueueCommand(cmd);
        GameCanvas.hasPendingCommands();
    }

    // Moves the menu cursor with up and down; returns the keys pressed this frame.
    static final int menuKeys() {
        // keyState is read as this frame's presses (helpScreen and the games use heldKeys for keys
        // kept down). DOWN is tested first, so with both pressed the cursor moves down only.
        int keys = GameCanvas.keyState;
        if ((keys & DOWN) != 0) {
            GameCanvas.selectNextItem();
        } else if ((keys & UP) != 0) {
            GameCanvas.selectPreviousItem();
        }
        return keys;
    }

    // The frame part every game shares: the overlay's update; true while the level is played
    // (screens 8 and 9).
    static final boolean playing() {
        // The games put playing() first in their && conditions, so the overlay keeps updating
        // every frame even after the game's own end flag has stopped its rules.
        GameCanvas.updateOverlay();
        return GameCanvas.currentScreen == 8 || GameCanvas.currentScreen == 9;
    }

    // Goes to screen s of the overlay; during the wipe out of a level, the wipe ends there.
    static final void showScreen(int s) {
        GameCanvas.pauseTimer = 0;
        // During screen 12 with bgSlideStep below 20, s goes into wipeTargetScreen and
        // currentScreen stays 12; e.g. showScreen(4) at bgSlideStep 5 leaves the screen at 12 with
        // the target 4. In every case pauseTimer starts again from 0.
        if (GameCanvas.currentScreen == 12 && GameCanvas.bgSlideStep < 20) {
            GameCanvas.wipeTargetScreen = s;
        } else {
            GameCanvas.currentScreen = s;
        }
    }

    // Back to the game list, with the menus loaded again.
    static final void toGameList() {
        GameCanvas.stage = 1;
        GameCanvas.levelLoading = false;
        // currentLevel is put back to levelIndex, as splashScreen also does on entry.
        GameCanvas.currentLevel = GameCanvas.levelIndex;
        // Queued before the 72 that go adds, so the command loadingScreen records comes first in
        // the queue.
        GameCanvas.enqueueCommand(0);
        go(72);
    }

    // In the tour a game's score counts toward the tour level's threshold, at the points per unit
    // of that game's score, in tens, that the tour table levelData[1] gives.
    static final void addTourScore(int score) {
        if (GameCanvas.worldType == 0) {
            // Only the tour (worldType 0) scores. levelSelection runs 5..12, so it indexes the
            // tour table from 0; & 0xFF reads the byte as unsigned. Example: score 120 with table
            // byte 3 adds 120 * 3 * 10 = 3600 to energy.
            GameCanvas.energy += score * (GameCanvas.levelData[1][GameCanvas.levelSelection - 5] & 0xFF) * 10;
        }
    }

    // A tour level was played to its end.
    static final boolean tourPlayed() {
        // False only when all six tour levels are below 1; tourScreen uses this to enable Continue
        // and to decide whether a new tour must be confirmed.
        for (int i = 0; i < 6; i++) {
            if (GameCanvas.tourLevelStates[i] >= 1) {
                return true;
            }
        }
        return false;
    }

    // Back to the tour map, with the menus loaded again.
    static final void toMap() {
        GameCanvas.stage = 1;
        GameCanvas.levelLoading = false;
        GameCanvas.currentLevel = GameCanvas.levelIndex;
        GameCanvas.enqueueCommand(0);
        go(73);
    }

    // After an event of the tour: the next event, the final duel, or back to the map.
    static final void nextEvent() {
        GameCanvas.advanceTourEvent();
        // advanceTourEvent runs first; a levelTimer other than -1 after it starts the event's
        // game, whose command is menuIndex + 5 (5 beat to 12 duel).
        if (GameCanvas.levelTimer != -1) {
            GameCanvas.startLevel(GameCanvas.menuIndex + 5, GameCanvas.defaultLevel);
        } else if (GameCanvas.combo == 5 && GameCanvas.tourLevelStates[5] >= 1) {
            finalDuel = true;
            GameCanvas.startLevel(12, GameCanvas.defaultLevel);
        } else {
            toMap();
        }
    }

    // A menu screen: background, title and the menu of GameCanvas.java's toolkit.
    static final void drawMenuScreen(String title) {
        Graphics g = GameCanvas.screenGraphics;
        // Drawn back to front: background, title, the menu at x 160 from y 110 with 28 px rows,
        // then the soft keys on top.
        GameCanvas.drawBackground(g);
        GameCanvas.drawTitle(g, title);
        GameCanvas.drawMenu(g, GameCanvas.sprites[1], 160, 110, 28);
        GameCanvas.drawSoftKeys(g, false);
    }

    // A menu of Yes (action 0) and No (action 1).
    static final void yesNoMenu() {
        GameCanvas.initMenu(-1, 1, 0);
        // The actions 0 and 1 are exactly what answer() returns for Yes and No.
        GameCanvas.addMenuItem(GameCanvas.labels[36], 0, true);
        GameCanvas.addMenuItem(GameCanvas.labels[37], 1, true);
    }

    // A screen's Yes/No question, No first (where resumeGame also puts the cursor).
    static final void askYesNo(int cmd) {
        // Recording cmd here does what the other handlers do with pendingCommand, so each question
        // screen keeps its own number.
        GameCanvas.pendingCommand = cmd;
        yesNoMenu();
        // Cursor index 1 is the No item added second, so a quick confirm answers No.
        GameCanvas.menuCursor = 1;
        GameCanvas.setSelection(0, 1);
    }

    // The answer to the question this frame: 0 Yes, 1 No or back, -1 none yet.
    static final int answer() {
        int keys = menuKeys();
        if ((keys & SELECT) != 0) {
            // SELECT is tested before BACK: the item's action (0 or 1 from yesNoMenu) is returned,
            // and BACK alone counts as No.
            return GameCanvas.menuActions[GameCanvas.menuCursor];
        }
        return (keys & BACK) != 0 ? 1 : -1;
    }

    // Draws the question, text id, over a panel, with its Yes/No menu.
    static final void drawQuestion(int text) {
        Graphics g = GameCanvas.screenGraphics;
        GameCanvas.drawBackground(g);
        // The panel is drawn before the text and menu so they sit on it; redrawPending is passed
        // through as it stands.
        GameCanvas.drawClippedPanel(g, 15, 180, GameCanvas.redrawPending);
        // Anchor 17 is TOP | HCENTER: the text is centred on x 160 from y 60 and wrapped at 300
        // px. rebreak true recomputes the line breaks every frame.
        GameCanvas.sprites[1].drawWrappedText(g, GameCanvas.labels[text], 160, 60, 300, -1, -1, 17, 0, true);
        GameCanvas.drawMenu(g, GameCanvas.sprites[1], 160, 135, 28);
        GameCanvas.drawSoftKeys(g, false);
    }

    // Yes/No on screen 16 after a lost level.
    static final void retryQuestion() {
        yesNoMenu();
        // Unlike askYesNo, the cursor is not moved, so it stays where initMenu put it.
        GameCanvas.setSelection(0, -1);
        // animating set to true makes every advance(ch, GameCanvas.animating) call leave its
        // channel still, so the level's sprites freeze behind the question until an answer clears
        // it.
        GameCanvas.animating = true;
        // Screen 16 is where hubScreen's category 1 reads the answer.
        showScreen(16);
    }

    public static final void loadingScreen(int category) {
        if (category == 0) {
            // Command 0 is recorded so the queued command 0 of toGameList and toMap comes back
            // here.
            GameCanvas.pendingCommand = 0;
            // The one-time set-up runs only on the first entry; later entries skip straight to
            // setSelection.
            if (!started) {
                started = true;
                // One int array serves every game; each game clears only its own prefix on entry
                // (163, 636, 450, 65, 623, 53 or 74 values), all inside these 1073.
                GameCanvas.state = new int[1073];
                GameCanvas.flagTable = new boolean[2];
                GameCanvas.initArrays();
                GameCanvas.loadFromStore();
                GameCanvas.loadTexts();
            }
            GameCanvas.setSelection(-1, -1);
        } else if (category == 1) {
            boolean done;
            long end = System.currentTimeMillis() + 50;
            // streamRecords runs at least once a frame and then again until it returns true or 50
            // ms have passed, so the frame still gets drawn while loading goes on.
            while (!(done = GameCanvas.streamRecords()) && System.currentTimeMillis() < end) {
            }
            Graphics g = GameCanvas.screenGraphics;
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.setColor(0xFFFFFF);
            g.drawRect(59, 109, 201, 11);
            // The bar's inner width is 198 px: loadPhase 10 of recordCount 40 gives 10 * 198 / 40
            // = 49 px; once done it is drawn full.
            g.fillRect(61, 111, done ? 198 : GameCanvas.loadPhase * 198 / GameCanvas.recordCount, 8);
            if (done) {
                // loadPlayers runs on the first frame that streaming reports done, before
                // hasPendingCommands.
                GameCanvas.loadPlayers();
                GameCanvas.hasPendingCommands();
            }
        }
    }

    public static final void splashScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 1;
            GameCanvas.stage = 1;
            GameCanvas.fastMode = false;
            // Like toGameList and toMap, the current level is reset from levelIndex.
            GameCanvas.currentLevel = GameCanvas.levelIndex;
            splashStart = System.currentTimeMillis();
            // Cleared so this entry streams again until streamRecords reports the end.
            loaded = false;
        } else if (category == 1) {
            if (!loaded) {
                // Once loaded is true, streamRecords is not called again on this screen.
                loaded = GameCanvas.streamRecords();
            }
            Graphics g = GameCanvas.screenGraphics;
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            // Sprite 73 is drawn only once it is loaded, so the first frames of the splash may be
            // plain black.
            if (GameCanvas.sprites[73] != null) {
                GameCanvas.sprites[73].drawFrame(g, 0, 160, 106, 0, 0, 0);
            }
            // Both conditions are needed: e.g. a load finishing after 3000 ms leaves at 3000 ms,
            // and one finishing after 500 ms waits until 2000 ms.
            if (loaded && System.currentTimeMillis() - splashStart >= 2000) {
                GameCanvas.loadPlayers();
                // With showTitle the title screen (52) comes next, otherwise the main menu (2).
                go(GameData.showTitle ? 52 : 2);
            }
        }
    }

    public static final void mainMenuScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 2;
            GameCanvas.initMenu(-1, 1, 0);
            // Each item's action is the command it opens: 83 modes, 57 options, 3 help, 58
            // ranking, 54 about and 55 the exit question; category 1 passes the action straight to
            // go.
            GameCanvas.addMenuItem(GameCanvas.labels[1], 83, true);
            GameCanvas.addMenuItem(GameCanvas.labels[12], 57, true);
            GameCanvas.addMenuItem(GameCanvas.labels[14], 3, true);
            GameCanvas.addMenuItem(GameCanvas.labels[2], 58, true);
            GameCanvas.addMenuItem(GameCanvas.labels[3], 54, true);
            GameCanvas.addMenuItem(GameCanvas.labels[16], 55, true);
            GameCanvas.setSelection(0, 1);
            // Music 0 with -1, the same call optionsScreen makes when sound is switched back on.
            GameCanvas.playMusic(0, -1);
        } else if (category == 1) {
            int keys = menuKeys();
            if ((keys & SELECT) != 0) {
                go(GameCanvas.menuActions[GameCanvas.menuCursor]);
            } else if ((keys & BACK) != 0) {
                // The back key opens the exit question (55) rather than leaving directly.
                go(55);
            }
            Graphics g = GameCanvas.screenGraphics;
            GameCanvas.drawBackground(g);
            GameCanvas.drawMenu(g, GameCanvas.sprites[1], 160, 110, 28);
            GameCanvas.drawSoftKeys(g, false);
        }
    }

    public static final void helpScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 3;
            StringBuffer text = new StringBuffer();
            for (int k = 0; k < 8; k++) {
                // Each of the eight entries is a heading in palette 1 (^1), a line break (|), its
                // body in palette 0 (^0) and an empty line (||); e.g. ^1Name|^0Rules||.
                text.append("^1").append(GameCanvas.labels[103 + k]).append("|^0").append(GameCanvas.labels[111 + k]).append("||");
            }
            // The text is wrapped to 300 px inside a window 155 px high, the same height as the
            // clip set while drawing.
            GameCanvas.setScrollText(text.toString(), 300, 155, 0, 3);
            // The text starts at the top of its window.
            GameCanvas.scrollText(155);
            GameCanvas.setSelection(-1, 1);
        } else if (category == 1) {
            // heldKeys, not keyState, so the text keeps scrolling 4 px a frame while the key stays
            // down; up wins over down.
            if ((GameCanvas.heldKeys & UP) != 0) {
                GameCanvas.scrollText(-4);
            } else if ((GameCanvas.heldKeys & DOWN) != 0 && GameCanvas.loadProgress + 4 <= GameCanvas.netRetries - GameCanvas.netTimeout) {
                // down stops when the last line reaches the bottom of the window
                GameCanvas.scrollText(4);
            }
            if ((GameCanvas.keyState & BACK) != 0) {
                // The back key returns to whatever command peekCommand gives, not to a fixed
                // screen; aboutScreen, optionsScreen and runRankingList leave the same way.
                go(GameCanvas.peekCommand());
            }
            Graphics g = GameCanvas.screenGraphics;
            GameCanvas.drawBackground(g);
            GameCanvas.drawTitle(g, GameCanvas.labels[14]);
            // The clip keeps scrolled lines inside y 45..199 so they do not cover the title or the
            // soft keys; it is reset to the full 320 x 240 before the soft keys are drawn.
            g.setClip(0, 45, 320, 155);
            GameCanvas.sprites[3].palette = 0;
            GameCanvas.paintScrollText(g, 160, 45, 3);
            g.setClip(0, 0, 320, 240);
            GameCanvas.drawSoftKeys(g, false);
        }
    }

    // The beat game: its level has ended; the key groups of the note directions 0 right (6),
    // 1 left (4), 2 down (8) and 3 up (2).
    static boolean beatOver;
    /**
     * Indexed by a note's direction, the value at offset 1 of its slot; the first two groups also
     * serve flightGame as right and left.
     */
    static final int[] BEAT_KEYS = {0x10040, 0x8010, DOWN, UP};

    // One frame of the beat game: the chart, the notes, the hits and misses, the boost, the end.
    static final void beatUpdate() {
        // Notes live in 12 slots of 8 ints from state[67] (up to state[162], hence the 163 values
        // cleared on entry): offset 0 is the note's state (0 free, 1 moving, 3 held beam), 1 its
        // direction, 3 the head, 5 the tail, 6 -1 for a note without a beam.
        int[] s = GameCanvas.state;
        s[43]++;
        GameCanvas.spawnWave();
        for (int i = 0; i < 12; i++) {
            int n = 67 + i * 8;
            if (s[n] == 1) {
                // A moving note's head and tail both move by the step state[10] each frame.
                s[n + 3] -= s[10];
                s[n + 5] -= s[10];
            } else if (s[n] == 3) {
                // a held beam: the head waits at the centre until the tail is in or the key is let go
                s[n + 5] -= s[10];
                // A held beam is released once its tail has run down to 0 or its direction key is
                // no longer held.
                if (s[n + 5] <= 0 || (GameCanvas.heldKeys & BEAT_KEYS[s[n + 1]]) == 0) {
                    s[n] = 0;
                }
            }
        }
        for (int d = 0; d < 4; d++) {
            if ((GameCanvas.keyState & BEAT_KEYS[d]) != 0) {
                // the nearest note of that direction within reach
                int hit = -1;
                for (int i = 0; i < 12; i++) {
                    // Among moving notes of direction d that isNearCenter accepts, the one with
                    // the smallest head value wins; on a tie the lower slot stays, since the test
                    // is strict.
                    if (s[67 + i * 8] == 1 && s[67 + i * 8 + 1] == d && GameCanvas.isNearCenter(i) && (hit < 0 || s[67 + i * 8 + 3] < s[67 + hit * 8 + 3])) {
                        hit = i;
                    }
                }
                if (hit >= 0) {
                    GameCanvas.moveStep(true);
                    int n = 67 + hit * 8;
                    // A hit note with a beam (offset 6 not -1) and tail still above 0 becomes held
                    // with its head pinned at 0; any other hit note is freed.
                    if (s[n + 6] != -1 && s[n + 5] > 0) {
                        s[n] = 3;
                        s[n + 3] = 0;
                    } else {
                        s[n] = 0;
                    }
                }
            }
        }
        for (int i = 0; i < 12; i++) {
            // Only notes still moving can be missed: a held beam (3) is skipped, and
            // moveStep(false) counts the miss before the slot is freed.
            if (s[67 + i * 8] == 1 && GameCanvas.isOffScreen(i, false)) {
                GameCanvas.moveStep(false);
                s[67 + i * 8] = 0;
            }
        }
        GameCanvas.updateBoost();
        GameCanvas.updateDance();
        // Copied after updateBoost and updateDance, so during the next frame lastMusicAlt still
        // holds the value of this one.
        GameCanvas.lastMusicAlt = GameCanvas.musicAlt;
        GameCanvas.checkLevelEnd();
        // state[0] 2 stops the updates without calling startGame here. Otherwise, once the chart
        // index state[29] reaches the last entry (state[32] - 1), state[40] is decremented each
        // frame and startGame(true) runs when it reaches 0 or below.
        if (s[0] == 2) {
            beatOver = true;
        } else if (s[29] == s[32] - 1 && --s[40] <= 0) {
            beatOver = true;
            GameCanvas.startGame(true);
        }
        // The feedback text and the lit score digits in beatDraw last while this timer is above 0.
        if (GameCanvas.feedbackTimer > 0) {
            GameCanvas.feedbackTimer--;
        }
        // state[53] counts down to -1; beatDraw shows its label only while it is above 0.
        if (s[53] >= 0) {
            s[53]--;
        }
        // the pulse a combo of 4 or 8 starts; while boosted the meter drains on its multiples of 3
        if (s[7] > 0) {
            s[7]--;
        }
    }

    // The beat game's scene: lanes, dancers, notes and the meters, score and texts on top.
    static final void beatDraw(Graphics g) {
        int[] s = GameCanvas.state;
        int cy = s[39];
        // The scene is clipped to the play area above y 213.
        g.setClip(0, 0, 320, 213);
        GameCanvas.drawBackground(g);
        // The shake moves the lanes, dancers and notes only; the translation is undone before the
        // meters and score.
        g.translate(GameCanvas.shakeX, 0);
        g.setColor(0x3060A0);
        g.drawLine(30, cy, 290, cy);
        // A cross through (160, state[39]) with a 40 x 40 target box on the centre, where hits are
        // judged.
        g.drawLine(160, cy - 130, 160, cy + 130);
        g.drawRect(140, cy - 20, 40, 40);
        GameCanvas.sprites[23].drawAnimation(g, 1, 160, 193, 0, 0, 0);
        // Each channel is advanced right after it is drawn; with animating true the advance does
        // nothing, freezing the scene.
        GameCanvas.sprites[23].advance(1, GameCanvas.animating);
        GameCanvas.sprites[22].palette = GameCanvas.activeSlot;
        GameCanvas.sprites[22].drawAnimation(g, 6, 70, 160, 0, 0, 0);
        GameCanvas.sprites[22].advance(6, GameCanvas.animating);
        // state[62] is the sprite 24 + activeSlot chosen on entry, on channel 7 at the right.
        GameCanvas.sprites[s[62]].drawAnimation(g, 7, 250, 160, 0, 0, 0);
        GameCanvas.sprites[s[62]].advance(7, GameCanvas.animating);
        if (GameCanvas.feedbackType > 0) {
            GameCanvas.sprites[20].drawAnimation(g, 14, 160, cy, 0, 0, 0);
            GameCanvas.sprites[20].advance(14, GameCanvas.animating);
        }
        GameCanvas.drawBeatSlots(g);
        g.translate(-GameCanvas.shakeX, 0);
        // life on the left, the boost meter on the right
        GameCanvas.drawIcon(g, 12, 10);
        g.setColor(0x101010);
        g.fillRect(24, 5, 102, 10);
        g.fillRect(194, 5, 102, 10);
        g.setColor(0x40C040);
        // Both meters sit in 102 px dark frames; the fills are state[36] (life) and state[4]
        // (boost) px wide, the boost flashing white on even frames while state[22] is 1.
        g.fillRect(25, 6, s[36], 8);
        g.setColor(s[22] == 1 && GameCanvas.frameCounter % 2 == 0 ? 0xFFFFFF : 0xFFD200);
        g.fillRect(195, 6, s[4], 8);
        GameCanvas.sprites[21].drawAnimation(g, 13, 308, 10, 0, 0, 0);
        GameCanvas.sprites[21].advance(13, GameCanvas.animating);
        // the score, its changed digits lit while the feedback lasts
        String score = GameCanvas.zeroPad(s[1], 5);
        if (GameCanvas.feedbackTimer > 0 && s[25] < 5) {
            // Inserting the ^1 escape at digit state[25] turns the digits from there on to palette
            // 1: zeroPad giving 00480 with state[25] 3 becomes 004^180, so 80 is lit.
            score = score.substring(0, s[25]) + "^1" + score.substring(s[25]);
        }
        FrameTable font = GameCanvas.sprites[1];
        font.palette = 0;
        // Anchor 17 (TOP | HCENTER) centres the score at the top of the screen.
        font.drawString(g, score, 160, 2, 17);
        if (GameCanvas.feedbackTimer > 0) {
            font.palette = GameCanvas.feedbackType == 1 ? 1 : 2;
            // Anchor 33 (BOTTOM | HCENTER) puts the text's bottom at y state[23]; feedback type 1
            // uses palette 1, any other type palette 2.
            font.drawString(g, GameCanvas.labels[s[57]], 160, s[23], 33);
        }
        if (s[53] > 0) {
            GameCanvas.sprites[3].palette = 0;
            GameCanvas.sprites[3].drawString(g, GameCanvas.labels[s[52]], 250, 197, 17);
        }
    }

    public static final void beatGame(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 5;
            GameCanvas.setSelection(2, -1);
            int[] s = GameCanvas.state;
            for (int i = 0; i < 163; i++) {
                s[i] = 0;
            }
            int[] chart = GameCanvas.intData[GameCanvas.levelIndex];
            byte[] level = GameCanvas.levelData[2];
            // Seven bytes per level. The first five are read as signed bytes; the last two are
            // unsigned and scaled by 10, e.g. byte 25 gives state[14] 250.
            int r = GameCanvas.levelIndex * 7;
            s[10] = level[r];
            s[36] = level[r + 1];
            s[45] = level[r + 2];
            s[17] = level[r + 3];
            s[18] = level[r + 4];
            s[14] = (level[r + 5] & 0xFF) * 10;
            s[15] = (level[r + 6] & 0xFF) * 10;
            s[29] = -1;
            // The chart holds three ints per entry, so its length divided by 3 is the entry count
            // the end test in beatUpdate compares against; state[29] starts at -1, before the
            // first entry.
            s[32] = chart.length / 3;
            s[34] = chart[0];
            // state[39] is the y of the centre line that beatDraw draws the lanes and notes about.
            s[39] = 110;
            s[53] = -1;
            s[66] = -1;
            // The player's own dancer sprite, 24 to 29 by the chosen character.
            s[62] = 24 + GameCanvas.activeSlot;
            GameCanvas.musicAlt = false;
            GameCanvas.lastMusicAlt = false;
            GameCanvas.feedbackType = 0;
            GameCanvas.feedbackTimer = 0;
            // the icon of the mode: the tour or not
            GameCanvas.setIconFrame(GameCanvas.worldType);
            GameCanvas.sprites[21].setAnimation(13, 0, true);
            GameCanvas.playDance(0);
            GameCanvas.bonusMeter = 0;
            beatOver = false;
        } else if (category == 1) {
            // Once beatOver is set the rules stop, but the scene and overlay are still drawn every
            // frame.
            if (playing() && !beatOver) {
                beatUpdate();
            }
            beatDraw(GameCanvas.screenGraphics);
            GameCanvas.paintState(GameCanvas.screenGraphics);
        } else if (category == 8) {
            // state[1] is the score beatDraw shows.
            addTourScore(GameCanvas.state[1]);
        }
    }

    // Track game: where each value of a level's row in levelData[3] goes in state, and its unit.
    static final int[] TRACK_SLOTS = {6, 7, 8, 9, 20, 21, 22, 23, 24, 26, 27, 28, 29, 35, 36, 37, 40, 53, 73, 74, 75, 65, 66, 67, 15};
    /**
     * TRACK_SLOTS and TRACK_UNITS both have 25 entries, one per byte of a level's row: e.g. entry
     * 1 puts byte 3 into state[7] as 3 * 100 = 300.
     */
    static final int[] TRACK_UNITS = {1, 100, 10, 10, 1, 16, 16, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    // The track's end has gone to startGame.
    static boolean trackEnded;

    public static final void trackGame(int category) {
        int[] s = GameCanvas.state;
        if (category == 0) {
            GameCanvas.pendingCommand = 6;
            GameCanvas.setSelection(2, -1);
            // The track uses state[0..635].
            for (int i = 0; i < 636; i++) {
                s[i] = 0;
            }
            // Rows are 25 bytes long, so level 2 reads levelData[3][50..74].
            int row = GameCanvas.levelIndex * TRACK_SLOTS.length;
            for (int k = 0; k < TRACK_SLOTS.length; k++) {
                s[TRACK_SLOTS[k]] = (GameCanvas.levelData[3][row + k] & 0xFF) * TRACK_UNITS[k];
            }
            // These values are derived from the row just loaded, so they have to follow the loop.
            s[10] = s[65];
            s[14] = s[63] = s[6] / 2;
            s[64] = s[15];
            s[43] = -2;
            s[0] = 1;
            GameCanvas.initTrack();
            GameCanvas.initTrails();
            GameCanvas.sprites[33].palette = GameCanvas.activeSlot;
            GameCanvas.sprites[37].palette = GameCanvas.activeSlot;
            // Channels 2 to 4 get animation -1, which counts as done, so the draw code below skips
            // them until another animation is set on them.
            GameCanvas.sprites[33].setAnimation(1, 0, false);
            GameCanvas.sprites[33].setAnimation(2, -1, false);
            GameCanvas.sprites[37].setAnimation(3, -1, false);
            GameCanvas.sprites[37].setAnimation(4, -1, false);
            trackEnded = false;
            GameCanvas.bonusMeter = 0;
        } else if (category == 1) {
            FrameTable ball = GameCanvas.sprites[33];
            if (playing() && !trackEnded) {
                // a crash ends once its animation has run
                boolean crashed = s[0] == 4 && ball.isAnimationDone(1);
                if (!crashed) {
                    GameCanvas.updateTrackPlayer();
                    GameCanvas.checkWallCollision();
                    GameCanvas.updateCamera();
                    GameCanvas.spawnObstacles();
                    GameCanvas.updateObstacles();
                    GameCanvas.sortObstacles();
                    GameCanvas.addTrailPoint();
                }
                // Any of these states ends the track once; trackEnded keeps startGame from being
                // called again on later frames.
                if (crashed || s[0] == 2 || s[0] == 3 || s[0] == 5) {
                    trackEnded = true;
                    // record mode: the banner tells a new record
                    GameCanvas.startGame(GameCanvas.worldType == 2 ? GameCanvas.raiseHighScore(0, s[10]) : s[0] == 2);
                }
            }
            Graphics g = GameCanvas.screenGraphics;
            // Clipped to the play area above y 213 and reset to the full screen before the text at
            // the top.
            g.setClip(0, 0, 320, 213);
            g.setColor(0xC8B078);
            g.fillRect(0, 0, 320, 213);
            GameCanvas.drawTrails(g);
            GameCanvas.drawSprites(g, 0);
            GameCanvas.drawWalls(g, false);
            GameCanvas.drawSprites(g, 1);
            // World position state[14], state[15] minus the camera state[1], state[2], plus
            // state[39] as the screen offset.
            int x = s[14] - s[1] + s[39];
            int y = s[15] - s[2] + s[39];
            ball.drawAnimation(g, 1, x, y, 0, 0, 0);
            ball.advance(1, GameCanvas.animating);
            // The effect channels are drawn and advanced only while their animations run, so a
            // finished one disappears.
            if (!ball.isAnimationDone(2)) {
                ball.drawAnimation(g, 2, x, y, 0, 0, 0);
                ball.advance(2, GameCanvas.animating);
            }
            FrameTable effects = GameCanvas.sprites[37];
            if (!effects.isAnimationDone(3)) {
                effects.drawAnimation(g, 3, s[47] - s[1], s[48] - s[2], 0, 0, 0);
                effects.advance(3, GameCanvas.animating);
            }
            if (!effects.isAnimationDone(4)) {
                // Drawn above the ball by the radius of the player's size, playerRadii[state[11]].
                effects.drawAnimation(g, 4, x, y - GameCanvas.playerRadii[s[11]], 0, 0, 0);
                effects.advance(4, GameCanvas.animating);
            }
            GameCanvas.drawSprites(g, 2);
            GameCanvas.drawWalls(g, true);
            GameCanvas.drawRadar(g);
            g.setClip(0, 0, 320, 240);
            FrameTable font = GameCanvas.sprites[3];
            font.palette = 0;
            // Anchor 20 (TOP | LEFT) at the top-left corner; the next line uses 24 (TOP | RIGHT)
            // against x 315.
            font.drawString(g, GameCanvas.labels[362] + " " + s[40], 5, 5, 20);
            // Record mode shows state[10] alone; the other modes show it against state[23] after
            // labels[123].
            font.drawString(g, GameCanvas.worldType == 2 ? "" + s[10] : s[10] + " / " + GameCanvas.labels[123] + " " + s[23], 315, 5, 24);
            GameCanvas.paintState(g);
        } else if (category == 8) {
            addTourScore(s[10]);
        }
    }

    // The maze: the level is set up from its map (animData[levelIndex]) and its record in
    // levelData[4]; it is won when every dot is eaten and lost with the last life.
    public static final void mazeGame(int category) {
        int[] s = GameCanvas.state;
        if (category == 0) {
            GameCanvas.pendingCommand = 7;
            GameCanvas.setSelection(2, -1);
            GameCanvas.sprites[40].palette = GameCanvas.activeSlot;
            // no hit effect on channel 1 until a monster is flung
            GameCanvas.sprites[40].setAnimation(1, -1, false);
            // Both loadLevel overloads run, the no-argument one first.
            GameCanvas.loadLevel();
            GameCanvas.loadLevel(false);
            GameCanvas.bonusMeter = 0;
        } else if (category == 1) {
            // The rules run only in states 0 and 1; state 1 adds spawning, the hazard and the
            // pickups.
            if (playing() && (s[0] == 0 || s[0] == 1)) {
                // the monsters first, so that a catch costs one life
                GameCanvas.updateMonsters();
                GameCanvas.updatePlayer();
                if (s[0] == 1) {
                    GameCanvas.spawnMonster();
                    GameCanvas.updateHazard();
                    GameCanvas.updatePickups();
                    GameCanvas.checkItemPickup();
                    GameCanvas.checkChaseStart();
                }
                // State 3 is the loss; otherwise once the dots eaten (state[12]) reach the level's
                // count (state[11]) the state becomes 2 and the level is won.
                if (s[0] == 3) {
                    GameCanvas.startGame(false);
                } else if (s[12] >= s[11]) {
                    s[0] = 2;
                    GameCanvas.startGame(true);
                }
            }
            Graphics g = GameCanvas.screenGraphics;
            g.setClip(0, 0, 320, 213);
            GameCanvas.drawBackground(g);
            // the anchor that puts the map's centre at the centre of the play area
            int x = 160 - s[31] - (s[1] * s[3] >> 1);
            int y = 106 - s[32] - (s[2] * s[4] >> 1);
            GameCanvas.drawLayers(g, x, y);
            GameCanvas.drawPickups(g, x, y);
            GameCanvas.drawKeyItems(g, x, y);
            GameCanvas.paintFrame(g, x, y);
            if (!GameCanvas.sprites[40].isAnimationDone(1)) {
                // The hit effect is placed in map coordinates (state[31] + state[42], state[32] +
                // state[43]) shifted by the same anchor as the map.
                GameCanvas.sprites[40].drawAnimation(g, 1, s[31] + s[42] + x, s[32] + s[43] + y, 0, 0, 0);
                GameCanvas.sprites[40].advance(1, GameCanvas.animating);
            }
            // the dots left beside the Pause key, the lives at the right
            GameCanvas.sprites[42].drawFrame(g, 0, 104, 205, 0, 0, 0);
            GameCanvas.sprites[3].palette = 0;
            // The dots left are the count minus those eaten; anchor LEFT | VCENTER centres the
            // number on y 205.
            GameCanvas.sprites[3].drawString(g, String.valueOf(s[11] - s[12]), 110, 205, Graphics.LEFT | Graphics.VCENTER);
            for (int i = 0; i < s[27]; i++) {
                // One life icon per state[27], 18 px apart leftwards from x 306.
                GameCanvas.sprites[40].drawFrame(g, 0, 306 - i * 18, 205, 0, 0, 0);
            }
            GameCanvas.paintState(g);
        } else if (category == 8) {
            // the level's score: the dots eaten and the monsters flung
            addTourScore(s[12] + s[44]);
        }
    }

    // The runner draws its scene into image at y + RUNNER_Y: drawGround shows image rows 107..320
    // unturned, so a runner y is also the screen y (the ground, y 180, is 180 on the screen).
    static final int RUNNER_Y = 107;

    // The sprite a runner slot plays on (channel 5 + slot): the intro's slots 0 and 1 on 48, its
    // slot 2 on 54, the level's slots on 53.
    static final FrameTable runnerSprite(int slot) {
        return GameCanvas.sprites[slot < 2 ? 48 : slot == 2 ? 54 : 53];
    }

    public static final void runnerGame(int category) {
        int[] s = GameCanvas.state;
        if (category == 0) {
            GameCanvas.pendingCommand = 8;
            GameCanvas.setSelection(2, -1);
            if (GameCanvas.worldType == 2) {
                // record mode reads its spawn table from animData[9 + 9] and its values from level 9
                GameCanvas.levelIndex = 9;
            }
            // The runner uses state[0..449]: state[50+i], state[250+i] and state[300+i] hold a
            // slot's state, x and y.
            for (int k = 0; k < 450; k++) {
                s[k] = 0;
            }
            // The 320 x 320 buffer is made once and kept in GameCanvas.image and gfx for later
            // entries.
            if (GameCanvas.image == null) {
                GameCanvas.image = Image.createImage(320, 320);
                GameCanvas.gfx = GameCanvas.image.getGraphics();
            }
            // levelData[5]: speed (px a tick) and lives of each level
            s[35] = GameCanvas.levelData[5][GameCanvas.levelIndex * 2];
            s[7] = GameCanvas.levelData[5][GameCanvas.levelIndex * 2 + 1];
            // state[31] is the width of the view, used for slot activation and, in record mode,
            // for respawns.
            s[31] = 320;
            s[30] = 130;
            // the far layer moves 1 px and the near one 3 px while the camera moves state[35]
            s[27] = 256;
            s[26] = 768;
            // The camera x starts at 100; category 8 scores the distance from here as (state[4] -
            // 100) / 10.
            s[4] = 100;
            s[20] = -1;
            GameCanvas.loadRunnerLevel();
            // screen 8 plays the intro until updateState ends it (bonusMeter = 0)
            GameCanvas.bonusMeter = 60000;
        } else if (category == 1) {
            boolean play = playing();
            int screen = GameCanvas.currentScreen;
            // state[23] becomes 1 when the run ends; from then on no rules run, only drawing.
            if (play && s[23] == 0) {
                // the hero's y before this frame, for the landing on a platform
                s[11] = s[13];
                // the nearest slot ahead that the hero has not met yet: the one fire acts on
                s[20] = -1;
                for (int i = 3; i < s[25]; i++) {
                    // Strictly smaller x is needed to replace the choice, so of two slots at the
                    // same x the lower index is kept.
                    if (s[50 + i] <= 1 && s[250 + i] > s[12] && (s[20] < 0 || s[250 + i] < s[250 + s[20]])) {
                        s[20] = i;
                    }
                }
                GameCanvas.updateState();
                // The camera runs by itself in the intro, while the hero catches up (state[18]) and
                // while a chaser holds it (state[3]); otherwise it keeps the hero state[16] px in.
                if (screen == 9 && s[18] == 0 && s[3] == 0) {
                    // Following the hero: e.g. hero x 900 and state[16] 60 put the camera at 840.
                    s[4] = s[12] - s[16];
                } else {
                    // state[5] is a speed with 8 fraction bits: 768 moves the camera 3 px a frame,
                    // 128 rounds down to 0.
                    s[4] += s[5] >> 8;
                }
                // Slots 0..2 are the intro's, moved by updateState. A slot is active (1) once in
                // view; slots the hero has met (2), collected (3) or is picking up (4) rest.
                for (int i = 3; i < s[25] && s[23] == 0; i++) {
                    // A slot still waiting (0) becomes active once its x is left of the view's
                    // right edge, camera + 320.
                    if (s[50 + i] == 0 && s[250 + i] < s[4] + s[31]) {
                        s[50 + i] = 1;
                    }
                    if (s[50 + i] <= 1) {
                        GameCanvas.updateEntity(i);
                    }
                    // record mode: a slot a screen width behind comes back ahead
                    if (GameCanvas.worldType == 2 && s[250 + i] < s[4] - s[31]) {
                        GameCanvas.spawnObstacle(i);
                    }
                }
                // Outside record mode, the level is won on screen 9 once the hero's x passes
                // state[37]; state[23] is set first so this runs once.
                if (GameCanvas.worldType != 2 && screen == 9 && s[23] == 0 && s[12] > s[37]) {
                    s[23] = 1;
                    GameCanvas.startGame(true);
                }
            }
            // The slots and hero are drawn into the off-screen buffer; drawGround then shows it on
            // the screen.
            Graphics g = GameCanvas.gfx;
            GameCanvas.drawRunnerBackground(g);
            FrameTable hero = GameCanvas.sprites[48];
            // the intro's chasers on sprite 48 wear palette 6
            hero.palette = 6;
            for (int i = 0; i < s[25]; i++) {
                // Collected slots (3) are not drawn; every other slot is drawn at its x minus the
                // camera and its y moved down by RUNNER_Y.
                if (s[50 + i] != 3) {
                    runnerSprite(i).drawAnimation(g, 5 + i, s[250 + i] - s[4], s[300 + i] + RUNNER_Y, 0, 0, 0);
                }
            }
            hero.palette = GameCanvas.activeSlot;
            hero.drawAnimation(g, 0, s[12] - s[4], s[13] + RUNNER_Y, 0, 0, 0);
            g = GameCanvas.screenGraphics;
            GameCanvas.drawGround(g);
            // lives, and the escape meter while a grabber holds the hero
            g.setColor(0xE04040);
            // One 10 px square per life, 14 px apart from x 8.
            for (int k = 0; k < s[7]; k++) {
                g.fillRect(8 + k * 14, 8, 10, 10);
            }
            if (screen == 9 && s[6] == 5) {
                g.setColor(0xFFFFFF);
                g.drawRect(109, 29, 101, 9);
                // The escape meter's fill is state[22] held to 0..100 px.
                g.fillRect(110, 30, s[22] < 0 ? 0 : s[22] > 100 ? 100 : s[22], 8);
            }
            // The channels advance only on screens 8 and above, after everything has been drawn.
            if (screen >= 8) {
                hero.advance(0, GameCanvas.animating);
                for (int i = 0; i < s[25]; i++) {
                    runnerSprite(i).advance(5 + i, GameCanvas.animating);
                }
            }
            GameCanvas.paintState(GameCanvas.screenGraphics);
        } else if (category == 8) {
            // the distance run, in record mode's units
            addTourScore((s[4] - 100) / 10);
        }
    }

    // The flight has ended and startGame has run.
    static boolean flightOver;

    // The aim before the launch: a line from the player at the angle, as long as the power.
    static final void drawFlightAim(Graphics g, int[] s) {
        int x = s[8] - s[18];
        int y = s[19] - s[9];
        // The line grows with the power: 0 gives 16 px and 100 gives 16 + 60 = 76 px.
        int length = 16 + s[12] * 60 / 100;
        g.setColor(0xFFFFFF);
        for (int d = 0; d < 2; d++) {
            g.drawLine(x, y + d, x + (length * GameCanvas.cos(s[14]) >> 12), y + d - (length * GameCanvas.cos(90 - s[14]) >> 12));
        }
    }

    public static final void flightGame(int category) {
        int[] s = GameCanvas.state;
        if (category == 0) {
            GameCanvas.pendingCommand = 9;
            GameCanvas.setSelection(2, -1);
            // levelData[6]: 7 values for every level, then 16 per level
            byte[] data = GameCanvas.levelData[6];
            int level = 7 + GameCanvas.levelIndex * 16;
            for (int i = 0; i < 65; i++) {
                s[i] = 0;
            }
            // Bytes 0 to 6 of levelData[6] are shared by all levels; bytes 5 and 6 give the
            // starting angle and power below.
            s[3] = data[0] & 0xFF;
            s[4] = data[1] & 0xFF;
            s[6] = data[2] & 0xFF;
            s[7] = data[3] & 0xFF;
            // The level's first byte is scaled by 500, e.g. 4 gives 2000.
            s[35] = (data[level] & 0xFF) * 500;
            s[20] = data[level + 1] & 0xFF;
            s[8] = 70;
            s[9] = 35;
            // state[10] starts at 420; the score and the record both use state[10] - 420, so an
            // unmoved player scores 0.
            s[10] = 420;
            s[11] = 210;
            s[19] = 213;
            s[12] = data[6] & 0xFF;
            s[14] = data[5] & 0xFF;
            GameCanvas.cellData = new int[50];
            // cellData[2] starts at the player's x, 70.
            GameCanvas.cellData[2] = s[8];
            s[22] = 1;
            s[23] = 1;
            s[24] = (data[level + 2] & 0xFF) * 60;
            s[26] = data[level + 3] & 0xFF;
            // state[27] lies byte 4 times 60 px beyond the starting 420, e.g. 420 + 5 * 60 = 720.
            s[27] = s[10] + (data[4] & 0xFF) * 60;
            GameCanvas.bytes = new byte[5];
            // Bytes level + 4 to level + 8 of the level row are copied as they stand.
            for (int i = 0; i < 5; i++) {
                GameCanvas.bytes[i] = data[level + 4 + i];
            }
            s[56] = data[level + 9] & 0xFF;
            GameCanvas.enemies = new int[s[56] * 5];
            for (int i = 0; i < s[56]; i++) {
                // Each enemy takes 5 ints; x is spaced by byte level + 10 times 10 from the
                // player's 70, so byte 12 puts enemies at 190, 310, 430 and so on; the height
                // comes from bytes level + 11 on.
                GameCanvas.enemies[i * 5 + 2] = s[8] + (i + 1) * (data[level + 10] & 0xFF) * 10;
                GameCanvas.enemies[i * 5 + 3] = (data[level + 11 + i] & 0xFF) * 10;
            }
            s[41] = -1;
            s[44] = 1;
            s[50] = 19;
            s[51] = 1;
            GameCanvas.sprites[55].palette = GameCanvas.activeSlot;
            GameCanvas.sprites[55].setAnimation(0, 1, true);
            GameCanvas.sprites[55].setAnimation(1, 15, true);
            GameCanvas.sprites[55].setAnimation(4, 17, false);
            GameCanvas.sprites[55].setAnimation(7, -1, false);
            GameCanvas.sprites[57].setAnimation(2, -1, false);
            GameCanvas.sprites[58].setAnimation(34, 11, true);
            GameCanvas.sprites[58].setAnimation(35, 10, true);
            // Sprite 59 plays animations 0 to 5 in a loop on channels 19 to 24.
            for (int i = 0; i < 6; i++) {
                GameCanvas.sprites[59].setAnimation(19 + i, i, true);
            }
            flightOver = false;
            GameCanvas.bonusMeter = 0;
        } else if (category == 1) {
            if (playing() && !flightOver) {
                if (s[0] < 3) {
                    int held = GameCanvas.heldKeys;
                    // Before the launch, up and down move the angle 2 degrees a frame within
                    // 0..90, and right and left the power 4 a frame within 0..100.
                    if ((held & UP) != 0) {
                        s[14] = Math.min(s[14] + 2, 90);
                    } else if ((held & DOWN) != 0) {
                        s[14] = Math.max(s[14] - 2, 0);
                    }
                    if ((held & 0x10040) != 0) {
                        s[12] = Math.min(s[12] + 4, 100);
                    } else if ((held & 0x8010) != 0) {
                        s[12] = Math.max(s[12] - 4, 0);
                    }
                    // The launch keys are SELECT without its left soft key bit (0x1000).
                    if ((GameCanvas.keyState & 0x40020) != 0) {
                        GameCanvas.computeSpeed();
                        s[0] = 3;
                    }
                } else if (s[0] == 3) {
                    GameCanvas.updateScrolling();
                    GameCanvas.updateFlight();
                    // Tested again because updateFlight can change the state; the other updates
                    // run only while the flight is still going.
                    if (s[0] == 3) {
                        GameCanvas.updateItems();
                        GameCanvas.updateEnemies();
                        GameCanvas.updateMeters();
                        GameCanvas.updateFlightAnimation();
                    }
                }
                // State 4 or flag 1 ends the flight; flightOver makes startGame run once.
                if (s[0] == 4 || GameCanvas.hasFlag(1)) {
                    flightOver = true;
                    GameCanvas.startGame(GameCanvas.worldType == 2 ? GameCanvas.raiseHighScore(2, s[10] - 420) : s[0] == 4);
                }
            }
            Graphics g = GameCanvas.screenGraphics;
            GameCanvas.render(g);
            // The white band is skipped while flag 0x40 is set.
            if (!GameCanvas.hasFlag(0x40)) {
                GameCanvas.drawWhiteBand(g);
            }
            GameCanvas.drawObjects(g);
            GameCanvas.drawPlayer(g);
            // The aim is drawn only before the launch, on top of the player.
            if (s[0] < 3) {
                drawFlightAim(g, s);
            }
            GameCanvas.drawHud(g);
            GameCanvas.paintState(g);
        } else if (category == 8) {
            addTourScore(s[10] - 420);
        }
    }

    // The football game's top wall; the side walls stand at x 60 and 260, where the ball is held
    // and the sliding targets turn. Each level has 18 values in levelData[7].
    static final int FOOTBALL_TOP = 24;
    static final int FOOTBALL_VALUES = 18;

    public static final void footballGame(int category) {
        int[] s = GameCanvas.state;
        byte[] values = GameCanvas.levelData[7];
        // Each level has 18 values; level 3 starts at byte 54.
        int v = GameCanvas.levelIndex * FOOTBALL_VALUES;
        if (category == 0) {
            GameCanvas.pendingCommand = 10;
            GameCanvas.setSelection(2, -1);
            // Clears state[0..622], the slots used up to the trail entries at state[620..622].
            for (int i = 0; i < 623; i++) {
                s[i] = 0;
            }
            GameCanvas.countdown = 0;
            GameCanvas.goalCount = 0;
            GameCanvas.ballOffset = 0;
            GameCanvas.holdTimer = 0;
            GameCanvas.cameraFollow = true;
            GameCanvas.finalPhase = false;
            GameCanvas.celebrating = false;
            s[2] = values[v] & 0xFF;
            s[20] = values[v + 1] & 0xFF;
            s[23] = values[v + 2] & 0xFF;
            s[24] = values[v + 3] & 0xFF;
            s[25] = values[v + 4] & 0xFF;
            s[26] = values[v + 5] & 0xFF;
            s[27] = values[v + 6] & 0xFF;
            s[29] = values[v + 7] & 0xFF;
            s[30] = values[v + 8] & 0xFF;
            // the ball's speeds and losses, given in 1/8 pixel a frame
            for (int k = 0; k < 7; k++) {
                // Example: a byte of 5 is stored as 5 * 32 = 160.
                s[48 + k] = (values[v + 9 + k] & 0xFF) * 32;
            }
            // the footballer, then the left, right and top walls
            GameCanvas.spawnEntity(0, s[26], s[27], s[26] + 60, s[27]);
            GameCanvas.spawnEntity(1, 60, FOOTBALL_TOP, 60, 240);
            GameCanvas.spawnEntity(1, 260, FOOTBALL_TOP, 260, 240);
            GameCanvas.spawnEntity(1, 60, FOOTBALL_TOP, 260, FOOTBALL_TOP);
            GameCanvas.loadLevelLayout();
            GameCanvas.resetLevel();
            GameCanvas.sprites[61].setAnimation(0, 0, true);
            GameCanvas.bonusMeter = 0;
            GameCanvas.playMusic(11, 1);
        } else if (category == 1) {
            if (playing()) {
                GameCanvas.updateGameState();
                // On screen 10 the rules stay idle while updateGameState still runs.
                if (GameCanvas.currentScreen != 10) {
                    // Once every target is down the ball stays where it is: falling out during
                    // the cheering would cost a try instead of ending the level won.
                    if (s[19] != 7) {
                        GameCanvas.updateGame();
                    }
                    GameCanvas.updateEntities();
                    GameCanvas.updateAgents();
                    GameCanvas.updateDrops();
                    GameCanvas.updateSpawnTimer();
                }
            }
            Graphics g = GameCanvas.screenGraphics;
            // still is the flag every advance below receives; while it is true no channel moves.
            boolean still = GameCanvas.animating;
            // the play area: nothing below it clears a ball that has fallen out
            g.setClip(0, 0, 320, 213);
            GameCanvas.drawBackground(g);
            g.setColor(0x206020);
            // The green field spans x 60 to 260 (201 px) and y 24 down to the clip's 213.
            g.fillRect(60, FOOTBALL_TOP, 201, 213 - FOOTBALL_TOP);
            FrameTable f = GameCanvas.sprites[63];
            // the targets and defenders, on their lines, in the colour of their kind
            for (int i = 4; i < s[32]; i++) {
                if (s[76 + i] != 0) {
                    f.palette = s[123 + i] - 1;
                    f.drawAnimation(g, 13 + i, s[264 + i], s[311 + i], 0, 0, 0);
                    f.advance(13 + i, still);
                }
            }
            f.palette = 0;
            for (int i = 0; i < 3; i++) {
                // Three drops, drawn when their flag at state[593+i] is 1 at (state[599+i],
                // state[602+i]) on channels 6 to 8.
                if (s[593 + i] == 1) {
                    f.drawAnimation(g, 6 + i, s[599 + i], s[602 + i], 0, 0, 0);
                    f.advance(6 + i, still);
                }
            }
            // the trail, the shadow and the ball at its height
            for (int k = 2; k >= 0; k--) {
                if (s[608 + k] == 1) {
                    f.drawFrame(g, 21 + s[611 + k], s[614 + k], s[617 + k] - s[620 + k], 0, 0, 0);
                }
            }
            f.palette = 7;
            // The shadow (frame 20, palette 7) stays at the ground point while the ball is drawn
            // state[17] px higher.
            f.drawFrame(g, 20, s[15], s[16], 0, 0, 0);
            f.palette = 0;
            f.drawAnimation(g, 3, s[15], s[16] - s[17], 0, 0, 0);
            f.advance(3, still);
            // While state[65] is above 0, channels 9 to 12 are drawn over the ball in palette 6,
            // and palette 0 is set back afterwards.
            if (s[65] > 0) {
                f.palette = 6;
                for (int k = 9; k < 13; k++) {
                    f.drawAnimation(g, k, s[15], s[16] - s[17], 0, 0, 0);
                    f.advance(k, still);
                }
                f.palette = 0;
            }
            GameCanvas.sprites[61].drawAnimation(g, 0, s[26] + GameCanvas.ballOffset, s[27], 0, 0, 0);
            GameCanvas.sprites[61].advance(0, still);
            // the tries and the message of a caught drop
            f.drawAnimation(g, 1, 20, 12, 0, 0, 0);
            f.advance(1, still);
            FrameTable font = GameCanvas.sprites[3];
            font.palette = 0;
            // The tries left after an x, beside the icon at (20, 12).
            font.drawString(g, "x" + s[20], 30, 5, 20);
            if (s[63] > 0) {
                font.palette = 1;
                // The message labels[state[62]] shows while state[63] is above 0, centred 6 px
                // below the top wall.
                font.drawString(g, GameCanvas.labels[s[62]], 160, FOOTBALL_TOP + 6, 17);
            }
            GameCanvas.paintState(g);
        } else if (category == 8) {
            // in the tour, the level's score: the hit points knocked off and the tries left
            if (GameCanvas.worldType == 0) {
                // Example: 30 hit points knocked off with value 16 at 5 and 2 tries left with
                // value 17 at 3 give 150 + 600 = 750.
                GameCanvas.energy += (s[46] - s[47]) * (values[v + 16] & 0xFF) + s[20] * (values[v + 17] & 0xFF) * 100;
            }
        }
    }

    // The arrow typing game's level has ended (startGame was called).
    static boolean typingEnded;

    public static final void typingGame(int category) {
        int[] s = GameCanvas.state;
        if (category == 0) {
            GameCanvas.pendingCommand = 11;
            GameCanvas.setSelection(2, -1);
            // The arrow game uses state[0..52].
            for (int i = 0; i < 53; i++) {
                s[i] = 0;
            }
            // record mode starts at record 0 and steps through 3, 6 and 9
            s[32] = GameCanvas.worldType == 2 ? 0 : GameCanvas.levelIndex;
            GameCanvas.loadUnitStats();
            GameCanvas.resetSlots();
            GameCanvas.clearPopups();
            // bytes 10 and 11 of the record: the background's overlay frame and the lives
            s[42] = GameCanvas.levelData[8][16 * s[32] + 10];
            s[12] = GameCanvas.levelData[8][16 * s[32] + 11];
            // Copied only after loadUnitStats and resetSlots have run.
            s[8] = s[5];
            s[9] = s[5];
            s[20] = 1;
            s[27] = -1;
            FrameTable hud = GameCanvas.sprites[65];
            // The HUD sprite has channels 0 and 2 to 5; channel 1 stays unset, matching the draw
            // loop that skips it.
            hud.setAnimation(0, 0, true);
            hud.setAnimation(2, 1, true);
            hud.setAnimation(3, 9, true);
            hud.setAnimation(4, 22, true);
            hud.setAnimation(5, 10, true);
            GameCanvas.sprites[66].setAnimation(10, 65, true);
            for (int i = 12; i < 15; i++) {
                GameCanvas.sprites[66].setAnimation(i, 30, true);
            }
            GameCanvas.setStars(true);
            GameCanvas.bonusMeter = 0;
            typingEnded = false;
        } else if (category == 1) {
            if (playing() && !typingEnded) {
                // state[24] keeps state[13] from before this frame's updates; the star test below
                // reads it.
                s[24] = s[13];
                GameCanvas.spawnEnemies();
                GameCanvas.updateUnits();
                GameCanvas.updatePopups();
                GameCanvas.updateHud();
                GameCanvas.updateCursorFrame();
                // state[28] runs down to -1 and state[37] to 0; the label of state[38] shows while
                // state[37] is above 0.
                if (s[28] >= 0) {
                    s[28]--;
                }
                if (s[37] > 0) {
                    s[37]--;
                }
                if (s[0] == 2) {
                    typingEnded = true;
                    // record mode ends only when the lives run out: a new record is its win
                    GameCanvas.startGame(GameCanvas.worldType == 2 ? GameCanvas.raiseHighScore(3, s[33]) : s[12] > 0);
                }
                GameCanvas.scrollBackground();
            }
            Graphics g = GameCanvas.screenGraphics;
            GameCanvas.drawTypingBackground(g);
            FrameTable units = GameCanvas.sprites[66];
            units.drawAnimation(g, 10, 160, 155, 0, 0, 0);
            units.advance(10, GameCanvas.animating);
            for (int i = 0; i < 6; i++) {
                // A row of shortTable whose first value is -1 is empty; a used row is drawn 35 px
                // above its value 6, marked when its value 4 is 1.
                if (GameCanvas.shortTable[i][0] != -1) {
                    GameCanvas.drawUnitStatus(g, i, GameCanvas.shortTable[i][6] - 35, GameCanvas.shortTable[i][4] == 1);
                }
            }
            GameCanvas.drawForeground(g);
            // the two side characters (channels 0/2 and 3/5) and the player's (channel 4)
            FrameTable hud = GameCanvas.sprites[65];
            for (int ch = 0; ch < 6; ch++) {
                if (ch != 1) {
                    // Channel 4 is the player in the character's palette at x 160; channels 0 and
                    // 2 stand at x 60 and 3 and 5 at x 260, all in palette 6.
                    hud.palette = ch == 4 ? GameCanvas.activeSlot : 6;
                    hud.drawAnimation(g, ch, ch == 4 ? 160 : ch < 3 ? 60 : 260, 76, 0, 0, 0);
                    hud.advance(ch, GameCanvas.animating);
                }
            }
            GameCanvas.drawPopups();
            GameCanvas.drawProgressBar(g);
            if (s[37] > 0) {
                GameCanvas.sprites[3].palette = 0;
                GameCanvas.sprites[3].drawString(g, GameCanvas.labels[s[38]], s[39], 29, 20);
            }
            // Stars need a score of at least 100 as of the frame's start, and are never drawn in
            // record mode.
            if (s[24] >= 100 && GameCanvas.worldType != 2) {
                GameCanvas.drawStars(g);
            }
            GameCanvas.paintState(g);
        } else if (category == 8) {
            addTourScore(s[13]);
        }
    }

    // The duel: where the player (left) and the mirrored opponent (right) stand.
    static final int DUEL_LEFT = 132;
    static final int DUEL_RIGHT = 188;
    static final int DUEL_GROUND = 190;

    // Value k of the level's row in levelData[9] (13 bytes a level).
    static final int duelValue(int k) {
        // Thirteen unsigned bytes per level; & 0xFF turns e.g. byte -56 into 200.
        return GameCanvas.levelData[9][GameCanvas.levelIndex * 13 + k] & 0xFF;
    }

    // One stamina point back for side 0 (player) or 1 (opponent); a tired side recovers at the
    // level's threshold.
    static final void duelRecover(int side) {
        int[] s = GameCanvas.state;
        // Stamina stops at 100; state[45] is the player's and state[46] the opponent's.
        if (s[45 + side] < 100) {
            s[45 + side]++;
        }
        // A tired side (state[47+side] 1) stops being tired once its stamina reaches value 11; its
        // cursor frame is reset only while state[2+side] is 1.
        if (s[47 + side] == 1 && s[45 + side] >= duelValue(11)) {
            s[47 + side] = 0;
            if (s[2 + side] == 1) {
                GameCanvas.setCursorFrame(side, 0, true);
            }
        }
    }

    public static final void duelGame(int category) {
        int[] s = GameCanvas.state;
        if (category == 0) {
            GameCanvas.pendingCommand = 12;
            GameCanvas.setSelection(2, -1);
            for (int i = 0; i < 74; i++) {
                s[i] = 0;
            }
            // Values 0 to 8 go to these slots; value 9 is the time in seconds (times 1000 for the
            // ms countdown in state[8]), 10 the recovery period, 11 the threshold and 12 the tour
            // points.
            int[] chances = {33, 34, 35, 36, 37, 38, 39, 60, 61};
            for (int k = 0; k < 9; k++) {
                s[chances[k]] = duelValue(k);
            }
            s[8] = duelValue(9) * 1000;
            s[58] = -1;
            // The sprites 24 + slot of the player and of the opponent (grenades holds the
            // opponent's slot), and their palettes in state[31] and state[32].
            s[29] = 24 + GameCanvas.activeSlot;
            s[30] = 24 + GameCanvas.grenades;
            s[31] = GameCanvas.activeSlot;
            s[32] = GameCanvas.grenades;
            s[2] = 1;
            s[3] = 1;
            GameCanvas.setCursorFrame(0, 0, true);
            GameCanvas.setCursorFrame(1, 0, true);
            s[6] = 100;
            s[7] = 100;
            s[45] = 100;
            s[46] = 100;
            GameCanvas.flagTable[0] = false;
            GameCanvas.flagTable[1] = false;
            GameCanvas.sprites[8].setAnimation(10, 5, false);
            GameCanvas.sprites[8].setAnimation(11, 6, false);
            // The clock is cut to int; the difference now - state[9] is still right across a wrap,
            // since int subtraction wraps the same way.
            s[9] = (int) System.currentTimeMillis();
            GameCanvas.bonusMeter = 0;
        } else if (category == 1) {
            if (playing() && s[0] != 2) {
                int now = (int) System.currentTimeMillis();
                // dt is the ms since the last frame, taken off the duel time (state[8]) and the
                // timers 12, 14 to 17, 72 and 73.
                int dt = now - s[9];
                s[9] = now;
                s[8] -= dt;
                s[12] -= dt;
                for (int i = 14; i <= 17; i++) {
                    s[i] -= dt;
                }
                s[72] -= dt;
                s[73] -= dt;
                if (s[67] > 0) {
                    s[67]--;
                }
                s[1]++;
                // Recovery runs every value-10 frames: with 5, on frames 5, 10, 15 and so on both
                // sides get one point.
                if (s[1] % duelValue(10) == 0) {
                    duelRecover(0);
                    duelRecover(1);
                }
                GameCanvas.updatePlayerState();
                GameCanvas.updateEnemyAi();
                // Either side's hit points at 0 ends the duel; it counts as won whenever the
                // opponent's are gone, also when both fall in the same frame.
                if (s[6] <= 0 || s[7] <= 0) {
                    s[0] = 2;
                    GameCanvas.startGame(s[7] <= 0);
                }
            }
            Graphics g = GameCanvas.screenGraphics;
            GameCanvas.drawBackground(g);
            FrameTable body = GameCanvas.sprites[70];
            int x = GameCanvas.shakeX;
            int y = DUEL_GROUND + GameCanvas.shakeY;
            body.palette = s[31];
            body.drawAnimation(g, 0, DUEL_LEFT + s[50] + x, y, 0, 0, 0);
            GameCanvas.sprites[s[29]].drawAnimation(g, 2, DUEL_LEFT + s[50] + x, y, 0, 0, 0);
            body.palette = s[32];
            // Flag 1 mirrors the opponent's body and its overlay sprite to face the player.
            body.drawAnimation(g, 1, DUEL_RIGHT + s[51] + x, y, 1, 0, 0);
            GameCanvas.sprites[s[30]].drawAnimation(g, 3, DUEL_RIGHT + s[51] + x, y, 1, 0, 0);
            // The four channels advance only after everything is drawn, so body and overlay stay
            // on the same step.
            body.advance(0, GameCanvas.animating);
            body.advance(1, GameCanvas.animating);
            GameCanvas.sprites[s[29]].advance(2, GameCanvas.animating);
            GameCanvas.sprites[s[30]].advance(3, GameCanvas.animating);
            GameCanvas.drawStatusBars(g);
            if (GameCanvas.flagTable[0]) {
                GameCanvas.sprites[8].drawAnimation(g, 10, 66, 9, 0, 0, 0);
            }
            if (GameCanvas.flagTable[1]) {
                GameCanvas.sprites[8].drawAnimation(g, 11, 254, 9, 0, 0, 0);
            }
            // The indicator channels advance every frame even while they are not shown.
            GameCanvas.sprites[8].advance(10, GameCanvas.animating);
            GameCanvas.sprites[8].advance(11, GameCanvas.animating);
            GameCanvas.paintState(g);
        } else if (category == 8) {
            // in the tour, a won duel scores the player's hit points left
            if (GameCanvas.worldType == 0 && s[7] <= 0 && s[6] > 0) {
                GameCanvas.energy += s[6] * duelValue(12) * 10;
            }
        }
    }

    public static final void hubScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 51;
            // Outside the tour the game's index comes from levelSelection; in the tour it is left
            // to the event order.
            if (GameCanvas.worldType != 0) {
                GameCanvas.menuIndex = GameCanvas.levelSelection - 5;
            }
            // A level just started goes to screen 4, the wait for SELECT in category 1.
            if (GameCanvas.levelStarted) {
                GameCanvas.levelStarted = false;
                showScreen(4);
            } else if (GameCanvas.worldType == 0) {
                boolean unlocked = false;
                for (int k = 0; k < 8; k++) {
                    // A game's achievement at -3 is newly opened; one is enough to show screen 13.
                    unlocked |= GameCanvas.achievements[k] == -3;
                }
                if (unlocked) {
                    // a game opened for the level mode: say so first
                    GameCanvas.messageId = 0;
                    showScreen(13);
                } else if (finalDuel && GameCanvas.ballKicked) {
                    finalDuel = false;
                    GameCanvas.tourWon = true;
                    GameCanvas.stage = 1;
                    GameCanvas.levelLoading = false;
                    GameCanvas.enqueueCommand(0);
                    go(63);
                } else if (finalDuel) {
                    retryQuestion();
                } else {
                    nextEvent();
                }
            } else if (GameCanvas.pendingAdvance) {
                // a level won in level mode: the next one
                GameCanvas.pendingAdvance = false;
                GameCanvas.levelIndex++;
                showScreen(4);
            } else if (GameCanvas.ballKicked) {
                // the last level won
                toGameList();
            } else {
                retryQuestion();
            }
        } else if (category == 1) {
            GameCanvas.updateOverlay();
            int keys = GameCanvas.keyState;
            // Screen 4 counts frames until SELECT; screen 5 then lasts 12 frames before screen 7
            // starts with bgSlideStep 0.
            if (GameCanvas.currentScreen == 4) {
                GameCanvas.pauseTimer++;
                if ((keys & SELECT) != 0) {
                    GameCanvas.pauseTimer = 0;
                    GameCanvas.currentScreen = 5;
                }
            } else if (GameCanvas.currentScreen == 5) {
                if (++GameCanvas.pauseTimer >= 12) {
                    GameCanvas.bgSlideStep = 0;
                    GameCanvas.currentScreen = 7;
                }
            } else if (GameCanvas.currentScreen == 13 && (keys & SELECT) != 0) {
                // Newly opened games become -1 and are saved; calling hubScreen(0) again then
                // takes the remaining branches, and since no entry is -3 any more it cannot return
                // to screen 13.
                for (int k = 0; k < 8; k++) {
                    if (GameCanvas.achievements[k] == -3) {
                        GameCanvas.achievements[k] = -1;
                    }
                }
                GameCanvas.saveToStore();
                hubScreen(0);
            } else if (GameCanvas.currentScreen == 16) {
                keys = menuKeys();
                if ((keys & SELECT) != 0) {
                    // Either answer first clears animating so the sprites move again; Yes replays
                    // the level from screen 4, No leaves for the map in the tour or the game list
                    // otherwise.
                    GameCanvas.animating = false;
                    if (GameCanvas.menuActions[GameCanvas.menuCursor] == 0) {
                        showScreen(4);
                    } else if (GameCanvas.worldType == 0) {
                        finalDuel = false;
                        toMap();
                    } else {
                        toGameList();
                    }
                }
            }
            GameCanvas.drawBackground(GameCanvas.screenGraphics);
            GameCanvas.paintState(GameCanvas.screenGraphics);
        }
    }

    public static final void characterScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 50;
            GameCanvas.updateMenuState();
            GameCanvas.setSelection(0, 1);
        } else if (category == 1) {
            int keys = GameCanvas.keyState;
            if ((keys & (DOWN | 0x10040)) != 0) {
                // Adding 5 rather than subtracting 1 keeps the value non-negative: from 0, (0 + 5)
                // % 6 gives 5.
                GameCanvas.activeSlot = (GameCanvas.activeSlot + 1) % 6;
                GameCanvas.updateMenuState();
            } else if ((keys & (UP | 0x8010)) != 0) {
                GameCanvas.activeSlot = (GameCanvas.activeSlot + 5) % 6;
                GameCanvas.updateMenuState();
            } else if ((keys & SELECT) != 0) {
                GameCanvas.updateMode();
                // Outside the tour the game list (72) follows; in the tour a new tour picks its
                // difficulty (59) first, a continued one goes to the map (73).
                go(GameCanvas.worldType != 0 ? 72 : newTour ? 59 : 73);
            } else if ((keys & BACK) != 0) {
                // Back returns to the tour menu (84) in the tour, otherwise to the mode menu (83).
                go(GameCanvas.worldType == 0 ? 84 : 83);
            }
            Graphics g = GameCanvas.screenGraphics;
            GameCanvas.drawBackground(g);
            GameCanvas.drawTitle(g, GameCanvas.labels[7]);
            GameCanvas.sprites[22].drawAnimation(g, 1, 70, 130, 0, 0, 0);
            GameCanvas.sprites[22].advance(1, GameCanvas.animating);
            // The chosen character stands in the middle at x 160, between sprite 22 on the left
            // and sprite 6 on the right.
            GameCanvas.sprites[24 + GameCanvas.activeSlot].drawAnimation(g, 0, 160, 130, 0, 0, 0);
            GameCanvas.sprites[24 + GameCanvas.activeSlot].advance(0, GameCanvas.animating);
            GameCanvas.sprites[6].drawAnimation(g, 2, 250, 130, 0, 0, 0);
            GameCanvas.sprites[6].advance(2, GameCanvas.animating);
            GameCanvas.drawSoftKeys(g, false);
        }
    }

    public static final void runConfirmScreen(int category) {
        if (category == 0) {
            // Only the number is recorded; category 1 neither reads keys nor draws.
            GameCanvas.pendingCommand = 62;
        }
    }

    // A record of the record mode's game i; the flight's (recordScores[2]) is kept in tenths of a metre.
    static final String record(int i) {
        // Example: 1234 tenths for the flight is shown as 123 padded to 3 places plus " M"; the
        // others are padded as they stand.
        return i == 2 ? GameCanvas.padNumber(GameCanvas.recordScores[2] / 10, 3, GameCanvas.labels[524]) + " M" : GameCanvas.padNumber(GameCanvas.recordScores[i], 3, GameCanvas.labels[524]);
    }

    public static final void gameListScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 72;
            GameCanvas.initMenu(-1, 1, 0);
            if (GameCanvas.worldType == 2) {
                // the record mode's games 1, 3, 4 and 6
                for (int j = 0; j < 4; j++) {
                    // Each record game's label and command come from counters[j] (index k gives
                    // labels[103 + k] and command k + 5); it can be chosen once recordGamesOpen[j]
                    // is at least 1.
                    GameCanvas.addMenuItem(GameCanvas.labels[103 + GameCanvas.counters[j]], GameCanvas.counters[j] + 5, GameCanvas.recordGamesOpen[j] >= 1);
                }
            } else {
                for (int k = 0; k < 8; k++) {
                    // Enabled when the achievement is at least -1, so a game still at -3 stays
                    // locked here until hubScreen turns it to -1.
                    GameCanvas.addMenuItem(GameCanvas.labels[103 + k], k + 5, GameCanvas.achievements[k] >= -1);
                }
            }
            // The cursor moves to the item of the last chosen game; with no match it stays where
            // initMenu left it.
            for (int i = 0; i < GameCanvas.menuItemCount; i++) {
                if (GameCanvas.menuActions[i] == GameCanvas.levelSelection) {
                    GameCanvas.menuCursor = i;
                }
            }
            GameCanvas.setSelection(0, 1);
        } else if (category == 1) {
            int keys = menuKeys();
            // Only items whose type is 0 react to SELECT; the others do nothing.
            if ((keys & SELECT) != 0 && GameCanvas.menuItemTypes[GameCanvas.menuCursor] == 0) {
                GameCanvas.levelSelection = GameCanvas.menuActions[GameCanvas.menuCursor];
                if (GameCanvas.worldType == 2) {
                    // Record mode starts the game at once with level 0; the other modes choose a
                    // level on screen 60 first.
                    GameCanvas.startLevel(GameCanvas.levelSelection, (byte) 0);
                } else {
                    go(60);
                }
            } else if ((keys & BACK) != 0) {
                go(50);
            }
            Graphics g = GameCanvas.screenGraphics;
            GameCanvas.drawBackground(g);
            GameCanvas.drawTitle(g, GameCanvas.labels[GameCanvas.worldType == 2 ? 10 : 6]);
            GameCanvas.drawMenu(g, GameCanvas.sprites[1], 160, 115, 20);
            if (GameCanvas.worldType == 2) {
                // the record of the game under the cursor
                GameCanvas.sprites[3].drawString(g, GameCanvas.labels[124] + " " + record(GameCanvas.menuCursor), 160, 170, 17);
            }
            GameCanvas.drawSoftKeys(g, false);
        }
    }

    public static final void updateTitleScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 52;
            GameCanvas.setSelection(-1, -1);
        } else if (category == 1) {
            Graphics g = GameCanvas.screenGraphics;
            GameCanvas.drawBackground(g);
            // The prompt box shows 8 frames of every 12, a steady blink.
            if (GameCanvas.frameCounter % 12 < 8) {
                GameCanvas.paintButtonBox(g, 160, 180);
            }
            // Any key at all, not only SELECT, leaves for the main menu.
            if (GameCanvas.keyState != 0) {
                go(2);
            }
        }
    }

    public static final void tourCompleteScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 53;
            // Cleared on entry, so the tour's win leads here once.
            GameCanvas.tourWon = false;
            GameCanvas.setSelection(0, -1);
        } else if (category == 1) {
            if ((GameCanvas.keyState & SELECT) != 0) {
                // the title or the main menu is queued behind
                GameCanvas.hasPendingCommands();
            }
            Graphics g = GameCanvas.screenGraphics;
            GameCanvas.drawBackground(g);
            GameCanvas.drawClippedPanel(g, 15, 180, GameCanvas.redrawPending);
            GameCanvas.sprites[1].palette = 1;
            // Palette 1 and anchor 3 (HCENTER | VCENTER) centre the wrapped text on (160, 106).
            GameCanvas.sprites[1].drawWrappedText(g, GameCanvas.labels[22], 160, 106, 300, -1, -1, 3, 0, true);
            GameCanvas.drawSoftKeys(g, false);
        }
    }

    public static final void aboutScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 54;
            GameCanvas.setSelection(-1, 1);
        } else if (category == 1) {
            // Either back or select leaves, through peekCommand like the help screen.
            if ((GameCanvas.keyState & (BACK | SELECT)) != 0) {
                go(GameCanvas.peekCommand());
            }
            Graphics g = GameCanvas.screenGraphics;
            GameCanvas.drawBackground(g);
            GameCanvas.drawTitle(g, GameCanvas.labels[3]);
            GameCanvas.sprites[1].palette = 0;
            GameCanvas.sprites[1].drawWrappedText(g, GameCanvas.labels[4], 160, 110, 300, -1, -1, 3, 0, true);
            GameCanvas.drawSoftKeys(g, false);
        }
    }

    public static final void runExitConfirmScreen(int category) {
        if (category == 0) {
            askYesNo(55);
        } else if (category == 1) {
            int answer = answer();
            if (answer == 0) {
                // as the pause menu's Exit: run() ends and the MIDlet is destroyed
                GameCanvas.runFlags ^= 1;
            } else if (answer == 1) {
                // No returns to the main menu, the screen that asked.
                go(2);
            }
            // The question is labels[41], redrawn every frame under the menu.
            drawQuestion(41);
        }
    }

    public static final void newTourScreen(int category) {
        if (category == 0) {
            askYesNo(56);
        } else if (category == 1) {
            int answer = answer();
            if (answer == 0) {
                // Yes clears the old tour before the character choice (50).
                GameCanvas.resetTour();
                go(50);
            } else if (answer == 1) {
                // No returns to the tour menu (84).
                go(84);
            }
            drawQuestion(20);
        }
    }

    public static final void optionsScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 57;
            GameCanvas.initMenu(-1, 1, 0);
            // The item's label tells the current setting: labels 29 or 30 for sound, 31 or 32 for
            // vibration.
            GameCanvas.addMenuItem(GameCanvas.soundLoaded ? GameCanvas.labels[29] : GameCanvas.labels[30], 0, true);
            GameCanvas.addMenuItem(GameCanvas.vibrationOn ? GameCanvas.labels[31] : GameCanvas.labels[32], 1, true);
            GameCanvas.setSelection(0, 1);
        } else if (category == 1) {
            int keys = menuKeys();
            // Action 0 is the sound item; any other SELECT is the vibration item, action 1.
            if ((keys & SELECT) != 0 && GameCanvas.menuActions[GameCanvas.menuCursor] == 0) {
                GameCanvas.soundLoaded = !GameCanvas.soundLoaded;
                if (GameCanvas.soundLoaded) {
                    GameCanvas.playMusic(0, -1);
                } else {
                    GameCanvas.stopMusic();
                }
                // The label is replaced in place, so the item shows the new setting without
                // rebuilding the menu.
                GameCanvas.menuLabels[0] = GameCanvas.soundLoaded ? GameCanvas.labels[29] : GameCanvas.labels[30];
            } else if ((keys & SELECT) != 0) {
                GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
                GameCanvas.vibrate(500);
                GameCanvas.saveToStore();
                GameCanvas.menuLabels[1] = GameCanvas.vibrationOn ? GameCanvas.labels[31] : GameCanvas.labels[32];
            } else if ((keys & BACK) != 0) {
                go(GameCanvas.peekCommand());
            }
            drawMenuScreen(GameCanvas.labels[12]);
        }
    }

    public static final void runRankingList(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 58;
            GameCanvas.setSelection(-1, 1);
        } else if (category == 1) {
            if ((GameCanvas.keyState & BACK) != 0) {
                go(GameCanvas.peekCommand());
            }
            Graphics g = GameCanvas.screenGraphics;
            GameCanvas.drawBackground(g);
            GameCanvas.drawTitle(g, GameCanvas.labels[2]);
            FrameTable font = GameCanvas.sprites[3];
            // the best tour per character: careers of gameType -1, then the others
            for (int slot = 0; slot < 6; slot++) {
                font.palette = 0;
                font.drawString(g, (slot + 1) + ".", 60, 48 + slot * 13, 20);
                // Per character two best scores: getBestScore(slot * 2 + 1) ends at x 200 and
                // getBestScore(slot * 2) at x 270, both right-aligned (anchor 24) so the digits
                // line up; rows are 13 px apart from y 48.
                font.drawString(g, GameCanvas.padNumber(GameCanvas.getBestScore(slot * 2 + 1), 3, GameCanvas.labels[524]), 200, 48 + slot * 13, 24);
                font.drawString(g, GameCanvas.padNumber(GameCanvas.getBestScore(slot * 2), 3, GameCanvas.labels[524]), 270, 48 + slot * 13, 24);
            }
            // the records of the record mode's games 1, 3, 4 and 6
            font.palette = 1;
            // The heading of the record list, centred at y 126, before the four rows from y 140.
            font.drawString(g, GameCanvas.labels[10], 160, 126, 17);
            for (int i = 0; i < 4; i++) {
                font.palette = 0;
                font.drawString(g, GameCanvas.labels[103 + GameCanvas.counters[i]], 60, 140 + i * 13, 20);
                font.drawString(g, record(i), 270, 140 + i * 13, 24);
            }
            GameCanvas.drawSoftKeys(g, false);
        }
    }

    public static final void difficultyScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 59;
            GameCanvas.initMenu(-1, 1, 0);
            for (int i = 0; i < 3; i++) {
                // Difficulty i opens once difficultiesOpen[i] is not 0; the cursor starts on the
                // saved difficulty.
                GameCanvas.addMenuItem(GameCanvas.labels[17 + i], i, GameCanvas.difficultiesOpen[i] != 0);
            }
            GameCanvas.menuCursor = GameCanvas.difficulty;
            GameCanvas.setSelection(0, 1);
        } else if (category == 1) {
            int keys = menuKeys();
            if ((keys & SELECT) != 0 && GameCanvas.menuItemTypes[GameCanvas.menuCursor] == 0) {
                // The choice is saved and newTour cleared, so this tour's later character choices
                // lead to the map.
                GameCanvas.difficulty = (byte) GameCanvas.menuCursor;
                GameCanvas.saveToStore();
                newTour = false;
                go(73);
            } else if ((keys & BACK) != 0) {
                go(50);
            }
            drawMenuScreen(GameCanvas.labels[21]);
        }
    }

    public static final void levelScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 60;
            GameCanvas.initMenu(3, 1, 0);
            for (int n = 0; n < 9; n++) {
                // Nine items, e.g. labels[46] followed by 1, with actions 0 to 8 that are passed
                // to startLevel as the level.
                GameCanvas.addMenuItem(GameCanvas.labels[46] + " " + (n + 1), n, true);
            }
            GameCanvas.setSelection(0, 1);
        } else if (category == 1) {
            int keys = menuKeys();
            if ((keys & SELECT) != 0) {
                GameCanvas.startLevel(GameCanvas.levelSelection, (byte) GameCanvas.menuActions[GameCanvas.menuCursor]);
            } else if ((keys & BACK) != 0) {
                go(72);
            }
            // The title is the chosen game's label, e.g. levelSelection 7 gives labels[105].
            drawMenuScreen(GameCanvas.labels[103 + GameCanvas.levelSelection - 5]);
        }
    }

    public static final void runResultScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 63;
            GameCanvas.recomputeTotal();
            // the rank: the best of the six whose score the total reaches
            for (int n = 10; n >= 5; n--) {
                GameCanvas.setLevelIndex(n);
                if (GameCanvas.healthPoints >= GameCanvas.getLevelScore()) {
                    break;
                }
            }
            GameCanvas.initStep = 0;
            GameCanvas.clearStack();
            GameCanvas.setSelection(-1, -1);
        } else if (category == 1) {
            GameCanvas.initStep++;
            // SELECT is taken only once initStep passes 85 plus the length of the rank's text
            // labels[146 + animFrame], e.g. more than 125 frames for 40 characters.
            if (GameCanvas.initStep > 85 + GameCanvas.labels[146 + GameCanvas.animFrame].length()) {
                GameCanvas.setSelection(0, -1);
                if ((GameCanvas.keyState & SELECT) != 0) {
                    // finishLevel runs before popState.
                    GameCanvas.finishLevel();
                    GameCanvas.popState();
                }
            }
            Graphics g = GameCanvas.screenGraphics;
            GameCanvas.drawBackground(g);
            GameCanvas.drawTitle(g, GameCanvas.labels[5]);
            // Anchor 3 centres the padded total on (160, 60).
            GameCanvas.sprites[1].drawString(g, GameCanvas.padNumber(GameCanvas.healthPoints, 3, GameCanvas.labels[524]), 160, 60, 3);
            GameCanvas.paintTypewriterText(g, 160, 110);
            GameCanvas.drawSoftKeys(g, false);
        }
    }

    public static final void modeScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 83;
            GameCanvas.initMenu(-1, 1, 0);
            GameCanvas.addMenuItem(GameCanvas.labels[5], 0, true);
            // Item 1 opens when anyAchievementPending is true and item 2 (record mode) when
            // anyUnlocked is; the tour (0) is always open.
            GameCanvas.addMenuItem(GameCanvas.labels[6], 1, GameCanvas.anyAchievementPending());
            GameCanvas.addMenuItem(GameCanvas.labels[10], 2, GameCanvas.anyUnlocked());
            GameCanvas.setSelection(0, 1);
        } else if (category == 1) {
            int keys = menuKeys();
            if ((keys & SELECT) != 0 && GameCanvas.menuItemTypes[GameCanvas.menuCursor] == 0) {
                GameCanvas.worldType = GameCanvas.menuActions[GameCanvas.menuCursor];
                // The action becomes worldType; the tour goes to its menu (84), the other modes to
                // the character choice (50).
                go(GameCanvas.worldType == 0 ? 84 : 50);
            } else if ((keys & BACK) != 0) {
                go(2);
            }
            drawMenuScreen(GameCanvas.labels[1]);
        }
    }

    public static final void tourScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 84;
            GameCanvas.initMenu(-1, 1, 0);
            // Continue (action 0) is open only after a tour level was played, and the cursor
            // starts on it then; otherwise on New (action 1).
            GameCanvas.addMenuItem(GameCanvas.labels[8], 0, tourPlayed());
            GameCanvas.addMenuItem(GameCanvas.labels[9], 1, true);
            GameCanvas.menuCursor = tourPlayed() ? 0 : 1;
            GameCanvas.setSelection(0, 1);
        } else if (category == 1) {
            int keys = menuKeys();
            if ((keys & SELECT) != 0 && GameCanvas.menuItemTypes[GameCanvas.menuCursor] == 0) {
                newTour = GameCanvas.menuActions[GameCanvas.menuCursor] == 1;
                // A new tour over a played one asks on screen 56 first; a new tour without one is
                // reset at once.
                if (newTour && tourPlayed()) {
                    go(56);
                } else {
                    if (newTour) {
                        GameCanvas.resetTour();
                    }
                    go(50);
                }
            } else if ((keys & BACK) != 0) {
                go(83);
            }
            drawMenuScreen(GameCanvas.labels[5]);
        }
    }

    public static final void tourMapScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 73;
            GameCanvas.initMenu(-1, 1, 0);
            GameCanvas.cameraY = 0;
            for (int i = 0; i < 6; i++) {
                GameCanvas.addMenuItem(GameCanvas.labels[56 + i], i, GameCanvas.tourLevelStates[i] != -2);
                // Each open tile moves the cursor to itself unless the tile under the cursor is
                // -3, so it ends on the last open tile or on the first -3 one. E.g. states 1, 1,
                // -3, -2, -2, -2 end on tile 2.
                if (GameCanvas.tourLevelStates[i] != -2 && GameCanvas.tourLevelStates[GameCanvas.cameraY] != -3) {
                    GameCanvas.cameraY = i;
                }
                if (GameCanvas.tourLevelStates[i] == -1) {
                    // A -1 tile loops animation 10 + i on channel 1; a -3 tile plays animation 0
                    // once on channel 0.
                    GameCanvas.sprites[12].setAnimation(1, 10 + i, true);
                } else if (GameCanvas.tourLevelStates[i] == -3) {
                    // the tile's unlock, once
                    GameCanvas.sprites[12].setAnimation(0, 0, false);
                }
            }
            GameCanvas.cameraLocked = false;
            GameCanvas.setSelection(0, 1);
        } else if (category == 1) {
            int keys = GameCanvas.keyState;
            if (GameCanvas.cameraLocked) {
                // the unlocked tile is chosen
                GameCanvas.cameraLocked = false;
                for (int i = 0; i < 6; i++) {
                    if (GameCanvas.tourLevelStates[i] == -1) {
                        GameCanvas.cameraY = i;
                    }
                }
            }
            // All keys are ignored while the cursor is on a -3 tile.
            if (GameCanvas.tourLevelStates[GameCanvas.cameraY] == -3) {
                keys = 0;
            }
            // Down and right stop before tile 6 and before a -2 tile; up and left stop only at
            // tile 0.
            if ((keys & (DOWN | 0x10040)) != 0 && GameCanvas.cameraY < 5 && GameCanvas.tourLevelStates[GameCanvas.cameraY + 1] != -2) {
                GameCanvas.cameraY++;
            } else if ((keys & (UP | 0x8010)) != 0 && GameCanvas.cameraY > 0) {
                GameCanvas.cameraY--;
            } else if ((keys & SELECT) != 0) {
                // The tile becomes combo, with levelTimer -1, energy 0 and finalDuel cleared, and
                // then starts as nextEvent does: advanceTourEvent followed by startLevel of
                // menuIndex + 5.
                GameCanvas.combo = GameCanvas.cameraY;
                GameCanvas.levelTimer = -1;
                GameCanvas.energy = 0;
                finalDuel = false;
                GameCanvas.advanceTourEvent();
                GameCanvas.startLevel(GameCanvas.menuIndex + 5, GameCanvas.defaultLevel);
            } else if ((keys & BACK) != 0) {
                go(84);
            }
            // drawMenu reads menuCursor, so it follows the cursor tile every frame.
            GameCanvas.menuCursor = GameCanvas.cameraY;
            Graphics g = GameCanvas.screenGraphics;
            GameCanvas.drawBackground(g);
            GameCanvas.drawTitle(g, GameCanvas.labels[5]);
            GameCanvas.drawLevelTiles(g);
            GameCanvas.drawMenu(g, GameCanvas.sprites[1], 160, 148, 16);
            GameCanvas.drawSoftKeys(g, false);
        }
    }

    public static final void pauseScreen(int category) {
        if (category == 0) {
            // Only the number is recorded; category 1 neither reads keys nor draws.
            GameCanvas.pendingCommand = 86;
        }
    }
}
