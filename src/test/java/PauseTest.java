/*
 * Plays into entry 0 of level mode and pauses with key -6 until the pause menu (screen 17) shows.
 * It then checks that four downs and fire, followed by up and fire, lead back to the main menu
 * (command 2). The setup first sets byte 0 of achievements to zero.
 */
import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

public class PauseTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Array.setByte(Phone.get("achievements"), 0, (byte) 0);
    }

    @Test
    public void thePauseMenuLeadsBackToTheMainMenu() throws Exception {
        LevelModeTest.chooseLevel(1, 0);
        LevelModeTest.throughTheIntro(5);
        Phone.press(-6);
        Phone.waitFor("the pause menu", () -> Phone.getInt("currentScreen") == 17);
        for (int i = 0; i < 4; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        Phone.press(-1);
        Phone.press(-5);
        Phone.reach(2);
    }
}
