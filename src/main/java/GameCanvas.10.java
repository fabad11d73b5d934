/*
 * Runs one frame of a side-scrolling run and draws it, all through the shared static `state` array
 * and the `sprites` tables. Items are spawned ahead of the player into a ten-slot ring in
 * `cellData`, whose live entries run from `state[22]` to `state[23]`. Items are dropped once the
 * camera x `state[18]` has passed them, and a hit changes speeds, flags, messages and shake.
 * Enemies advance only while on screen. Drawing maps world points to a 320x213 view as x minus
 * `state[18]` and `state[19]` minus height, so `state[19]` is the height at the top edge. Per
 * frame, `render` paints the background first, then `drawObjects`, `drawPlayer` and `drawHud`
 * paint over it.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	public static Random random = new Random();
	public static int timeLimit = 22000;

	// Point list and line end points for the wireframe screen
	public static short[] frameCoords;
	/**
	 * Holds two end points, four shorts, per point of frameCoords: point i is joined to end points
	 * 2i and 2i+1.
	 */
	public static short[] lineSegments;
	public static int[] palette;
	public static int[] gradientColors;
	public static int[] cloudSlots;
	public static int counter2;
	public static int currentPhase;
	public static byte[][] campPositions;

	// Cumulative spawn thresholds (0..100) for the five item types
	public static byte[] bytes;

	// Ring buffer of 10 spawned items, 5 ints each: [type, sprite slot, x, y, hit state]
	public static int[] cellData;

	// Enemies, 5 ints each; [2] = x, [3] = y, [4] = hit state
	public static int[] enemies;
	public static short[][] pathTables;
	public static int[] values;
	public static int mode2;
	public static final int[] constants;

	/**
	 * Indices used here: 55 is the player, 56 is drawn in step with it, 58 holds items, enemies
	 * and HUD parts, 59 holds the background rows, and 1 and 3 draw text.
	 */
	public static FrameTable[] sprites;
	/**
	 * Read by index: message ids from showMessage, HUD captions, and labels[524] as the padding
	 * passed to padNumber.
	 */
	public static String[] labels;
	public static int stage;
	public static int currentLevel;
	public static boolean fastMode;
	public static boolean gameOver2;
	public static boolean stateFlag;
	public static int comboCount;
	public static int rankMode;
	public static String statusText;
	public static String infoText;
	public static int cursor;
	/**
	 * Screen 17 keeps the player drawn but stops its body animation from advancing.
	 */
	public static int currentScreen;
	/**
	 * Passed to every updateFrame call, so one switch drives all sprite animation steps.
	 */
	public static boolean animating;
	public static int[] bitsA;

	// Background tile rows, 5 shorts each: [unused here, base y, spacing, height, scroll speed]
	public static short[] pathXs;
	/**
	 * With n = pathXs.length / 5 rows, sprite 59 uses frames 19 to 18+n for the rows, 19+n for the
	 * white band row and 20+n for the far layer; sprite 58 uses 30+n for the player's alternate
	 * frame and 31+n for enemies.
	 */
	public static int[] state;

	// Screen shake
	public static int shakeX;
	/**
	 * Both offsets are added to world-space draw positions; the HUD and the marker drawn by
	 * drawObjects ignore them.
	 */
	public static int shakeY;

	/**
	 * Spawns new items, drops the ones left behind and resolves the player's hits on the others.
	 */
	public static final void updateProjectiles() {
		int trackEnd;
		// Item x is stored divided by 6, so multiplying by 6 puts it back in the units of
		// `state[27]`. Example: last item at 100 gives 600; with `state[27]` at 1000 and a gap of
		// 300-50, 400 > 250 and a new item spawns.
		if ((trackEnd = (state[27] - cellData[(state[23] - 1) % 10 * 5 + 2] * 6)) > (state[24] + state[25])) {
			spawnProjectile(state[27]);
		}
		// Drop items that scrolled out behind the camera
		for (int ai = state[22]; ai < state[23]; ai++) {
			if (cellData[(ai % 10) * 5 + 2] < state[18]) {
				// A hit item that scrolls away still gets its handleAction, so its effect is never
				// lost.
				if (isItemHit(ai)) {
					handleAction(ai, cellData[(ai % 10) * 5 + 0]);
				}
				state[22]++;
			}
		}

		for (int ai = state[22]; ai < state[23]; ai++) {
			int frame = cellData[(ai % 10) * 5 + 1];
			int obsId = cellData[(ai % 10) * 5 + 0];
			if (!isItemHit(ai)) {
				continue;
			}
			// Each case first switches the item's sprite to a result frame; checking that frame
			// keeps the effect to a single run, and later passes call handleAction once the
			// frame's animation has finished.
			switch (obsId) {
				case 0:
					if (sprites[58].frameAt(frame) != 5) {
						// Only this type marks its hit state -1; the others use 1.
						cellData[(ai % 10) * 5 + 4] = -1;
						showMessage(133, 1);
						setShake(5, 0);
						sprites[58].setFrame(frame, 5, false);
						sprites[55].setFrame(0, 8, false);
						setFlag(1);
						state[1] = 0;
						state[2] = 0;
						state[9] = 35;
					}
					break;
				case 1:
					if (sprites[58].frameAt(frame) != 6) {
						cellData[(ai % 10) * 5 + 4] = 1;
						// The hit leaves `state[2]` non-negative, e.g. -12 becomes 12, before
						// addSpeed runs.
						if (state[2] < 0) {
							state[2] = -state[2];
						}
						addSpeed(1, 55);
						addSpeed(0, 55);
						showMessage(130, 1);
						setFlag(0x1000);
						setFlag(0x200);
						sprites[58].setFrame(frame, 6, false);
					} else if (sprites[58].isFinished(frame)) {
						handleAction(ai, obsId);
					}
					break;
				case 2:
					// When 0x1000 is already set, for example by an earlier hit, the item is not
					// applied again and only waits for its animation to end.
					if (hasFlag(0x1000)) {
						if (sprites[58].isFinished(frame)) {
							handleAction(ai, obsId);
						}
					} else if (cellData[(ai % 10) * 5 + 4] == 0) {
						showMessage(129, 1);
						sprites[58].setFrame(frame, 8, false);
						setFlag(0x1000);
						setFlag(0x200);
						if (state[2] < 0) {
							state[2] = -state[2];
						}
						int spec = 0;
						addSpeed(1, 80);
						cellData[(ai % 10) * 5 + 4] = 1;
						sprites[55].setFrame(0, 10, false);
					}
					break;
				case 3:
					if (hasFlag(0x1000)) {
						if (sprites[58].isFinished(frame)) {
							handleAction(ai, obsId);
						}
					} else if (cellData[(ai % 10) * 5 + 4] == 0) {
						int spec = 0;
						addSpeed(0, 80);
						showMessage(131, 1);
						sprites[58].setFrame(frame, 9, false);
						setFlag(0x1000);
						setFlag(0x200);
						cellData[(ai % 10) * 5 + 4] = 1;
						sprites[55].setFrame(0, 11, false);
					}
					break;
				case 4:
					if (sprites[58].frameAt(frame) != 7) {
						cellData[(ai % 10) * 5 + 4] = 1;
						// Cuts `state[1]` to 40 percent, e.g. 25 gives 10, and zeroes it below 10.
						if (state[1] < 10) {
							state[1] = 0;
						} else {
							state[1] = (4 * state[1]) / 10;
						}
						// Under 10 in magnitude, the vertical part stops and the player is put
						// back at height 35. Otherwise it keeps 40 percent with Java's truncation
						// toward zero, so -30 gives -12.
						if (Math.abs(state[2]) < 10) {
							sprites[55].setFrame(0, 13, false);
							state[9] = 35;
							state[11] = 210;
							state[2] = 0;
						} else {
							state[2] = (4 * state[2]) / 10;
						}
						showMessage(132, 1);
						setFlag(0x1000);
						setFlag(0x200);
						sprites[58].setFrame(frame, 7, false);
						sprites[55].setFrame(0, 9, false);
					} else if (sprites[58].isFinished(frame)) {
						handleAction(ai, obsId);
					}
					break;
			}
		}
	}

	/**
	 * Moves the visible enemies and checks them against the player.
	 */
	public static final void updateEnemies() {
		// Enemy step per frame, e.g. `state[1]` 160 gives 20, or 2 while slowed.
		state[57] = state[1] / 8;
		// The hit flag lasts while the countdown is above zero.
		if (state[58] <= 0) {
			clearFlag(0x8000);
		}
		for (int ai = 0; ai < state[56]; ai++) {
			int lx = enemies[ai * 5 + 2] - state[18];
			// Height above the screen bottom. drawObjects tests `state[19]` minus y over the same
			// 0..213 range, so both agree on which enemies are visible.
			int ly = enemies[ai * 5 + 3] - (state[19] - 213);
			// Only enemies on screen are updated
			if (!(lx > 320 || lx < 0 || ly < 0 || ly > 213)) {
				if (collidesWithEnemy(ai)) {
					// The hit state makes each enemy trigger the hit only once, even while it
					// keeps overlapping.
					if (enemies[ai * 5 + 4] == 0) {
						setFlag(0x10);
						setFlag(0x8000);
						state[58] = 15;
						enemies[ai * 5 + 4] = 1;
						sprites[55].setFrame(0, 5, true);
					}
				}
				// Slowed down while the hit countdown runs
				if (state[58] >= 0) {
					enemies[ai * 5 + 2] += (state[57] / 10);
					--state[58];
				} else {
					enemies[ai * 5 + 2] += state[57];
				}
			}
		}
	}

	// ===== UI helpers =====

	/**
	 * Fills both meters by one per frame; a full meter (400) adds one charge, up to 5 and 3.
	 */
	public static final void updateMeters() {
		// Each meter counts up to 400. At exactly 400 it steps to 401 and adds one charge, so the
		// charge comes once. After that neither branch matches and the meter stops at 401.
		// Example: from 0, the charge arrives on the 401st call. At the cap of 5 charges, or 3 for
		// the second meter, the meter does not fill.
		if (state[37] < 5) {
			if (state[52] < 400) {
				state[52]++;
			} else if (state[52] == 400) {
				state[52]++;
				state[37]++;
			}
		}
		if (state[38] < 3) {
			if (state[55] < 400) {
				state[55]++;
			} else if (state[55] == 400) {
				state[55]++;
				state[38]++;
			}
		}
	}

	/**
	 * Draws the player, its overlays and the current message above it.
	 */
	public static final void drawPlayer(Graphics g) {
		// On screen 17 the body frames are still drawn but not advanced.
		boolean stepnum = (currentScreen != 17);
		g.setClip(0, 0, 320, 213);
		int pk = sprites[55].frameAt(0);
		// Phase 3 adds one extra layer. The flag-24 case draws at the separate point (`state[60]`,
		// `state[61]`). A non-zero `state[59]` draws sprite 58's alternate frame at the player.
		// Otherwise sprite 55 frame 1 is drawn.
		if (state[0] == 3) {
			if (hasFlag(24)) {
				sprites[58].paintFrame(g, 19 + pathXs.length / 5 + 1 + 10, state[60] - state[18], state[19] - state[61], 0, 0, 0);
				sprites[58].updateFrame(19 + pathXs.length / 5 + 1 + 10, animating);
			} else if (state[59] != 0) {
				sprites[58].paintFrame(g, 19 + pathXs.length / 5 + 1 + 10, state[8] - state[18] + shakeX, state[19] - state[9] + shakeY, 0, 0, 0);
				sprites[58].updateFrame(19 + pathXs.length / 5 + 1 + 10, animating);
			} else {
				sprites[55].paintFrame(g, 1, state[8] - state[18] + shakeX, state[19] - state[9] + shakeY, 0, 0, 0);
				sprites[55].updateFrame(1, animating);
			}
		}
		if (hasFlag(0x100)) {
			// Restarting frame 17 when it finishes keeps this overlay looping. Its screen y is
			// tied to height 1061, the same line the far layer uses.
			if (sprites[55].isFinished(4)) {
				sprites[55].setFrame(4, 17, false);
			}
			sprites[55].paintFrame(g, 4, 160, state[19] - 1061, 0, 0, 0);
			sprites[55].updateFrame(4, animating);
		}
		if (hasFlag(0x80)) {
			int fr = sprites[55].frameAt(0);
			int fs = FrameTable.widths[0];
			sprites[56].paintAnimFrame(g, fr, fs, state[8] - state[18] + shakeX, state[19] - state[9] + shakeY, 0, 0, 0);
			sprites[55].paintFrame(g, 0, state[8] - state[18] + shakeX, state[19] - state[9] + shakeY, 0, 0, 0);
		} else if (pk == 1) {
			sprites[55].paintAnimFrame(g, pk, state[45], state[8] - state[18] + shakeX, state[19] - state[9] + shakeY, 0, 0, 0);
			sprites[56].paintAnimFrame(g, pk, state[45], state[8] - state[18] + shakeX, state[19] - state[9] + shakeY, 0, 0, 0);
			if (stepnum) {
				// Steps through 12 frames by `state[44]` per draw, wrapping, e.g. 10 + 3 gives 1.
				state[45] = (state[45] + state[44]) % 12;
			}
		} else {
			int fr = sprites[55].frameAt(0);
			int fs = FrameTable.widths[0];
			sprites[56].paintAnimFrame(g, fr, fs, state[8] - state[18] + shakeX, state[19] - state[9] + shakeY, 0, 0, 0);
			sprites[55].paintFrame(g, 0, state[8] - state[18] + shakeX, state[19] - state[9] + shakeY, 0, 0, 0);
			if (stepnum) {
				sprites[55].updateFrame(0, animating);
			}
		}
		sprites[55].paintFrame(g, 7, state[8] - state[18] + shakeX, state[19] - state[9] + shakeY, 0, 0, 0);
		sprites[55].updateFrame(7, animating);
		// Message shown above the player for a few frames
		if (state[0] == 3 && state[41] != -1) {
			sprites[1].color = state[42];
			sprites[1].drawString(g, labels[state[41]], state[8] - state[18] + shakeX, state[19] - state[9] + shakeY + 25, 33);
			if (--state[43] == 0) {
				state[41] = -1;
			}
		}
	}

	/**
	 * Sky gradient between heights 628 and 174, drawn in 10 pixel bands.
	 */
	public static final void drawSkyGradient(Graphics g) {
		// Nothing to draw when the screen's bottom edge is above 628.
		if (state[19] - 213 > 628) {
			return;
		}
		int r = 0;
		int gg = 0;
		int bl = 0;
		int r1 = 0;
		int gg1 = 0;
		int bl1 = 0;
		int r2 = 0;
		int ysl;
		// Aligns the first band so 628 - yy stays a multiple of 10, keeping bands fixed in the
		// world. Example: `state[19]` 500 gives 508, then 498 and so on.
		if (state[19] > 628) {
			ysl = 628;
		} else {
			ysl = state[19] + (628 - state[19]) % 10;
		}
		int yel;
		if (state[19] - 213 > 174) {
			yel = state[19] - 213 + (628 - state[19] + 213) % 10;
		} else {
			// At 184 the last band covers heights 184 down to 174.
			yel = 184;
		}
		int gg2 = 0;
		int bl2 = 0;
		int r3 = 0;
		for (int yy = ysl; yy >= yel; yy -= 10) {
			// Fades linearly over the 454 units from (39,0,232) at height 628 to (160,247,254) at
			// 174.
			g.setColor(((39 + (628 - yy) * 121 / 454) << 16) + ((0 + (628 - yy) * 247 / 454) << 8)
					+ (232 + (628 - yy) * 22 / 454));
			// Screen y is `state[19]` - yy, and each band fills 10 pixels downward, i.e. heights
			// yy to yy-10.
			g.fillRect(0, state[19] - yy, 320, 10);
		}
	}

	/**
	 * Deep gradient between heights 1314 and 650, with the tiled layer above it.
	 */
	public static final void drawDeepGradient(Graphics g) {
		if (state[19] < 650) {
			return;
		}
		if (state[19] > 1314) {
			int x1 = scrollOffset(20, 140);
			int top;
			if ((top = state[19] + 213) <= 1314) {
				sprites[59].paintModule(g, 6, x1, state[19] - 1314, 0, 0, 0);
				sprites[59].paintModule(g, 6, x1 + 140, state[19] - 1314, 0, 0, 0);
			} else {
				// ty - 213 always falls in 0..212, so the two rows start 213 apart. Example:
				// `state[19]` 1400 gives top 1613 and ty 335, with the other row at 122.
				int ty = 213 + top % 213;
				sprites[59].paintModule(g, 6, x1, ty, 0, 0, 0);
				sprites[59].paintModule(g, 6, x1 + 140, ty, 0, 0, 0);
				sprites[59].paintModule(g, 6, x1, ty - 213, 0, 0, 0);
				sprites[59].paintModule(g, 6, x1 + 140, ty - 213, 0, 0, 0);
			}
		}
		// The gradient itself is skipped once the screen bottom is above 1314.
		if (state[19] - 213 > 1314) {
			return;
		}
		int r = 0;
		int gg = 0;
		int bl = 0;
		int r1 = 0;
		int gg1 = 0;
		int bl1 = 0;
		int r2 = 0;
		int yt;
		// Aligned to the 10-unit grid measured from 1314, as in drawSkyGradient, and capped at
		// 1314.
		if ((yt = state[19] + (1314 - state[19]) % 10) > 1314) {
			yt = 1314;
		}
		int yb;
		if (state[19] - 213 > 650) {
			yb = state[19] - 213 + (1314 - state[19] + 213) % 10;
		} else {
			yb = 660;
		}
		int gg2 = 0;
		int bl2 = 0;
		int r3 = 0;
		for (int y = yt; y >= yb; y -= 10) {
			// From black at height 1314 to (46,24,213) at 650, over 664 units.
			g.setColor(((0 + (1314 - y) * 46 / 664) << 16) + ((0 + (1314 - y) * 24 / 664) << 8)
					+ (0 + (1314 - y) * 213 / 664));
			g.fillRect(0, state[19] - y, 320, 10);
		}
	}

	/**
	 * Draws the background: the wireframe screen or the gradients with their tile rows.
	 */
	public static final void render(Graphics g) {
		g.setClip(0, 0, 320, 213);
		// Flag 0x40 swaps the whole background for a fill in `state[62]` with two lines from each
		// point.
		if (hasFlag(0x40)) {
			g.setColor(state[62]);
			g.fillRect(0, 0, 320, 213);
			g.setColor(12352562);
			for (int i = 0; i < frameCoords.length / 2; i++) {
				g.drawLine(frameCoords[i * 2], frameCoords[i * 2 + 1], lineSegments[i * 2 * 2], lineSegments[i * 2 * 2 + 1]);
				g.drawLine(frameCoords[i * 2], frameCoords[i * 2 + 1], lineSegments[(i * 2 + 1) * 2], lineSegments[(i * 2 + 1) * 2 + 1]);
			}
		} else {
			// Layers are painted back to front, so each later one covers the earlier ones.
			g.setColor(0);
			g.fillRect(0, 0, 320, 213);
			drawSkyGradient(g);
			drawDeepGradient(g);
			drawFarLayer(g);
			for (int i = 0; i < pathXs.length / 5; i++) {
				// Row i covers heights base to base + height and uses frame 19+i.
				drawTileRow(g, pathXs[i * 5 + 1] + pathXs[i * 5 + 3], pathXs[i * 5 + 2], pathXs[i * 5 + 1], 19 + i, pathXs[i * 5 + 4]);
			}
		}
		// Drawn last, so the object at world (`state[47]`, `state[48]`) sits over either
		// background.
		sprites[57].paintFrame(g, 2, state[47] - state[18] + shakeX, state[19] - state[48] + shakeY, 0, 0, 0);
		sprites[57].updateFrame(2, animating);
	}

	/**
	 * Far layer, scrolling at a fiftieth of the camera speed.
	 */
	public static final void drawFarLayer(Graphics g) {
		// Puts the layer at x 160 when the screen center reaches world x 1000, and moves it 1
		// pixel per 50. Example: camera 3340 gives center 3500, an offset of -2500/50 = -50 and x
		// 110.
		int fx = 160 + (1000 - (state[18] + 160)) * 1 / 50;
		if (state[19] > 1061) {
			// Above 1062 the layer is pinned at screen y 1 without vertical shake. At exactly 1062
			// the formula also gives 1, plus shakeY.
			if (state[19] > 1062) {
				sprites[59].paintFrame(g, 19 + pathXs.length / 5 + 1, fx + shakeX, 1, 0, 0, 0);
				sprites[59].updateFrame(19 + pathXs.length / 5 + 1, animating);
				return;
			}
			sprites[59].paintFrame(g, 19 + pathXs.length / 5 + 1, fx + shakeX, state[19] - 1061 + shakeY, 0, 0, 0);
			sprites[59].updateFrame(19 + pathXs.length / 5 + 1, animating);
		}
	}

	/**
	 * White band with its tile row.
	 */
	public static final void drawWhiteBand(Graphics g) {
		g.setClip(0, 0, 320, 213);
		g.setColor(16777215);
		// Fills heights 767 down to 629.
		g.fillRect(0, state[19] - 767, 320, 138);
		drawTileRow(g, 758, 352, 503, 19 + pathXs.length / 5, 1);
	}

	/**
	 * Repeats one frame across the screen width when the row between base and top is visible.
	 */
	public static final void drawTileRow(Graphics g, int top, int spacing, int base, int frame, int speed) {
		// Visible when the row's top is above the screen bottom and its base is below the screen
		// top.
		if (top > state[19] - 213 && base < state[19]) {
			int x1 = scrollOffset(speed, spacing);
			sprites[59].paintFrame(g, frame, x1 + shakeX, state[19] - base + shakeY, 0, 0, 0);
			sprites[59].updateFrame(frame, animating);
			sprites[59].paintFrame(g, frame, x1 + spacing + shakeX, state[19] - base + shakeY, 0, 0, 0);
			sprites[59].updateFrame(frame, animating);
			// Two copies are always drawn, then more every spacing pixels until the right edge.
			for (int tx = x1 + (spacing << 1); tx < 320; tx += spacing) {
				sprites[59].paintFrame(g, frame, tx + shakeX, state[19] - base + shakeY, 0, 0, 0);
				sprites[59].updateFrame(frame, animating);
			}
		}
	}

	/**
	 * Draws the spawned items and the enemies on screen.
	 */
	public static final void drawObjects(Graphics g) {
		g.setClip(0, 0, 320, 213);
		// The player marker is drawn only while the camera is low (screen bottom at or below
		// height 35) and the phase is below 5, with no shake.
		if (state[19] <= 248 && state[0] < 5) {
			sprites[55].paintModule(g, 103, state[8] - state[18], state[19] - 35, 0, 0, 0);
		}
		if (state[0] != 4) {
			for (int i = state[22]; i < state[23]; i++) {
				// A height of 0 marks a slot not yet placed; spawnProjectile sets 35.
				if (cellData[i % 10 * 5 + 3] != 0) {
					int x = cellData[i % 10 * 5 + 2] - state[18];
					int y = state[19] - cellData[i % 10 * 5 + 3];
					sprites[58].paintFrame(g, cellData[i % 10 * 5 + 1], x + shakeX, y + shakeY, 0, 0, 0);
					sprites[58].updateFrame(cellData[i % 10 * 5 + 1], animating);
				}
			}
		}
		for (int i = 0; i < state[56]; i++) {
			int x = enemies[i * 5 + 2] - state[18];
			int y = state[19] - enemies[i * 5 + 3];
			if (x <= 320 && x >= 0 && y >= 0 && y <= 213) {
				sprites[58].paintFrame(g, 19 + pathXs.length / 5 + 1 + 10 + 1, x + shakeX, y + shakeY, 0, 0, 0);
			}
		}
	}

	/**
	 * Draws the distances, the two meters with their charges and the item track.
	 */
	public static final void drawHud(Graphics g) {
		int sub = 0;
		int tx = 0;
		g.setClip(0, 0, 320, 213);
		sprites[1].color = 0;
		if (rankMode == 2) {
			sprites[1].drawString(g,
					new StringBuffer().append(labels[124]).append("~").append(2).append(" ").append(padNumber(bitsA[2] / 10, 3, labels[524]))
					.append("~").append(0).append(" M").toString(), 195, 0, 20);
		} else {
			sprites[1].drawString(g,
					new StringBuffer().append(labels[123]).append("~").append(2).append(" ")
					.append(padNumber(state[35] / 10, 3, labels[524])).append("~").append(0).append(" M").toString(), 195, 0, 20);
		}
		// At 9999999 or more, a fixed 999999 is shown instead of the distance.
		if (state[10] - 420 < 9999999) {
			sprites[1].drawString(g,
					new StringBuffer().append(labels[125]).append("~").append(1).append(" ")
					.append(padNumber((state[10] - 420) / 10, 3, labels[524])).append("~").append(0).append(" M").toString(), 195, 20,
					20);
		} else {
			sprites[1].drawString(g,
					new StringBuffer().append(labels[125]).append("~").append(1).append(" ").append(padNumber(999999, 3, labels[524]))
					.append("~").append(0).append(" M").toString(), 195, 20, 20);
		}
		sprites[3].color = 1;
		if (hasFlag(1024) && state[0] < 4) {
			sprites[58].paintFrame(g, 5, 2, 8, 0, 0, 0);
			sprites[58].updateFrame(5, animating);
			drawTextBox(g, new StringBuffer().append(labels[279]).append(" 5").toString(), 2, false, 25, 45, 0, 320, 2);
		}
		// Picks one of five meter images per 100 points, the last at 400 and above.
		if (state[52] < 100) {
			sprites[58].paintModule(g, 61, 2, 8, 0, 0, 0);
		} else if (state[52] < 200) {
			sprites[58].paintModule(g, 62, 2, 8, 0, 0, 0);
		} else if (state[52] < 300) {
			sprites[58].paintModule(g, 63, 2, 8, 0, 0, 0);
		} else if (state[52] < 400) {
			sprites[58].paintModule(g, 64, 2, 8, 0, 0, 0);
		} else if (state[52] >= 400) {
			sprites[58].paintModule(g, 65, 2, 8, 0, 0, 0);
		}
		sprites[3].drawString(g, new StringBuffer().append(" X").append(state[37]).toString(), 26, 8, 20);
		if (hasFlag(2048) && state[0] < 4) {
			sprites[58].paintFrame(g, 6, 2, 28, 0, 0, 0);
			sprites[58].updateFrame(6, animating);
			drawTextBox(g, new StringBuffer().append(labels[279]).append(" 5").toString(), 2, false, 25, 45, 0, 320, 2);
		}
		if (state[55] < 100) {
			sprites[58].paintModule(g, 56, 2, 28, 0, 0, 0);
		} else if (state[55] < 200) {
			sprites[58].paintModule(g, 57, 2, 28, 0, 0, 0);
		} else if (state[55] < 300) {
			sprites[58].paintModule(g, 58, 2, 28, 0, 0, 0);
		} else if (state[55] < 400) {
			sprites[58].paintModule(g, 59, 2, 28, 0, 0, 0);
		} else if (state[55] >= 400) {
			sprites[58].paintModule(g, 60, 2, 28, 0, 0, 0);
		}
		sprites[3].drawString(g, new StringBuffer().append(" X").append(state[38]).toString(), 26, 28, 20);
		// A strip along y 213 is scrolled with period 334; further copies from x1 + 668 follow
		// every 32 pixels.
		int x1 = scrollOffset(1, 334);
		sprites[58].paintModule(g, 32, x1, 213, 0, 0, 0);
		sprites[58].paintModule(g, 32, x1 + 334, 213, 0, 0, 0);
		for (int x = x1 + 668; x < 320; x += 32) {
			sprites[58].paintModule(g, 32, x, 213, 0, 0, 0);
		}
		g.setClip(0, 0, 320, 213);
		// Item track: marks the items up to 583 pixels ahead of the player
		int trackEnd = state[8] + 583;
		for (int i = state[22]; i < state[23]; i++) {
			int ix;
			// Items qualify from the camera edge, but the mapping is measured from the player, so
			// items between them give mx below 38.
			if ((ix = cellData[i % 10 * 5 + 2]) > state[18] && ix < trackEnd) {
				// Maps 0..583 ahead of the player onto 38..320. Example: 291 ahead gives 38 + 141
				// = 179.
				int mx = 38 + 282 * (ix - state[8]) / 583;
				// Each item type has its own track module, 27 + type.
				sprites[58].paintModule(g, 27 + cellData[i % 10 * 5 + 0], mx, 209, 0, 0, 0);
			}
		}
		if (hasFlag(512)) {
			sprites[58].paintModule(g, 75, 38, 209, 0, 0, 0);
		}
	}

	// ===== Collision =====

	/**
	 * Checks the player's box against the box of an item; with frontOnly set, items behind the
	 * player's center do not count.
	 */
	public static final boolean collidesWithItem(int slot, boolean frontOnly) {
		// Boxes are four values per collision frame, [x, y, w, h], relative to the sprite's drawn
		// position. Both are moved to screen space, and left, top, right, bottom of each box are
		// passed on.
		int e1 = sprites[55].collisionFrame(0);
		int e2 = sprites[58].collisionFrame(cellData[slot % 10 * 5 + 1]);
		int center;
		// The cut uses the player's x plus half the box width, without the box's x offset.
		if (frontOnly && (center = state[8] + sprites[55].boxes[e1 * 4 + 2] / 2) > cellData[slot % 10 * 5 + 2]) {
			return false;
		}
		int ix = cellData[slot % 10 * 5 + 2] - state[18];
		int iy = state[19] - cellData[slot % 10 * 5 + 3];
		return rectOverlaps(sprites[55].boxes[e1 * 4 + 0] + (state[8] - state[18]), sprites[55].boxes[e1 * 4 + 1] + (state[19] - state[9]),
				sprites[55].boxes[e1 * 4 + 2] + sprites[55].boxes[e1 * 4 + 0] + (state[8] - state[18]),
				sprites[55].boxes[e1 * 4 + 3] + sprites[55].boxes[e1 * 4 + 1] + (state[19] - state[9]), sprites[58].boxes[e2 * 4 + 0] + ix,
				sprites[58].boxes[e2 * 4 + 1] + iy, sprites[58].boxes[e2 * 4 + 2] + sprites[58].boxes[e2 * 4 + 0] + ix,
				sprites[58].boxes[e2 * 4 + 3] + sprites[58].boxes[e2 * 4 + 1] + iy);
	}

	/**
	 * Checks the player's box against the box of an enemy.
	 */
	public static final boolean collidesWithEnemy(int index) {
		int e1 = sprites[55].collisionFrame(0);
		// Every enemy uses the box of sprite 58's frame 18.
		int e2 = sprites[58].collisionFrame(18);
		int ex = enemies[index * 5 + 2] - state[18];
		int ey = state[19] - enemies[index * 5 + 3];
		return rectOverlaps(sprites[55].boxes[e1 * 4 + 0] + (state[8] - state[18]), sprites[55].boxes[e1 * 4 + 1] + (state[19] - state[9]),
				sprites[55].boxes[e1 * 4 + 2] + sprites[55].boxes[e1 * 4 + 0] + (state[8] - state[18]),
				sprites[55].boxes[e1 * 4 + 3] + sprites[55].boxes[e1 * 4 + 1] + (state[19] - state[9]), sprites[58].boxes[e2 * 4 + 0] + ex,
				sprites[58].boxes[e2 * 4 + 1] + ey, sprites[58].boxes[e2 * 4 + 2] + sprites[58].boxes[e2 * 4 + 0] + ex,
				sprites[58].boxes[e2 * 4 + 3] + sprites[58].boxes[e2 * 4 + 1] + ey);
	}

	/**
	 * Shows a label above the player for 15 frames.
	 */
	public static final void showMessage(int label, int color) {
		state[41] = label;
		state[42] = color;
		state[43] = 15;
	}

	/**
	 * Spawns a random item type at the given distance and picks the random gap to the next one.
	 */
	public static final void spawnProjectile(int advdist) {
		// Clearing the sign bit keeps the roll in 0..100. The first type whose threshold is above
		// the roll wins, so a roll at or over the last threshold spawns nothing.
		int cu = (random.nextInt() & 0x7fffffff) % 101;
		for (int oi = 0; oi < 5; oi++) {
			if (cu < bytes[oi]) {
				// Sprite slots cycle through frames 9 to 18, one per ring slot.
				state[28] = (state[28] + 1) % 10;
				sprites[58].setFrame(9 + state[28], oi, true);
				cellData[(state[23] % 10) * 5 + 2] = advdist / 6;
				cellData[(state[23] % 10) * 5 + 3] = 35;
				cellData[(state[23] % 10) * 5 + 0] = oi;
				cellData[(state[23] % 10) * 5 + 4] = 0;
				cellData[(state[23] % 10) * 5 + 1] = 9 + state[28];
				state[23]++;
				if (state[23] == state[22]) {
				}
				break;
			}
		}
		// The next gap offset is uniform in -adv..adv. Example: `state[24]` 300 and `state[26]` 20
		// give adv 60 and an offset in -60..60.
		int adv = (state[24] * state[26] / 100);
		state[25] = -adv + ((random.nextInt() & 0x7fffffff) % (adv + adv + 1));
	}

}
