/*
 * Takes the main menu to the exit question (command 55) twice. The first time, fire on the
 * preselected No returns to the menu. The second time, up moves to Yes, and the test passes once
 * the MIDlet has ended.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
    }

    @Test
    public void exitAsksFirstAndYesEndsTheGame() throws Exception {
        Phone.press(-7);
        Phone.reach(55);
        assertEquals("No comes first", 1, Phone.getInt("menuCursor"));
        Phone.press(-5);
        Phone.reach(2);

        Phone.press(-7);
        Phone.reach(55);
        // This is kept so that the exit shows as the current MIDlet changing.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Phone.press(-1);
        Phone.key("keyPressed", -5);
        Phone.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
