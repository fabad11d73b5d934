import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelModeTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        openLevelMode();
    }

    // Opens every game for the level mode, as the tour does one by one.
    static void openLevelMode() throws Exception {
        for (int k = 0; k < 8; k++) {
            Array.setByte(Phone.get("achievements"), k, (byte) 0);
        }
    }

    // Waits for the intro panels of command cmd's level (after Yes on the retry question, if it
    // is asked), then plays into the game.
    static void throughTheIntro(int cmd) throws Exception {
        Phone.reach(51);
        Phone.waitFor("the intro or the retry question", () -> Phone.getInt("currentScreen") == 4 || Phone.getInt("currentScreen") == 16);
        if (Phone.getInt("currentScreen") == 16) {
            Phone.press(-5);
            Phone.waitFor("the intro panel", () -> Phone.getInt("currentScreen") == 4);
        }
        Phone.press(-5);
        Phone.reach(cmd);
        Phone.waitFor("the game", () -> Phone.getInt("currentScreen") == 9);
    }

    // From the main menu: Play, the mode (1 level mode, 2 record mode), the first character, the
    // game at position game of the list and, in level mode, level 1.
    static void chooseLevel(int mode, int game) throws Exception {
        Phone.press(-5);
        Phone.reach(83);
        for (int i = 0; i < mode; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        Phone.reach(50);
        Phone.press(-5);
        Phone.reach(72);
        // the list puts the cursor on the game played last
        while (Phone.getInt("menuCursor") != game) {
            Phone.press(-2);
        }
        Phone.press(-5);
        if (mode == 1) {
            Phone.reach(60);
            Phone.press(-5);
        }
    }

    @Test
    public void aLevelIsChosenPlayedWonAndLost() throws Exception {
        chooseLevel(1, 1);
        throughTheIntro(6);
        assertEquals(1, Phone.getInt("worldType"));
        assertEquals(0, Phone.getInt("levelIndex"));

        Phone.set("codeEntry", true);
        Phone.press('*');
        throughTheIntro(6);
        assertEquals("a win leads to the next level", 1, Phone.getInt("levelIndex"));

        Phone.press('#');
        Phone.reach(51);
        Phone.waitFor("the retry question", () -> Phone.getInt("currentScreen") == 16);
        Phone.press(-5);
        throughTheIntro(6);
        assertEquals("a retry plays the level again", 1, Phone.getInt("levelIndex"));
    }
}
