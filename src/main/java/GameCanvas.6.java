/*
 * Runs a grid maze game on a MIDP canvas, with nearly all mutable state held in the shared int
 * array state at fixed offsets: grid size, scroll, timers, pickup and item tables, and entity
 * records. Update methods read the player record, picked by state[34], and monster records, change
 * their state codes and coordinates, and restart FrameTable animations. Draw methods then render
 * tiles, pickups and key items at scroll offset state[31]/state[32] plus a caller anchor.
 * Directions are bit flags 1, 2, 4 and 8, and directionIndex maps them to 0..3 so that animation
 * sequences come in banks of four.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static Random random = new Random();

	public static int timeLimit = 22000;

	static boolean paused;

	public static Image image;

	public static short[] frameCoords;
	public static short[] lineSegments;

	public static int[] palette;
	public static int[] cloudSlots;
	public static int[] gradientColors;

	public static int currentPhase;

	/**
	 * Entries 0 and 1 are read as tile layers: the byte at 4 + row * state[3] + col holds one
	 * cell, -1 means empty, the high bit mirrors the frame and the low seven bits select it.
	 */
	public static byte[][] frameData;

	public static final int[] cursorOffsets;
	public static final int[] charWidths;
	public static final int[] bitMasks;

	public static boolean gameOver;
	public static boolean fastMode;
	public static int extraCounter;

	/**
	 * Slot 40 animates the player, 42 pickups, the hazard and key items, and 46 and 47 the two
	 * tile layers.
	 */
	public static FrameTable[] sprites;
	public static byte[][] levelData;

	public static boolean codeEntry;
	public static boolean moving;
	public static boolean clickable;
	public static int comboCount;
	public static int level;
	public static boolean paused2;
	public static boolean gameOver2;
	public static int score;
	public static long lastTick;
	public static int counter;
	public static boolean hasDoubleJump;
	public static boolean animating;

	/**
	 * Bit mask read only by selectDirection, which tests fixed groups of its bits.
	 */
	public static int keyState;

	// Shared game state; entity records start at 969, eight ints each
	// (type, state, kind, direction, x, y, speed, animation slot).
	public static int[] state;

	/**
	 * Draws only the visible window of cells, starting at the first column and row the scroll and
	 * anchor expose, and stops at the map width state[3] and height state[4]. Layer 1 is drawn
	 * before layer 0 in each cell, so layer 0 appears on top.
	 */
	public static final void drawLayers(Graphics g, int anchorX, int anchorY) {
		// With scroll plus anchor at -50 and tiles 16 wide, startX is 3 and x starts at -2, so a
		// partly hidden column is still drawn.
		int startX = -(state[31] + anchorX) / state[1];

		int startY = -(state[32] + anchorY) / state[2];

		int y = state[32] + anchorY + startY * state[2];

		// The extra two cells cover partly visible tiles at both edges of the 320 by 213 view.
		int mapDepth = 213 / state[2] + 2;
		int mapWidth = 320 / state[1] + 2;
		int mapY = startY * state[3];
		for (int row = startY; row < startY + mapDepth && row < state[4]; row++) {
			int x = state[31] + anchorX + startX * state[1];
			for (int col = startX; col < startX + mapWidth && col < state[3]; col++) {
				byte tile;
				// A byte of -126 (0x82) draws frame 2 mirrored, and -1 is reserved for empty, so
				// it never draws.
				if ((tile = frameData[1][4 + mapY + col]) != -1) {
					int frame = tile & 0x7f;
					int mirrored = ((tile & 0x80) == 0) ? 0 : 1;
					sprites[46].drawFrame(g, frame, x, y, mirrored);
				}
				if ((tile = frameData[0][4 + mapY + col]) != -1) {
					int frame = tile & 0x7f;
					int mirrored = ((tile & 0x80) == 0) ? 0 : 1;
					sprites[47].drawFrame(g, frame, x, y, mirrored);
				}
				x += state[1];
			}

			mapY += state[3];
			y += state[2];
		}
	}

	/**
	 * Places a pickup at the centre of every empty layer-0 cell that isOccupied rejects, storing
	 * status, x and y as triples from state[47] and the count in state[11].
	 */
	public static final void spawnPickups() {
		state[11] = 0;
		for (int row = 0; row < state[4]; row++) {
			for (int col = 0; col < state[3]; col++) {
				byte cell;
				if ((cell = frameData[0][4 + row * state[3] + col]) == -1) {
					// The cell index modulo 4 picks one of four looks. With 10 columns, cell (2,
					// 1) has index 12, so it uses look 0, and with 16 by 16 tiles it sits at x 40,
					// y 24.
					int slot = 0 + (row * state[3] + col) % 4;
					int x = col * state[1] + (state[1] >> 1);
					int y = row * state[2] + (state[2] >> 1);
					if (!isOccupied(x, y)) {
						// 42 + n - 34 reduces to 8 + n, so pickup n owns animation slot 8 + n in
						// sprite 42.
						sprites[42].setAnimation(42 + state[11] - 34, slot, true);
						state[47 + state[11] * 3 + 0] = 0;
						state[47 + state[11] * 3 + 1] = x;
						state[47 + state[11] * 3 + 2] = y;
						state[11]++;
					}
				}
			}
		}
	}

	/**
	 * Status 0 becomes 1 when the player is within Manhattan distance 6, which also counts the
	 * pickup in state[12]. Status 1 becomes 2 once the collect animation ends, and drawPickups
	 * skips status 2 for good.
	 */
	public static final void updatePickups() {
		for (int i = 0; i < state[11]; i++) {
			if (state[47 + i * 3 + 0] == 0) {
				if (Math.abs(state[47 + i * 3 + 1] - state[969 + state[34] * 8 + 4])
						+ Math.abs(state[47 + i * 3 + 2] - state[969 + state[34] * 8 + 5]) < 6) {
					sprites[42].setAnimation(42 + i - 34, 4, false);
					state[47 + i * 3 + 0] = 1;
					state[12]++;
				}
			} else if (state[47 + i * 3 + 0] == 1 && sprites[42].isFinished(42 + i - 34))

			{
				state[47 + i * 3 + 0] = 2;
			}
		}
	}

	/**
	 * Positions are map pixels and are shifted by the scroll and the anchor, as in drawLayers.
	 * Each visible pickup's animation is advanced after it is drawn.
	 */
	public static final void drawPickups(Graphics g, int anchorX, int anchorY) {
		for (int i = 0; i < state[11]; i++) {
			if (state[47 + i * 3 + 0] == 2) {
				continue;
			}
			sprites[42].drawAnimation(g, 42 + i - 34, state[31] + state[47 + i * 3 + 1] + anchorX,

					state[32] + state[47 + i * 3 + 2] + anchorY, 0, 0, 0);

			sprites[42].updateAnimation(42 + i - 34, animating);
		}
	}

	/**
	 * state[17] is a countdown tested before its decrement, so a spawn is tried only on the call
	 * that finds it at zero. A successful spawn reloads it from state[15].
	 */
	public static final void spawnMonster() {
		int slotIndex;
		if (state[17]-- == 0 && (slotIndex = findEntityByType(4)) >= 0) {
			// Chooses one of two spawn points, stored as triples from state[947].
			int pick = (random.nextInt() & 0x7fffffff) % 2 + 0;
			state[969 + slotIndex * 8 + 4] = state[947 + pick * 3 + 1];
			state[969 + slotIndex * 8 + 5] = state[947 + pick * 3 + 2];
			// State 3 plays the one-shot appearance animation 20, and updateMonsters moves the
			// monster to state 2 when that animation ends.
			state[969 + slotIndex * 8 + 1] = 3;
			int spriteIdx = spriteIndexFor(state[969 + slotIndex * 8 + 2]);
			sprites[spriteIdx].setAnimation(state[969 + slotIndex * 8 + 7], 20, false);
			state[17] = state[15];
		}
	}

	/**
	 * Returns false while the state[30] cooldown is positive or state[0] is not 1. Both modes also
	 * refuse while the player is in state 4, 7 or 8.
	 */
	public static final boolean canPlayerAct(boolean strict) {
		if (state[30] > 0 || state[0] != 1) {
			return false;
		}
		if (strict) {
			if (state[969 + state[34] * 8 + 1] == 4 || state[969 + state[34] * 8 + 1] == 7
					|| state[969 + state[34] * 8 + 1] == 8) {
				return false;
			}
		} else if (state[969 + state[34] * 8 + 1] == 4 || state[969 + state[34] * 8 + 1] == 7
				|| state[969 + state[34] * 8 + 1] == 8 || state[969 + state[34] * 8 + 1] == 8) {
			return false;
		}
		return true;
	}

	public static final void updatePlayer() {
		// state[30] counts down on every call. It is set to 50 after a teleport, and its sign also
		// decides whether monsters steer toward the player.
		state[30]--;

		state[10] = selectDirection(state[10]);

		int action;
		// With hasDoubleJump, sequences 8..11 and 33 shift up by 12, so 9 becomes 21 and still
		// falls in the 0..23 movement range.
		if (((action = sprites[40].getSequence(state[969 + state[34] * 8 + 7])) >= 8 && action <= 11 || action == 33)
				&& hasDoubleJump) {
			action += 12;
		}
		// True once the current non-looping animation has ended.
		boolean pressed = sprites[40].isFinished(state[969 + state[34] * 8 + 7]);

		// State 7 is the key-item teleport: when sequence 38 ends, the player jumps to item
		// state[40] and plays 39. When 39 ends, the saved sequence state[39] and state state[38]
		// are restored.
		if (state[969 + state[34] * 8 + 1] == 7) {
			if (action == 38) {
				if (pressed) {
					state[969 + state[34] * 8 + 4] = state[953 + state[40] * 2 + 0];
					state[969 + state[34] * 8 + 5] = state[953 + state[40] * 2 + 1];
					sprites[40].setAnimation(state[969 + state[34] * 8 + 7], 39, false);
					startPlayer(8);
					return;
				}
			} else if (action == 39 && pressed) {
				sprites[40].setAnimation(state[969 + state[34] * 8 + 7], state[39], true);
				state[969 + state[34] * 8 + 1] = state[38];
				// Gives 50 calls during which canPlayerAct returns false.
				state[30] = 50;
				return;
			}
		} else if (state[969 + state[34] * 8 + 1] == 8) {
			if (pressed) {
				resetPlayer();
				return;
			}
		} else {
			if (action >= 0 && action <= 23) {
				// States 3 and 5 move at double the base speed held in the record's speed field.
				int step = state[969 + state[34] * 8 + 1] == 3 || state[969 + state[34] * 8 + 1] == 5
						? state[969 + state[34] * 8 + 6] << 1
						: state[969 + state[34] * 8 + 6];

				// Movement freezes while the hazard is in state 4.
				if (state[18] == 4) {
					step = 0;
				}

				boolean moved;
				// Turns are taken only near a cell centre, and only to a buffered direction in
				// state[10] that the mask from getBlockedDirections allows. The buffer is cleared
				// once the turn is used.
				if (moved = isNearCenter(state[969 + state[34] * 8 + 4], state[969 + state[34] * 8 + 5], step)) {
					int allowed = getBlockedDirections(state[969 + state[34] * 8 + 4] / state[1],
							state[969 + state[34] * 8 + 5] / state[2], false, false);
					if ((state[10] & allowed) != 0 && state[969 + state[34] * 8 + 3] != state[10]) {
						state[969 + state[34] * 8 + 3] = state[10];
						state[10] = 0;
						snapEntityToGrid(true, 0);
						sprites[40].setAnimation(state[969 + state[34] * 8 + 7],
								encodeDirection(action, state[969 + state[34] * 8 + 3]), true);
					}
				}
				// Near a centre where canMove holds, the player is snapped to the grid and not
				// advanced this call. Otherwise it steps by step in its direction.
				if (moved && canMove(state[969 + state[34] * 8 + 4] / state[1], state[969 + state[34] * 8 + 5] / state[2],
						state[969 + state[34] * 8 + 3], false, false)) {
					snapEntityToGrid(true, 0);
				} else {
					if (state[969 + state[34] * 8 + 3] == 1) {
						state[969 + state[34] * 8 + 5] -= step;
					} else if (state[969 + state[34] * 8 + 3] == 2) {
						state[969 + state[34] * 8 + 5] += step;
					} else if (state[969 + state[34] * 8 + 3] == 4) {
						state[969 + state[34] * 8 + 4] -= step;
					} else {
						state[969 + state[34] * 8 + 4] += step;
					}
					// Positions wrap around the map. With 10 columns of 16 px, an x of -2 becomes
					// 158.
					if (state[969 + state[34] * 8 + 4] < 0) {
						state[969 + state[34] * 8 + 4] = state[969 + state[34] * 8 + 4] + state[1] * state[3];
					} else if (state[969 + state[34] * 8 + 4] >= state[1] * state[3]) {
						state[969 + state[34] * 8 + 4] = state[969 + state[34] * 8 + 4] - state[1] * state[3];
					}

					if (state[969 + state[34] * 8 + 5] < 0) {
						state[969 + state[34] * 8 + 5] = state[969 + state[34] * 8 + 5] + state[2] * state[4];
					} else if (state[969 + state[34] * 8 + 5] >= state[2] * state[4]) {
						state[969 + state[34] * 8 + 5] = state[969 + state[34] * 8 + 5] - state[2] * state[4];
					}
				}
			} else if (action >= 32 && action <= 36) {
				if (pressed) {
					sprites[40].setAnimation(state[969 + state[34] * 8 + 7],
							4 + (action - 32) * 4 + directionIndex(state[969 + state[34] * 8 + 3]), true);
				}
			} else if (action == 29) {
				if (state[10] != 0) {
					state[969 + state[34] * 8 + 3] = state[10];
					state[0] = 1;
					sprites[40].setAnimation(state[969 + state[34] * 8 + 7],
							0 + directionIndex(state[969 + state[34] * 8 + 3]), true);
					updatePlayer();
				}
			} else if (action == 30 && pressed) {
				sprites[40].setAnimation(state[969 + state[34] * 8 + 7], 29, true);
			}
			// state[13] is the chase timer set by checkChaseStart, paused while the hazard is in
			// state 4. When it reaches zero, the player returns to state 2 with the plain walk
			// bank.
			if (state[18] != 4) {
				state[13]--;
			}
			if (state[13] == 0) {
				state[969 + state[34] * 8 + 1] = 2;
				sprites[40].setAnimation(state[969 + state[34] * 8 + 7],
						0 + directionIndex(state[969 + state[34] * 8 + 3]), true);
			}
		}
	}

	/**
	 * Does nothing without lanes (state[26] is 0). State 0 waits state[25] calls, state 1 runs the
	 * hazard across a lane, and state 4 waits for the defeat animation. Both end states reload the
	 * wait from state[24].
	 */
	public static final void updateHazard() {
		if (state[26] == 0) {
			return;
		}
		if (state[18] == 0) {
			state[25]--;
			if (state[25] < 0) {
				state[18] = 1;
				// The expression reduces to a value in 0..state[26]-1, which chooses a lane record
				// of two ints from state[961].
				int idx = (random.nextInt() & 0x7fffffff) % (state[26] - 1 - 0 + 1) + 0;
				// Lane kind 0 crosses horizontally from a random side, starting 20 px outside the
				// map at the lane row's centre. For row 3 with 16 px tiles, y is 8 + 48 = 56. Any
				// other kind crosses vertically.
				if (state[961 + idx * 2 + 0] == 0) {
					if ((random.nextInt() & 0x7fffffff) % 2 + 0 == 0) {
						state[19] = 8;
						state[20] = -20;
					} else {
						state[19] = 4;
						state[20] = state[1] * state[3] + 20;
					}
					state[21] = (state[2] >> 1) + state[2] * state[961 + idx * 2 + 1];
				} else {
					if ((random.nextInt() & 0x7fffffff) % 2 + 0 == 0) {
						state[19] = 2;
						state[21] = -20;
					} else {
						state[19] = 1;
						state[21] = state[2] * state[4] + 20;
					}
					state[20] = (state[1] >> 1) + state[1] * state[961 + idx * 2 + 1];
				}
				sprites[42].setAnimation(2, 9 + directionIndex(state[19]), true);
				startPlayer(8);
				return;
			}
		} else if (state[18] == 1) {
			checkCatch();
			int idx = 0;
			int done;
			// The hazard moves state[23] px per call and is done once it is more than 20 px beyond
			// the edge it heads toward.
			if (state[19] == 1) {
				state[21] -= state[23];
				done = state[21] < -20 ? 1 : 0;
			} else if (state[19] == 2) {
				state[21] += state[23];
				done = state[21] > state[2] * state[4] + 20 ? 1 : 0;
			} else if (state[19] == 4) {
				state[20] -= state[23];
				done = state[20] < -20 ? 1 : 0;
			} else {
				state[20] += state[23];
				done = state[20] > state[1] * state[3] + 20 ? 1 : 0;
			}
			if (done != 0) {
				state[18] = 0;
				state[25] = state[24];
				return;
			}
		} else if (state[18] == 4 && sprites[42].isFinished(2)) {
			state[18] = 0;
			state[25] = state[24];
		}
	}

	/**
	 * Returns true whenever the hazard overlaps the player. A player in state 4 defeats the
	 * hazard; otherwise, if canPlayerAct allows, the player is caught (state 8), faces the hazard
	 * and plays 24..27.
	 */
	public static final boolean checkCatch() {
		if (state[18] == 4) {
			return false;
		}

		if (isNearTarget(state[969 + state[34] * 8 + 4], state[969 + state[34] * 8 + 5])) {
			if (state[969 + state[34] * 8 + 1] == 4) {
				state[18] = 4;
				sprites[42].setAnimation(2, 18, false);
				startPlayer(8);
				vibrate2(500);
			} else if (canPlayerAct(false)) {
				state[969 + state[34] * 8 + 1] = 8;
				state[969 + state[34] * 8 + 3] = state[19];
				sprites[40].setAnimation(state[969 + state[34] * 8 + 7],
						24 + directionIndex(state[969 + state[34] * 8 + 3]), false);
				startPlayer(8);
			}
			return true;
		}

		return false;
	}

	/**
	 * Only a moving hazard can hit. The box is 10 by 18 px for vertical travel and 29 by 11 px for
	 * horizontal travel, with strict bounds on both axes.
	 */
	public static final boolean isNearTarget(int x, int y) {
		if (state[18] != 0) {

			int rangeX;
			int rangeY;

			if (state[19] == 1 || state[19] == 2) {
				rangeX = 10;
				rangeY = 18;
			} else {
				rangeX = 29;
				rangeY = 11;
			}

			if (Math.abs(x - state[20]) < rangeX && Math.abs(y - state[21]) < rangeY) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps the sequence's bank of four and replaces its direction, so sequence 22 with direction
	 * 8 gives 20 + 3 = 23.
	 */
	public static final int encodeDirection(int cell, int dir) {
		return (cell >> 2 << 2) + directionIndex(dir);
	}

	/**
	 * Any value other than 1, 2, 4 or 8 gives -1.
	 */
	public static final int directionIndex(int dir) {
		if (dir == 1) {
			return 0;
		} else if (dir == 2) {
			return 1;
		} else if (dir == 4) {
			return 2;
		} else if (dir == 8) {
			return 3;
		}
		return -1;
	}

	/**
	 * The first matching key group wins in the order 1, 2, 4, 8. With no key held, the current
	 * direction is kept, so a turn stays buffered.
	 */
	public static final int selectDirection(int current) {
		int result = current;

		if ((keyState & 16388) != 0) {
			result = 1;
		} else if ((keyState & 131328) != 0) {
			result = 2;
		} else if ((keyState & 32784) != 0) {
			result = 4;
		} else if ((keyState & 65600) != 0) {
			result = 8;
		}

		return result;
	}

	/**
	 * state[37] has one bit per present key item, with positions in pairs from state[953].
	 * Standing within distance 6 of one starts a teleport to a random other present item.
	 */
	public static final void checkItemPickup() {
		int found = 0;
		for (int i = 0; i < 4; i++) {
			if ((state[37] & 1 << i) == 0 || Math
					.abs(state[953 + i * 2 + 0] - state[969 + state[34] * 8 + 4])
					+ Math.abs(state[953 + i * 2 + 1] - state[969 + state[34] * 8 + 5]) >= 6) {
				continue;
			}
			found = 1;
			// state[41] latches after a teleport so that standing on an item does not retrigger
			// it. It clears on the first call the player is on no item.
			if (state[41] == 0) {
				state[38] = state[969 + state[34] * 8 + 1];
				state[39] = sprites[40].getSequence(state[969 + state[34] * 8 + 7]);
				state[969 + state[34] * 8 + 1] = 7;
				sprites[40].setAnimation(state[969 + state[34] * 8 + 7], 38, false);
				// Removes the touched item from the choice, so 0b1011 while on item 1 leaves
				// 0b1001.
				int mask = state[37] & ~(1 << i);
				state[40] = randomBit((long) mask);
				state[41] = 1;
				startPlayer(8);
			}
			break;
		}
		if (found == 0) {
			state[41] = 0;
		}
	}

	/**
	 * Key item i uses animation slot 4 + i of sprite 42 and is drawn only while its bit in
	 * state[37] is set.
	 */
	public static final void drawKeyItems(Graphics g, int anchorX, int anchorY) {
		for (int i = 0; i < 4; i++) {
			if ((state[37] & 1 << i) != 0) {
				sprites[42].drawAnimation(g, 4 + i, state[31] + state[953 + i * 2 + 0] + anchorX,

						state[32] + state[953 + i * 2 + 1] + anchorY, 0, 0, 0);

				sprites[42].updateAnimation(4 + i, animating);
			}
		}
	}

	/**
	 * Checks all 13 entity slots. The first type-3 entity in state 2 within distance 6 moves to
	 * state 1 and puts the player into state 4 for 150 calls of state[13].
	 */
	public static final void checkChaseStart() {
		for (int idx = 0; idx < 13; idx++) {
			if (state[969 + idx * 8 + 0] == 3 && state[969 + idx * 8 + 1] == 2
					&& Math.abs(state[969 + idx * 8 + 4] - state[969 + state[34] * 8 + 4])
							+ Math.abs(state[969 + idx * 8 + 5] - state[969 + state[34] * 8 + 5]) < 6) {
				state[969 + idx * 8 + 1] = 1;
				int startDir = 32 + state[969 + idx * 8 + 2];
				// Kind 1 with hasDoubleJump plays sequence 36 instead of 33.
				if (state[969 + idx * 8 + 2] == 1 && hasDoubleJump) {
					startDir = 36;
				}
				sprites[40].setAnimation(state[969 + state[34] * 8 + 7], startDir, false);
				state[969 + state[34] * 8 + 1] = 4;
				state[13] = 150;
				startPlayer(8);
				return;
			}
		}
	}

	/**
	 * Handles type-4 entities by state: 3 is appearing, 2 is roaming, 4 waits for an animation and
	 * then calls resetPlayer, and 5 or 6 is stunned and flung.
	 */
	public static final void updateMonsters() {
		int spriteIdx;
		int col;
		int row;
		for (int idx = 0; idx < 13; idx++) {
			if (state[969 + idx * 8 + 0] != 4) {
				continue;
			}
			spriteIdx = spriteIndexFor(state[969 + idx * 8 + 2]);
			col = state[969 + idx * 8 + 4] / state[1];
			row = state[969 + idx * 8 + 5] / state[2];
			if (state[969 + idx * 8 + 1] == 3) {
				if (sprites[spriteIdx].isFinished(state[969 + idx * 8 + 7])) {
					state[969 + idx * 8 + 1] = 2;
					state[969 + idx * 8 + 3] = randomDirectionBit(

							getBlockedDirections(col, row, true, false));

					sprites[spriteIdx].setAnimation(state[969 + idx * 8 + 7],
							(state[13] > 0 ? 4 : 0) + directionIndex(state[969 + idx * 8 + 3]), true);
				}
			} else if (state[969 + idx * 8 + 1] == 2) {

				// A hazard hit or tryAttackCheck takes over this monster for the call.
				if (startStun(spriteIdx, idx) || tryAttackCheck(spriteIdx, idx)) {
					continue;
				}

				// Kind 2 playing sequences 22..25 advances a whole cell at a time once the
				// animation on sprite 45 ends.
				boolean lockedFlag = state[969 + idx * 8 + 2] == 2
						&& sprites[spriteIdx].getSequence(state[969 + idx * 8 + 7]) >= 22
						&& sprites[spriteIdx].getSequence(state[969 + idx * 8 + 7]) <= 25;

				int speed = state[969 + idx * 8 + 6];

				// Monsters move at half speed while the player is in state 4 or 6, so a speed of 3
				// becomes 1.
				if (state[969 + state[34] * 8 + 1] == 6 || state[969 + state[34] * 8 + 1] == 4) {
					speed >>= 1;
				}

				if (lockedFlag) {
					if (sprites[45].isFinished(state[969 + idx * 8 + 7])) {
						sprites[spriteIdx].setAnimation(state[969 + idx * 8 + 7],
								0 + directionIndex(state[969 + idx * 8 + 3]), true);
						moveEntity(idx,

								state[969 + idx * 8 + 3] == 4 || state[969 + idx * 8 + 3] == 8 ? state[1] : state[2]);
					}
				} else if (isNearCenter(state[969 + idx * 8 + 4], state[969 + idx * 8 + 5], speed)) {
					int allowed;
					// Kind 2 takes the alternate mask with a chance of state[14] percent, since
					// the roll runs over 0..100.
					if (state[969 + idx * 8 + 2] == 2 && (random.nextInt() & 0x7fffffff) % 101 + 0 < state[14]) {

						allowed = getBlockedDirections(col, row, true, true);

					} else {
						allowed = getBlockedDirections(col, row, true, false);
						// Kind 0 does not reverse while another exit is open.
						if (state[969 + idx * 8 + 2] == 0 && countBits(allowed) > 1) {
							allowed &= ~oppositeDirection(state[969 + idx * 8 + 3]);
						}
					}
					int dir;

					if (countBits(allowed) == 1) {
						dir = allowed;
					} else {
						int mask;
						// While state[30] is not negative any allowed exit may be chosen. Once it
						// is below zero, exits are narrowed toward the player, with a flag passed
						// when the player is in state 4.
						if (state[30] >= 0) {
							mask = 15;
						} else {
							mask = directionToward(state[969 + idx * 8 + 4], state[969 + idx * 8 + 5],

									state[969 + state[34] * 8 + 4], state[969 + state[34] * 8 + 5],

									state[969 + state[34] * 8 + 1] == 4);
						}
						if ((allowed & mask) != 0) {
							dir = allowed & mask;
						} else {
							dir = allowed;
						}
					}
					int dirMask;
					// randomDirectionBit picks one bit from the candidates, and canMove's result
					// for that bit goes to tryAttackStep.
					tryAttackStep(dirMask = randomDirectionBit(dir), idx,

							canMove(col, row, dirMask, false, false));

				}

				// Roaming monsters advance every call, whether or not they turned.
				moveEntity(idx, speed);

				resetSprite(idx);
			} else if (state[969 + idx * 8 + 1] == 4) {
				if (sprites[spriteIdx].isFinished(state[969 + idx * 8 + 7])) {
					state[969 + idx * 8 + 1] = 2;
					sprites[spriteIdx].setAnimation(state[969 + idx * 8 + 7],
							0 + directionIndex(state[969 + idx * 8 + 3]), true);
					resetPlayer();
				}
			} else if (state[969 + idx * 8 + 1] == 5 || state[969 + idx * 8 + 1] == 6) {
				if (sprites[spriteIdx].getSequence(state[969 + idx * 8 + 7]) >= 16
						&& sprites[spriteIdx].getSequence(state[969 + idx * 8 + 7]) <= 19) {
					// While flung (sequences 16..19), the monster moves at eight times its speed.
					moveEntity(idx, state[969 + idx * 8 + 6] << 3);
				}
				if (sprites[spriteIdx].isFinished(state[969 + idx * 8 + 7])) {
					state[969 + idx * 8 + 1] = 1;
					// Recovery sets the spawn countdown to a quarter of state[16], so 200 gives
					// 50.
					state[17] = state[16] >> 2;
				}
			}
		}
	}

	/**
	 * Picks the animation bank from the player's state: 4..7 while the chase timer runs with the
	 * player in state 4, 8..11 with the player in state 6, and 0..3 when the timer is exactly
	 * zero. The bank check avoids restarting an animation already in the right bank.
	 */
	public static final void resetSprite(int slot) {
		int spriteIdx = spriteIndexFor(state[969 + slot * 8 + 2]);
		int frame = sprites[spriteIdx].getSequence(state[969 + slot * 8 + 7]);

		if (state[13] > 0) {
			if (state[969 + state[34] * 8 + 1] == 4 && (frame < 4 || frame > 7)) {
				sprites[spriteIdx].setAnimation(state[969 + slot * 8 + 7],
						4 + directionIndex(state[969 + slot * 8 + 3]), true);
				return;
			}
			if (state[969 + state[34] * 8 + 1] == 6 && (frame < 8 || frame > 11)) {
				sprites[spriteIdx].setAnimation(state[969 + slot * 8 + 7],
						8 + directionIndex(state[969 + slot * 8 + 3]), true);
				return;
			}
		} else if (state[13] == 0) {
			sprites[spriteIdx].setAnimation(state[969 + slot * 8 + 7],
					0 + directionIndex(state[969 + slot * 8 + 3]), true);
		}
	}

	/**
	 * A monster the moving hazard overlaps enters state 6 and plays the one-shot sequence 12 +
	 * direction. updateMonsters then flings it and brings it back to state 1.
	 */
	public static final boolean startStun(int spriteIdx, int entity) {
		if (isNearTarget(state[969 + entity * 8 + 4], state[969 + entity * 8 + 5])) {
			state[969 + entity * 8 + 1] = 6;
			sprites[spriteIdx].setAnimation(state[969 + entity * 8 + 7],
					12 + directionIndex(state[969 + entity * 8 + 3]), false);
			return true;
		}
		return false;
	}

}
