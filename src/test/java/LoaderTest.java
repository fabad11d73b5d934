/*
 * Checks which sprite records are loaded in the menu stage (1) and in a level stage (2). It reads
 * each record's flags from hitTimes and the sprites by group, going from the main menu into a
 * level and back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoaderTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
    }

    // Every record is loaded exactly when the stage wants it; of the character groups 24..29 a
    // level stage wants only the player's.
    private static void assertLoadedForStage(int stage) throws Exception {
        // Each record of type 0 opens a new group, so starting at -1 makes the first record group
        // 0.
        int group = -1;
        int records = Phone.getInt("recordCount");
        for (int r = 0; r < records; r++) {
            int type = Phone.at("hitTimes", r * 4) & 0xFF;
            if (type == 0) {
                group++;
            }
            // The second of a record's four ints has one bit per stage that wants it. For stage 2
            // the bit tested is 4.
            boolean wanted = (Phone.at("hitTimes", r * 4 + 1) & 1 << stage) != 0;
            if ((type == 0 || type == 1) && group >= 24 && group <= 29 && stage >= 2) {
                // With activeSlot 2, only group 26 stays wanted among 24..29. That is why
                // sprite(26) is loaded and sprite(24) freed.
                wanted &= group - 24 == Phone.getInt("activeSlot");
            }
            // Bit 0x100 of the first int marks the record as loaded.
            boolean loaded = (Phone.at("hitTimes", r * 4) & 0x100) != 0;
            if (group == 73 && stage == 1) {
                continue; // the splash loads the menus while it shows the logo, which stays until the next load
            }
            assertEquals("record " + r + " (group " + group + ") in stage " + stage, wanted, loaded);
        }
    }

    private static Object sprite(int group) throws Exception {
        return Array.get(Phone.get("sprites"), group);
    }

    @Test
    public void aLevelLoadsItsStageAndFreesTheMenusAndBack() throws Exception {
        assertLoadedForStage(1);
        assertNotNull(sprite(6));
        assertNull(sprite(20));

        Phone.set("activeSlot", 2);
        Phone.call("GameCanvas", "startLevel", 5, (byte) 0);
        Phone.reach(51);
        assertLoadedForStage(2);
        assertNull("menu art is freed", sprite(6));
        assertNull("other characters are freed", sprite(24));
        assertNotNull(sprite(26));
        assertNotNull(sprite(20));
        assertNotNull("the fonts stay", sprite(1));
        assertNotNull("the cos table stays", Array.get(Phone.get("levelData"), 0));

        // back to the menus, as the pause menu's Main menu does
        Phone.set("stage", 1);
        Phone.set("levelLoading", false);
        Phone.set("currentLevel", Phone.getInt("levelIndex"));
        // Commands 0 and 2 are queued in this order before the queue is polled, and reach(2) then
        // waits for the main menu.
        Phone.call("GameCanvas", "enqueueCommand", 0);
        Phone.call("GameCanvas", "enqueueCommand", 2);
        Phone.call("GameCanvas", "hasPendingCommands");
        Phone.reach(2);
        assertLoadedForStage(1);
        assertNull(sprite(20));
        assertNotNull(sprite(6));
    }
}
