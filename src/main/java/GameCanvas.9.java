/*
 * Runs the per-frame game logic and drawing, all driven by the shared int array state and the
 * FrameTable sprites. updateState moves the player through a state machine on screens 8 and 9 and
 * then steps a fixed-point position under gravity. collidesWithObstacle, spawnObstacle and
 * canSpawn work on per-object slots stored inside state. updateScrolling, updateFlight,
 * computeSpeed and addSpeed read the same array under a different index layout, so indices from
 * one group mean nothing in the other. drawBackground and drawGround render parallax tiles, tips
 * and the transformed ground image from the values the update methods leave behind.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all methods share one set of values and need no instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Each draw is masked with 0x7fffffff before the modulo, so indices taken from it are never
	 * negative.
	 */
	public static Random random = new Random();
	/**
	 * Source image for drawGround, which copies two regions of it: 213x320 at (0,0) and 320x213 at
	 * (0,107).
	 */
	public static Image image;
	public static Graphics gfx;
	public static int timeLimit = 22000;
	public static short[] frameCoords;
	public static byte[][] frameData;
	public static byte[] bytes;
	public static int[] cellData;
	public static int[] coinSlots;
	public static short[][] shortTable;
	public static byte[] flags3;
	public static final int[] charWidths;
	public static FrameTable[] sprites;
	public static byte[][] levelData;
	public static String[] labels;
	/**
	 * Indexed as [9 + levelIndex][row][j + 4] in spawnObstacle, with rows 0 to 4 holding type,
	 * minimum and maximum repeat, leading gap and trailing gap per pattern.
	 */
	public static byte[][][] animData;
	public static int[][] intData;
	public static boolean gameOver2;
	public static boolean paused;
	public static int comboCount;
	public static int gameMode;
	public static boolean gameOver3;
	public static byte difficulty;
	public static int lapCount;
	public static int coins2;
	public static byte levelIndex;
	/**
	 * updateState does nothing but its final step unless this is 8 or 9, and several branches
	 * differ between the two.
	 */
	public static int currentScreen;
	public static int bonusMeter;
	public static int activeSlot;
	public static int frameCounter2;
	/**
	 * Bit mask of pressed keys, and 262176 is the action mask tested by updateState.
	 */
	public static int keyState;
	/**
	 * Object slot n keeps its fields at 50 + n + k: +0 status, +50 type, +100 x step, +200 x, +250
	 * y, +350 a hit marker.
	 */
	public static int[] state;

	/**
	 * Advances the player one tick: the mode in state[6] chooses a branch, then the x target in
	 * state[18] is checked, and finally state[7] either ends the game or the velocity (state[8],
	 * state[9], 1/256 px units) is applied.
	 */
	public static final void updateState() {
		if (currentScreen == 9 || currentScreen == 8) {
			switch (state[6]) {
			case 1:
				if (currentScreen == 8) {
					// Objects 1 and 2 drift by their own x steps, for example from x -80 by 6 px
					// per tick after case 5 sets them.
					state[251] += state[151];
					state[252] += state[152];
					if (state[12] - state[4] > 213 && state[5] == 0)
						state[5] = 1536;
					if (state[5] > 0) {
						// state[49] counts ticks once state[5] is set, and 21 ticks later the
						// speed jumps to state[35] << 8 and the x offset state[17] becomes 80.
						if (state[49] > 20) {
							state[17] = 80;
							state[5] = (state[35] << 8);
						}
						state[49]++;
					}
				} else {
					if ((keyState & 262176) != 0 && state[20] >= 0)
						switch (state[50 + state[20] + 50]) {
						case 0:
						case 1:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 12:
						case 15:
							// A jump of -8192 moves up 32 px on its first tick, and gravity of
							// 2128 per tick stops the rise after about four ticks; type 7 starts
							// faster at -9472.
							state[6] = 2;
							if (state[50 + state[20] + 50] == 7)
								state[9] = -9472;
							else
								state[9] = -8192;
							sprites[48].setSequence(0, 2, false);
							startPlayer(4);
							break;

						case 3:
							// less than 50 px short of the object
							if (state[50 + state[20] + 200]
									- state[12] < 50)
								state[6] = 7;
							break;
						}
				}
				break;

			// Every branch that decrements state[7] goes back to mode 1 only while state[7] stays
			// positive, and at zero the check after the switch ends the game.
			case 3:
				if (sprites[48].isSequenceDone(0)) {
					state[7]--;
					if (state[7] > 0) {
						state[6] = 1;
						state[8] = state[5];
						// Moves the player 35 px forward before running resumes.
						setPosition(state[12] + 35, state[13]);
						sprites[48].setSequence(0, 0, true);
					}
				}
				break;

			case 4:
				// Waits until the animation has ended and the player is on the ground at y 180.
				if (sprites[48].isSequenceDone(0) && state[13] == 180) {
					if (state[50 + state[19] + 50] == 9) {
						// The player must be at least 22 px past slot state[19] before its type-9
						// or type-15 effect stops all motion.
						if (state[12]
								- state[50 + state[19] + 200] >= 22) {
							state[8] = 0;
							state[9] = 0;
							state[6] = 6;
							sprites[48].setSequence(0, 12, false);
							sprites[53].setSequence(5 + state[19], 34, false);
							startPlayer(14);
							vibrate2(500);
						}
					} else if (state[50 + state[19] + 50] == 15) {
						if (state[12]
								- state[50 + state[19] + 200] >= 22) {
							state[8] = 0;
							state[9] = 0;
							state[6] = 14;
							sprites[48].setSequence(0, 12, false);
							sprites[53].setSequence(5 + state[19], 34, false);
						}
					} else {
						state[7]--;
						if (state[7] > 0) {
							state[6] = 1;
							state[8] = state[5];
							sprites[48].setSequence(0, 0, true);
						}
					}
				}
				break;

			case 5:
				if (currentScreen == 8) {
					// The value -1000 in state[250], slot 0's x, lets this reset run only once.
					if (sprites[48].isSequenceDone(5) && state[250] != -1000) {
						state[250] = -1000;
						state[6] = 1;
						state[4] = 100;
						state[8] = 1536;
						state[18] = 2;
						state[17] = -1000;
						setPosition(60, 180);
						sprites[48].setSequence(0, 0, true);
						state[19] = -1;
						state[251] = -80;
						state[151] = 6;
						state[252] = -20;
						state[152] = 6;
					} else if (FrameTable.dialogStep[5] == 13) {
						System.out.println("dialog: ");
						// Shows labels[232] (233 + -1) for 60 ticks at the fixed point (180, 135)
						// through drawBackground.
						state[34] = 60;
						state[33] = -1;
						state[47] = 180;
						state[48] = 135;
					}
				} else {
					// The meter loses 5 a tick and gains 15 on a tick with the action key down, a
					// net +10, so from 50 it passes 100 after six held ticks and drops below 0
					// after eleven idle ones.
					state[22] -= 5;
					if ((keyState & 262176) != 0)
						state[22] += 15;
					if (state[22] < 0) {
						state[6] = 6;
						state[50 + state[19] + 350] = 1;
						if (state[50 + state[19] + 50] == 2) {
							sprites[48].setSequence(0, 11, false);
							sprites[53].setSequence(5 + state[19], 6, true);
							startPlayer(16);
						} else {
							sprites[48].setSequence(0, 11, false);
							sprites[53].setSequence(5 + state[19], 16, true);
							startPlayer(16);
						}
					}
					if (state[22] > 100) {
						state[6] = 1;
						state[8] = state[5];
						sprites[48].setSequence(0, 0, true);
						if (state[50 + state[19] + 50] == 2)
							sprites[53].setSequence(5 + state[19], 4, true);
						else
							sprites[53].setSequence(5 + state[19], 12, true);
						state[19] = -1;
					}
				}
				break;

			case 6:
				if (sprites[48].isSequenceDone(0)) {
					state[7]--;
					if (state[7] > 0) {
						state[6] = 1;
						state[8] = state[5];
						// Restores the object's animation for its type, and other types keep their
						// current sequence.
						if (state[50 + state[19] + 50] == 2)
							sprites[53].setSequence(5 + state[19], 4, true);
						else if (state[50 + state[19] + 50] == 4)
							sprites[53].setSequence(5 + state[19], 7, true);
						else if (state[50 + state[19] + 50] == 8)
							sprites[53].setSequence(5 + state[19], 35, true);
						else if (state[50 + state[19] + 50] == 9)
							sprites[53].setSequence(5 + state[19], 33, true);
						else if (state[50 + state[19] + 50] == 11)
							sprites[53].setSequence(5 + state[19], 12, true);
						sprites[48].setSequence(0, 0, true);
						state[50 + state[19] + 350] = 0;
						state[19] = -1;
					} else if (state[50 + state[19] + 50] == 8
							|| state[50 + state[19] + 50] == 4);
					else
						sprites[48].setSequence(0, 9, true);
				}
				break;

			case 7:
				if (sprites[48].isSequenceDone(0)) {
					state[6] = 1;
					state[8] = state[5];
					sprites[48].setSequence(0, 0, true);
				}
				break;

			case 8:
				if (sprites[48].isSequenceDone(0)) {
					state[7]--;
					if (state[7] > 0) {
						state[6] = 1;
						state[8] = state[5];
						state[50 + state[19] + 350] = 0;
						sprites[48].setSequence(0, 0, true);
						sprites[53].setSequence(5 + state[19], 18, true);
						state[19] = -1;
					}
				}
				break;

			case 9:
				// Three steps of 10 ticks each. The middle step applies a type of 30 or more to
				// state[2], or a type from 20 to 29 to state[1], for example type 23 gives
				// state[1] = 3, then marks the slot status 2.
				state[28]--;
				if (state[28] <= 0) {
					if (state[22] == 0) {
						state[28] = 10;
						state[22] = 1;
					} else if (state[22] == 1) {
						state[28] = 10;
						state[22] = 2;
						if (state[50 + state[19] + 50] >= 30)
							state[2] = state[50 + state[19] + 50] - 30;
						else if (state[50 + state[19] + 50] >= 20)
							state[1] = state[50 + state[19] + 50] - 20;
						state[50 + state[19] + 0] = 2;
						state[19] = -1;
					} else {
						state[29] = 0;
						state[6] = 1;
					}
				}
				break;

			case 10:
				if (sprites[48].isSequenceDone(0)) {
					state[7]--;
					if (state[7] > 0) {
						state[6] = 1;
						state[8] = state[5];
						sprites[48].setSequence(0, 0, true);
					}
				}
				break;

			case 11:
				if ((keyState & 262176) != 0) {
					state[6] = 2;
					// The launch speed follows the gap to the next slot: the ticks needed to cross
					// it, halved and times gravity. A 100 px gap with state[5] 1536 gives (25600 /
					// 4096) = 6, so state[9] = -12768.
					if (state[50 + state[19] + 1 + 50] == 7) {
						int i2 = state[50 + state[19] + 1 + 200] - state[50
								+ state[19] + 200];
						int j = state[5] + 512;
						state[9] = -2128 * ((i2 << 8) / (j * 2));
					} else {
						state[9] = -8192;
					}
					sprites[48].setSequence(0, 2, false);
					state[19] = -1;
					startPlayer(8);
				}
				break;

			case 13:
				if (sprites[48].isSequenceDone(0) && state[13] == 180) {
					// Setting state[7] to 0 ends the game after the switch.
					state[7] = 0;
					sprites[48].setSequence(0, 16, true);
				}
				break;

			case 14:
				if (sprites[48].isSequenceDone(0)) {
					state[7]--;
					if (state[7] > 0) {
						state[6] = 1;
						state[8] = state[5];
						if (state[50 + state[19] + 50] == 15) {
							sprites[53].setSequence(5 + state[19], 33, true);
						}
						sprites[48].setSequence(0, 0, true);
						state[50 + state[19] + 350] = 0;
						state[19] = -1;
					} else if (state[50 + state[19] + 50] == 8) {
						;
					} else {
						sprites[48].setSequence(0, 9, true);
					}
				}
				break;
			}
			// state[18] 1 or 2 means the player is moving forward or back toward the x target
			// state[4] + state[17]. Once it is reached or passed, x snaps to the target and the
			// base speed comes back.
			if (state[18] == 1) {
				if (state[12] >= state[4] + state[17]) {
					state[8] = state[5];
					state[12] = state[4] + state[17];
					state[18] = 0;
				}
			} else if (state[18] == 2) {
				if (state[12] <= state[4] + state[17]) {
					state[8] = state[5];
					state[12] = state[4] + state[17];
					state[18] = 0;
					state[16] = state[17];
					state[3] = 0;
					if (currentScreen == 8) {
						System.out.println("deactive");
						state[51] = 2;
						state[151] = 0;
						// On screen 8, slots from 3 up to state[25] - 1 are moved by state[4] -
						// 5000 so that they stay aligned with the new base.
						for (int i = 3; i < state[25]; i++)
							state[50 + i + 200] = state[50 + i + 200] - 5000
									+ state[4];
						if (gameMode == 2)
							state[40] = state[40] - 5000 + state[4];
						state[37] = -state[37] - 5000 + state[4];

						bonusMeter = 0;
					}
				}
			}
		}
		// With no tries left, mode 2 passes the distance (state[4] - 100) / 10 to raiseHighScore
		// before starting the next game.
		if (state[7] <= 0) {
			state[23] = 1;
			if (gameMode == 2) {
				startGame(raiseHighScore(1, (state[4] - 100) / 10));
			} else {
				startGame(false);
			}
		} else {
			// The position is stepped before gravity is added, so the new velocity applies on the
			// next tick.
			setFixedPosition(state[14] + state[8], state[15] + state[9]);
			if (state[6] == 2 || state[6] == 4 || state[6] == 13)
				state[9] += 2128;
			// The ground is y 180, and a landing clears vertical speed and ends a plain jump.
			if (state[13] > 180) {
				state[9] = 0;
				setPosition(state[12], 180);
				if (state[6] == 2) {
					state[6] = 1;
					sprites[48].setSequence(0, 0, true);
				}
			}
		}
	}

	/**
	 * Boxes come from four values per frame in frameCoords (x, y, width, height), shifted by each
	 * position and passed as left, top, right, bottom. For offsets (-10, -40, 20, 40) at (60,
	 * 180), the player box is 50,140 to 70,180.
	 */
	public static final boolean collidesWithObstacle(int p1) {
		if (state[6] == 3)
			return false;
		int i = sprites[48].currentFrame(0);
		int j = sprites[53].currentFrame(5 + p1);
		if (rectOverlaps(sprites[48].frameCoords[i * 4
				+ 0]
				+ state[12], sprites[48].frameCoords[i
				* 4 + 1]
				+ state[13], sprites[48].frameCoords[i * 4
				+ 2]
				+ sprites[48].frameCoords[i * 4 + 0]
				+ state[12], sprites[48].frameCoords[i * 4
				+ 3]
				+ sprites[48].frameCoords[i * 4 + 1]
				+ state[13], sprites[53].frameCoords[j * 4
				+ 0]
				+ state[50 + p1 + 200], sprites[53].frameCoords[j
				* 4 + 1]
				+ state[50 + p1 + 250], sprites[53].frameCoords[j * 4
				+ 2]
				+ sprites[53].frameCoords[j * 4 + 0]
				+ state[50 + p1 + 200], sprites[53].frameCoords[j * 4
				+ 3]
				+ sprites[53].frameCoords[j * 4 + 1]
				+ state[50 + p1 + 250]))
			return true;
		return false;
	}

	/**
	 * Takes coordinates in 1/256 px, so 15488 gives pixel 60.
	 */
	public static final void setFixedPosition(int x, int y) {
		state[14] = x;
		state[15] = y;
		state[12] = state[14] >> 8;
		state[13] = state[15] >> 8;
	}

	/**
	 * Takes whole pixels and stores the 1/256 px copy too, so 60 becomes 15360.
	 */
	public static final void setPosition(int x, int y) {
		state[12] = x;
		state[13] = y;
		state[14] = state[12] << 8;
		state[15] = state[13] << 8;
	}

	/**
	 * Draws sky, two ground bands, two parallax layers scaled by state[27] and state[26], and the
	 * tip tooltip.
	 */
	public static final void drawBackground(Graphics g) {
		fillGradient(g, 0, 0, state[31], 91 + state[30], 824319, 6802943, 1,
				false);
		g.setColor(13156286);
		g.fillRect(0, state[31] - 41 - 64, state[31], 41);
		g.setColor(14604246);
		g.fillRect(0, state[31] - 64, state[31], 64);

		int i = 0;
		for (int j = 0; j < 2; j++) {
			i = state[4] * state[27] / (state[35] << 8);
			// Tiles are 359 px wide and i / 359 * 359 - i is -(i mod 359) for non-negative i, so i
			// = 500 draws tiles at -141 and 218.
			sprites[67].draw(g, 1, j * 359 + (i / 359 * 359 - i),
					state[30], 0, 0, 0);
		}

		for (int k = 0; k < 2; k++) {
			i = state[4] * state[26] / (state[35] << 8);
			sprites[67].draw(g, 4, k * 359 + (i / 359 * 359 - i),
					state[30] + 30, 0, 0, 0);
			sprites[67].draw(g, 7, k * 359 + (i / 359 * 359 - i),
					state[30] + 30, 0, 0, 0);
			sprites[68].draw(g, 0,
					(k * 359 + (i / 359 * 359 - i) - 30),
					state[30] + 30, 0, 0, 0);
			// state[32] latches when the marker at 380 - i % 359 enters 0 to 200, so that one tip
			// is chosen per pass, and it clears once the marker goes below 0.
			if (state[32] == 0 && 380 - i % 359 >= 0
					&& 380 - i % 359 <= 200) {
				state[32] = 1;
				state[34] = 20;// time to keep showing
				int tip;
				do {
					tip = 0 + ((random.nextInt() & 0x7fffffff) % 4);
				} while (state[33] % 4 == tip);
				state[33] = tip + activeSlot * 4;// select a tip
			} else if (state[32] == 1
					&& (380 - i % 359) < 0) {
				state[32] = 0;
			}
		}
		if (state[34] > 0 && state[2] == 0) {
			state[34]--;
			// A fixed point in state[47] and state[48] is used only when both are positive, and
			// otherwise the tip follows the marker.
			if (state[47] > 0 && state[48] > 0)
				drawTooltip(g,
						labels[233 + state[33]], 2, true,
						state[47], state[48], 0, 60, 2);
			else
				drawTooltip(g,
						labels[233 + state[33]], 2, true,
						(380 - i % 359),
						(130 + state[30]), 0, 60, 8);
			if (state[34] == 0) {
				state[47] = 0;
				state[48] = 0;
			}
		}
	}

	/**
	 * state[1] picks the standard Sprite transform: 1 and 3 rotate the tall 213x320 region to
	 * landscape, 2 and the default draw the wide region, state[2] selects the mirrored variant,
	 * and state[29] shifts it in x or y.
	 */
	public static final void drawGround(Graphics g) {
		if (state[1] == 1) {
			g.drawRegion(image, 0, 0, 213, 320, state[2] != 0 ? 4 : 6,
					state[29], 0, 0);
			return;
		}
		if (state[1] == 2) {
			g.drawRegion(image, 0, 107, 320, 213, state[2] != 0 ? 1 : 3, 0,
					state[29], 0);
			return;
		}
		if (state[1] == 3) {
			g.drawRegion(image, 0, 0, 213, 320, state[2] != 0 ? 7 : 5,
					state[29], 0, 0);
			return;
		} else {
			g.drawRegion(image, 0, 107, 320, 213, state[2] != 0 ? 2 : 0, 0,
					state[29], 0);
			return;
		}
	}

	public static final void spawnObstacle(int index) {
		// the first three object slots are never spawned into
		if (index < 3)
			return;
		// Pattern columns begin at index 4 of each row, so the pattern count is the row length
		// minus 4.
		int count = animData[9 + levelIndex][0].length - 4;
		int k = 0;
		int l = 0;
		int j;
		int type;
		// A pattern is repeated while state[43] counts down, keeping its index and type.
		if (state[43] > 0) {
			state[43]--;
			j = state[38];
			type = state[39];
		} else {
			do {
				j = 0 + ((random.nextInt() & 0x7fffffff) % (count - 1 - 0 + 1));
			} while (canSpawn(type = animData[9 + levelIndex][0][j + 4]));
			// The repeat count is (min - 1) + rand % (max - min + 1), so min 2 and max 4 give 1 to
			// 3 repeats.
			state[43] = (animData[9 + levelIndex][1][j + 4] - 1)
					+ ((random.nextInt() & 0x7fffffff) % (animData[9 + levelIndex][2][j
							+ 4]
							- 1 - (animData[9 + levelIndex][1][j + 4] - 1)
							+ 1));
		}
		int k1 = state[40];
		if (type == 7 && type == state[39])
			k1 += 140;
		else
			k1 += (state[39] == -1 ? 0 : animData[9 + levelIndex][4][state[38] + 4] * 10
					+ animData[9 + levelIndex][3][j + 4] * 10) + state[46];

		state[50 + index + 0] = 0;
		state[50 + index + 50] = type; // object type
		state[50 + index + 200] = k1; // object x position
		state[50 + index + 250] = 180;
		state[50 + index + 100] = 0;
		selectAnimation(state[50 + index + 50], index);
		state[38] = j;
		state[39] = type;
		state[40] = k1;
		// state[44] counts spawns since the last type of 20 or more, and state[41] and state[42]
		// hold the last type from 20 to 29 and the last type of 30 or more.
		state[44]++;
		if (type >= 30) {
			state[42] = type;
			state[44] = 0;
		} else if (type >= 20) {
			state[41] = type;
			state[44] = 0;
		}
		state[45]++;
		// Every levelData[5][32] spawns, the extra gap shrinks by ten times levelData[5][31], down
		// to 0. The & 0xff reads each byte as unsigned.
		if (state[46] != 0 && (state[45] % (levelData[5][32] & 0xff)) == 0) {
			if ((state[46] -= (levelData[5][31] & 0xff) * 10) < 0)
				state[46] = 0;
		}
	}

	/**
	 * Returns true for types spawnObstacle must skip. A type under 20 passes unless it repeats the
	 * previous type. A type of 20 or more passes only if it matches none of the last three and
	 * more than 10 spawns have passed, and never on the first spawn.
	 */
	public static final boolean canSpawn(int type) {
		boolean flag = true;
		if (state[39] == -1) { // prevLastObject
			if (type < 20)
				flag = false;
		} else if (state[39] != type && state[41] != type
				&& state[42] != type) {
			if (type < 20)
				flag = false;
			else if (state[44] > 10)
				flag = false;
		}
		return flag;
	}

	/**
	 * Uses the flight layout: state[1] and state[2] are horizontal and vertical speed, and
	 * state[6] is taken off the vertical speed each tick.
	 */
	public static final void updateScrolling() {
		int j = 0 - state[6];
		int i = 0;
		int k = sprites[55].currentSequence(0);
		// At height 210, which updateFlight sets on touching the ground, vertical change stops and
		// horizontal speed drops by 1 every state[7] frames.
		if (state[11] == 210) {
			if (frameCounter2 % state[7] == 0)
				i--;
			j = 0;
		}
		// Just before vertical speed would turn non-positive above height 1061, it is zeroed and
		// sequence 6 starts, and sequences 6 and 7 freeze vertical speed.
		if (state[2] > 0 && state[2] + j <= 0 && state[9] > 1061
				&& k != 6 && k != 7) {
			setFlag(16384);
			sprites[55].setSequence(0, 6, false);
			k = 6;
			state[50] = 0;
			state[2] = 0;
		}
		state[1] += i;
		if (k != 6 && k != 7)
			state[2] += j;
		// Horizontal speed below twice state[4] is cut to 0.
		if (state[1] < state[4] * 2)
			state[1] = 0;
		if (k == 1) {
			int l;
			if ((l = vectorLength(state[1], state[2])) > state[3])
				l = state[3];
			// The speed is scaled into 1 to 3 against the cap state[3]: 150 of 300 gives 1 and 300
			// gives 3.
			state[44] = l * 3 / state[3];
			if (state[44] <= 0)
				state[44] = 1;
		}
	}

	public static final void updateFlight() {
		// Flags 4096 and 32768 divide the movement step by 5 or 10, and handleAction clears 4096.
		if (hasFlag(4096))
			state[51] = 5;
		else if (hasFlag(32768))
			state[51] = 10;
		else
			state[51] = 1;
		if (sprites[55].currentSequence(0) == 6
				&& ((keyState & 32784) != 0 || (keyState & 65600) != 0))
			state[11] += 60;

		state[10] += state[1] / state[51];
		state[11] += state[2] / state[51];
		state[27] += state[1] / state[51];

		state[8] = state[10] / 6;
		// Past state[35] + 420 outside mode 2, flight ends in state[0] = 4, and the step count
		// comes from the height above 35 in units of 32.
		if (state[10] > state[35] + 420 && gameMode != 2) {
			state[0] = 4;
			state[63] = state[8] + 320;
			state[64] = (state[9] - 35) / 32;
			if (state[64] == 0 && state[9] != 35)
				state[64] = 2;
			System.out.println((new StringBuffer("FLYIN_VAR_POSY: "))
					.append(state[9]).toString());
			System.out.println((new StringBuffer(
					"FLYIN_VAR_WINING_STEP_Y: ")).append(state[64])
					.toString());
		} else {
			// Height is state[11] / 6, and above 4920 the excess is halved. For example 6120 gives
			// 820 + 600 / 6 = 920 instead of 1020, and both rules give 820 at 4920.
			if (state[11] > 4920) {
				int landingDistance = (state[11] - 4920) / 2;
				state[9] = 820 + landingDistance / 6;
			} else
				state[9] = state[11] / 6;
			// On ground contact, state[20] picks the bounce: 0 stops it, 2 halves and reverses the
			// speed once and then becomes 1, and other values keep three quarters. A speed of -100
			// gives 75, and anything above 60 starts the effect.
			if (state[9] < 35) {
				state[9] = 35;
				state[11] = 210;
				if (state[20] == 0)
					state[2] = 0;
				else {
					if (state[20] == 2) {
						state[20] = 1;
						state[2] = -state[2] / 2;
					} else {
						state[2] = -state[2] * 3 / 4;
					}
					if (state[2] > 60) {
						state[49] = 9;
						state[47] = state[8];
						state[48] = state[9];
						sprites[57].setSequence(2, state[49], false);
						sprites[55].setSequence(0, 13, false);
					}
				}
			} else if (state[9] == 35 && state[1] == 0) {
				sprites[55].setSequence(0, 14, false);
				setFlag(1);
			}
			// The view keeps x 160 px behind the player and y between 71 and 159 above it. Both
			// are clamped so x never goes below 0 and y never below 213.
			state[18] = state[8] - 160;
			if (state[2] >= 0) {
				if (state[19] - state[9] < 71)
					state[19] = state[9] + 71;
				if (sprites[55].currentSequence(1) != 16 && state[9] > 821)
					sprites[55].setSequence(1, 16, false);
			} else if (state[2] < 0) {
				if (state[19] - state[9] > 159)
					state[19] = state[9] + 159;
				if (state[9] < 605
						&& sprites[55].currentSequence(1) == 16)
					sprites[55].setSequence(1, 15, false);
			} else if (state[19] - state[9] > 159)
				state[19] = state[9] + 159;
			if (state[18] < 0)
				state[18] = 0;
			if (state[19] < 213)
				state[19] = 213;
		}
	}

	/**
	 * Speed runs from state[4] to state[3] by state[12] percent: 100, 400 and 50 give 250. It is
	 * split by the angle state[14] and its complement, with 12 bits dropped, and each part is
	 * capped at two thirds of state[3].
	 */
	public static final void computeSpeed() {
		int p0 = state[4] + (state[3] - state[4]) * (state[12] - 0)
				/ 100;
		state[1] = (p0 * sin(state[14]) >> 12);
		if (state[1] > (state[3] * 2) / 3)
			state[1] = (state[3] * 2) / 3;
		state[2] = (p0 * sin(90 - state[14])) >> 12;
		if (state[2] > (state[3] * 2) / 3)
			state[2] = (state[3] * 2) / 3;
	}

	/**
	 * Type 0 adds to the horizontal speed, capped at state[3], and type 1 adds to the vertical
	 * speed. The vertical cap then applies whatever the type.
	 */
	public static final void addSpeed(int type, int initV) {
		if (type == 0) {
			state[1] += initV;
			if (state[1] > state[3])
				state[1] = state[3];
		} else if (type == 1)
			state[2] += initV;
		else if (type == 1) {
			int i = state[1];
			int j = state[2];
			int k;
			int l = (k = vectorLength(state[1], state[2])) + initV;
			state[1] = l * i / k;
			state[2] = l * j / k;
		}
		if (state[2] > state[3])
			state[2] = state[3];
	}

	/**
	 * Every action clears field 4 of cell slot i % 10, where slots are 5 ints wide and 10 wrap to
	 * 0, and clears flags 4096 and 512. Actions 2 to 4 also restart sequence 1.
	 */
	public static final void handleAction(int i, int j) {
		switch (j) {
		case 1:
			clearFlag(4096);
			clearFlag(512);
			cellData[i % 10 * 5
					+ 4] = -1;
			break;

		case 2:
			cellData[i % 10 * 5
					+ 4] = -1;
			clearFlag(4096);
			clearFlag(512);
			sprites[55].setSequence(0, 1, true);
			break;

		case 3:
			clearFlag(4096);
			clearFlag(512);
			cellData[i % 10 * 5
					+ 4] = -1;
			sprites[55].setSequence(0, 1, true);
			break;

		case 4:
			cellData[i % 10 * 5
					+ 4] = -1;
			clearFlag(4096);
			clearFlag(512);
			sprites[55].setSequence(0, 1, true);
			break;
		}
	}

}
