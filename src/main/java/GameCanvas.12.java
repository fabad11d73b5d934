/*
 * Steps the per-frame play of a bouncing projectile against line-segment entries, and animates
 * those entries and the falling drops around it. updateGame moves the projectile in 1/256-pixel
 * fixed point. On each pass it finds the nearest segment crossed within the remaining distance,
 * bends the heading with turnTowardTarget, and applies the hit through updateUnit, which may
 * relaunch through launchAgent or destroy an entry through spawnPickup. updateAgents moves three
 * entries through idle, descending and sliding steps, and updateDrops lets released drops fall
 * until entry 0 catches them. Everything is shared through static fields, chiefly the int array
 * state, so all these methods read and write the same slots.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static Random random = new Random();
	public static int timeLimit = 22000;
	public static Image image;
	public static Graphics bufferGraphics;
	public static Image backImage;
	
	
	public static FrameTable[] sprites;
	
	public static int screenState;
	public static boolean moving;
	public static boolean codeEntry;
	public static int counter;
	public static long lastTick;
	public static int keyState;
	
	
	public static boolean isNewGame;
	
	public static int mode;
	public static int ammo;
	public static int enemyCount;
	public static int menuIndex;
	
	
	public static final int[] flags;
	
	public static int activeSlot;
	
	/**
	 * Per-entry tables start at 76, one field every 47 slots: +0 active flag (1 collidable, 2
	 * destroyed), +47 type, +94 hit points, +141 speed, +188/+235 first endpoint x/y, +282/+329
	 * second endpoint x/y, +376 step used by updateAgents, +423 damage level, +470 one-shot flag.
	 * Drop slots start at 76+517, one field every 3 slots. Indices 264, 311 and 358 are the x1, y1
	 * and x2 of entry 0.
	 */
	public static int[] state;
	
	/**
	 * Works on the three consecutive entries starting at state[43], with state[33] as the loop
	 * index and sprite slots 13+index of sprites[63]. state[45] is the y where a descending entry
	 * lands, and a zero value disables the whole update.
	 */
	public static final void updateAgents() {
		if (state[45] == 0) {
			return;
		}
		state[33] = state[43];
		int i = state[33] + 13;
		// At most one entry is started per call, while state[44]*state[46] exceeds four times
		// state[47], and each start uses one unit of state[44]. The do-while needs at least one of
		// the three steps to be 0.
		if (state[44] * state[46] > state[47] * 4) {
			state[44]--;
			// pick a random free lane among the three
			int slot;
			do {
				slot = (random.nextInt() & Integer.MAX_VALUE) % 3 + 0;
			} while (state[76 + state[33] + slot + 376] != 0);
			state[76 + state[33] + slot + 376] = 1;
		}
		while (state[33] < state[43] + 3) {
			// offset 0..2 selects a block of five animation ids per entry, so the third entry uses
			// 34..38 in place of 24..28.
			int offset = state[33] - state[43];
			switch (state[76 + state[33] + 376]) {
				// Step 4 is a one-frame handoff into step 3. Both steps slide the two x endpoints
				// by the +141 speed each frame, so the width is kept.
				case 4:
					state[76 + state[33] + 376] = 3;
					state[76 + state[33] + 188] += state[76 + state[33] + 141];
					state[76 + state[33] + 282] += state[76 + state[33] + 141];
					break;
				case 3:
					state[76 + state[33] + 188] += state[76 + state[33] + 141];
					state[76 + state[33] + 282] += state[76 + state[33] + 141];
					break;
				case 2:
					// While the 27-series animation plays, the entry does not move. Once it
					// finishes, the looped 28-series replaces it and the descent branches run from
					// the next frame.
					if (sprites[(int) (63)].getAnimation(i) == 27 + offset * 5) {
						if (sprites[(int) (63)].isAnimationFinished(i))
							sprites[(int) (63)].setAnimation(i, 28 + offset * 5, true);
					} else if (Math.abs((state[76 + state[33] + 235]) - (state[45])) <= 2) {
						state[76 + state[33] + 376] = 3;
						state[76 + state[33] + 235] = state[76 + state[33] + 329] = state[45];
						state[76 + state[33] + 141] = 2;
						state[76 + state[33] + 0] = 1;
					} else {
						state[76 + state[33] + 235] += state[76 + state[33] + 141];
						state[76 + state[33] + 329] = state[76 + state[33] + 235];
					}
					break;
				case 1: {
					// A new descent is held back while any entry already in step 3 still has x1
					// below 50.
					int blocked = 0;
					for (int j = 0; j < 3; j++) {
						if (state[76 + state[43] + j + 376] == 3 && state[76 + state[43] + j + 188] < 50) {
							blocked = 1;
							break;
						}
					}
					if (blocked == 0) {
						state[76 + state[33] + 376] = 2;
						sprites[(int) (63)].setAnimation(i, 27 + offset * 5, false);
					}
					break;
				}
				case 0:
					// Step 0 only turns the entry toward state[16]. It uses the 26-series when
					// state[16] is more than 30 below y1, the 24-series when more than 30 above,
					// and the 25-series inside that band. setAnimation is skipped when the
					// animation is already set, so the loop is not restarted.
					if ((state[16]) < (state[76 + state[33] + 235]) - 30) {
						if (sprites[(int) (63)].getAnimation(i) != 26 + offset * 5)
							sprites[(int) (63)].setAnimation(i, 26 + offset * 5, true);
					} else if ((state[16]) > (state[76 + state[33] + 235]) + 30) {
						if (sprites[(int) (63)].getAnimation(i) != 24 + offset * 5)
							sprites[(int) (63)].setAnimation(i, 24 + offset * 5, true);
					} else if (sprites[(int) (63)].getAnimation(i) != 25 + offset * 5)
						sprites[(int) (63)].setAnimation(i, 25 + offset * 5, true);
					break;
			}
			state[33]++;
			i++;
		}
	}
	
	public static final void updateGame() {
		// state[75] is a frame delay set by updateUnit after a type 0 hit, and the whole update
		// pauses while it counts down.
		if (state[75] > 0) {
			state[75]--;
		} else {
			switch (state[1]) {
				default:
					pushHistory(false);
					break;
				case 1: {
					if (state[71] > 0) {
						state[71]--;
					}
					pushHistory(true);
					if (state[74] > 0) {
						// The boost set by updateUnit lowers state[4] by state[73] for state[74]
						// frames, so 3000 minus 400 five times returns to 1000. Speed never goes
						// below 2048.
						state[4] -= state[73];
						state[74]--;
					}
					if (state[4] < 2048) {
						state[4] = 2048;
					}
					// state[6] is the distance still to travel this frame, in the same 1/256-pixel
					// units as state[12]/state[13]. Each pass keeps only the part left beyond the
					// nearest hit.
					state[6] = state[4];
					while (state[6] > 0) {
						state[37] = 0;
						state[10] = state[9] = 0;
						state[36] = -1;
						state[7] = state[12];
						state[8] = state[13];
						// sin results are scaled by 4096, which the >>12 removes, so x moves by
						// sin(heading) and y by minus sin(90 - heading) of the remaining distance.
						state[12] += clampFixed(state[6] * sin(state[3])) >> 12;
						state[13] += clampFixed(-state[6] * sin(90 - state[3])) >> 12;
						// Homing: when this step is at least as long as the pixel distance to the
						// target's top midpoint, the position jumps there and homing stops.
						if (state[68] == 1
								&& state[6] >> 8 >= approxDistance(state[15], state[16],
								(state[76 + state[69] + 188] + state[76 + state[69] + 282]) / 2, state[76 + state[69] + 235])) {
							state[12] = (state[76 + state[69] + 188] + state[76 + state[69] + 282]) / 2 << 8;
							state[13] = state[76 + state[69] + 235] << 8;
							state[68] = 0;
						}
						// find the nearest segment crossed by this step
						for (state[33] = 0; state[33] < state[32]; state[33]++) {
							// Only entries with +0 equal to 1, with their bit clear in mask
							// state[38], and accepted by isLaneHit are tested.
							if (state[76 + state[33] + 0] == 1 && (state[38] & 1 << state[33]) == 0 && isLaneHit(state[33])) {
								int x1 = state[76 + state[33] + 188];
								int y1 = state[76 + state[33] + 235];
								int x2 = state[76 + state[33] + 282];
								int y2 = state[76 + state[33] + 329];
								int fromX = state[7] >> 8;
								int fromY = state[8] >> 8;
								int toX = state[12] >> 8;
								int toY = state[13] >> 8;
								// state[34]/state[35] are read as the crossing point after
								// intersectSegment. To count, that point must also lie inside the
								// overlap of both segments' bounding boxes.
								if (intersectSegment(x1, y1, x2, y2, fromX, fromY, toX, toY)
										&& state[34] >= (((x1 < x2 ? x1 : x2) > (fromX < toX ? fromX : toX)) ? (x1 < x2 ? x1 : x2) : (fromX < toX ? fromX : toX))
										&& state[34] <= (((x1 > x2 ? x1 : x2) < (fromX > toX ? fromX : toX)) ? (x1 > x2 ? x1 : x2) : (fromX > toX ? fromX : toX))
										&& state[35] >= (((y1 < y2 ? y1 : y2) > (fromY < toY ? fromY : toY)) ? (y1 < y2 ? y1 : y2) : (fromY < toY ? fromY : toY))
										&& state[35] <= (((y1 > y2 ? y1 : y2) < (fromY > toY ? fromY : toY)) ? (y1 > y2 ? y1 : y2) : (fromY > toY ? fromY : toY))) {
									// The crossing nearest to the step's start pixel wins, and
									// state[36] of -1 means none has been found yet.
									int dist = approxDistance(fromX, fromY, state[34], state[35]);
									if (state[36] == -1
											|| (state[36] != -1 && dist < state[11])) {
										state[36] = state[33];
										state[9] = state[34];
										state[10] = state[35];
										state[11] = dist;
									}
								}
							}
						}
						// With no crossing, travel ends for this frame. Otherwise the travelled
						// pixels (state[11] << 8) come off the remainder, the heading is bent, the
						// position moves to the hit point, and updateUnit can stop travel by
						// returning false. For example, 4096 remaining (16 px) with a hit 5 px
						// away leaves 2816.
						if (state[36] < 0) {
							state[6] = 0;
						} else {
							updateHitMask();
							state[6] -= state[11] << 8;
							turnTowardTarget(state[36]);
							state[12] = state[9] << 8;
							state[13] = state[10] << 8;
							if (!updateUnit(state[36]))
								break;
						}
					}
					// Height state[14] rises by state[5], which loses 512 each frame. On reaching
					// 0, height is clamped there and state[5] restarts from the bounce speed
					// state[56].
					state[14] += state[5];
					state[5] -= 512;
					if (state[14] <= 0) {
						state[14] = 0;
						state[5] = state[56];
					}
					packXY(state[12], state[13], state[14]);
					// The clamp to 61..259 sits between packXY and unpackXY, so the limited
					// state[15] is what gets written back.
					if (state[15] <= 60)
						state[15] = 61;
					else if (state[15] >= 260)
						state[15] = 259;
					unpackXY(state[15], state[16], state[17]);
					if (state[68] == 1)
						state[3] = angleBetween(state[15], -state[16],
								(state[76 + state[69] + 188] + state[76 + state[69] + 282]) / 2,
								-state[76 + state[69] + 235]);
					// state[311] is y1 of entry 0 (76 + 235). Passing 40 pixels below it switches
					// state[19] to 5 once, with its animation and sound.
					if (state[19] != 5 && (state[16]) > (state[311]) + 40) {
						state[19] = 5;
						sprites[(int) (61)].setAnimation(0, 6, true);
						startPlayer(16);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * An active drop is caught when this frame's fall from y to y + speed reaches entry 0's y1
	 * (state[311]) while its x lies between entry 0's x1 (state[264]) and x2 (state[358]).
	 */
	public static final void updateDrops() {
		for (int i = 0; i < 3; i++) {
			if (state[76 + i + 517 + 0] == 1) {
				if (state[76 + i + 517 + 9] < (state[311]) && state[76 + i + 517 + 9] + state[76 + i + 517 + 12] >= (state[311])
						&& state[76 + i + 517 + 6] >= (state[264])
						&& state[76 + i + 517 + 6] <= (state[358])) {
					state[76 + i + 517 + 0] = 0;
					// Kind k sets state[62] to 268+k-1 and state[63] to 30. Kind 1 adds to
					// state[20], and other kinds are held in state[28], which the next type 0 hit
					// reads.
					state[62] = 268 + state[76 + i + 517 + 3] - 1;
					state[63] = 30;
					if (state[76 + i + 517 + 3] == 1)
						state[20]++;
					else {
						state[28] = state[76 + i + 517 + 3];
						if (state[76 + i + 517 + 3] == 3)
							startPlayer(8);
					}
				} else {
					// A missed drop keeps falling and is removed 40 pixels past state[311]. A
					// caught drop is not moved that frame.
					state[76 + i + 517 + 9] += state[76 + i + 517 + 12];
					if (state[76 + i + 517 + 9] > (state[311]) + 40)
						state[76 + i + 517 + 0] = 0;
				}
			}
		}
	}
	
	/**
	 * Marks entry i as 2, so the collision search, which needs 1, skips it, and counts it off in
	 * state[40]. state[31] numbers each destroyed entry, and only entries whose bit is set in
	 * state[66] release a drop; 0b101 drops on the first and third. If no drop slot is free,
	 * nothing drops, but state[31] still advances.
	 */
	public static final void spawnPickup(int i) {
		state[40]--;
		state[76 + i + 0] = 2;
		if ((state[66] & 1 << state[31]) != 0) {
			for (int slot = 0; slot < 3; slot++) {
				if (state[76 + slot + 517 + 0] == 0) {
					state[76 + slot + 517 + 0] = 1;
					// The kind is one bit drawn from state[67] and then cleared there, so the same
					// mask cannot give that kind twice.
					state[76 + slot + 517 + 3] = randomBit((long) state[67]);
					state[67] &= ~(1 << state[76 + slot + 517 + 3]);
					state[76 + slot + 517 + 6] = (state[76 + i + 188] + state[76 + i + 282]) / 2;
					state[76 + slot + 517 + 9] = state[76 + i + 235];
					state[76 + slot + 517 + 12] = 5;
					sprites[(int) (63)].setAnimation(6 + slot, 21 + state[76 + slot + 517 + 3] - 1, true);
					break;
				}
			}
		}
		state[31]++;
	}
	
	/**
	 * Places the projectile at x state[26]+17, y 175, height 0. state[38] = 1 masks entry 0 out of
	 * collisions, and the power slots state[18]/state[28] are cleared.
	 */
	public static final void resetLevel() {
		unpackXY((state[26]) + 30 - 13, 175, 0);
		sprites[(int) (63)].setAnimation(3, 18, true);
		state[38] = 1;
		state[37] = 0;
		state[18] = state[28] = 0;
		sprites[(int) (61)].palette = activeSlot;
		layoutSlots();
	}
	
	/**
	 * Only i 0 and 1 do anything, and 1 adds 180 to reverse the heading. Both paths set speed
	 * state[4], vertical speed state[50] (also stored as bounce speed state[56]) and height 0.
	 */
	public static final void launchAgent(int i, int power, boolean useVariance) {
		if (useVariance) {
			if (i == 0 || i == 1) {
				// This picks a random heading in a spread of state[30] degrees centred on 90, so a
				// spread of 60 gives 60..120.
				state[3] = ((180 - state[30]) / 2
						+ ((random.nextInt() & Integer.MAX_VALUE) % (state[30] - 0 + 1)
						+ 0));
				if (i == 1)
					state[3] += 180;
				state[4] = power;
				state[5] = state[56] = state[50];
				unpackXY(state[15], state[16], 0);
				sprites[(int) (63)].setAnimation(3, 19, true);
				startPlayer(12);
			}
		} else if (i == 0 || i == 1) {
			// The heading follows where state[15] sits between entry 0's x1 and x2. At x2 it is
			// (180 - s)/2 and at x1 it is (180 + s)/2. With s = 60, x1 = 60, x2 = 260 and x = 160
			// it gives 60 + 100*60/200 = 90, then a random 5 either way.
			state[3] = ((180 - state[29]) / 2 + ((state[358]) - state[15])
					* state[29] / ((state[358]) - (state[264])));
			state[3] += ((random.nextInt() & Integer.MAX_VALUE) % 2 + 0 == 0 ? 5 : -5);
			if (i == 1)
				state[3] += 180;
			state[4] = power;
			state[5] = state[56] = state[50];
			unpackXY(state[15], state[16], 0);
			sprites[(int) (63)].setAnimation(3, 19, true);
			startPlayer(12);
		}
	}
	
	/**
	 * Applies a hit on entry i according to its type (+47). It returns false only when a type 4 or
	 * 5 hit starts a relaunch, which stops updateGame's step loop. state[2] is the damage per hit,
	 * and state[18] of 2 or 3 is an active power state.
	 */
	public static final boolean updateUnit(int i) {
		boolean proceed = true;
		int spriteIndex = i + 13;
		switch (state[(76 + i + 47)]) {
			case 1:
				// Type 1 lowers the bounce speed by state[54], not below 0, and cancels any upward
				// vertical speed.
				state[56] -= state[54];
				if (state[56] < 0)
					state[56] = 0;
				if (state[5] > 0)
					state[5] = 0;
				startPlayer(4);
				break;
			case 7:
			case 5:
			case 4:
			case 3:
			case 2:
				// In power state 2 or 3 the entry's hit points drop to 0, so the check below sets
				// level 2 and runs spawnPickup. State 2 is used up by this hit and resets speed to
				// state[49], while state 3 only sets state[61].
				if (state[18] == 2 || state[18] == 3) {
					if (state[18] == 2) {
						state[18] = 0;
						state[4] = state[49];
					} else
						state[61] = 1;
					state[76 + i + 94] = 0;
					sprites[(int) (63)].setAnimation(spriteIndex, 0, false);
					startPlayer(16);
				} else {
					switch (state[(76 + i + 47)]) {
						case 4:
							// state[8] >= state[13] holds when y did not increase over the step.
							// With +470 unset and a level below 2, the entry catches once: mode
							// state[1] becomes 2 and launchAgent(1, state[51], true) fires from 33
							// pixels above state[16].
							if (state[8] >= state[13] && state[76 + i + 470] == 0 && state[(76 + i + 423)] != 2) {
								state[76 + i + 470] = 1;
								proceed = false;
								state[1] = 2;
								unpackXY(state[15], state[16] - 33, 0);
								launchAgent(1, state[51], true);
								sprites[(int) (63)].setAnimation(spriteIndex, 13 + state[(76 + i + 423)], false);
							} else {
								state[76 + i + 94] -= state[2];
								sprites[(int) (63)].setAnimation(spriteIndex, 15 + state[(76 + i + 423)], false);
								startPlayer(16);
							}
							break;
						case 2: {
							state[76 + i + 94] -= state[2];
							sprites[(int) (63)].setAnimation(spriteIndex, 5 + state[(76 + i + 423)], false);
							startPlayer(16);
							break;
						}
						case 5:
							if (state[8] >= state[13] && state[76 + i + 470] == 0 && state[(76 + i + 423)] != 2) {
								state[76 + i + 470] = 1;
								proceed = false;
								state[1] = 2;
								// Type 5 copies its +141 speed into +376 and then zeroes it, which
								// stops the sliding that updateAgents applies.
								state[(76 + i + 376)] = state[(76 + i + 141)];
								state[(76 + i + 141)] = 0;
								unpackXY(state[15], state[16] - 33, 0);
								launchAgent(1, state[51], true);
								sprites[(int) (63)].setAnimation(spriteIndex, 63 + state[(76 + i + 423)], false);
							} else {
								// The copy into +376 is skipped while the 61-series animation is
								// showing.
								if (sprites[(int) (63)].getAnimation(spriteIndex) != 61 + state[(76 + i + 423)])
									state[(76 + i + 376)] = state[(76 + i + 141)];
								state[(76 + i + 141)] = 0;
								state[76 + i + 94] -= state[2];
								sprites[(int) (63)].setAnimation(spriteIndex, 65 + state[(76 + i + 423)], false);
								startPlayer(16);
							}
							break;
						case 3: {
							state[(76 + i + 376)] = state[(76 + i + 141)];
							state[(76 + i + 141)] = 0;
							state[76 + i + 94] -= state[2];
							sprites[(int) (63)].setAnimation(spriteIndex, 53 + state[(76 + i + 423)], false);
							startPlayer(16);
							break;
						}
						case 7:
							state[76 + i + 94] -= state[2];
							sprites[(int) (63)].setAnimation(spriteIndex, 72 + state[(76 + i + 423)], false);
							startPlayer(16);
							break;
					}
				}
				break;
			case 6:
				// Type 6 ends power state 2 and sets entry i to step 4, which updateAgents turns
				// into sliding on its next run.
				if (state[18] == 2)
					state[18] = 0;
				state[(76 + i + 376)] = 4;
				startPlayer(16);
				break;
			case 0: {
				// With one entry left (state[40] == 1), homing is armed toward the first
				// collidable entry from index 4 if its type takes damage. The heading then aims
				// from the hit point at that entry's top midpoint; target 0 means none was found.
				if (state[40] == 1) {
					int target = 0;
					for (int j = 4; j < state[32]; j++) {
						if (state[76 + j + 0] == 1) {
							target = j;
							break;
						}
					}
					if (target > 0
							&& (state[(76 + target + 47)] == 2 || state[(76 + target + 47)] == 3
							|| state[(76 + target + 47)] == 4 || state[(76 + target + 47)] == 5
							|| state[(76 + target + 47)] == 7)) {
						state[68] = 1;
						state[69] = target;
						state[3] = angleBetween(state[9], -state[10],
								(state[76 + target + 188] + state[76 + target + 282]) / 2, -state[76 + target + 235]);
					}
				}
				state[19] = 2;
				
				// Switches between animations 3 and 4, depending on whether animation 14 is
				// showing.
				int kickAnim = sprites[(int) (61)].getAnimation(0) == 14 ? 4 : 3;
				System.out.println("kickAnim: " + kickAnim);
				sprites[(int) (61)].setAnimation(0, kickAnim, false);
				// This makes updateGame skip its next two frames.
				state[75] = 2;
				state[5] = state[56] = state[50];
				if (state[18] == 3 && state[61] == 1)
					state[18] = 0;
				// The boost is three times state[49] and decays by two fifths of state[49] per
				// frame for five frames. For example, 1000 gives 3000, then 2600 down to 1000.
				state[4] = state[49] * 30 / 10;
				state[73] = state[49] * 20 / 50;
				state[74] = 5;
				// A held drop of kind 2 or 3 becomes the power state state[18] here. The boost
				// then uses state[48], and sprites 9..12 get animations 39..42 or 43..46.
				if (state[28] == 2 || state[28] == 3) {
					state[4] = state[48] * 30 / 10;
					state[73] = state[48] * 20 / 50;
					state[74] = 5;
					state[18] = state[28];
					state[28] = 0;
					state[61] = 0;
					sprites[(int) (61)].palette = activeSlot;
					for (int k = 0; k < 4; k++)
						sprites[(int) (63)].setAnimation(9 + k,
								(state[18] == 2 ? 39 : 43) + k, true);
					state[64] = state[18];
					state[65] = 30;
				}
				startPlayer(12);
				break;
			}
		}
		if (proceed) {
			if ((state[(76 + i + 47)] == 2 || state[(76 + i + 47)] == 3
					|| state[(76 + i + 47)] == 4 || state[(76 + i + 47)] == 5
					|| state[(76 + i + 47)] == 7)) {
				// The level becomes 2 once hit points are at or below one hit (state[2]), and
				// otherwise at least 1 after the first hit. At 0 or below, spawnPickup destroys
				// the entry.
				if (state[76 + i + 94] <= state[2])
					state[(76 + i + 423)] = 2;
				else if (state[(76 + i + 423)] == 0)
					state[(76 + i + 423)] = 1;
				if (state[76 + i + 94] <= 0)
					spawnPickup(i);
			}
			// Every hit costs speed, state[53] for type 1 and state[52] otherwise, with the same
			// 2048 floor as updateGame.
			if (state[(76 + i + 47)] == 1)
				state[4] -= state[53];
			else
				state[4] -= state[52];
			if (state[4] < 2048)
				state[4] = 2048;
		}
		return proceed;
	}
	
	/**
	 * Sets the heading after a hit on entry i. More than one bit in state[37] reverses it. A hit
	 * on entry 0 while state[38] has one bit aims by hit position, as launchAgent does. Otherwise
	 * the heading is mirrored about the segment.
	 */
	public static final void turnTowardTarget(int i) {
		int oldAngle = state[3];
		if (bitCount((long) state[37]) > 1)
			state[3] = (state[3] + 180) % 360;
		else if (i == 0 && bitCount((long) state[38]) == 1)
			state[3] = ((180 - state[29]) / 2 + (state[(76 + i + 282)] - (state[9]))
					* state[29] / (state[(76 + i + 282)] - (state[(76 + i + 188)])));
		else {
			int hitX;
			int hitY;
			// The endpoint ahead in the direction of travel is chosen by x for non-vertical
			// segments, and by y when x1 equals x2.
			if (state[(76 + i + 188)] != state[(76 + i + 282)]) {
				hitX = (state[9] > (state[7]) >> 8
						? ((state[(76 + i + 188)]) > (state[(76 + i + 282)])
						? (state[(76 + i + 188)])
						: (state[(76 + i + 282)]))
						: ((state[(76 + i + 188)]) < (state[(76 + i + 282)])
						? (state[(76 + i + 188)])
						: (state[(76 + i + 282)])));
				hitY = (hitX == (state[(76 + i + 188)]) ? (state[(76 + i + 235)])
						: (state[(76 + i + 329)]));
			} else {
				hitY = (state[10] > (state[8]) >> 8
						? ((state[(76 + i + 235)]) > (state[(76 + i + 329)])
						? (state[(76 + i + 235)])
						: (state[(76 + i + 329)]))
						: ((state[(76 + i + 235)]) < (state[(76 + i + 329)])
						? (state[(76 + i + 235)])
						: (state[(76 + i + 329)])));
				hitX = (hitY == (state[(76 + i + 235)]) ? (state[(76 + i + 188)])
						: (state[(76 + i + 282)]));
			}
			int otherX;
			int otherY;
			if (hitX == (state[(76 + i + 188)]) && hitY == (state[(76 + i + 235)])) {
				otherX = state[(76 + i + 282)];
				otherY = state[(76 + i + 329)];
			} else {
				otherX = state[(76 + i + 188)];
				otherY = state[(76 + i + 235)];
			}
			// mirror the heading about the segment's direction
			int wallAngle = angleBetween(otherX, otherY, hitX, hitY);
			// The reflection is new = 2*wall - old. A wall at 0 with heading 30 gives -30, which
			// Java's % keeps negative, so the normalisation below adds 360 to reach 330.
			state[3] = (wallAngle + (wallAngle - state[3])) % 360;
		}
		state[3] = state[3] % 360;
		if (state[3] < 0)
			state[3] += 360;
		// Headings close to 90 or 270 are pushed 5 degrees further away: 90 becomes 95 and 85
		// becomes 80.
		if ((state[3] >= 90 && state[3] < 100) || (state[3] >= 270 && state[3] < 280))
			state[3] += 5;
		if ((state[3] > 80 && state[3] < 90) || (state[3] > 260 && state[3] < 270))
			state[3] -= 5;
		// In power state 3 with only one mask bit set, hits on damage-taking types keep the old
		// heading, so the projectile passes through.
		if (state[18] == 3 && bitCount((long) state[38]) == 1
				&& (state[(76 + state[36] + 47)] == 2 || state[(76 + state[36] + 47)] == 3
				|| state[(76 + state[36] + 47)] == 4
				|| state[(76 + state[36] + 47)] == 5
				|| state[(76 + state[36] + 47)] == 7))
			state[3] = oldAngle;
	}
	
	/**
	 * Divides dx by the approximate distance into a 4096-scaled ratio, looks up its angle, then
	 * places it in a quadrant by which point lies further right and lower. A point straight along
	 * +x gives ratio 4096.
	 */
	public static final int angleBetween(int x1, int y1, int x2, int y2) {
		int dist = approxDistance(x1, y1, x2, y2);
		int angle = 0;
		if (x2 >= x1) {
			int dx = x2 - x1;
			int ratio = (dx << 12) / dist;
			if (y2 >= y1)
				angle = angleFromRatio(ratio);
			else
				angle = 360 - angleFromRatio(ratio);
		} else {
			int dx = x1 - x2;
			int ratio = (dx << 12) / dist;
			if (y1 >= y2)
				angle = 180 + angleFromRatio(ratio);
			else
				angle = 180 - angleFromRatio(ratio);
		}
		return angle;
	}
	
	public static final int angleFromRatio(int i) {
		int angle = 0;
		// Scans 0..89 in order for the degree whose range from sin(deg+1) to sin(deg) holds the
		// ratio, and returns 0 when none matches.
		for (int deg = 0; deg < 90; deg++) {
			if (i <= sin(deg) && i >= sin(deg + 1)) {
				angle = deg;
				break;
			}
		}
		return angle;
	}
	
	public static final boolean pointOnSegment(int px, int py, int x1, int y1, int x2,
	                                           int y2) {
		boolean onSegment = false;
		// Needs exact integer collinearity (cross product 0) and the bounding box. For example,
		// (2,2) on (0,0)-(4,4) gives 2*4 - 4*2 = 0 and lies inside the box.
		if ((px - x1) * (y2 - y1) - (x2 - x1) * (py - y1) == 0
				&& ((x1 < x2 ? x1 : x2) <= px)
				&& (px <= (x1 > x2 ? x1 : x2))
				&& ((y1 < y2 ? y1 : y2) <= py)
				&& (py <= (y1 > y2 ? y1 : y2)))
			onSegment = true;
		return onSegment;
	}
}
