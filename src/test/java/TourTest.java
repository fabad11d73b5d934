/*
 * Plays the tour through its menus in a fixed name order, since each test starts where the
 * previous one left the phone. The sequence is a new tour, then continuing it after a restart,
 * then an event that opens a level-mode game, then the whole tour to its result. Events are ended
 * with the code key '*' while codeEntry is set, and energy is set by hand where a level must be
 * cleared. The tests expect tourLevelStates to hold 0 for the first open level, 1 for cleared, -2
 * for locked and -1 once unlocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TourTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
    }

    /**
     * Reads one byte of the live tourLevelStates array.
     */
    private static int tourLevelStates(int i) throws Exception {
        return Array.getByte(Phone.get("tourLevelStates"), i);
    }

    // Plays the tour's events with the code key until the map comes back; energy is set before the
    // last event of the tour level so that the level is cleared.
    private static void winEvents(int energy) throws Exception {
        // Loops between the hub (command 51) and the map (command 73). Reaching the map means the
        // tour level is over, so the method returns.
        Phone.set("codeEntry", true);
        while (true) {
            Phone.waitFor("an event or the map", () -> Phone.command() == 51 || Phone.command() == 73);
            if (Phone.command() == 73) {
                return;
            }
            // An intro panel (screen 4) means an event is waiting. If the command leaves 51 first,
            // the loop starts over.
            Phone.waitFor("the intro", () -> Phone.getInt("currentScreen") == 4 || Phone.command() != 51);
            if (Phone.command() != 51) {
                continue;
            }
            int cmd = Phone.getInt("levelSelection");
            LevelModeTest.throughTheIntro(cmd);
            // The event whose levelTimer equals the levelSpeeds entry for the current combo is
            // treated as the level's last event, so energy is set only then.
            if (Phone.getInt("levelTimer") == Phone.at("levelSpeeds", Phone.getInt("combo"))) {
                Phone.set("energy", energy);
            }
            // With codeEntry on, '*' ends the event, and reach(51) waits for the hub again.
            Phone.press('*');
            Phone.reach(51);
        }
    }

    @Test
    public void a_aNewTourClearsItsFirstLevelAndOpensTheNext() throws Exception {
        // Fire leads through commands 83 and 84, where the cursor shows whether a tour was played,
        // then 50 and 59. Down and fire there pick the second entry and open the map (command 73).
        Phone.press(-5);
        Phone.reach(83);
        Phone.press(-5);
        Phone.reach(84);
        assertEquals("New comes first while no tour was played", 1, Phone.getInt("menuCursor"));
        Phone.press(-5);
        Phone.reach(50);
        Phone.press(-5);
        Phone.reach(59);
        Phone.press(-2);
        Phone.press(-5);
        Phone.reach(73);
        // That second entry gives difficulty 1, and only the first tour level is open.
        assertEquals(1, Phone.getInt("difficulty"));
        assertEquals(0, tourLevelStates(0));
        for (int i = 1; i < 6; i++) {
            assertEquals("tour level " + (i + 1) + " is locked", -2, tourLevelStates(i));
        }
        Phone.press(-5);
        Phone.reach(51);
        assertEquals("the first event of tour level 1", 10, Phone.getInt("levelSelection"));
        // With 200000 energy, tour level 1 is cleared. The map then unlocks level 2 and moves
        // cameraY to it.
        winEvents(200000);
        assertEquals("cleared", 1, tourLevelStates(0));
        Phone.waitFor("the unlock animation", () -> tourLevelStates(1) == -1);
        assertEquals("the map moves to the new level", 1, Phone.getInt("cameraY"));
        RecordStore store = RecordStore.openRecordStore("FT_GL", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        // Bytes 11 and 12 of the saved record mirror tourLevelStates 0 and 1, so the unlock is
        // already written to the store.
        assertEquals(1, saved[11]);
        assertEquals(-1, saved[12]);
    }

    @Test
    public void b_continuingAfterARestartShowsTheSavedMap() throws Exception {
        // The restart reloads everything from FT_GL. Continue is now the first entry, and it leads
        // straight to the saved map.
        Phone.restart();
        Phone.toMainMenu();
        Phone.press(-5);
        Phone.reach(83);
        Phone.press(-5);
        Phone.reach(84);
        assertEquals("Continue comes first", 0, Phone.getInt("menuCursor"));
        Phone.press(-5);
        Phone.reach(50);
        Phone.press(-5);
        Phone.reach(73);
        assertEquals(1, tourLevelStates(0));
        assertEquals(-1, tourLevelStates(1));
        assertEquals(0, Phone.at("menuItemTypes", 1));
        assertEquals(2, Phone.at("menuItemTypes", 2));
    }

    @Test
    public void c_anEventUnlocksItsGameForTheLevelMode() throws Exception {
        Phone.press(-2);
        Phone.press(-5);
        Phone.reach(51);
        // Down and fire on the map choose tour level 2, which shows as combo 1.
        assertEquals(1, Phone.getInt("combo"));
        Phone.set("codeEntry", true);
        // the duel, the last event of tour level 2, opens game 7 for the level mode
        while (Phone.getInt("levelSelection") != 12) {
            // Each event before 12 is ended with '*' until the duel's intro comes up.
            LevelModeTest.throughTheIntro(Phone.getInt("levelSelection"));
            Phone.press('*');
            Phone.reach(51);
            Phone.waitFor("the next intro", () -> Phone.command() == 51 && Phone.getInt("currentScreen") == 4);
        }
        LevelModeTest.throughTheIntro(12);
        Phone.press('*');
        Phone.reach(51);
        // Ending event 12 shows a message on screen 13. Game 7's achievement byte reads -3 while
        // the message shows and -1 after fire, and an achievement is then pending.
        Phone.waitFor("the message", () -> Phone.getInt("currentScreen") == 13);
        assertEquals(-3, Array.getByte(Phone.get("achievements"), 7));
        Phone.press(-5);
        assertEquals(-1, Array.getByte(Phone.get("achievements"), 7));
        assertTrue((Boolean) Phone.call("GameCanvas", "anyAchievementPending"));
    }

    @Test
    public void d_theWholeTourEndsOnTheResultAndRecordsTheBestScore() throws Exception {
        Phone.waitFor("the map", () -> Phone.command() == 73);
        // Marks tour levels 1 to 5 cleared with 400000 each and opens level 6. recomputeTotal
        // brings the total up to date. With 600000 from the last level, the tour ends at
        // 2,600,000.
        for (int i = 0; i < 5; i++) {
            Array.setByte(Phone.get("tourLevelStates"), i, (byte) 1);
            Array.setInt(Phone.get("tourLevelScores"), i, 400000);
        }
        Array.setByte(Phone.get("tourLevelStates"), 5, (byte) -1);
        Phone.call("GameCanvas", "recomputeTotal");
        for (int i = 0; i < 5; i++) {
            // Five downs move the map camera to level 6, so cameraY reads 5.
            Phone.press(-2);
        }
        assertEquals(5, Phone.getInt("cameraY"));
        Phone.press(-5);
        Phone.set("codeEntry", true);
        while (Phone.command() != 63) {
            Phone.waitFor("an event or the result", () -> Phone.command() == 63
                    || Phone.command() == 51 && Phone.getInt("currentScreen") == 4);
            if (Phone.command() == 51) {
                int cmd = Phone.getInt("levelSelection");
                LevelModeTest.throughTheIntro(cmd);
                // Only event 12 gets energy set, so the last level adds 600000 to the 2,000,000
                // from the five levels above.
                if (cmd == 12) {
                    Phone.set("energy", 600000);
                }
                Phone.press('*');
                Phone.reach(51);
            }
        }
        // leftSoftKey at 0 is taken as the sign that the rank is shown, so animFrame can then be
        // read as the rank.
        Phone.waitFor("the rank", () -> Phone.getInt("leftSoftKey") == 0);
        assertEquals("2,600,000 reaches rank 2", 2, Phone.getInt("animFrame"));
        Phone.press(-5);
        Phone.reach(53);
        // The result becomes the score of the active slot, at index activeSlot * 2 + 1 of
        // bestScores.
        assertEquals(2600000, Phone.at("bestScores", Phone.getInt("activeSlot") * 2 + 1));
        Phone.press(-5);
        Phone.reach(52);
    }
}
