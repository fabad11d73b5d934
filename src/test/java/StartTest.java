/*
 * Follows the startup path. Command 1 follows the queued loading and fills sprite 73. The title
 * (command 52) waits for fire, and the main menu (command 2) shows its labels, with down moving
 * the cursor from 0 to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void theGameLoadsThroughSplashAndTitleToTheMainMenu() throws Exception {
        assertEquals("the constructor queues loading, then the splash", 0, Phone.at("commandQueue", 0));
        assertEquals(1, Phone.at("commandQueue", 1));
        Phone.reach(1);
        assertNotNull("the splash shows the logo", Array.get(Phone.get("sprites"), 73));
        Phone.reach(52);
        Phone.press(-5);
        Phone.reach(2);
        Object[] labels = (Object[]) Phone.get("menuLabels");
        assertEquals("Play", labels[0]);
        assertEquals("Options", labels[1]);
        assertEquals("Exit", labels[5]);
        Phone.press(-2);
        assertEquals(1, Phone.getInt("menuCursor"));
    }
}
