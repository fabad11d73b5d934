/*
 * Opens the help screen (command 3) with two downs and fire. It then checks that the scroll offset
 * in loadProgress stops at 0 going up and near its end going down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class HelpTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        Phone.reach(3);
    }

    @Test
    public void theHelpTextScrollsAndStopsAtItsEnds() throws Exception {
        assertTrue(Phone.screenText().contains("Dance Beat"));
        Phone.hold(-1, 60);
        assertEquals("up stops at the start", 0, Phone.getInt("loadProgress"));
        // The end is netRetries minus netTimeout. Down is held until the offset stops changing,
        // and the offset may stop up to 3 short of that end.
        int end = Phone.getInt("netRetries") - Phone.getInt("netTimeout");
        int last = -1;
        while (Phone.getInt("loadProgress") != last) {
            last = Phone.getInt("loadProgress");
            Phone.hold(-2, 30);
            assertTrue("down never wraps", Phone.getInt("loadProgress") >= last);
        }
        assertTrue("down stops at the end: " + last + " of " + end, last > end - 4 && last <= end);
        assertTrue(Phone.screenText().contains("When your special is ready"));
        Phone.press(-7);
        Phone.reach(2);
    }
}
