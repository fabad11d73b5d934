/*
 * Checks from the main menu that the vibration option changes the GameCanvas flag, the byte saved
 * in the FT_GL store and the menu label together. The setup moves the cursor down once to Options,
 * fires, and waits for command 57. The test then backs out to the main menu (command 2).
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(-2);
        Phone.press(-5);
        Phone.reach(57);
    }

    /**
     * Reads the vibration setting as the second byte of record 1 in FT_GL. The store is opened
     * without create, so it must already exist.
     */
    private static int savedVibration() throws Exception {
        RecordStore store = RecordStore.openRecordStore("FT_GL", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record[1];
    }

    @Test
    public void switchingVibrationOffAndBackIsSaved() throws Exception {
        // Down then fire selects the second option. The asserts expect vibration to start on, so
        // this first fire turns it off and the next one turns it back on.
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(false, Phone.get("vibrationOn"));
        assertEquals(0, savedVibration());
        assertEquals("Vibration: Off", ((Object[]) Phone.get("menuLabels"))[1]);
        Phone.press(-5);
        assertEquals(true, Phone.get("vibrationOn"));
        assertEquals(1, savedVibration());
        assertEquals("Vibration: On", ((Object[]) Phone.get("menuLabels"))[1]);
        // Key -7 leaves the options. Waiting for command 2 leaves the phone on the main menu for
        // the other tests.
        Phone.press(-7);
        Phone.reach(2);
    }
}
