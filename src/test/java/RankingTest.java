/*
 * Writes a best score and a flight record, saves them, restarts the MIDlet and opens the fourth
 * main menu entry. It then checks that the ranking (command 58) draws both values. The text comes
 * from a single frame drawn into a TextRecorder.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

public class RankingTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
    }

    @Test
    public void theRankingShowsTheSavedBestScores() throws Exception {
        // bestScores holds two ints per slot. Index 2 * 3 + 1 is the score of slot 3, which the
        // expected text shows as rank 4.
        Array.setInt(Phone.get("bestScores"), 2 * 3 + 1, 123456);
        Array.setInt(Phone.get("recordScores"), 2, 70500);
        Phone.call("GameCanvas", "saveToStore");
        Phone.restart();
        Phone.toMainMenu();
        for (int i = 0; i < 3; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        Phone.reach(58);
        String text = Phone.screenText();
        assertTrue(text, text.contains("4.123,456"));
        // the flight's record is kept in tenths of a metre
        assertTrue(text, text.contains("7,050 M"));
    }
}
