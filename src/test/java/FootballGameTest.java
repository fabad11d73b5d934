import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The football bricks game (command 10) in level mode, level 1: five targets in each of two rows. The tests run
 * in name order, so that the won level, which leads on to level 2, comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FootballGameTest {
    private static int[] s;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        LevelModeTest.openLevelMode();
        // Play, Level Mode, the character, the sixth game, level 1
        LevelModeTest.chooseLevel(1, 5);
        LevelModeTest.throughTheIntro(10);
        s = (int[]) Phone.get("state");
    }

    static int screen() throws Exception {
        return Phone.getInt("currentScreen");
    }

    // The level from its start: the pause menu's Restart while it is played, else through the hub.
    static void freshLevel() throws Exception {
        if (Phone.command() == 10 && (screen() == 8 || screen() == 9)) {
            Phone.press(-6);
            Phone.waitFor("the pause menu", () -> screen() == 17);
            for (int i = 0; i < 3; i++) {
                Phone.press(-2);
            }
            Phone.press(-5);
            Phone.press(-1);
            Phone.press(-5);
            Phone.waitFor("the level again", () -> screen() == 9);
        } else {
            LevelModeTest.throughTheIntro(10);
        }
    }

    // Holds the frame loop while the test changes the game's state.
    static int holdLoop() throws Exception {
        int flags = Phone.getInt("runFlags");
        Phone.set("runFlags", flags | 2);
        Thread.sleep(200);
        return flags;
    }

    // Puts the ball in flight at x, y with a heading (90 up, 270 down), at the level's speed.
    static void ballAt(int x, int y, int heading) {
        s[1] = 1;
        s[3] = heading;
        s[4] = s[49];
        s[12] = x << 8;
        s[13] = y << 8;
        s[15] = x;
        s[16] = y;
        s[38] = 0;
        s[75] = 0;
    }

    // The lowest target of the level's last column: the last one spawned.
    static int lastTarget() {
        return 4 + s[40] - 1;
    }

    @Test
    public void a_leftAndRightMoveTheFootballerAndFireKicksTheBallOff() throws Exception {
        freshLevel();
        int x = s[26];
        Phone.hold(-3, 6);
        assertTrue("left runs him left", s[26] < x);
        x = s[26];
        Phone.hold(-4, 6);
        assertTrue("right runs him right", s[26] > x);
        assertEquals("the footballer's line follows him", s[26], s[264]);
        assertEquals("the ball waits at his feet", 0, s[1]);
        assertEquals(s[26] + 17, s[15]);
        Phone.press(-5);
        assertEquals("fire kicks it off", 1, s[1]);
        Phone.waitFor("the ball to leave the ground", () -> s[17] > 0);
        Phone.waitFor("the ball to fly up the pitch", () -> s[16] < 150);
    }

    @Test
    public void b_aBallThatHitsATargetDamagesIt() throws Exception {
        freshLevel();
        int t = lastTarget();
        assertEquals(100, s[76 + t + 94]);
        int flags = holdLoop();
        ballAt((s[264 + t] + s[358 + t]) / 2, s[311 + t] + 30, 90);
        Phone.set("runFlags", flags);
        Phone.waitFor("the hit", () -> s[76 + t + 94] < 100);
        assertEquals("it loses the damage of a hit", 100 - s[2], s[76 + t + 94]);
        assertEquals("and shows it", 2, s[76 + t + 423]);
        assertEquals("it still stands", 1, s[76 + t]);
    }

    @Test
    public void b_aBallAlongATargetsEdgeRunsOnPastIt() throws Exception {
        freshLevel();
        // the first target; its edge and the ball's path are parallel
        int t = 4;
        int flags = holdLoop();
        try {
            ballAt(s[264 + t] + 2, s[311 + t], 0);
            Phone.call("GameCanvas", "dispatchCommand", 1);
            assertTrue("the ball runs on", s[12] >> 8 > s[264 + t] + 2);
        } finally {
            Phone.set("runFlags", flags);
        }
    }

    @Test
    public void c_losingTheLastTryEndsTheLevelLost() throws Exception {
        freshLevel();
        int flags = holdLoop();
        s[20] = 1;
        ballAt(100, 200, 270);
        Phone.set("runFlags", flags);
        Phone.waitFor("the level's end", () -> screen() == 10);
        assertEquals(0, s[20]);
        assertFalse("lost", (Boolean) Phone.get("ballKicked"));
    }

    @Test
    public void d_destroyingEveryTargetEndsTheLevelWon() throws Exception {
        freshLevel();
        int flags = holdLoop();
        // every target down but the last, and that one a hit from falling
        int t = lastTarget();
        for (int i = 4; i < t; i++) {
            s[76 + i] = 2;
            s[76 + i + 94] = 0;
        }
        s[40] = 1;
        s[76 + t + 94] = s[2];
        s[76 + t + 423] = 2;
        ballAt((s[264 + t] + s[358 + t]) / 2, s[311 + t] + 30, 90);
        Phone.set("runFlags", flags);
        Phone.waitFor("the footballer to cheer", () -> s[19] == 7);
        assertEquals("the last target is down", 2, s[76 + t]);
        Phone.waitFor("the level's end", () -> screen() == 10);
        assertTrue("won", (Boolean) Phone.get("ballKicked"));
    }
}
