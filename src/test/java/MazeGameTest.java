import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Before;
import org.junit.Test;

/**
 * The maze (command 7), played on its first level: a ring of corridors (columns 6..13, rows 3
 * and 8) with a crossbar on row 5 and two short posts on each side, the player starting at
 * column 9 of row 8, power items at (6, 3) and (13, 8), spawn points at (9, 3) and (10, 3).
 */
public class MazeGameTest {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static boolean started;

    // Each test starts the phone afresh and chooses the maze's first level in level mode.
    @Before
    public void toTheFirstLevel() throws Exception {
        if (started) {
            Phone.restart();
        } else {
            Phone.start();
            started = true;
        }
        Phone.toMainMenu();
        LevelModeTest.openLevelMode();
        LevelModeTest.chooseLevel(1, 2);
        LevelModeTest.throughTheIntro(7);
        assertEquals(0, Phone.getInt("levelIndex"));
    }

    static int[] state() throws Exception {
        return (int[]) Phone.get("state");
    }

    // Field f of the player's entity record.
    static int player(int f) throws Exception {
        int[] s = state();
        return s[969 + s[34] * 8 + f];
    }

    static int centre(int cell) {
        return cell * 16 + 8;
    }

    static boolean at(int c, int r) throws Exception {
        return player(4) == centre(c) && player(5) == centre(r);
    }

    // Presses a direction and waits until the player stands on the centre of cell (c, r).
    static void walk(int key, final int c, final int r) throws Exception {
        Phone.press(key);
        Phone.waitFor("the player at " + c + "," + r, () -> at(c, r));
    }

    // No monster comes out of the spawn points during the test.
    static void noMonsters() throws Exception {
        state()[17] = 1000000;
    }

    // With the frame loop held, puts the first monster roaming on cell (c, r), heading dir.
    static void putMonster(int c, int r, int dir) throws Exception {
        int flags = Phone.getInt("runFlags");
        Phone.set("runFlags", flags | 2);
        Thread.sleep(200);
        int[] s = state();
        int k = 0;
        while (s[969 + k * 8] != 4) {
            k++;
        }
        s[969 + k * 8 + 1] = 2;
        s[969 + k * 8 + 3] = dir;
        s[969 + k * 8 + 4] = centre(c);
        s[969 + k * 8 + 5] = centre(r);
        Object monsters = Array.get(Phone.get("sprites"), 43);
        int walk = dir == 1 ? 0 : dir == 2 ? 1 : dir == 4 ? 2 : 3;
        monsters.getClass().getMethod("setAnimation", int.class, int.class, boolean.class)
                .invoke(monsters, s[969 + k * 8 + 7], walk, true);
        Phone.set("runFlags", flags);
    }

    static int monsterState() throws Exception {
        int[] s = state();
        for (int k = 0; k < 13; k++) {
            if (s[969 + k * 8] == 4) {
                return s[969 + k * 8 + 1];
            }
        }
        return -1;
    }

    @Test
    public void arrowKeysMoveThePlayerAlongCorridorsAndNotThroughWalls() throws Exception {
        noMonsters();
        assertTrue(at(9, 8));
        // a wall above the start: the game starts, the player stays
        Phone.press(UP);
        Phone.frames(8);
        assertEquals(1, state()[0]);
        assertTrue(at(9, 8));
        // left along row 8 up to the wall at column 5
        Phone.press(LEFT);
        Phone.waitFor("the player to move left", () -> player(4) < centre(9));
        assertEquals(centre(8), player(5));
        Phone.waitFor("the player at the corner", () -> at(6, 8));
        Phone.frames(8);
        assertTrue("the wall stops the player", at(6, 8));
        // a wall below
        Phone.press(DOWN);
        Phone.frames(8);
        assertTrue(at(6, 8));
        // up the corridor of column 6
        Phone.press(UP);
        Phone.waitFor("the player to move up", () -> player(5) <= centre(6));
        assertEquals(centre(6), player(4));
    }

    @Test
    public void eatingEveryDotWinsTheLevel() throws Exception {
        noMonsters();
        int[] s = state();
        assertEquals("the first level's dots", 25, s[11]);
        walk(RIGHT, 13, 8);
        walk(UP, 13, 3);
        walk(LEFT, 6, 3);
        walk(DOWN, 6, 8);
        walk(RIGHT, 13, 8);
        assertEquals("the crossbar's dots are left", 19, s[12]);
        assertEquals(9, Phone.getInt("currentScreen"));
        // up, and left at the crossbar
        Phone.press(UP);
        Phone.press(LEFT);
        Phone.waitFor("the end of the level", () -> Phone.getInt("currentScreen") == 10);
        assertEquals(25, s[12]);
        assertTrue("won", (Boolean) Phone.get("ballKicked"));
        assertEquals(2, s[0]);
    }

    @Test
    public void losingTheLastLifeLosesTheLevel() throws Exception {
        noMonsters();
        int[] s = state();
        walk(LEFT, 6, 8);
        // a monster comes along row 8 and catches the player
        putMonster(9, 8, 4);
        Phone.waitFor("the catch", () -> player(1) == 8);
        Phone.waitFor("the player back at the start", () -> at(9, 8) && player(1) == 2);
        Phone.frames(20);
        assertEquals("a catch costs one life", 2, s[27]);
        assertEquals(1, s[0]);
        assertEquals(9, Phone.getInt("currentScreen"));
        // the last life
        s[27] = 1;
        Phone.waitFor("the blinking to end", () -> s[30] < 0);
        putMonster(11, 8, 4);
        Phone.waitFor("the end of the level", () -> Phone.getInt("currentScreen") == 10);
        assertEquals(3, s[0]);
        assertEquals(0, s[27]);
        assertEquals("lost", false, Phone.get("ballKicked"));
    }

    @Test
    public void aPowerItemLetsThePlayerFlingAMonster() throws Exception {
        noMonsters();
        int[] s = state();
        walk(RIGHT, 13, 8);
        assertEquals("powered", 4, player(1));
        assertTrue(s[13] > 0);
        putMonster(13, 6, 2);
        Phone.press(UP);
        Phone.waitFor("the monster flung", () -> s[44] == 1);
        assertEquals(5, monsterState());
        assertEquals("the player keeps its lives", 3, s[27]);
        assertEquals(4, player(1));
        Phone.waitFor("the monster gone", () -> monsterState() == 1);
        assertEquals(1, s[0]);
    }
}
