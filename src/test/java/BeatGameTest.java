import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The beat game (command 5) in level mode: levels 0 and 1 of the first game of the list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BeatGameTest {
    // The key codes of the note directions 0 right, 1 left, 2 down, 3 up.
    static final int[] KEYS = {-4, -3, -2, -1};

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        LevelModeTest.openLevelMode();
        // Play, Level Mode, the first character, the beat game, level 1
        LevelModeTest.chooseLevel(1, 0);
    }

    static int[] state() throws Exception {
        return (int[]) Phone.get("state");
    }

    // Presses the direction of a note on the frame before it is within 20 of the centre, and
    // keeps it pressed while the note's beam is held, until done holds (or 60 s pass).
    static void playUntil(Phone.Condition done) throws Exception {
        int[] s = state();
        long end = System.currentTimeMillis() + 60000;
        while (!done.holds()) {
            assertTrue("timed out playing", System.currentTimeMillis() < end);
            for (int i = 0; i < 12; i++) {
                int n = 67 + i * 8;
                int next = s[n + 3] - s[10];
                if (s[n] == 1 && next <= 20 && next >= -20) {
                    Phone.key("keyPressed", KEYS[s[n + 1]]);
                    Phone.key("keyReleased", KEYS[s[n + 1]]);
                    Phone.frames(1);
                    break;
                }
            }
            Thread.sleep(5);
        }
    }

    static void waitLong(String what, Phone.Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void aLevelPlayedOnTheBeatIsWonWithTheScoreOfItsHits() throws Exception {
        LevelModeTest.throughTheIntro(5);
        assertEquals(0, Phone.getInt("levelIndex"));
        int[] s = state();
        int notes = ((int[]) Array.get(Phone.get("intData"), 0)).length / 3;
        playUntil(() -> Phone.getInt("currentScreen") == 10);
        assertTrue("won", (Boolean) Phone.get("ballKicked"));
        // each hit scores 10 times the tier of the combo before it: 1 below 4, 2 below 8, then 4
        int score = 0;
        for (int combo = 0; combo < notes; combo++) {
            score += 10 * (combo < 4 ? 1 : combo < 8 ? 2 : 4);
        }
        assertEquals("every note hit", notes, s[2]);
        assertEquals(score, s[1]);
        assertTrue(Phone.screenText().contains(String.valueOf(100000 + score).substring(1)));
    }

    @Test
    public void bWithNoKeyTheLevelIsLostWhenTheLifeRunsOut() throws Exception {
        LevelModeTest.throughTheIntro(5);
        int[] s = state();
        waitLong("the end of the level", () -> Phone.getInt("currentScreen") == 10);
        assertEquals(false, Phone.get("ballKicked"));
        assertEquals(2, s[0]);
        assertEquals(0, s[36]);
        assertTrue("before the chart's end", s[29] < s[32] - 1);
    }

    @Test
    public void cABoostStartsOnlyWithTheMeterFull() throws Exception {
        LevelModeTest.throughTheIntro(5);
        int[] s = state();
        playUntil(() -> s[4] >= 90);
        assertEquals(90, s[4]);
        Phone.press('0');
        assertEquals("no boost below 100", 0, s[22]);
        playUntil(() -> s[4] == 100);
        Phone.press('0');
        assertEquals("boost", 1, s[22]);
        Phone.frames(6);
        assertTrue("the boost drains the meter", s[4] < 100);
    }
}
