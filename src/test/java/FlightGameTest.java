/*
 * Plays the flight game (command 9), reading and writing its int array state by index through
 * reflection. Each test enters a flight with toFlight, trims the items with onlyItems and flies.
 * The test may stop in the game or on the game list (command 72), and the @Before method walks
 * back to the main menu from either.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FlightGameTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        LevelModeTest.openLevelMode();
        // the record mode's flight (game 4, slot 2)
        Array.setByte(Phone.get("recordGamesOpen"), 2, (byte) 1);
    }

    // Every test starts at the main menu.
    @Before
    public void home() throws Exception {
        // The wait for screen 17 comes before the downs, so they move the pause menu's cursor
        // rather than acting in the game.
        if (Phone.command() == 9) {
            // the pause menu's Main Menu, confirmed
            Phone.press(-6);
            Phone.waitFor("the pause menu", () -> Phone.getInt("currentScreen") == 17);
            for (int i = 0; i < 4; i++) {
                Phone.press(-2);
            }
            Phone.press(-5);
            Phone.press(-1);
            Phone.press(-5);
        } else if (Phone.command() == 72) {
            // Key -7 steps back one menu at a time: from 72 to 50, from 50 to 83, then to the main
            // menu. Each reach holds the next press until that menu is current.
            Phone.press(-7);
            Phone.reach(50);
            Phone.press(-7);
            Phone.reach(83);
            Phone.press(-7);
        }
        Phone.reach(2);
    }

    // From the main menu through mode m (1 level mode, 2 record mode) to the flight's intro and
    // into the game; level mode plays level 0.
    static void toFlight(int mode) throws Exception {
        // Level mode's flight is at list position 4 and record mode's at position 2.
        LevelModeTest.chooseLevel(mode, mode == 1 ? 4 : 2);
        LevelModeTest.throughTheIntro(9);
    }

    static int state(int i) throws Exception {
        return Phone.at("state", i);
    }

    static void setState(int i, int value) throws Exception {
        Array.setInt(Phone.get("state"), i, value);
    }

    // Only the given item types come up from now on (none for an empty list), and the player
    // stops when landing instead of bouncing.
    static void onlyItems(int... types) throws Exception {
        // All five bytes are cleared first. Then every byte from each listed type upward is set to
        // 101. So onlyItems(3) gives 0, 0, 0, 101, 101, and onlyItems() leaves all five at 0.
        for (int i = 0; i < 5; i++) {
            Array.setByte(Phone.get("bytes"), i, (byte) 0);
        }
        for (int t : types) {
            for (int i = t; i < 5; i++) {
                Array.setByte(Phone.get("bytes"), i, (byte) 101);
            }
        }
        setState(20, 0);
    }

    static void waitLong(String what, Phone.Condition condition) throws Exception {
        // A whole flight is waited on here, so the limit is 120000 ms, polled every 10 ms.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    // Launches with fire and waits for the end of the flight (the banner); returns the distance.
    static int flyToTheEnd() throws Exception {
        Phone.press(-5);
        // Screen 10 also ends this wait, so a flight that is over before state 3 is seen does not
        // hang it.
        Phone.waitFor("the launch", () -> state(0) == 3 || Phone.getInt("currentScreen") == 10);
        waitLong("the end of the flight", () -> Phone.getInt("currentScreen") == 10);
        // The distance counts from 420: a final state 10 of 1420 returns 1000.
        return state(10) - 420;
    }

    @Test
    public void aLaunchWithMorePowerFliesFarther() throws Exception {
        toFlight(1);
        onlyItems();
        // Holding left lowers the power in state 12. So this longer hold gives the weaker launch,
        // and the hold of 3 below gives the stronger one.
        Phone.hold(-3, 9);
        int weak = state(12);
        int shortFlight = flyToTheEnd();
        assertFalse(((Boolean) Phone.get("ballKicked")).booleanValue());

        // Back at command 51 the retry question (screen 16) is asked, and fire answers Yes, which
        // replays the same level.
        Phone.reach(51);
        Phone.waitFor("the retry question", () -> Phone.getInt("currentScreen") == 16);
        Phone.press(-5);
        LevelModeTest.throughTheIntro(9);
        onlyItems();
        Phone.hold(-3, 3);
        int strong = state(12);
        int longFlight = flyToTheEnd();
        assertTrue("power " + weak + " < " + strong, weak < strong);
        assertTrue("distance " + shortFlight + " < " + longFlight, shortFlight < longFlight);

        Phone.reach(51);
        Phone.waitFor("the retry question", () -> Phone.getInt("currentScreen") == 16);
        // Down then fire takes the other answer and ends on the game list (72).
        Phone.press(-2);
        Phone.press(-5);
        Phone.reach(72);
    }

    @Test
    public void aBoostItemRaisesTheSpeed() throws Exception {
        toFlight(1);
        // speed items only, launched flat along the ground
        onlyItems(3);
        setState(14, 0);
        Phone.press(-5);
        Phone.waitFor("the launch", () -> state(0) == 3);
        // State 1 is the speed. It is read at the launch and again once state 41 reads 131, the
        // value the test waits for as the item taken.
        int launched = state(1);
        Phone.waitFor("the speed item", () -> state(41) == 131);
        assertTrue("speed " + launched + " then " + state(1), state(1) > launched);
    }

    @Test
    public void passingTheGoalWinsAndStoppingShortLoses() throws Exception {
        toFlight(1);
        onlyItems();
        // the goal 10 M ahead
        setState(35, 100);
        flyToTheEnd();
        assertTrue(((Boolean) Phone.get("ballKicked")).booleanValue());
        assertEquals(4, state(0));

        // the next level, launched with little power
        LevelModeTest.throughTheIntro(9);
        assertEquals(1, Phone.getInt("levelIndex"));
        onlyItems();
        // A power of 10 ends the flight short of the goal in state 35.
        setState(12, 10);
        int distance = flyToTheEnd();
        assertFalse(((Boolean) Phone.get("ballKicked")).booleanValue());
        assertTrue(distance < state(35));
        Phone.reach(51);
        Phone.waitFor("the retry question", () -> Phone.getInt("currentScreen") == 16);
        assertEquals(1, Phone.getInt("levelIndex"));
        Phone.press(-2);
        Phone.press(-5);
        Phone.reach(72);
    }

    @Test
    public void recordModeKeepsTheRecord() throws Exception {
        // Zeroing slot 2 makes any flight longer than 0 a new record.
        Array.setInt(Phone.get("recordScores"), 2, 0);
        toFlight(2);
        assertEquals(2, Phone.getInt("worldType"));
        onlyItems();
        setState(12, 20);
        int distance = flyToTheEnd();
        assertTrue(distance > 0);
        assertTrue("a new record", ((Boolean) Phone.get("ballKicked")).booleanValue());
        assertEquals(distance, Phone.at("recordScores", 2));

        // Record mode asks on screen 11, not 16.
        Phone.waitFor("the retry question", () -> Phone.getInt("currentScreen") == 11);
        Phone.press(-2);
        Phone.press(-5);
        Phone.reach(72);
        assertEquals(distance, Phone.at("recordScores", 2));
    }
}
