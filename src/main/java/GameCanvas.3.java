/*
 * Keeps the game's global state in static fields and provides helpers around it: saving player
 * progress, score bookkeeping, integer math and collision tests, and a few drawing routines.
 * Progress goes from the static fields through saveState into a 250-byte buffer, which saveToStore
 * writes as record 1 of the "FT_GL" record store; loadFromStore reads it back through loadState
 * or, when no valid record exists, seeds defaults with resetProgress. Each progress mutator ends
 * by calling saveToStore, so the stored record follows every change. The arrays bytesB,
 * achievements, bytesD, bitsA, bytesA, bestTimes, intsB and bestScores must be allocated before
 * any of these run. The star routines share the stars array and expect setStars(true), then
 * moveStars and drawStars, then setStars(false).
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static Random random = new Random();
    public static int timeLimit = 22000;
    static boolean paused;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int gameState;
    public static int nextState;
    public static byte[][] mapLayers;
    public static byte[] mapBytes;
    public static int[] frameOffsets;
    public static int[] frameSizes;
    public static short[][] animations;
    public static int[] colors;
    public static byte[] tileFlags;
    public static int frameCounter;
    public static FrameTable[] sprites;
    public static String[] strings;
    /**
     * From here on, most fields are written by saveState; combo2, selectedIndex, targets, enemyHp,
     * activeSlot and grenades are not persisted and start fresh on each run.
     */
    public static byte difficulty;
    public static int selectedIndex;
    public static int combo2;
    public static int healthPoints;
    public static int[] targets;
    public static int[] enemyHp;
    public static boolean hasDoubleJump;
    public static int activeSlot;
    public static int grenades;
    public static int keyCount;
    public static int gameType;
    public static boolean isTouch;
    public static int[] bitsA;
    public static byte[] bytesA;
    public static int[] bestTimes;
    public static int[] intsB;
    public static int[] bestScores;
    public static byte shopTab;
    public static byte shopPage;
    public static byte[] bytesB;
    public static byte[] achievements;
    public static byte[] bytesD;
    public static byte music;
    public static byte selectedSlot;
    public static byte helpPage;
    public static int coinTotal;

    // writes the saved progress into the record buffer
    public static final void saveState(byte[] thebuffer2) {
	// The layout is fixed: bytes 0-6 hold single fields, 7-10 healthPoints, 11-16 bytesB, 17-24
	// achievements, 25-27 bytesD, 28-43 bitsA, 44-47 bytesA, 48-119 bestTimes, 120-143 intsB,
	// 144-191 bestScores, 192-194 music and the shop bytes, and 195 coinTotal. That is 196 of the
	// 250 bytes; the rest stay zero. Ints are stored big-endian.
	int pos = 0;

	pos++;
	thebuffer2[pos - 1] = selectedSlot; // 0

	pos++;
	thebuffer2[pos - 1] = (byte) (isTouch ? 1 : 0); // 1

	pos++;
	thebuffer2[pos - 1] = helpPage; // 2

	pos++;
	thebuffer2[pos - 1] = difficulty; // 3

	pos++;
	thebuffer2[pos - 1] = (byte) keyCount; // 4

	pos++;
	thebuffer2[pos - 1] = (byte) gameType; // 5

	pos++;
	thebuffer2[pos - 1] = (byte) (hasDoubleJump ? 1 : 0); // 6

	pos++;
	thebuffer2[pos - 1] = (byte) ((healthPoints & 0xFF000000) >> 24); // 7
	pos++;
	thebuffer2[pos - 1] = (byte) ((healthPoints & 0x00FF0000) >> 16); // 8
	pos++;
	thebuffer2[pos - 1] = (byte) ((healthPoints & 0x0000FF00) >> 8); // 9
	pos++;
	thebuffer2[pos - 1] = (byte) (healthPoints & 0x000000FF); // 10

	for (int i = 0; i < 6; i++) {
	    pos++;
	    thebuffer2[pos - 1] = bytesB[i];
	}

	for (int i = 0; i < 8; i++) {
	    pos++;
	    thebuffer2[pos - 1] = achievements[i];
	}

	for (int i = 0; i < 3; i++) {
	    pos++;
	    thebuffer2[pos - 1] = bytesD[i];
	}

	for (int i = 0; i < 4; i++) {
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((bitsA[i] & 0xFF000000) >> 24);
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((bitsA[i] & 0x00FF0000) >> 16);
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((bitsA[i] & 0x0000FF00) >> 8);
	    pos++;
	    thebuffer2[pos - 1] = (byte) (bitsA[i] & 0x000000FF);
	}

	for (int i = 0; i < 4; i++) {
	    pos++;
	    thebuffer2[pos - 1] = bytesA[i];
	}

	for (int i = 0; i < 18; i++) {
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((bestTimes[i] & 0xFF000000) >> 24);
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((bestTimes[i] & 0x00FF0000) >> 16);
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((bestTimes[i] & 0x0000FF00) >> 8);
	    pos++;
	    thebuffer2[pos - 1] = (byte) (bestTimes[i] & 0x000000FF);
	}

	for (int i = 0; i < 6; i++) {
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((intsB[i] & 0xFF000000) >> 24);
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((intsB[i] & 0x00FF0000) >> 16);
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((intsB[i] & 0x0000FF00) >> 8);
	    pos++;
	    thebuffer2[pos - 1] = (byte) (intsB[i] & 0x000000FF);
	}

	for (int i = 0; i < 12; i++) {
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((bestScores[i] & 0xFF000000) >> 24);
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((bestScores[i] & 0x00FF0000) >> 16);
	    pos++;
	    thebuffer2[pos - 1] = (byte) ((bestScores[i] & 0x0000FF00) >> 8);
	    pos++;
	    thebuffer2[pos - 1] = (byte) (bestScores[i] & 0x000000FF);
	}

	pos++;
	thebuffer2[pos - 1] = music;
	pos++;
	thebuffer2[pos - 1] = shopTab;
	pos++;
	thebuffer2[pos - 1] = shopPage;
	// coinTotal is stored as one byte with no pos increment, so only values in -128..127 survive;
	// loadState sign-extends it back, which keeps -1 intact.
	thebuffer2[pos] = (byte) coinTotal;
    }

    // reads the saved progress back from the record buffer
    public static final void loadState(byte[] thebuffer2) {
	int pos = 0;

	pos++;
	selectedSlot = thebuffer2[pos - 1]; // 0
	pos++;
	// Any byte other than 1 reads as false, so a zero-filled buffer gives isTouch false.
	isTouch = thebuffer2[pos - 1] == 1; // 1
	pos++;
	helpPage = thebuffer2[pos - 1]; // 2
	pos++;
	difficulty = thebuffer2[pos - 1]; // 3
	pos++;
	keyCount = thebuffer2[pos - 1]; // 4
	pos++;
	gameType = thebuffer2[pos - 1]; // 5
	pos++;
	hasDoubleJump = thebuffer2[pos - 1] == 1; // 6

	// Read from fixed offsets rather than pos; pos is 7 here, and the += 4 that follows moves it
	// to 11, which keeps both indexings in step.
	healthPoints = (thebuffer2[7] & 255) << 24 | (thebuffer2[8] & 255) << 16 | (thebuffer2[9] & 255) << 8 | thebuffer2[10] & 255; // 7 .. 10
	pos += 4;

	for (int i = 0; i < 6; i++) {
	    bytesB[i] = thebuffer2[pos++];
	}

	for (int i = 0; i < 8; i++) {
	    achievements[i] = thebuffer2[pos++];
	}

	for (int i = 0; i < 3; i++) {
	    bytesD[i] = thebuffer2[pos++];
	}

	for (int i = 0; i < 4; i++) {
	    bitsA[i] = (thebuffer2[pos] & 255) << 24 | (thebuffer2[pos + 1] & 255) << 16 | (thebuffer2[pos + 2] & 255) << 8 | thebuffer2[pos + 3] & 255;
	    pos += 4;
	}

	for (int i = 0; i < 4; i++) {
	    bytesA[i] = thebuffer2[pos++];
	}

	for (int i = 0; i < 18; i++) {
	    bestTimes[i] = (thebuffer2[pos] & 255) << 24 | (thebuffer2[pos + 1] & 255) << 16 | (thebuffer2[pos + 2] & 255) << 8 | thebuffer2[pos + 3] & 255;
	    pos += 4;
	}

	for (int i = 0; i < 6; i++) {
	    intsB[i] = (thebuffer2[pos] & 255) << 24 | (thebuffer2[pos + 1] & 255) << 16 | (thebuffer2[pos + 2] & 255) << 8 | thebuffer2[pos + 3] & 255;
	    pos += 4;
	}

	for (int i = 0; i < 12; i++) {
	    bestScores[i] = (thebuffer2[pos] & 255) << 24 | (thebuffer2[pos + 1] & 255) << 16 | (thebuffer2[pos + 2] & 255) << 8 | thebuffer2[pos + 3] & 255;
	    pos += 4;
	}

	pos++;
	music = thebuffer2[pos - 1];
	pos++;
	shopTab = thebuffer2[pos - 1];
	pos++;
	shopPage = thebuffer2[pos - 1];
	coinTotal = thebuffer2[pos];
    }

    public static final void resetProgress() {
	// Resets every persisted field except coinTotal, which loadFromStore sets just before calling
	// this, so saveToStore writes the chosen value with the defaults.
	isTouch = true;
	helpPage = 0;
	difficulty = 0;
	keyCount = -1;
	gameType = -1;
	hasDoubleJump = false;

	combo2 = 0;
	healthPoints = 0;

	for (int i = 0; i < 6; i++) {
	    // The cast stores -2, the marker that checkUnlock and anyAchievementPending test for; only
	    // entry 0 of bytesB starts at 0.
	    bytesB[i] = (byte) 0xFE;
	}

	bytesB[0] = 0;

	for (int i = 0; i < 8; i++) {
	    achievements[i] = (byte) 0xFE;
	}

	for (int i = 0; i < 3; i++) {
	    bytesD[i] = 1;
	}

	bitsA[0] = 40;
	bitsA[1] = 1000;
	bitsA[2] = 70000;
	bitsA[3] = 10;

	for (int i = 0; i < 4; i++) {
	    bytesA[i] = 0;
	}

	for (int i = 0; i < 18; i++) {
	    bestTimes[i] = 0;
	}

	for (int i = 0; i < 6; i++) {
	    intsB[i] = 0;
	}

	for (int i = 0; i < 12; i++) {
	    bestScores[i] = 0;
	}

	music = 0;
	shopTab = 0;
	shopPage = 0;

	saveToStore();
    }

    public static final void resetLevel2() {
	// Resets only the run state (options, totals, bytesB and intsB). Achievements, bitsA, bytesA,
	// bestTimes, bestScores, music and shop bytes are kept, as is hasDoubleJump.
	isTouch = true;
	helpPage = 0;
	difficulty = 0;
	keyCount = -1;
	gameType = -1;

	combo2 = 0;
	healthPoints = 0;

	for (int i = 0; i < 6; i++) {
	    bytesB[i] = (byte) 0xFE;
	}

	bytesB[0] = 0;

	for (int i = 0; i < 6; i++) {
	    intsB[i] = 0;
	}

	saveToStore();
    }

    public static final void finishLevel() {
	isTouch = true;

	// Rebuilds healthPoints from intsB first, so the score recorded is the sum of the level scores
	// and not a running value.
	recomputeTotal();
	// bestScores holds two entries per slot, so the index is activeSlot * 2, plus 1 when gameType
	// is -1. For example, activeSlot 3 with gameType -1 gives 7. The 12 entries cover slots 0..5.
	if (gameType == -1) {
	    raiseBestScore((activeSlot << 1) + 1, healthPoints);
	} else {
	    raiseBestScore((activeSlot << 1), healthPoints);
	}

	helpPage = 0;
	if (gameType == -1) {
	    // keyCount is cleared only for gameType -1; other game types keep it across levels.
	    keyCount = -1;
	}
	combo2 = 0;
	healthPoints = 0;

	for (int i = 0; i < 6; i++) {
	    bytesB[i] = (byte) 0xFE;
	}

	bytesB[0] = 0;

	for (int i = 0; i < 6; i++) {
	    intsB[i] = 0;
	}

	saveToStore();
    }

    public static final void checkUnlock(int num, int key2) {
	// An entry still at -2 becomes -3 when num matches targets[key2]; an entry at any other value
	// is left alone.
	if (achievements[key2] == -2) {
	    if (targets[key2] == num) {
		achievements[key2] = -3;
	    }
	}

	// Only keys 1, 3, 4 and 6 also feed bytesA, through mapKeyToSlot, and each slot flips from 0
	// to 1 at most once. saveToStore runs even when nothing changed.
	if (key2 == 1 || key2 == 3 || key2 == 4 || key2 == 6) {
	    if (bytesA[mapKeyToSlot(key2)] == 0) {
		if (enemyHp[mapKeyToSlot(key2)] == num) {
		    bytesA[mapKeyToSlot(key2)] = 1;
		}
	    }
	}

	saveToStore();
    }

    public static final boolean raiseHighScore(int num, int score) {
	// Higher is better: the value is replaced and saved only on a strict increase, so an equal
	// score returns false and writes nothing.
	if (score > bitsA[num]) {
	    bitsA[num] = score;
	    saveToStore();
	    return true;
	}

	return false;
    }

    public static final boolean anyUnlocked() {
	for (int i = 0; i < 4; i++) {
	    // True as soon as any of the four bytesA flags has been set, as checkUnlock does when it
	    // writes 1.
	    if (bytesA[i] >= 1) {
		return true;
	    }
	}

	return false;
    }

    // bestTimes is indexed as environment * 6 + num
    public static final boolean raiseBestTime(int num, int environment, int extra) {
	// With 18 entries, environment ranges 0..2 and num 0..5; for example, environment 2 with num 5
	// uses index 17. Only a larger value is kept and saved.
	if (extra > bestTimes[environment * 6 + num]) {
	    bestTimes[environment * 6 + num] = extra;
	    saveToStore();
	    return true;
	}

	return false;
    }

    public static final void addLevelScore(int nivel, int extra) {
	if (extra > intsB[nivel]) {
	    // healthPoints grows by the improvement only, so it stays equal to the sum of intsB. For
	    // example, if intsB[2] is 30 and extra is 50, healthPoints gains 20.
	    healthPoints += extra - intsB[nivel];
	    intsB[nivel] = extra;
	    saveToStore();
	}
    }

    public static final void recomputeTotal() // sums the per-level scores
    {
	healthPoints = 0;
	for (int i = 0; i < 6; i++) {
	    healthPoints += intsB[i];
	}
    }

    public static final void raiseBestScore(int num, int extra) {
	// Unlike the other raise methods, this does not save; finishLevel calls saveToStore
	// afterwards.
	if (extra > bestScores[num]) {
	    bestScores[num] = extra;
	}
    }

    public static final int getBestScore(int num) {
	return bestScores[num];
    }

    public static final boolean anyAchievementPending() {
	for (int i = 0; i < 8; i++) {
	    // True while any entry is -1 or higher, that is, neither the -2 reset marker nor the -3
	    // value that checkUnlock sets.
	    if (achievements[i] >= -1) {
		return true;
	    }
	}

	return false;
    }

    public static final void saveToStore() {
	// The size must match the length check in loadFromStore, or every load would fall back to
	// defaults.
	byte[] buffer = new byte[250];
	GameCanvas.saveState(buffer);

	try {
	    RecordStore store = RecordStore.openRecordStore("FT_GL", true);
	    // The first addRecord gets record ID 1, which is why later saves overwrite ID 1 and loads
	    // read it. If saving fails, the stack trace is printed and progress is simply not stored.
	    if (store.getNumRecords() == 0) {
		store.addRecord(buffer, 0, buffer.length);
	    } else {
		store.setRecord(1, buffer, 0, buffer.length);
	    }

	    store.closeRecordStore();
	} catch (Exception exception) {
	    exception.printStackTrace();
	}
    }

    public static final void loadFromStore() {
	boolean defaults = false;

	try {
	    RecordStore store = RecordStore.openRecordStore("FT_GL", true);
	    if (store.getNumRecords() == 0) {
		defaults = true;
	    } else {
		byte[] buffer = store.getRecord(1);
		// A record of any other length is treated as absent, and the defaults below overwrite it
		// on the next save.
		if (buffer.length != 250) {
		    defaults = true;
		} else {
		    loadState(buffer);
		}
	    }

	    store.closeRecordStore();
	} catch (Exception exception) {
	    exception.printStackTrace();
	}

	// If opening or reading the store throws, defaults stays false, so the fields keep their
	// current values and no reset happens.
	if (!defaults) {
	    return;
	}

	String langCode = null;
	try {
	    langCode = System.getProperty("microedition.locale");
	} catch (Exception exception) {
	}
	System.out.println("langCode: " + langCode);
	if (langCode != null) {
	    // Only the two-letter language prefix is compared, in either case. en gives 0, fr gives 1,
	    // es gives 2, and anything else, or no locale, gives -1.
	    langCode = langCode.substring(0, 2);
	}
	if (langCode == null) {
	    GameCanvas.coinTotal = -1;
	} else {
	    if (langCode.equals("EN") || langCode.equals("en")) {
		GameCanvas.coinTotal = 0;
	    } else if (langCode.equals("ES") || langCode.equals("es")) {
		GameCanvas.coinTotal = 2;
	    } else if (langCode.equals("FR") || langCode.equals("fr")) {
		GameCanvas.coinTotal = 1;
	    } else {
		GameCanvas.coinTotal = -1;
	    }
	}

	resetProgress();
    }

    // collision
    public static final boolean rectOverlaps(int aL, int aT, int aR, int aB, int bL, int bT, int bR, int bB) {
	// Edges are inclusive, so rectangles that only touch still count. For example, a = (0,0,10,10)
	// and b = (10,5,20,15) overlap because aR 10 >= bL 10.
	if (aB >= bT && aT <= bB && aL <= bR && aR >= bL) {
	    return true;
	}

	return false;
    }

    public static final int bitCount(long arregloBits) { // bit mask -> number of 1 bits
	int num = 0;

	while (arregloBits != 0) {
	    // Each pass removes one set bit; 0b1011 takes three passes and returns 3.
	    arregloBits &= arregloBits - 1; // clears the lowest set bit
	    num++;
	}

	return num;
    }

    public static final int randomBit(long arregloBits) { // bit mask -> position of a random bit turned on
	int num = -1;
	int bitCount;

	if ((bitCount = bitCount(arregloBits)) > 0) {
	    int found = -1;
	    // Picks which set bit to return, as a rank from 0 to bitCount - 1. The loop then scans
	    // from bit 0 and stops on the set bit with that rank. For mask 0b1010 and rank 1, it
	    // passes bit 1 and stops at bit 3, returning 3. An empty mask returns -1.
	    int target = (random.nextInt() & 0x7fffffff) % (bitCount - 1 - 0 + 1) + 0;
	    while (found < target) {
		if ((arregloBits & 1) == 1) {
		    found++;
		}

		arregloBits >>= 1;
		num++;
	    }
	}

	return num;
    }

    // integer square root (Newton's method from a table-based first guess)
    public static final int sqrtLong(long X) {
	if (X <= 0L) {
	    return 0;
	}

	long c = X;
	byte g = 0;
	// Each 4-bit shift adds 4 to g, leaving c as the top nibble of X. The first guess shifts X
	// right by half of g plus a 3-bit field picked from the packed constant by c.
	while (c > 15L) {
	    c >>= 4;
	    g = (byte) (g + 4);
	}

	long x = X >> (int) (((long) g + (4919131752702878224L >> (int) (c * 4L) & 7L)) >> 1);

	for (;;) {
	    // Newton step, parsed as (x + X / x) >> 1. Starting from 12 for X = 100, it gives 10, then
	    // 10 again, and returns once two estimates differ by at most 1.
	    long y = x + X / x >> 1;
	    if (x - y <= 1L && y - x <= 1L) {
		return (int) y;
	    }

	    x = y;
	}
    }

    public static final void fillGradient(Graphics g, int x, int y, int pixelWidth, int pixelHeight, int topColor, int bottomColor, int step, boolean horizontal) {
	int c_top_r = topColor >> 16;
	int c_top_g = (topColor & 0xFF00) >> 8;
	int c_top_b = topColor & 0xFF;
	int c_bottom_r = bottomColor >> 16;
	int c_bottom_g = (bottomColor & 0xFF00) >> 8;
	int c_bottom_b = bottomColor & 0xFF;

	if (horizontal) {
	    int i = 0;

	    while (i < pixelWidth) {
		// The weight (pixelWidth - i) / pixelWidth runs from 1 at the first strip toward 0, so
		// colors go from topColor toward bottomColor. For a red channel going from 200 to 0 over
		// 100 pixels, i = 50 gives 100. The last strip is drawn a full step wide even if it
		// extends past the area.
		g.setColor(((c_bottom_r + ((c_top_r - c_bottom_r) * (pixelWidth - i)) / pixelWidth) & 0xFF) << 16 | ((c_bottom_g + ((c_top_g - c_bottom_g) * (pixelWidth - i)) / pixelWidth) & 0xFF) << 8 | (c_bottom_b + ((c_top_b - c_bottom_b) * (pixelWidth - i)) / pixelWidth) & 0xFF);

		g.fillRect(x + i, y, step, pixelHeight);
		i += step;
	    }
	} else {
	    int i = 0;

	    while (i < pixelHeight) {
		g.setColor(((c_bottom_r + ((c_top_r - c_bottom_r) * (pixelHeight - i)) / pixelHeight) & 0xFF) << 16 | ((c_bottom_g + ((c_top_g - c_bottom_g) * (pixelHeight - i)) / pixelHeight) & 0xFF) << 8 | (c_bottom_b + ((c_top_b - c_bottom_b) * (pixelHeight - i)) / pixelHeight) & 0xFF);

		g.fillRect(x, y + i, pixelWidth, step);
		i += step;
	    }
	}
    }

    public static final int clamp(int num, int c1, int c2) {
	if (num < c1) {
	    return c1;
	}

	if (num > c2) {
	    return c2;
	}

	return num;
    }

    public static final int approxDistance(int x1, int y1, int x2, int y2) {
	int dx = x1 - x2;
	int dy = y1 - y2;

	if (dx < 0) {
	    dx = -dx;
	}
	if (dy < 0) {
	    dy = -dy;
	}

	// Approximates sqrt(dx² + dy²) as max + min² * 110 / 256 / max. For dx 30 and dy 40: 40 + (900
	// * 110 / 40 = 2475) >> 8 = 49, against a true 50. The equal-zero check avoids dividing by
	// zero when both deltas are 0.
	if (dy >= dx) {
	    if (dy == 0) {
		return 0;
	    }

	    return dy + ((((dx * dx * 110) / dy) >> 8));
	} else {
	    if (dx == 0) {
		return 0;
	    }

	    return dx + ((((dy * dy * 110) / dx) >> 8));
	}
    }

    public static final void drawTooltip(Graphics g, String s, int fontIndex, boolean above, int x, int y, int height, int maxWidth, int retriever) {
	int width = 0;

	// Sizes the box from two drawWrapped calls made without a Graphics. When the first returns 1,
	// the width is the measured text plus 8; otherwise it is maxWidth plus 8. The second call's
	// result plus 4 gives the height.
	if (sprites[fontIndex].drawWrapped(null, s, 0, 0, maxWidth, -1, -1, 20, 3, true) == 1) {
	    sprites[fontIndex].measureWidth(s);
	    width = FrameTable.textWidth + 8;
	} else {
	    // 8: 1 + 3 + 3 + 1 (border + margin)
	    width = maxWidth + 8;
	}

	int pixelHeight = 0, realY = 0;

	pixelHeight = sprites[fontIndex].drawWrapped(null, s, 0, 0, maxWidth, -1, -1, 20, 1, true) + 4; // 4 = 2 + 2 (top + bottom margin)

	if (above) {
	    // Above: the box sits 5 pixels over y, clamped within 0..213 - height - 5. Below: it sits
	    // 5 pixels under y, within 5..213 - height.
	    realY = clamp(y - (pixelHeight + 5), 0, (213 - pixelHeight) - 1 - 4);
	} else {
	    realY = clamp(y + 5, 5, (213 - pixelHeight));
	}

	// to the left?
	boolean flip = false;
	// Flag 8 forces the box to the left of x and flag 16 to the right. Flag 1 goes left when the
	// box fits left of x - height. Otherwise the box goes left only when it would pass 316 on the
	// right.
	if ((retriever & 8) != 0) {
	    flip = true;
	} else {
	    if ((retriever & 16) != 0) {
		flip = false;
	    } else {
		if ((retriever & 1) != 0) {
		    flip = (x - height) - width > 0;
		} else {
		    if ((retriever & 2) != 0) {
			flip = (x + height) + width > 316;
		    } else {
			flip = (x + height) + width > 316;
		    }
		}
	    }
	}

	int realX = 0;
	if (flip) {
	    realX = x - height - width;
	} else {
	    realX = x + height;
	}

	g.setColor(0xFFFFFF);
	g.fillRect(realX, realY, width, pixelHeight);
	g.setColor(0x000000);
	g.drawRect(realX, realY, width, pixelHeight);

	// Flag 4 suppresses the extra sprites[5] frame. When shown, it uses frame 0 or 1 depending on
	// above, mirrored when flipped, at the box corner nearest x.
	if ((retriever & 4) == 0) {
	    sprites[5].paintFrame(g, (above ? 0 : 1), (flip ? realX + width : realX), (above ? realY + pixelHeight : realY), (flip ? 1 : 0), 0, 0);
	}

	if (fontIndex == 2) {
	    sprites[fontIndex].paletteIndex = 0;
	}
	// Text is centred in the box, with 8 pixels taken off the width for border and margins.
	sprites[fontIndex].drawWrapped(g, s, realX + (((width + 1) >> 1)) + 3 - 3 + (0), realY + (((pixelHeight) >> 1)) - 1, width - (3 + 3 + 2 + 0), -1, -1, 3, 0, true);
    }

    // pads number to the left with zeros
    public static final String zeroPad(int num, int lenMax) // total length
    {
	String str = "" + num;
	int len = str.length();
	// Prepends one zero per missing character: zeroPad(7, 3) goes 7, 07, 007. A minus sign counts
	// toward the length, and longer numbers are returned unchanged.
	for (; len++ < lenMax;) {
	    str = "0" + str;
	}

	return str;
    }

    public static final String formatNumber(int num, int terraAmount, String s) {
	String tempStr = strings[524];
	String str = "";
	int lvl = 1;
	// lvl becomes 10^terraAmount, the size of each group.
	for (int i = 0; i < terraAmount; i++) {
	    lvl *= 10;
	}

	for (; num / lvl != 0;) {
	    // Peels off the low group while a higher one remains, joining groups with strings[524] as
	    // the separator. For 1234567 with 3, the groups are 567 and 234, then the leading 1.
	    // Math.abs keeps minus signs out of the groups, so only the leading part shows the sign.
	    str = tempStr + zeroPad(Math.abs(num) % lvl, terraAmount) + str;
	    num /= lvl;
	}

	return "" + num + str;
    }

    public static final void vibrate2(int milliseconds) {
	// Vibration is gated on isTouch, which resetProgress and finishLevel set true. Platform errors
	// are ignored.
	if (!isTouch) {
	    return;
	}
	try {
	    Display.getDisplay(GloftBFWH.instance).vibrate(milliseconds);
	} catch (Exception exception) {
	}
    }

    public static final boolean isSpecialMode(int slotType) {
	switch (slotType) {
	    default:
		return false;
	    case 1:
	    case 4:
	    case 5:
	    case 6:
		return true;
	}
    }

    public static final void updateMode() {
	hasDoubleJump = isSpecialMode(activeSlot);
	// Sets grenades from gameType and slot. With gameType 0: slot 1 gets 5, other special slots 1,
	// slot 2 gets 0, and other slots 2. With any other gameType: special slots get 2 and others 1.
	if (gameType == 0) {
	    if (hasDoubleJump) {
		if (activeSlot == 1) {
		    grenades = 5;
		} else {
		    grenades = 1;
		}
	    } else {
		if (activeSlot == 2) {
		    grenades = 0;
		} else {
		    grenades = 2;
		}
	    }
	} else {
	    if (hasDoubleJump) {
		grenades = 2;
	    } else {
		grenades = 1;
	    }
	}
    }

    /**
     * Cache for fillPattern, holding 8 rows of 320 ints in the current color.
     */
    public static int[] arrColor;

    /**
     * The color arrColor currently holds, so a repeated color skips the refill.
     */
    public static int colorRecord;

    // fills a rectangle with a (possibly translucent) ARGB color, in strips of 8 rows
    public static final void fillPattern(Graphics g, int realX, int realY, int pixelWidth, int pixelHeight, int color) {
	int i;
	int totalCount, i2, xDiff;

	if (color != colorRecord) {
	    if (arrColor == null) {
		// 2560 is 320 × 8, enough for one strip read with scan length 320.
		arrColor = new int[2560];
	    }

	    for (i = 0; i < 2560; i++) {
		arrColor[i] = color;
	    }

	    colorRecord = color;
	}

	// Draws the area in strips of at most 8 rows, with alpha honoured. A height of 20 gives three
	// strips of 8, 8 and 4 rows.
	for (totalCount = (pixelHeight + 8 - 1) / 8, i2 = -1; i2++ < totalCount - 1;) {
	    xDiff = 8;
	    if ((i2 + 1) * 8 > pixelHeight) {
		xDiff = pixelHeight - 8 * i2;
	    }

	    g.drawRGB(arrColor, 0, 320, realX, realY + (i2 * 8), pixelWidth, xDiff, true);
	}
    }

    /**
     * starCount must be set before setStars(true). difficultyLevel must be at least 1, because
     * moveStars takes a remainder modulo it.
     */
    public static int starCount, difficultyLevel;
    public static int[][] stars;

    public static final void setStars(boolean entering) {
	int i;

	if (entering) {
	    // Allocates only once per entry. Each star holds x (0..316), y (0..210), a size from 1 to
	    // 4 and a color.
	    if (stars == null) {
		stars = new int[starCount][];
		for (i = 0; i < starCount; i++) {
		    stars[i] = new int[4];
		    stars[i][0] = Math.abs(random.nextInt() % 100 * 320 / 100);
		    stars[i][1] = Math.abs(random.nextInt() % 100 * 213 / 100);
		    stars[i][2] = Math.abs(random.nextInt() % 4) + 1;
		    stars[i][3] = random.nextInt() % 16777215;
		}
	    }
	} else {
	    for (i = 0; i < starCount; i++) {
		stars[i] = null;
	    }

	    stars = null;
	}
    }

    public static final void moveStars() {
	int i;

	for (i = 0; i < starCount; i++) {
	    stars[i][0] += ((random.nextInt() & 2147483647) % 7 - 3); // horizontal random movement (within range)
	    // Stars jitter sideways by -3..3 and fall 1..difficultyLevel pixels per call. Once past
	    // 213 they reappear at a new random position.
	    stars[i][1] += ((random.nextInt() & 2147483647) % (difficultyLevel - 1 + 1) + 1); // vertical movement, lowest speed=1
	    if (stars[i][1] > 213) {
		stars[i][0] = Math.abs(random.nextInt() % 100 * 320 / 100);
		stars[i][1] = Math.abs(random.nextInt() % 100 * 213 / 100);
	    }
	}
    }

    public static final void drawStars(Graphics g) {
	int i, j, realX, vDiff = 0;

	for (j = 0; j < 5; j++) {
	    // Each star is drawn five times, shifted by j*60 across and j*42 down. The shifts wrap
	    // modulo 320 and 213, so a few stars fill the area.
	    vDiff = j * 42;

	    for (i = 0; i < starCount; i++) {
		g.setColor(stars[i][3]);
		// A negative x gets 320 added once before the modulo, because Java's % keeps the sign.
		// This covers the jitter pushing x as low as -3.
		if ((realX = stars[i][0] + j * 60) < 0) {
		    realX += 320;
		}
		g.fillRect(realX % 320, (stars[i][1] + vDiff) % 213, stars[i][2], stars[i][2]);
	    }
	}
    }
}
