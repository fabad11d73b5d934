/*
 * Keeps a game's state in static fields, mainly the int array state read at fixed indices and
 * shortTable, which holds one row per unit slot. Each frame spawnEnemies fills free slots in three
 * rows through spawnUnit. updateUnits then moves every slot and steps its status code in column 0
 * against pressedKeys. releaseSlot returns the slot's first entry to flags3 and to the state[10]
 * counter. Popup, HUD and scroll routines share the same state entries, so those indices must
 * agree across methods. Drawing repeats a 348-pixel background copy to cover the 320-pixel width,
 * and the geometry helpers read line data stored from state[76] in blocks 47 entries apart.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{	public static Random random = new Random();
	public static int baseTime = 22000;
	public static Image mainImage;
	public static Image auxImage;
	public static int[] workBuffer;
	public static int[] spareBuffer;
	/**
	 * Six rows, one per slot: column 0 status (-1 free), 1 kind, 2 a 1/2 flag, 4 direction (+1 or
	 * -1), 5 front x, 6 row y (117, 155 or 195), 7 length times 15, and 8 to 14 entry values ended
	 * by -1.
	 */
	public static short[][] shortTable;
	public static int[] values;
	/**
	 * One flag per entry value 0 to 4, set when a slot takes that value as its first entry and
	 * cleared again by releaseSlot.
	 */
	public static byte[] flags3;
	public static int auxCounter;
	public static Sprite[] sprites;
	public static int mode;
	public static long lastTick;
	public static int tickValue;
	public static int phase;
	public static int[] phaseTable;
	public static boolean ready;
	public static int scrollX;
	public static int scrollY;
	public static final int[] lookupTable;
	public static int counter;
	public static byte modeFlag;
	public static int cursorX;
	public static int cursorY;
	public static int selectedItem;
	public static int itemCount;
	public static int listOffset;
	public static int[] columnValues;
	public static int[] rowValues;
	public static byte[] byteData;
	public static int[] auxTable;
	public static int currentScreen;
	public static int laneGroup;
	public static boolean animating;
	public static int colorIndex;
	public static int colorStep;
	public static int stripeHeight;
	public static int fogDensity;
	public static Graphics screenGraphics;
	public static int frameCounter2;
	public static int pressedKeys;
	/**
	 * Line i keeps its active flag at 76+i, its kind at 76+i+47, and its endpoints at 76+i+188/235
	 * and 76+i+282/329; state[32] is the line count.
	 */
	public static int[] state;

	/**
	 * Builds the bounding box of line i from its two endpoints, and a second box from state[7],
	 * state[8], state[12] and state[13] shifted right 8 bits to drop the fixed-point fraction,
	 * then returns whether rectOverlaps accepts the pair.
	 */
	public static final boolean isLaneHit(int i)
	{if (rectOverlaps(Math.min(state[76 + i + 188], state[76 + i + 282]), Math.min(state[76 + i + 235], state[76 + i + 329]), Math.max(state[76 + i + 188], state[76 + i + 282]), Math.max(state[76 + i + 235], state[76 + i + 329]), Math.min(state[7] >> 8, state[12] >> 8), Math.min(state[8] >> 8, state[13] >> 8), Math.max(state[7] >> 8, state[12] >> 8), Math.max(state[8] >> 8, state[13] >> 8)))
		{return true;}else{return false;}}
	// Keeps non-zero values at least 1048576 away from zero
	public static final int clampFixed(int i){if (i > 0 && i < 1048576)
		{return 1048576;}else if (i < 0 && i > -1048576)
			{return -1048576;}else{return i;}}
	// Stores the crossing point of the two lines in state[34] and state[35]
	public static final boolean intersectSegment(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy)
	{if (state[71] > 0)
		{return false;}
	// Every branch below sets hit except the one where both lines are vertical, which leaves hit
	// false and stores 0,0.
	boolean hit = false;
	int ix = 0,iy = 0;
	// When the first line is vertical, x is ax and y comes from the second line's equation; for
	// c=(0,0), d=(4,4), ax=2 this gives iy=(4*2+0)/4=2, with integer division truncating toward
	// zero.
	if (ax == bx)
		{if (cx != dx)
			{hit = true;ix = ax;iy = ((dy - cy) * ix + (dx * cy - cx * dy)) / (dx - cx);}}
	else if (cx != dx)
		{hit = true;ix = ((dx * cy - cx * dy) * (bx - ax) - (bx * ay - ax * by) * (dx - cx)) / ((by - ay) * (dx - cx) - (dy - cy) * (bx - ax));iy = ((by - ay) * ix + (bx * ay - ax * by)) / (bx - ax);}
	else
		{hit = true;ix = cx;iy = ((by - ay) * ix + (bx * ay - ax * by)) / (bx - ax);}
	// Written even when hit is false, so callers must check the result before reading state[34]
	// and state[35].
	state[34] = ix;state[35] = iy;return hit;}
	/**
	 * For each active line the point (state[9], state[10]) touches, sets that line's bit in this
	 * frame's mask; bits not set last frame are also ORed into state[37], which this method never
	 * clears, before state[38] is replaced.
	 */
	public static final void updateHitMask()
	{int hits = 0;state[33] = 0;while (state[33] < state[32])
	{if (state[76 + state[33] + 0] == 1 && touchesSegment(state[9], state[10], state[76 + state[33] + 188], state[76 + state[33] + 235], state[76 + state[33] + 282], state[76 + state[33] + 329]))
		{if ((state[38] & (1 << state[33])) == 0)
			{state[37] |= (1 << state[33]);}
		hits |= (1 << state[33]);}
	state[33]++;}state[38] = hits;}
	/**
	 * Adds three horizontal lines of kind 6, 20 pixels long and centred on x 0, at y 110, 125 and
	 * 144; state[43] keeps the line count from before they are added.
	 */
	public static final void drawMarkers()
	{int[] yy = {0,110,0,125,0,144};for (int i = 0; i < 3; i++)
	{if (i == 0)
		{state[43] = state[32];}addLine(6, yy[i * 2] - 10, yy[i * 2 + 1], yy[i * 2] + 10, yy[i * 2 + 1]);}}
	/**
	 * wrap starts at 0 and only falls, so the test is true each pass and say climbs by one:
	 * entries 0, 1 and 2 get the values 0, 1 and 2 at state[611] to state[613], and their flags at
	 * state[608] to state[610] are cleared.
	 */
	public static final void layoutSlots()
	{int wrap = 0;int attr = 0;int say = 0;for (int k = 0; k < 3; k++)
	{state[76 + k + 517 + 15 + 0] = 0;state[76 + k + 517 + 15 + 3] = say;attr += 1;if (attr == 1 + (wrap > 0?1:0))
		{say += 1;attr = 0;wrap -= 1;}}}
	// Shifts the history entries down and stores the current values in the first one
	public static final void pushHistory(boolean b)
	{if (b)
		{for (int i = 2; i > 0; i--)
		{state[76 + i + 517 + 15 + 0] = state[76 + i - 1 + 517 + 15 + 0];state[76 + i + 517 + 15 + 6] = state[76 + i - 1 + 517 + 15 + 6];state[76 + i + 517 + 15 + 9] = state[76 + i - 1 + 517 + 15 + 9];state[76 + i + 517 + 15 + 12] = state[76 + i - 1 + 517 + 15 + 12];}
		// After the copies, entry 2's old values are gone and entry 0 holds state[15] to state[17]
		// with flag 1; when b is false, only the highest flagged entry is cleared, scanning from 2
		// down.
		state[608] = 1;state[614] = state[15];state[617] = state[16];state[620] = state[17];}
		else
		{for (int i = 2; i >= 0; i--)
		{if (state[76 + i + 517 + 15 + 0] == 1)
			{state[76 + i + 517 + 15 + 0] = 0;return;}}}}
	/**
	 * state[60] counts down on every call. When it expires while idle, a random active line from
	 * index 4 whose kind is not 6 is chosen and state[59] gets a residue 0 to 2 that differs from
	 * the last one, plus 3*laneGroup; the hold then lasts 30 frames. With no candidate the timer
	 * stays at or below 0 and retries each call. An expired hold, or a chosen line that stops
	 * being active, waits 10 to 100 frames.
	 */
	public static final void updateSpawnTimer()
	{if (state[60] <= 0)
		{if (state[58] == 0)
			{long lanesToSpawn = 0;for (int i = 4; i < state[32]; i++)
			{if (state[76 + i + 0] == 1 && state[76 + i + 47] != 6){lanesToSpawn |= (1 << i);}}if (lanesToSpawn > 0)
				{state[57] = randomBit(lanesToSpawn);state[58] = 1;int newLaneInSet = ((random.nextInt() & 0x7fffffff) % 3) + 0;while (state[59] % 3 == newLaneInSet)
					{newLaneInSet = ((random.nextInt() & 0x7fffffff) % 3) + 0;}state[59] = newLaneInSet + (3 * laneGroup);state[60] = 30;}}
		else
		{state[58] = 0;state[60] = ((random.nextInt() & 0x7fffffff) % 91) + 10;}}
	else
	{if (state[58] == 1 && state[76 + state[57] + 0] != 1)
		{state[58] = 0;state[60] = ((random.nextInt() & 0x7fffffff) % 91) + 10;}}state[60]--;}
	/**
	 * Outside screen 17, picks a stripe height of 5 to 12 and a colour step of -3 to 3 and saves
	 * the start index in fogDensity; screen 17 restores that start. A step of 0 becomes 1, and the
	 * index jumps to 14 below 0 and to 0 above 14, so colors2 needs 15 entries. With height 8 the
	 * last stripe at y 208 is cut to 5 rows.
	 */
	public static final void drawStripes(Graphics graphics, int[] colors2)
	{if (currentScreen != 17)
		{stripeHeight = (((random.nextInt() & 0x7fffffff) % 8) + 5);colorStep = (((random.nextInt() & 0x7fffffff) % 7) - 3);fogDensity = colorIndex;}else
		{colorIndex = fogDensity;}for (int y = 0; y < 213; y += stripeHeight)
	{colorStep = ((colorStep == 0)?1:colorStep);colorIndex += colorStep;if (colorIndex < 0)
		{colorIndex = 14;}else if (colorIndex > 14)
	{colorIndex = 0;}graphics.setColor(colors2[(colorIndex < 0?0:colorIndex)]);if ((y + stripeHeight) > 213)
		{stripeHeight = 213 - y;}graphics.fillRect(0, y, 320, stripeHeight);}}
	/**
	 * Ten frames 34 pixels apart span 340 pixels; the second run starts 348 later and is drawn
	 * only once the first copy ends left of 320.
	 */
	public static final void drawTileRow(Graphics graphics, int y)
	{for (int i = 0; i < 10; i++)
	{sprites[67].drawFrame(graphics, 8, state[3] + (i * 34), y, 0, 0, 0);}if ((state[3] + 348) < 320)
		{for (int i = 0; i < 10; i++)
			{sprites[67].drawFrame(graphics, 8, state[3] + 348 + (i * 34), y, 0, 0, 0);}}}
		/**
		 * Frees all six slots, drops the selection, clears flags3 and sets state[10] to 5, one per
		 * entry value. The popup clear that follows sets all three timers to -1 and state[26] to
		 * 0, so initPopups can start them again.
		 */
		public static final void resetSlots()
	{for (int i = 0; i < 6; i++)
	{shortTable[i][0] = -1;for (int k = 3; k < 15; k++)
		{shortTable[i][k] = -1;}}state[1] = -1;for (int i = 0; i < 5; i++)
	{flags3[i] = 0;}state[10] = 5;}public static final void clearPopups()
	{for (int i = 0; i < 3; i++)
	{state[44 + (i * 3) + 0] = -1;}state[26] = 0;}
/**
 * Needs a selected slot in state[1]; it runs only while state[26] is 0. Each popup holds timer, x
 * and y at state[44+3i]. Timers of 10, 12 and 14 stagger them, and all three start above the
 * slot's position.
 */
public static final void initPopups()
	{if (state[26] == 0)
		{for (int i = 0; i < 3; i++)
		{state[44 + (i * 3) + 0] = 10 + i * 2;state[44 + (i * 3) + 1] = shortTable[state[1]][5];state[44 + (i * 3) + 2] = shortTable[state[1]][6] - 35;}state[26] = 1;}}
/**
 * Timers above 10 only count down; from 10 to 1 the popup rises 10 pixels a frame while x closes
 * on 57 plus state[24]. When the last popup, which has the longest timer, runs out, state[26]
 * reopens initPopups.
 */
public static final void updatePopups()
	{int to = 57 + state[24] * 100 / 100;for (int i = 0; i < 3; i++)
	{if (state[44 + (i * 3) + 0] <= 0)
		{if (i == 2)
			{state[26] = 0;}}else
	{if (state[44 + (i * 3) + 0] <= 10)
		{state[44 + (i * 3) + 2] -= 10;
		// The timer is 1 to 10 here, so there is no division by zero and the last step lands
		// exactly on the target; from x 200 the first step is -143/10 = -14.
		state[44 + (i * 3) + 1] += (to - state[44 + (i * 3) + 1])/ state[44 + (i * 3) + 0];state[44 + (i * 3) + 0]--;}
	else
	{state[44 + (i * 3) + 0]--;}}}}
/**
 * Draws and advances a popup only during its 10 moving frames, on animation channel 12+i.
 */
public static final void drawPopups()
	{for (int i = 0; i < 3; i++)
	{if (state[44 + (i * 3) + 0] > 0 && state[44 + (i * 3) + 0] <= 10)
		{sprites[66].drawAnimation(screenGraphics, 12 + i, state[44 + (i * 3) + 1], state[44 + (i * 3) + 2], 0, 0, 0);sprites[66].updateAnimation((12 + i), animating);}}}
	/**
	 * When state[24] reaches 100 outside mode 2, only moveStars runs. Otherwise the three rows
	 * count down state[7], state[8] and state[9], and a row's timer falls only while the row is
	 * enabled by state[25]. A row with no free slot keeps its timer at 0 or below and retries on
	 * the next call. spawnUnit returns false on every path, so after each attempt the timer is
	 * reset to state[5] plus 0 to state[6].
	 */
	public static final void spawnEnemies()
	{{if (state[24] >= 100 && mode != 2)
		{moveStars();return;}} {if ((--state[7]) <= 0)
		{for (int i = 0; i < 2; i++)
		{if (shortTable[i][0] == -1)
			{if (spawnUnit(i, -1, 320, 117))
				{return;}state[7] = state[5] + ((((random.nextInt() & 0x7fffffff) % ((state[6] - 0) + 1)) + 0));break;}}}} {if (state[25] >= 3 && (--state[8]) <= 0)
		{for (int i = 2; i < 4; i++)
		{if (shortTable[i][0] == -1)
			{if (spawnUnit(i, -1, 320, 155))
				{return;}state[8] = state[5] + ((((random.nextInt() & 0x7fffffff) % ((state[6] - 0) + 1)) + 0));break;}}}} {if (state[25] >= 2 && (--state[9]) <= 0)
		{for (int i = 4; i < 6; i++)
		{if (shortTable[i][0] == -1)
			{if (spawnUnit(i, -1, 320, 195))
				{return;}state[9] = state[5] + ((((random.nextInt() & 0x7fffffff) % ((state[6] - 0) + 1)) + 0));return;}}}}}
	/**
	 * Refuses when state[10] shows no free entry value. Row 155 units are kind 4 or 5 and
	 * alternate by frameCounter2 parity: on even frames they start at 0 moving right, on odd
	 * frames at 320 moving left. Other rows are kind 0 to 3 and use the caller's direction and x.
	 */
	public static final boolean spawnUnit(int slot, int direction, int x, int type)
	{boolean spawned = false;if (state[10] <= 0)
		{return false;}
	// Status 0 is the waiting state that updateUnits checks before selection.
	shortTable[slot][0] = 0;if (type == 155)
		{shortTable[slot][1] = (short)(4 + ((random.nextInt() & 0x7fffffff) % 2));}else
	{shortTable[slot][1] = (short)(((random.nextInt() & 0x7fffffff) % 4) + 0);}setUnitFrame(slot, shortTable[slot][1] * 5, true);if (type == 155){int use = ((frameCounter2 % 2) == 0?1:0);shortTable[slot][4] = (short)((use == 1)?1:-1);shortTable[slot][5] = (short)((use == 1)?0:320);}else
	{shortTable[slot][4] = (short)direction;shortTable[slot][5] = (short)x;}shortTable[slot][6] = (short)type;if (shortTable[slot][6] == 195 || (shortTable[slot][6] == 155 && shortTable[slot][4] == 1))
		{shortTable[slot][2] = 1;}else
	{shortTable[slot][2] = 2;}int length = 1;if (type == 155)
		{length = (((random.nextInt() & 0x7fffffff) % ((state[19] - state[18]) + 1)) + state[18]);}else
	{length = (((random.nextInt() & 0x7fffffff) % ((state[16] - state[17]) + 1)) + state[17]);}shortTable[slot][7] = (short)(length * 15);
		// Rolls 1 to 100 and walks the free values, each free one adding 100/state[10] to the
		// threshold. With 4 free, a roll of 60 passes 25 and 50 and takes the third at 75. The
		// turn check takes the last free value if every test fails.
		int spawn_chance = ((random.nextInt() & 0x7fffffff) % 100) + 1;int chance = 100 / state[10];int turn = 1;for (int i = 0; i < 5; i++)
	{if (flags3[i] == 0)
		{if (spawn_chance <= chance || turn == state[10])
			{state[10]--;flags3[i] = 1;shortTable[slot][8] = (short)i;sprites[66].setAnimation(21 + (slot * 7), 59 + i,true);break;}
		// Later entries are random 0 to 4 and may repeat, because only the first is reserved in
		// flags3; the columns 8 to 14 that other methods use allow a length of at most 7. In mode
		// 2, every state[22] spawns steps state[32] from 0 to 3, 6, then 9 and calls
		// loadUnitStats.
		turn++;chance += 100 / state[10];}}for (int i = 1; i < length; i++)
	{shortTable[slot][8 + i] = (short)(((random.nextInt() & 0x7fffffff) % 5) + 0);sprites[66].setAnimation(21 + (slot * 7) + i,(35 + shortTable[slot][8 + i]),true);}state[21] += 1;if (state[21] != state[22])
		{spawned = false;}else
			{if (mode == 2)
			{if (state[32] == 0)
				{state[32] = 3;}else if (state[32] == 3)
				{state[32] = 6;}else if (state[32] == 6)
				{state[32] = 9;}state[21] = 0;loadUnitStats();spawned = false;}else {spawned = false;}}return spawned;}
	/**
	 * A finished channel 0 or 3 sets state[20], which lets scrollBackground move. Channels 3 and 5
	 * switch to the finished animations once state[41] is set. Channel 4 follows the selected slot
	 * through state[15].
	 */
	public static final void updateHud()
	{if (sprites[65].isAnimationDone(0))
		{state[20] = 1;sprites[65].setAnimation(0, 0, true);sprites[65].setAnimation(2, 1, true);}else if (sprites[65].isAnimationDone(2))
		{sprites[65].setAnimation(2, 1, true);}if (sprites[65].isAnimationDone(3))
		{state[20] = 1;if (state[41] == 1)
			{sprites[65].setAnimation(3, 18, true);sprites[65].setAnimation(5, 36 + state[43], true);
		}
		else
		{sprites[65].setAnimation(3, 9, true);sprites[65].setAnimation(5, 10, true);}}else if (sprites[65].isAnimationDone(5))
		{sprites[65].setAnimation(5, 10, true);}if (state[41] == 1)
			{sprites[65].setAnimation(2, 0, true);}int curHealth = 0;int enemyHealth = 0;curHealth = sprites[65].getAnimation(3);enemyHealth = sprites[65].getAnimation(5);
		// From 14 upward, channel 3 forces state[15] to -1 and channel 4 to animation 21, and the
		// rest is skipped.
		if (curHealth >= 14)
		{state[15] = -1;sprites[65].setAnimation(4, 21, true);return;}
		// For row 117 the midpoint x - dir*len/2 picks a third of the 320-pixel width: with x 150,
		// dir 1 and length 45, 150-22=128 gives type 1, below 106 gives 2 and from 213 up gives 0.
		if (sprites[65].isAnimationDone(4))
			{if (enemyHealth == 10)
				{state[15] = 0;sprites[65].setAnimation(4, 22 + state[43], true);}}
			else
		{if (sprites[65].getAnimation(4) <= 24 + state[43])
			{int type = 0;if (state[1] >= 0 && shortTable[state[1]][2] == 2)
				{if (shortTable[state[1]][6] == 117)
					{int pos = -1;if (((pos = shortTable[state[1]][5] - (shortTable[state[1]][4] * shortTable[state[1]][7] / 2))) < 106)
						{type = 2;}else if (pos < 213)
						{type = 1;}}else
					{type = 0;}if (state[15] != type)
						{state[15] = type;sprites[65].setAnimation(4, 22 + state[15] + state[43], true);}}else if (state[15] != 0)
				{state[15] = 0;sprites[65].setAnimation(4, 22 + state[15] + state[43], true);return;}}}}
/**
 * A state[1] of -2, set on release, becomes -1 a frame later, so a key press cannot select a new
 * slot in the same frame. Statuses 5 and 6, and slot state[27] while state[28] is positive, do not
 * move.
 */
public static final void updateUnits()
	{if (state[1] == -2)
		{state[1] = -1;}int level = 0;for (int i = 0; i < 6; i++)
	{if (shortTable[i][0] == -1)
		{continue;}if (!(state[28] > 0 && i == state[27]) && ((shortTable[i][0] != 5) && (shortTable[i][0] != 6)))
		{shortTable[i][5] += (shortTable[i][4] * state[4]);}
	// Restores the base frame for statuses 0 to 4 once the channel-15 animation ends.
	if (sprites[66].isAnimationDone(15 + i))
		{if (shortTable[i][0] <= 4)
		{setUnitFrame(i, shortTable[i][1] * 5, true);}}if (shortTable[i][0] == 0)
	{if (hasUnitEscaped(i, true))
		{releaseSlot(i);stepUnit(i, false);if (tryUnitAttack(i) == false)
			{shortTable[i][0] = 4;}}
		else if (state[1] == -1 && (pressedKeys & values[shortTable[i][8]]) != 0)
	{
	// Selection: the slot's first entry matched a pressed key, so typing progress state[2] starts
	// at 1.
	state[1] = i;shortTable[state[1]][0] = 1;state[2] = 1;sprites[66].setAnimation(21 + (state[1] * 7), 41 + shortTable[state[1]][8], false);if (shortTable[state[1]][1] == 2)
		{if (shortTable[state[1]][2] == 1)
		{sprites[65].setAnimation(2, 4, false);}
		else
		{sprites[65].setAnimation(5, 13, false);}}}}
	else if (shortTable[i][0] == 1)
	{for (int k = 0; k < 7; k++)
		{if (shortTable[i][8 + k] != -1)
			{level = ((21 + (i * 7)) + k);if (sprites[66].isAnimationDone(level))
				{if (state[2] > k)
					{sprites[66].setAnimation(level, (46 + shortTable[i][8 + k]), true);startPlayer(4);}else
				{sprites[66].setAnimation(level, (35 + shortTable[i][8 + k]), true);}}}}if (hasUnitEscaped(i, true))
		{releaseSlot(i);stepUnit(i, false);if (tryUnitAttack(i) == false)
			{shortTable[i][0] = 4;}}
		else if ((pressedKeys & values[shortTable[i][8 + state[2]]]) != 0)
	{if (shortTable[i][1] == 5 || shortTable[i][1] == 4)
		{setUnitFrame(i, shortTable[i][1] * 5, true);}sprites[66].setAnimation(21 + (i * 7) + state[2], 41 + shortTable[i][8 + state[2]], false);
		// Completing all seven entries, or reaching the -1 end, adds state[11] to state[13],
		// starts popups and sets status 2. Any pressed key outside mask 0x3c00 that does not match
		// sets status 3 instead.
		state[2] += 1;if (shortTable[state[1]][1] == 2)
		{if (shortTable[state[1]][2] == 1)
		{sprites[65].setAnimation(2, 4, false);}else
	{sprites[65].setAnimation(5, 13, false);}}if ((state[2] == 7) || shortTable[i][8 + state[2]] < 0)
		{state[13] += state[11];initPopups();stepUnit(i, true);for (int k = 0; k < 7; k++)
			{if (shortTable[i][8 + k] >= 0)
				{sprites[66].setAnimation(21 + (i * 7) + k, (67 + shortTable[i][8 + k]),false);}}state[1] = -2;shortTable[i][0] = 2;}}else if ((pressedKeys & ~0x3c00) != 0)
		{sprites[66].setAnimation(21 + (i * 7) + state[2], 51 + shortTable[i][8 + state[2]], false);stepUnit(i, false);shortTable[i][0] = 3;}}
	else if (shortTable[i][0] == 3)
	{level = (21 + (i * 7) + state[2]);if (sprites[66].isAnimationDone(level))
		{releaseSlot(i);state[2] = 0;state[1] = -2;shortTable[i][0] = 4;}}else if (shortTable[i][0] == 2)
	{if (hasUnitEscaped(i, false))
		{if (tryUnitAttack(i) == false)
		{shortTable[i][0] = -1;}releaseSlot(i);}}else if (shortTable[i][0] == 4)
	{if (hasUnitEscaped(i, false))
		{if (tryUnitAttack(i) == false)
			{shortTable[i][0] = -1;}}}else if (shortTable[i][0] == 5)
	{if (hasUnitEscaped(i, false) && state[28] < 0)
		{shortTable[i][0] = -1;}}else if (shortTable[i][0] == 6)
	{if (sprites[66].isAnimationDone(15 + i))
		{shortTable[i][0] = -1;}}}if (state[12] <= 0)
		{state[0] = 2;sprites[65].setAnimation(3, 19, true);sprites[65].setAnimation(5, 35 + state[43], true);sprites[65].setAnimation(2, 0, true);}else{{if (state[13] < 0)
			{state[13] = 0;}}}if (state[24] >= 100)
		{state[24] = 100;}if (mode != 2)
		{if (state[24] >= 100)
			{state[0] = 2;sprites[65].setAnimation(3, 18, true);sprites[65].setAnimation(2, 0, true);sprites[65].setAnimation(5, 36 + state[43], true);}}}
	/**
	 * Needs column 8 to hold a value 0 to 4, since it indexes flags3 before the entries are
	 * cleared to -1; it then returns one count to state[10].
	 */
	public static final void releaseSlot(int slot)
	{flags3[shortTable[slot][8]] = 0;for (int z = 8; z < 15; z++)
	{shortTable[slot][z] = -1;}state[10]+= 1;if (state[1] == slot)
		{state[1] = -2;}}
	/**
	 * With start true the front x is tested, otherwise the tail x minus dir times length:
	 * rightward at x 350 with length 45, the front is past 320 but the tail at 305 is not. Row 155
	 * defers to isUnitAtGoal.
	 */
	public static final boolean hasUnitEscaped(int slot, boolean start)
	{boolean hit = false;int ex = shortTable[slot][5];if (start == false)
		{ex = shortTable[slot][5] - (shortTable[slot][4] * shortTable[slot][7]);}if (shortTable[slot][6] == 155){if (isUnitAtGoal(slot))
			{hit = true;}}else{if ((shortTable[slot][4] == 1 && ex > 320) || (shortTable[slot][4] == -1 && ex < 0) || shortTable[slot][6] < 0)
				{hit = true;}}return hit;}
		/**
		 * Fills the area above y 79 and the band from 79 to 213, then draws frame 0 and frame
		 * state[42] per background copy.
		 */
		public static final void drawBackground2(Graphics graphics)
	{graphics.setColor(13156286);graphics.fillRect(0, 79, 320, 134);graphics.setColor(824319);graphics.fillRect(0, 0, 320, 79);sprites[67].drawFrame(graphics, 0, state[3], -44, 0, 0, 0);sprites[67].drawFrame(graphics, state[42], state[3], -44, 0, 0, 0);if ((state[3] + 348) < 320)
	{sprites[67].drawFrame(graphics, 0, state[3] + 348, -44, 0, 0, 0);sprites[67].drawFrame(graphics, state[42], state[3] + 348, -44, 0, 0, 0);}}
/**
 * Runs only while state[20] is set and not on screen 17. Once the first copy is fully off screen,
 * it wraps by 348: -347 moves to -349 and wraps to -1. With state[13] at 100 or more outside mode
 * 2, the move is undone and the HUD switches once, guarded by state[41].
 */
public static final void scrollBackground()
	{if (state[20] > 0)
		{if (currentScreen != 17)
		{state[3] -= 2;state[39] -= 2;if (state[3] + 348 < 0)
			{if (state[13] >= 100 && mode != 2)
				{state[3] += 2;state[39] += 2;if (state[41] == 0)
				{sprites[65].setAnimation(3, 18, true);sprites[65].setAnimation(2, 0, true);sprites[65].setAnimation(5, 36 + state[43], true);state[41] = 1;}}
			else
		{state[3] += 348;}}}}}
		/**
		 * Uses the same two-copy layout as drawBackground2, drawing sprites[67] frame 7 and
		 * sprites[68] frame 0.
		 */
		public static final void drawForeground(Graphics graphics)
	{sprites[67].drawFrame(graphics, 7, state[3], -44, 0, 0, 0);sprites[68].drawFrame(graphics, 0, state[3], -44, 0, 0, 0);if ((state[3] + 348) < 320)
	{sprites[67].drawFrame(graphics, 7, state[3] + 348, -44, 0, 0, 0);sprites[68].drawFrame(graphics, 0, state[3] + 348, -44, 0, 0, 0);}}
}
