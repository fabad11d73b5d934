/*
 * Drives the runner by holding the frame loop, rewriting GameCanvas's shared state array, then
 * releasing the loop and watching the result. The tests read state 12 as the hero's x, state 13 as
 * a height that drops while jumping, and state 7 as lives. Before each test, aRunningLevel walks
 * through the hub, the question or the intro panel until the run (screen 9) is on. clear then
 * removes the level's objects, pushes the end away and can place one obstacle. The tests share one
 * phone and run in any order, so each must leave a level that aRunningLevel can pick up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The runner (command 8) played in level mode: jumps, hits, the level's end and the last life. */
public class RunnerGameTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        LevelModeTest.openLevelMode();
        LevelModeTest.chooseLevel(1, 3);
    }

    // Plays into a running level: the one started, the retried one after a loss or the next one
    // after a win; the intro on screen 8 runs until the hero is in place.
    @Before
    public void aRunningLevel() throws Exception {
        // A nonzero state 23 marks a latched end, as the last test asserts. A finished level must
        // therefore go through the hub (command 51) even while command 8 still runs. Screen 16
        // there is answered with fire before the intro panel on screen 4.
        if (Phone.command() != 8 || Phone.at("state", 23) != 0) {
            waitLong("the hub", () -> Phone.command() == 51
                    && (Phone.getInt("currentScreen") == 4 || Phone.getInt("currentScreen") == 16));
            if (Phone.getInt("currentScreen") == 16) {
                Phone.press(-5);
            }
            waitLong("the intro panel", () -> Phone.getInt("currentScreen") == 4);
            Phone.press(-5);
            Phone.reach(8);
        }
        waitLong("the run", () -> Phone.getInt("currentScreen") == 9);
        assertEquals(1, Phone.getInt("worldType"));
    }

    /**
     * Uses the same 10 ms polling as Phone.waitFor, but gives up only after 60 seconds instead of
     * 20.
     */
    static void waitLong(String what, Phone.Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /**
     * Writes one int of the state array in place. Callers hold the frame loop first, so no frame
     * reads a half-written state.
     */
    static void put(int index, int value) throws Exception {
        Array.setInt(Phone.get("state"), index, value);
    }

    static int hero() throws Exception {
        return Phone.at("state", 12);
    }

    // Holds the frame loop between two frames, so that the state can be set.
    static void hold() throws Exception {
        // Bit value 2 of runFlags stops the frame loop. The 200 ms sleep lets a frame already
        // under way finish before any state is touched.
        Phone.set("runFlags", Phone.getInt("runFlags") | 2);
        Thread.sleep(200);
    }

    // The level's objects gone, its end far off, and one obstacle (type 0, in slot 3) dx px ahead
    // of the hero, unless dx is 0.
    static void clear(int dx) throws Exception {
        // Writing 3 into 50 + slot marks each object from slot 3 up to the count in state 25 as
        // gone. The tests read status 1 at these indices as not yet met and status 2 as met.
        for (int i = 3; i < Phone.at("state", 25); i++) {
            put(50 + i, 3);
        }
        // State 37 is the level's end. Putting it 100000 px past the hero keeps the run from
        // ending during a test.
        put(37, hero() + 100000);
        if (dx != 0) {
            // Slot 3's values lie 50 apart: status 1 at 53, zeros at 103, 153 and 203, the x dx
            // ahead of the hero at 253, and 180 at 303. selectAnimation(0, 3) then sets up the
            // slot's animation.
            put(53, 1);
            put(103, 0);
            put(153, 0);
            put(203, 0);
            put(253, hero() + dx);
            put(303, 180);
            Phone.call("GameCanvas", "selectAnimation", 0, 3);
        }
    }

    static void release() throws Exception {
        Phone.set("runFlags", Phone.getInt("runFlags") & ~2);
    }

    @Test
    public void fireJumpsOverTheObstacleAhead() throws Exception {
        int lives = Phone.at("state", 7);
        hold();
        clear(40);
        int obstacle = Phone.at("state", 253);
        // Fire goes down while the loop is still held, so the jump starts on the first frame after
        // release, 40 px before the obstacle.
        Phone.key("keyPressed", -5);
        release();
        int top = 180;
        long end = System.currentTimeMillis() + 20000;
        // Samples state 13 every 10 ms until the hero is 60 px past the obstacle, keeping the
        // least value. A jump must bring it from the 180 start to below 140.
        while (hero() < obstacle + 60 && System.currentTimeMillis() < end) {
            top = Math.min(top, Phone.at("state", 13));
            Thread.sleep(10);
        }
        Phone.key("keyReleased", -5);
        assertTrue("the hero is past the obstacle", hero() >= obstacle + 60);
        assertTrue("the hero jumped", top < 140);
        assertEquals("the obstacle was not met", 1, Phone.at("state", 53));
        assertEquals(lives, Phone.at("state", 7));
    }

    @Test
    public void runningIntoAnObstacleCostsALife() throws Exception {
        int lives = Phone.at("state", 7);
        hold();
        // With no key pressed, the hero runs into the obstacle 60 px ahead. This marks it met
        // (status 2) and costs one life, while the run stays on screen 9.
        clear(60);
        release();
        waitLong("a life lost", () -> Phone.at("state", 7) == lives - 1);
        assertEquals("the obstacle was met", 2, Phone.at("state", 53));
        assertEquals(9, Phone.getInt("currentScreen"));
    }

    @Test
    public void aLevelRunToItsEndEndsWon() throws Exception {
        hold();
        clear(0);
        // With no obstacle and the end only 50 px ahead, the run reaches its end, and the banner
        // on screen 10 reports a win through ballKicked.
        put(37, hero() + 50);
        release();
        waitLong("the banner", () -> Phone.getInt("currentScreen") == 10);
        assertTrue("won", (Boolean) Phone.get("ballKicked"));
        assertTrue(Phone.at("state", 7) > 0);
    }

    @Test
    public void theLastLifeLostEndsItLost() throws Exception {
        hold();
        clear(60);
        // With one life left and an obstacle ahead, the hit brings lives to 0. The level ends lost
        // and state 23 is latched, so the next aRunningLevel goes through the hub.
        put(7, 1);
        release();
        waitLong("the banner", () -> Phone.getInt("currentScreen") == 10);
        assertFalse("lost", (Boolean) Phone.get("ballKicked"));
        assertEquals(0, Phone.at("state", 7));
        assertEquals("the end is latched", 1, Phone.at("state", 23));
    }
}
