/*
 * Plays the typing game, where each unit carries up to seven arrow values and is finished by
 * pressing their keys in order. Every test gets a restarted MIDlet at the main menu, so nothing
 * carries over between tests. Units are rows of shortTable. The tests expect index 0 to hold the
 * status: 0 waiting, 1 selected, 2 finished, 3 or 4 lost. Arrows start at index 8. State 12 is
 * read as lives, 13 as points and 24 as progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Before;
import org.junit.Test;

public class TypingGameTest {
    // The key of each arrow value 0..4: up, down, left, right, fire.
    static final int[] KEYS = {-1, -2, -3, -4, -5};
    /**
     * Set by the first test. Later tests restart instead, since Phone.start returns at once when a
     * loader is already set.
     */
    static boolean started;

    @Before
    public void freshPhone() throws Exception {
        if (started) {
            Phone.restart();
        } else {
            Phone.start();
            started = true;
        }
        Phone.toMainMenu();
    }

    // Level mode, the typing game (game 6 of the list), level 1.
    static void toLevel() throws Exception {
        LevelModeTest.openLevelMode();
        LevelModeTest.chooseLevel(1, 6);
        LevelModeTest.throughTheIntro(11);
    }

    static int state(int i) throws Exception {
        return Phone.at("state", i);
    }

    static void setState(int i, int value) throws Exception {
        Array.setInt(Phone.get("state"), i, value);
    }

    /**
     * Returns the live row for a slot from the reflected array, so later reads see the game's
     * updates.
     */
    static short[] unit(int slot) throws Exception {
        return ((short[][]) Phone.get("shortTable"))[slot];
    }

    // Waits for a unit not yet selected, far enough from its way out, and returns its slot.
    static int waitingUnit() throws Exception {
        final int[] found = {-1};
        Phone.waitFor("a unit", () -> {
            for (int i = 0; i < 6; i++) {
                short[] u = unit(i);
                // When u[4] is -1, a waiting unit qualifies if u[5] lies strictly between 150 and
                // 310; otherwise it qualifies if u[5] is below 40. The first qualifying slot of
                // the six is returned.
                if (u[0] == 0 && (u[4] == -1 ? u[5] > 150 && u[5] < 310 : u[5] < 40)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    // The unit's arrow values, in order.
    static int[] arrows(int slot) throws Exception {
        short[] u = unit(slot);
        int n = 0;
        // Arrows end after seven or at the first negative entry. For example, 2, 0, -1 gives two
        // arrows: left, then up.
        while (n < 7 && u[8 + n] >= 0) {
            n++;
        }
        int[] values = new int[n];
        for (int k = 0; k < n; k++) {
            values[k] = u[8 + k];
        }
        return values;
    }

    static void typeAll(int slot) throws Exception {
        for (int v : arrows(slot)) {
            Phone.press(KEYS[v]);
        }
    }

    // Selects the unit with its first arrow, then presses a key its second arrow does not take.
    static void typeWrong(int slot) throws Exception {
        int[] values = arrows(slot);
        Phone.press(KEYS[values[0]]);
        assertEquals("the first arrow selects the unit", 1, unit(slot)[0]);
        // The unit must have at least two arrows. (values[1] + 1) % 5 always differs from the
        // second arrow; for example, 4 (fire) becomes 0 (up).
        Phone.press(KEYS[(values[1] + 1) % 5]);
    }

    @Test
    public void typingAUnitsArrowsInOrderFinishesItAndRaisesTheProgress() throws Exception {
        toLevel();
        assertEquals(0, state(24));
        int slot = waitingUnit();
        typeAll(slot);
        assertEquals("finished", 2, unit(slot)[0]);
        // One finished unit raises points and progress from 0 to 10, and lives stay at the
        // starting 5.
        assertEquals("the level's points", 10, state(13));
        assertEquals("the progress", 10, state(24));
        assertEquals("no life lost", 5, state(12));
    }

    @Test
    public void aWrongKeyCostsALife() throws Exception {
        toLevel();
        int slot = waitingUnit();
        typeWrong(slot);
        assertEquals(4, state(12));
        assertTrue("the unit is lost", unit(slot)[0] == 3 || unit(slot)[0] == 4);
        assertEquals(0, state(13));
    }

    @Test
    public void reachingAHundredEndsTheLevelWon() throws Exception {
        toLevel();
        // Starting at 90 points, one more finished unit brings progress to 100, which ends the
        // level won.
        setState(13, 90);
        typeAll(waitingUnit());
        Phone.waitFor("the banner", () -> Phone.getInt("currentScreen") == 10);
        assertEquals(100, state(24));
        assertTrue("won", (Boolean) Phone.get("ballKicked"));
        // After the banner, the hub (command 51) shows the intro of the next level.
        Phone.reach(51);
        Phone.waitFor("the next level's intro", () -> Phone.getInt("currentScreen") == 4);
        assertEquals("a win leads to the next level", 1, Phone.getInt("levelIndex"));
    }

    @Test
    public void noLivesLeftEndsTheLevelLost() throws Exception {
        toLevel();
        // With one life left, the wrong key empties the lives. The loss leads to the retry
        // question on screen 16, not to the next level.
        setState(12, 1);
        typeWrong(waitingUnit());
        Phone.waitFor("the banner", () -> Phone.getInt("currentScreen") == 10);
        assertEquals(0, state(12));
        assertTrue("lost", !(Boolean) Phone.get("ballKicked"));
        Phone.reach(51);
        Phone.waitFor("the retry question", () -> Phone.getInt("currentScreen") == 16);
    }

    @Test
    public void recordModeIsEndlessAndKeepsTheRecord() throws Exception {
        // Record game 3 is opened and its record set to 0, so one finished unit is enough for a
        // new record.
        Array.setByte(Phone.get("recordGamesOpen"), 3, (byte) 1);
        Array.setInt(Phone.get("recordScores"), 3, 0);
        LevelModeTest.chooseLevel(2, 3);
        LevelModeTest.throughTheIntro(11);
        assertEquals(2, Phone.getInt("worldType"));
        assertEquals("record mode starts at record 0", 0, state(32));
        // 95 points plus one unit passes 100, yet record mode keeps running on screen 9. State 33
        // counts the units finished.
        setState(13, 95);
        int slot = waitingUnit();
        typeAll(slot);
        assertEquals(1, state(33));
        Phone.frames(2);
        assertEquals("no end at 100", 9, Phone.getInt("currentScreen"));
        // Losing the last life ends the run, and the one finished unit becomes the record. In
        // record mode the retry question is on screen 11.
        setState(12, 1);
        typeWrong(waitingUnit());
        Phone.waitFor("the banner", () -> Phone.getInt("currentScreen") == 10);
        assertTrue("a new record", (Boolean) Phone.get("ballKicked"));
        assertEquals("the units finished are the record", 1, Phone.at("recordScores", 3));
        Phone.waitFor("the retry question", () -> Phone.getInt("currentScreen") == 11);
        // Down and fire lead to the game list (command 72), and the new record is still there.
        Phone.press(-2);
        Phone.press(-5);
        Phone.reach(72);
        assertEquals(1, Phone.at("recordScores", 3));
    }
}
