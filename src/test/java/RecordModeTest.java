/*
 * Opens record game 1, plays into record mode (world 2) and ends the level with the code key '#'
 * while codeEntry is set. At the retry question (screen 11), down and fire must lead to command
 * 72, the game list.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordModeTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Array.setByte(Phone.get("recordGamesOpen"), 1, (byte) 1);
    }

    @Test
    public void noAfterARecordLevelLeadsBackToTheGameList() throws Exception {
        LevelModeTest.chooseLevel(2, 1);
        LevelModeTest.throughTheIntro(8);
        assertEquals(2, Phone.getInt("worldType"));
        Phone.set("codeEntry", true);
        Phone.press('#');
        Phone.waitFor("the retry question", () -> Phone.getInt("currentScreen") == 11);
        Phone.press(-2);
        Phone.press(-5);
        Phone.reach(72);
    }
}
