/*
 * Saves a changed difficulty and record score through saveToStore, restarts, and after command 1
 * checks that both come back. It then overwrites record 1 of FT_GL with 10 zero bytes, and later
 * deletes the store after a save. Both cases must load the defaults: difficulty 0 and 1000 for
 * record score 1. Each step depends on the store left by the one before.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
    }

    @Test
    public void savedProgressIsThereAfterARestartAndABadRecordGivesTheDefaults() throws Exception {
        Phone.set("difficulty", (byte) 2);
        java.lang.reflect.Array.setInt(Phone.get("recordScores"), 1, 4321);
        Phone.call("GameCanvas", "saveToStore");
        Phone.restart();
        Phone.reach(1);
        assertEquals(2, Phone.getInt("difficulty"));
        assertEquals(4321, Phone.at("recordScores", 1));

        RecordStore store = RecordStore.openRecordStore("FT_GL", true);
        // A 10-byte record is rejected as too short, so loading ignores it and keeps the defaults.
        store.setRecord(1, new byte[10], 0, 10);
        store.closeRecordStore();
        Phone.restart();
        Phone.reach(1);
        assertEquals("a short record gives the defaults", 0, Phone.getInt("difficulty"));
        assertEquals(1000, Phone.at("recordScores", 1));

        Phone.set("difficulty", (byte) 1);
        Phone.call("GameCanvas", "saveToStore");
        // Deleting the store right after a save checks that a missing store also falls back to the
        // defaults, not just a bad record.
        RecordStore.deleteRecordStore("FT_GL");
        Phone.restart();
        Phone.reach(1);
        assertEquals("a missing record gives the defaults", 0, Phone.getInt("difficulty"));
    }
}
