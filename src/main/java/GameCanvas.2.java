/*
 * Drives the menu, pause and between-level screens of a 320-pixel-wide canvas, and owns its audio
 * players and scrolling text. updateGameState2 runs per frame: it tests bits of keyState, moves
 * the integer currentScreen between screens, queues work through enqueueCommand and
 * hasPendingCommands, then clears the input fields so each press acts once. paintState draws
 * whatever currentScreen, pauseTimer and the menu flags were left as. All state is in static
 * fields shared by both. Music goes through playMusic and stopMusic, which track the one active
 * player in currentPlayer.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{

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
			if(levelTimer == 6 || levelTimer == 12)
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
		drawSelectionMarkers(g, false);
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
				switch(menuActions[menuIndex])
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
				switch(menuActions[menuIndex])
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
					menuIndex = 1;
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
					labels2[menuIndex] = soundLoaded ? labels[29] : labels[30];
					break;

					case 4: // toggle vibration
					isTouch = !isTouch;
					vibrate2(500);
					// Only the vibration toggle calls saveToStore here. The sound toggle changes
					// soundLoaded without it.
					saveToStore();
					labels2[menuIndex] = isTouch ? labels[31] : labels[32];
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
					menuIndex = 1;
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
					menuIndex = 1;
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
			levelTimer = currentScreen;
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
			if(commandQueue[currentMenu] >= 5 && commandQueue[currentMenu] <= 12 && levelTimer != 10 && levelTimer != 12 && levelTimer != 6)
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
		currentScreen = levelTimer;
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
		drawHeader(g, labels[103 + titleIndex]);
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
			    sprites[3].drawString(g, new StringBuffer().append(labels[87]).append("  ").append(stepIndex + 1).append("/").append(levelSpeeds[combo] + 1).toString(),
			                 160, 50, 3);
			    }
		}
		else if(worldType == 2)
		{
			sprites[1].drawString(g, labels[10], 160, 40, 3);
		}
		else if(worldType == 1)
		{
			if(grenades == 6 && titleIndex == 7)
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
		return bestTimes[animFrame];
	}
	
	public static final int getLevelScore()
	{
		return bestScores[animFrame];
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
		statsTable = new int[18];
		intsB = new int[6];
		recordTable = new int[12];
	}

	public static long lastMusicStart;
	public static long frameTime;
	/**
	 * Milliseconds compared in resumeState against the time from lastMusicStart to frameTime.
	 */
	public static int timeLimit = 22000;
	static boolean confirmPressed;
	public static Image image;
	public static Graphics bufferGraphics;
	public static Image backImage;
	public static Graphics gfx;
	public static short lineSegments[];
	public static short pointData[];
	public static int levelTimes[];
	public static int levelScores[];
	public static int gradientColors[];
	public static byte byteTables[][];
	public static short shortTable[][];
	public static final int charWidths[];
	public static FrameTable sprites[];
	public static byte soundData[][];

	public static String labels[];

	public static int stage;
	public static int currentLevel;
	public static boolean gameOver2;
	public static boolean pendingAdvance;
	public static boolean paused;
	public static int worldType;

	public static boolean codeEntry;
	public static int titleIndex;
	public static boolean gameOver3;
	public static boolean keyHeld;
	public static int initStep;
	public static boolean ballKicked;
	public static boolean isNewGame;
	public static int combo;
	public static byte defaultLevel;
	public static int stepIndex;
	public static int levelSpeeds[];
	/**
	 * Action code of each menu item, kept in step with labels2 and selected by menuIndex.
	 */
	public static int[] menuActions;
	// menu item labels, rebuilt by the menu code
	public static String labels2[];
    public static int menuIndex;
	public static int menuCount;
	/**
	 * Frame counter for screens 6 and 12: work is queued at 10 and the screen changes at 20.
	 */
	public static int bgSlideStep;
	public static long lastSaveTime;
	public static byte levelIndex;
	/**
	 * On screen 12 it holds the screen to restore when bgSlideStep reaches 20.
	 */
	public static int hpMax;
	/**
	 * Screen that was up when the pause menu opened. resumeState returns to it.
	 */
	public static int levelTimer;
	public static int currentScreen;
	/**
	 * Bonus time in milliseconds, counted down on screen 8. While nonzero, screen 8 is chosen over
	 * 9.
	 */
	public static int bonusMeter;
	public static int pauseTimer;
	public static int animFrame;
	public static int levelSelection;
	public static int grenades;
	public static int gameType;
	public static byte difficultyCode;

	public static boolean needsMenuRedraw;
	public static boolean firstRun;
	public static boolean showingOptions;
	public static boolean downHeld;
	public static boolean confirmingQuit;
	public static boolean networkOn;
	public static int messageId;
	public static boolean animating;
	public static boolean levelStarted;

	public static short[] cameraPath;
	public static int bestScores[];
	public static int bestTimes[];
	public static Player[] audioPlayers;
	public static int currentPlayer;
	public static int lastPlayer;
	public static boolean soundLoaded;
	public static String scrollText;
	public static int scrollWidth;
	/**
	 * Scroll lead-in pixels, set by setScrollText.
	 */
	public static int netTimeout;
	/**
	 * Total scroll length in pixels, the text height plus the lead-in.
	 */
	public static int netRetries;
	public static int netStatus;
	public static int loadProgress;
	public static int loadTotal;
	public static int scrollStart;
	public static int highestLevel;
	public static int scoreBuffer[];
	/**
	 * Break count saved with scoreBuffer for paintScrollText.
	 */
	public static int bufferHead;
	public static boolean isTouch;
	public static int bitsA[];
	public static byte bytesA[];
	public static int statsTable[];
	public static int intsB[];
	public static int recordTable[];
	public static byte bytesB[];
	public static byte achievements[];
	public static byte bytesD[];
	public static long lastInputTime;
	/**
	 * Time the pause menu opened, from currentTimeMillis despite the name.
	 */
	public static long lastFrameNanos;
	public static int flags2;
	/**
	 * Copied into frameTime when pausing.
	 */
	public static long frameStart;
	public static long loadStartTime;
	public static int currentMenu;
	public static int commandQueue[];
	public static int dialogLine;
	public static int keyState;
	public static int dialogSpeed;
	public static int heldKeys2;
	public static boolean redrawPending;
	public static int pendingCommand;
	public static int state[];
	public static boolean coinFlash;
	public static int shakeY;
	public static int fontSize;

}
