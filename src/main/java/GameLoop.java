import javax.microedition.lcdui.Graphics;

/*
 * The screen and game handlers that GameCanvas.dispatchCommand calls with a frame category: 0 on
 * entry, 1 every frame, 2 every frame after 1, 3 on leaving, 8 when a level's result is final.
 */
public final class GameLoop {
    // Key groups of GameCanvas.keyToMask: fire, 5 or the left soft key; the right soft key; 8 or
    // down; 2 or up.
    static final int SELECT = 0x41020;
    static final int BACK = 0x2000;
    static final int DOWN = 0x20100;
    static final int UP = 0x4004;

    // The one-time start-up of the loading screen has run.
    static boolean started;
    // The splash screen's load has finished, and when the splash began.
    static boolean loaded;
    static long splashStart;

    // Switches to command cmd on the next frame.
    static final void go(int cmd) {
        GameCanvas.enqueueCommand(cmd);
        GameCanvas.hasPendingCommands();
    }

    // Moves the menu cursor with up and down; returns the keys pressed this frame.
    static final int menuKeys() {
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
        GameCanvas.updateGameState2();
        return GameCanvas.currentScreen == 8 || GameCanvas.currentScreen == 9;
    }

    // Goes to screen s of the overlay; during the wipe out of a level, the wipe ends there.
    static final void showScreen(int s) {
        GameCanvas.pauseTimer = 0;
        if (GameCanvas.currentScreen == 12 && GameCanvas.bgSlideStep < 20) {
            GameCanvas.hpMax = s;
        } else {
            GameCanvas.currentScreen = s;
        }
    }

    // Back to the game list, with the menus loaded again.
    static final void toGameList() {
        GameCanvas.stage = 1;
        GameCanvas.gameOver2 = false;
        GameCanvas.currentLevel = GameCanvas.levelIndex;
        GameCanvas.enqueueCommand(0);
        go(72);
    }

    public static final void loadingScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 0;
            if (!started) {
                started = true;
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
            while (!(done = GameCanvas.streamRecords()) && System.currentTimeMillis() < end) {
            }
            Graphics g = GameCanvas.screenGraphics;
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.setColor(0xFFFFFF);
            g.drawRect(59, 109, 201, 11);
            g.fillRect(61, 111, done ? 198 : GameCanvas.loadPhase * 198 / GameCanvas.recordCount, 8);
            if (done) {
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
            GameCanvas.currentLevel = GameCanvas.levelIndex;
            splashStart = System.currentTimeMillis();
            loaded = false;
        } else if (category == 1) {
            if (!loaded) {
                loaded = GameCanvas.streamRecords();
            }
            Graphics g = GameCanvas.screenGraphics;
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            if (GameCanvas.sprites[73] != null) {
                GameCanvas.sprites[73].drawFrame(g, 0, 160, 106, 0, 0, 0);
            }
            if (loaded && System.currentTimeMillis() - splashStart >= 2000) {
                GameCanvas.loadPlayers();
                go(GameData.showTitle ? 52 : 2);
            }
        }
    }

    public static final void mainMenuScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 2;
            GameCanvas.initMenu(-1, 1, 0);
            GameCanvas.addMenuItem(GameCanvas.labels[1], 83, true);
            GameCanvas.addMenuItem(GameCanvas.labels[12], 57, true);
            GameCanvas.addMenuItem(GameCanvas.labels[14], 3, true);
            GameCanvas.addMenuItem(GameCanvas.labels[2], 58, true);
            GameCanvas.addMenuItem(GameCanvas.labels[3], 54, true);
            GameCanvas.addMenuItem(GameCanvas.labels[16], 55, true);
            GameCanvas.setSelection(0, 1);
            GameCanvas.playMusic(0, -1);
        } else if (category == 1) {
            int keys = menuKeys();
            if ((keys & SELECT) != 0) {
                go(GameCanvas.menuActions[GameCanvas.menuCursor]);
            } else if ((keys & BACK) != 0) {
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
                text.append("^1").append(GameCanvas.labels[103 + k]).append("|^0").append(GameCanvas.labels[111 + k]).append("||");
            }
            GameCanvas.setScrollText(text.toString(), 300, 155, 0, 3);
            // The text starts at the top of its window.
            GameCanvas.scrollText(155);
            GameCanvas.setSelection(-1, 1);
        } else if (category == 1) {
            if ((GameCanvas.heldKeys2 & UP) != 0) {
                GameCanvas.scrollText(-4);
            } else if ((GameCanvas.heldKeys2 & DOWN) != 0 && GameCanvas.loadProgress + 4 <= GameCanvas.netRetries - GameCanvas.netTimeout) {
                // down stops when the last line reaches the bottom of the window
                GameCanvas.scrollText(4);
            }
            if ((GameCanvas.keyState & BACK) != 0) {
                go(GameCanvas.peekCommand());
            }
            Graphics g = GameCanvas.screenGraphics;
            GameCanvas.drawBackground(g);
            GameCanvas.drawTitle(g, GameCanvas.labels[14]);
            g.setClip(0, 45, 320, 155);
            GameCanvas.sprites[3].palette = 0;
            GameCanvas.paintScrollText(g, 160, 45, 3);
            g.setClip(0, 0, 320, 240);
            GameCanvas.drawSoftKeys(g, false);
        }
    }

    public static final void runLevelState(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 5;
            GameCanvas.setSelection(2, -1);
        } else if (category == 1) {
            playing();
            GameCanvas.drawBackground(GameCanvas.screenGraphics);
            GameCanvas.paintState(GameCanvas.screenGraphics);
        }
    }

    public static final void runPhase(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 6;
            GameCanvas.setSelection(2, -1);
        } else if (category == 1) {
            playing();
            GameCanvas.drawBackground(GameCanvas.screenGraphics);
            GameCanvas.paintState(GameCanvas.screenGraphics);
        }
    }

    public static final void runBonusState(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 7;
            GameCanvas.setSelection(2, -1);
        } else if (category == 1) {
            playing();
            GameCanvas.drawBackground(GameCanvas.screenGraphics);
            GameCanvas.paintState(GameCanvas.screenGraphics);
        }
    }

    public static final void processPhase(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 8;
            GameCanvas.setSelection(2, -1);
        } else if (category == 1) {
            playing();
            GameCanvas.drawBackground(GameCanvas.screenGraphics);
            GameCanvas.paintState(GameCanvas.screenGraphics);
        }
    }

    public static final void runPhase2(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 9;
            GameCanvas.setSelection(2, -1);
        } else if (category == 1) {
            playing();
            GameCanvas.drawBackground(GameCanvas.screenGraphics);
            GameCanvas.paintState(GameCanvas.screenGraphics);
        }
    }

    // The football game's top wall; the side walls stand at x 60 and 260, where the ball is held
    // and the sliding targets turn. Each level has 18 values in levelData[7].
    static final int FOOTBALL_TOP = 24;
    static final int FOOTBALL_VALUES = 18;

    public static final void runPhase3(int category) {
        int[] s = GameCanvas.state;
        byte[] values = GameCanvas.levelData[7];
        int v = GameCanvas.levelIndex * FOOTBALL_VALUES;
        if (category == 0) {
            GameCanvas.pendingCommand = 10;
            GameCanvas.setSelection(2, -1);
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
            boolean still = GameCanvas.animating;
            // the play area: nothing below it clears a ball that has fallen out
            g.setClip(0, 0, 320, 213);
            GameCanvas.drawBackground(g);
            g.setColor(0x206020);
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
            f.drawFrame(g, 20, s[15], s[16], 0, 0, 0);
            f.palette = 0;
            f.drawAnimation(g, 3, s[15], s[16] - s[17], 0, 0, 0);
            f.advance(3, still);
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
            font.drawString(g, "x" + s[20], 30, 5, 20);
            if (s[63] > 0) {
                font.palette = 1;
                font.drawString(g, GameCanvas.labels[s[62]], 160, FOOTBALL_TOP + 6, 17);
            }
            GameCanvas.paintState(g);
        } else if (category == 8) {
            // in the tour, the level's score: the hit points knocked off and the tries left
            if (GameCanvas.worldType == 0) {
                GameCanvas.energy += (s[46] - s[47]) * (values[v + 16] & 0xFF) + s[20] * (values[v + 17] & 0xFF) * 100;
            }
        }
    }

    public static final void runBattlePhase(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 11;
            GameCanvas.setSelection(2, -1);
        } else if (category == 1) {
            playing();
            GameCanvas.drawBackground(GameCanvas.screenGraphics);
            GameCanvas.paintState(GameCanvas.screenGraphics);
        }
    }

    public static final void runStage(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 12;
            GameCanvas.setSelection(2, -1);
        } else if (category == 1) {
            playing();
            GameCanvas.drawBackground(GameCanvas.screenGraphics);
            GameCanvas.paintState(GameCanvas.screenGraphics);
        }
    }

    public static final void runPhase4(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 51;
            if (GameCanvas.worldType != 0) {
                GameCanvas.menuIndex = GameCanvas.levelSelection - 5;
            }
            if (GameCanvas.levelStarted) {
                GameCanvas.levelStarted = false;
                showScreen(4);
            } else if (GameCanvas.pendingAdvance) {
                // a level won in level mode: the next one
                GameCanvas.pendingAdvance = false;
                GameCanvas.levelIndex++;
                showScreen(4);
            } else if (GameCanvas.ballKicked) {
                // the last level won
                toGameList();
            } else {
                GameCanvas.initMenu(-1, 1, 0);
                GameCanvas.addMenuItem(GameCanvas.labels[36], 0, true);
                GameCanvas.addMenuItem(GameCanvas.labels[37], 1, true);
                GameCanvas.setSelection(0, -1);
                GameCanvas.animating = true;
                showScreen(16);
            }
        } else if (category == 1) {
            GameCanvas.updateGameState2();
            int keys = GameCanvas.keyState;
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
            } else if (GameCanvas.currentScreen == 16) {
                keys = menuKeys();
                if ((keys & SELECT) != 0) {
                    GameCanvas.animating = false;
                    if (GameCanvas.menuActions[GameCanvas.menuCursor] == 0) {
                        showScreen(4);
                    } else {
                        toGameList();
                    }
                }
            }
            GameCanvas.drawBackground(GameCanvas.screenGraphics);
            GameCanvas.paintState(GameCanvas.screenGraphics);
        }
    }

    public static final void runSlotSelect(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 50;
            GameCanvas.updateMenuState();
            GameCanvas.setSelection(0, 1);
        } else if (category == 1) {
            int keys = GameCanvas.keyState;
            if ((keys & (DOWN | 0x10040)) != 0) {
                GameCanvas.activeSlot = (GameCanvas.activeSlot + 1) % 6;
                GameCanvas.updateMenuState();
            } else if ((keys & (UP | 0x8010)) != 0) {
                GameCanvas.activeSlot = (GameCanvas.activeSlot + 5) % 6;
                GameCanvas.updateMenuState();
            } else if ((keys & SELECT) != 0) {
                GameCanvas.updateMode();
                go(GameCanvas.worldType == 0 ? 73 : 72);
            } else if ((keys & BACK) != 0) {
                go(GameCanvas.worldType == 0 ? 84 : 83);
            }
            Graphics g = GameCanvas.screenGraphics;
            GameCanvas.drawBackground(g);
            GameCanvas.drawTitle(g, GameCanvas.labels[7]);
            GameCanvas.sprites[22].drawAnimation(g, 1, 70, 130, 0, 0, 0);
            GameCanvas.sprites[22].advance(1, GameCanvas.animating);
            GameCanvas.sprites[24 + GameCanvas.activeSlot].drawAnimation(g, 0, 160, 130, 0, 0, 0);
            GameCanvas.sprites[24 + GameCanvas.activeSlot].advance(0, GameCanvas.animating);
            GameCanvas.sprites[6].drawAnimation(g, 2, 250, 130, 0, 0, 0);
            GameCanvas.sprites[6].advance(2, GameCanvas.animating);
            GameCanvas.drawSoftKeys(g, false);
        }
    }

    public static final void runConfirmScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 62;
        }
    }

    public static final void updateItemMenu(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 72;
            GameCanvas.initMenu(-1, 1, 0);
            if (GameCanvas.worldType == 2) {
                // the record mode's games 1, 3, 4 and 6
                for (int j = 0; j < 4; j++) {
                    GameCanvas.addMenuItem(GameCanvas.labels[103 + GameCanvas.counters[j]], GameCanvas.counters[j] + 5, GameCanvas.bytesA[j] >= 1);
                }
            } else {
                for (int k = 0; k < 8; k++) {
                    GameCanvas.addMenuItem(GameCanvas.labels[103 + k], k + 5, GameCanvas.achievements[k] >= -1);
                }
            }
            for (int i = 0; i < GameCanvas.menuItemCount; i++) {
                if (GameCanvas.menuActions[i] == GameCanvas.levelSelection) {
                    GameCanvas.menuCursor = i;
                }
            }
            GameCanvas.setSelection(0, 1);
        } else if (category == 1) {
            int keys = menuKeys();
            if ((keys & SELECT) != 0 && GameCanvas.menuItemTypes[GameCanvas.menuCursor] == 0) {
                GameCanvas.levelSelection = GameCanvas.menuActions[GameCanvas.menuCursor];
                if (GameCanvas.worldType == 2) {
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
                GameCanvas.sprites[3].drawString(g, GameCanvas.labels[124] + " " + GameCanvas.padNumber(GameCanvas.bitsA[GameCanvas.menuCursor], 3, GameCanvas.labels[524]), 160, 170, 17);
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
            if (GameCanvas.frameCounter2 % 12 < 8) {
                GameCanvas.paintButtonBox(g, 160, 180);
            }
            if (GameCanvas.keyState != 0) {
                go(2);
            }
        }
    }

    public static final void updateConfirmDialog(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 53;
        }
    }

    public static final void updateVersionScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 54;
            GameCanvas.setSelection(-1, 1);
        } else if (category == 1) {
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
            GameCanvas.pendingCommand = 55;
            GameCanvas.initMenu(-1, 1, 0);
            GameCanvas.addMenuItem(GameCanvas.labels[36], 0, true);
            GameCanvas.addMenuItem(GameCanvas.labels[37], 1, true);
            GameCanvas.menuCursor = 1;
            GameCanvas.setSelection(0, 1);
        } else if (category == 1) {
            int keys = menuKeys();
            if ((keys & SELECT) != 0 && GameCanvas.menuActions[GameCanvas.menuCursor] == 0) {
                // as the pause menu's Exit: run() ends and the MIDlet is destroyed
                GameCanvas.flags2 ^= 1;
            } else if ((keys & (SELECT | BACK)) != 0) {
                go(2);
            }
            Graphics g = GameCanvas.screenGraphics;
            GameCanvas.drawBackground(g);
            GameCanvas.drawClippedPanel(g, 15, 180, GameCanvas.redrawPending);
            GameCanvas.sprites[1].drawWrappedText(g, GameCanvas.labels[41], 160, 60, 320, -1, -1, 17, 0, true);
            GameCanvas.drawMenu(g, GameCanvas.sprites[1], 160, 135, 28);
            GameCanvas.drawSoftKeys(g, false);
        }
    }

    public static final void runPauseScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 56;
        }
    }

    public static final void runAudioOptions(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 57;
            GameCanvas.initMenu(-1, 1, 0);
            GameCanvas.addMenuItem(GameCanvas.soundLoaded ? GameCanvas.labels[29] : GameCanvas.labels[30], 0, true);
            GameCanvas.addMenuItem(GameCanvas.isTouch ? GameCanvas.labels[31] : GameCanvas.labels[32], 1, true);
            GameCanvas.setSelection(0, 1);
        } else if (category == 1) {
            int keys = menuKeys();
            if ((keys & SELECT) != 0 && GameCanvas.menuActions[GameCanvas.menuCursor] == 0) {
                GameCanvas.soundLoaded = !GameCanvas.soundLoaded;
                if (GameCanvas.soundLoaded) {
                    GameCanvas.playMusic(0, -1);
                } else {
                    GameCanvas.stopMusic();
                }
                GameCanvas.menuLabels[0] = GameCanvas.soundLoaded ? GameCanvas.labels[29] : GameCanvas.labels[30];
            } else if ((keys & SELECT) != 0) {
                GameCanvas.isTouch = !GameCanvas.isTouch;
                GameCanvas.vibrate2(500);
                GameCanvas.saveToStore();
                GameCanvas.menuLabels[1] = GameCanvas.isTouch ? GameCanvas.labels[31] : GameCanvas.labels[32];
            } else if ((keys & BACK) != 0) {
                go(GameCanvas.peekCommand());
            }
            Graphics g = GameCanvas.screenGraphics;
            GameCanvas.drawBackground(g);
            GameCanvas.drawTitle(g, GameCanvas.labels[12]);
            GameCanvas.drawMenu(g, GameCanvas.sprites[1], 160, 110, 28);
            GameCanvas.drawSoftKeys(g, false);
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
                font.drawString(g, GameCanvas.padNumber(GameCanvas.getBestScore(slot * 2 + 1), 3, GameCanvas.labels[524]), 200, 48 + slot * 13, 24);
                font.drawString(g, GameCanvas.padNumber(GameCanvas.getBestScore(slot * 2), 3, GameCanvas.labels[524]), 270, 48 + slot * 13, 24);
            }
            // the records of the record mode's games 1, 3, 4 and 6
            font.palette = 1;
            font.drawString(g, GameCanvas.labels[10], 160, 126, 17);
            for (int i = 0; i < 4; i++) {
                font.palette = 0;
                font.drawString(g, GameCanvas.labels[103 + GameCanvas.counters[i]], 60, 140 + i * 13, 20);
                font.drawString(g, GameCanvas.padNumber(GameCanvas.bitsA[i], 3, GameCanvas.labels[524]), 270, 140 + i * 13, 24);
            }
            GameCanvas.drawSoftKeys(g, false);
        }
    }

    public static final void runStripeSettings(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 59;
        }
    }

    public static final void runNumberedSelect(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 60;
            GameCanvas.initMenu(3, 1, 0);
            for (int n = 0; n < 9; n++) {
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
            Graphics g = GameCanvas.screenGraphics;
            GameCanvas.drawBackground(g);
            GameCanvas.drawTitle(g, GameCanvas.labels[103 + GameCanvas.levelSelection - 5]);
            GameCanvas.drawMenu(g, GameCanvas.sprites[1], 160, 110, 28);
            GameCanvas.drawSoftKeys(g, false);
        }
    }

    public static final void runResultScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 63;
        }
    }

    public static final void updateWorldSelect(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 83;
            GameCanvas.initMenu(-1, 1, 0);
            GameCanvas.addMenuItem(GameCanvas.labels[5], 0, true);
            GameCanvas.addMenuItem(GameCanvas.labels[6], 1, GameCanvas.anyAchievementPending());
            GameCanvas.addMenuItem(GameCanvas.labels[10], 2, GameCanvas.anyUnlocked());
            GameCanvas.setSelection(0, 1);
        } else if (category == 1) {
            int keys = menuKeys();
            if ((keys & SELECT) != 0 && GameCanvas.menuItemTypes[GameCanvas.menuCursor] == 0) {
                GameCanvas.worldType = GameCanvas.menuActions[GameCanvas.menuCursor];
                go(GameCanvas.worldType == 0 ? 84 : 50);
            } else if ((keys & BACK) != 0) {
                go(2);
            }
            Graphics g = GameCanvas.screenGraphics;
            GameCanvas.drawBackground(g);
            GameCanvas.drawTitle(g, GameCanvas.labels[1]);
            GameCanvas.drawMenu(g, GameCanvas.sprites[1], 160, 110, 28);
            GameCanvas.drawSoftKeys(g, false);
        }
    }

    public static final void updateStartMenu(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 84;
        }
    }

    public static final void updateLevelSelect(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 73;
        }
    }

    public static final void pauseScreen(int category) {
        if (category == 0) {
            GameCanvas.pendingCommand = 86;
        }
    }
}
