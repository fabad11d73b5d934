/*
 * Plays the track game in level and record mode by steering with keys and by writing the shared
 * state array between frames. The tests read state 14 and 15 as the ball's x and y, 12 as sideways
 * speed, 40 as hit points, 10 as score and 23 as the target score. State 0 is the level's end
 * kind: 2 is won, 3 and 5 are lost. Every test starts through play, which restarts the phone first
 * when the previous test left it away from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrackGameTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
    }

    // From the main menu (after a restart when elsewhere) into level 0 of the track game in level mode (world 1)
    // or record mode (world 2).
    static void play(int world) throws Exception {
        // Command 2 is the main menu. From anywhere else the MIDlet is restarted to get back
        // there.
        if (Phone.command() != 2) {
            Phone.restart();
            Phone.toMainMenu();
        }
        LevelModeTest.openLevelMode();
        // Record game 0 is opened so that record mode can pick it. Level mode uses entry 1 of its
        // list and record mode entry 0.
        Array.setByte(Phone.get("recordGamesOpen"), 0, (byte) 1);
        LevelModeTest.chooseLevel(world, world == 1 ? 1 : 0);
        LevelModeTest.throughTheIntro(6);
        assertEquals(world, Phone.getInt("worldType"));
    }

    static int state(int i) throws Exception {
        return Phone.at("state", i);
    }

    // Sets state values, given as index and value pairs, between two frames.
    static void put(int... pairs) throws Exception {
        // Bit value 2 of runFlags holds the frame loop, and the sleep lets the running frame
        // finish. Restoring the old flags afterwards lets the next frame see every pair at once.
        int flags = Phone.getInt("runFlags");
        Phone.set("runFlags", flags | 2);
        Thread.sleep(200);
        for (int i = 0; i < pairs.length; i += 2) {
            Array.setInt(Phone.get("state"), pairs[i], pairs[i + 1]);
        }
        Phone.set("runFlags", flags);
    }

    // The x of the left wall at the ball's y.
    static int leftWall() throws Exception {
        return (Integer) Phone.call("GameCanvas", "trackLeftEdge", state(15));
    }

    static void waitForTheBanner() throws Exception {
        Phone.waitFor("the end banner", () -> Phone.getInt("currentScreen") == 10);
    }

    @Test
    public void steeringMovesTheBallSidewaysAndAWallHitCostsAHitPoint() throws Exception {
        play(1);
        int x = state(14);
        // Key -4 steers right and -3 steers left. Each hold must move the ball by more than 10 px.
        Phone.hold(-4, 6);
        assertTrue("right moves the ball right", state(14) > x + 10);
        x = state(14);
        Phone.hold(-3, 20);
        assertTrue("left moves the ball left", state(14) < x - 10);

        int hits = state(40);
        // Putting the ball 50 px left of the wall at its y forces a hit. Within two frames a hit
        // point is gone and the ball is back on the track.
        put(14, leftWall() - 50);
        Phone.frames(2);
        assertEquals("a wall hit costs a hit point", hits - 1, state(40));
        assertTrue("the wall pushes the ball back onto the track", state(14) > leftWall());
        assertEquals(9, Phone.getInt("currentScreen"));
        // a bumper's bounce leaves any sideways speed; with no key it runs down to rest
        put(12, 300);
        // A sideways speed of 300 must run down to exactly 0 within four frames with no key held.
        Phone.frames(4);
        assertEquals(0, state(12));
    }

    @Test
    public void theEndLineEndsTheLevelWonWithTheTargetScoreAndLostBelowIt() throws Exception {
        play(1);
        // A score equal to the target, with the end line in state 7 moved to the ball's y, ends
        // the level with kind 2, a win.
        put(10, state(23), 7, state(15));
        waitForTheBanner();
        assertEquals(2, state(0));
        assertTrue("won", (Boolean) Phone.get("ballKicked"));

        // The win moves on to level 1. There, one point under the target at the end line gives
        // kind 5, a loss.
        LevelModeTest.throughTheIntro(6);
        assertEquals(1, Phone.getInt("levelIndex"));
        put(10, state(23) - 1, 7, state(15));
        waitForTheBanner();
        assertEquals(5, state(0));
        assertFalse("lost", (Boolean) Phone.get("ballKicked"));
    }

    @Test
    public void noHitPointsLeftEndsTheLevelLost() throws Exception {
        play(1);
        // With one hit point left, a wall hit ends the level with kind 3 and no hit points.
        put(40, 1, 14, leftWall() - 50);
        waitForTheBanner();
        assertEquals(3, state(0));
        assertEquals(0, state(40));
        assertFalse("lost", (Boolean) Phone.get("ballKicked"));
    }

    @Test
    public void inRecordModeABetterScoreBecomesTheRecord() throws Exception {
        play(2);
        int record = Phone.at("recordScores", 0);
        // Even though the wall hit ends this run lost, a score 5 above the record replaces
        // recordScores 0.
        put(10, record + 5, 40, 1, 14, leftWall() - 50);
        waitForTheBanner();
        assertTrue("a new record", (Boolean) Phone.get("ballKicked"));
        assertEquals(record + 5, Phone.at("recordScores", 0));
    }

    @Test
    public void inTheTourTheScoreGoesIntoEnergy() throws Exception {
        play(1);
        // the level is played as a tour event
        Phone.set("worldType", 0);
        Phone.set("energy", 0);
        // The run ends at the end line with 7 points, and the result on screen 12 turns them into
        // energy.
        put(10, 7, 7, state(15));
        waitForTheBanner();
        Phone.waitFor("the result", () -> Phone.getInt("currentScreen") == 12);
        assertEquals("7 points at the tour table's 2,500 each", 7 * 2500, Phone.getInt("energy"));
    }
}
