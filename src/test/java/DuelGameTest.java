import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The duel (command 12), played from level mode; the tests run in name order, each going on
// from where the one before left the program.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DuelGameTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        LevelModeTest.openLevelMode();
    }

    static int state(int i) throws Exception {
        return Phone.at("state", i);
    }

    static void setState(int i, int value) throws Exception {
        Array.setInt(Phone.get("state"), i, value);
    }

    // Into a duel being played: through the menus (level 1), the intro of the next level or the
    // retry question, or the duel already on.
    static void duel() throws Exception {
        if (Phone.command() == 2) {
            LevelModeTest.chooseLevel(1, 7);
        }
        if (Phone.command() != 12) {
            LevelModeTest.throughTheIntro(12);
        }
        Phone.waitFor("the duel", () -> Phone.getInt("currentScreen") == 9);
        assertEquals(1, Phone.getInt("worldType"));
    }

    // An opponent that neither strikes nor moves unless told, both fighters idle.
    static void calmOpponent() throws Exception {
        for (int i = 33; i <= 38; i++) {
            setState(i, 0);
        }
        setState(61, 0);
        setState(63, -1000000);
        Phone.waitFor("both fighters idle", () -> state(2) == 1 && state(3) == 1);
    }

    @Test
    public void aStrikeThatLandsTakesHitPoints() throws Exception {
        duel();
        calmOpponent();
        int hp = state(7);
        Phone.press('5');
        Phone.waitFor("the strike", () -> state(7) < hp);
        assertEquals("the flash of the loss", hp - state(7), state(54));
    }

    @Test
    public void bABlockStopsTheStrike() throws Exception {
        duel();
        calmOpponent();
        // the opponent guards (move 2) against every normal strike
        setState(38, 100);
        setState(60, 100);
        int hp = state(7);
        Phone.press('5');
        Phone.waitFor("the opponent's guard taking the strike", () -> state(3) == 2
                && ((Integer) Phone.call("GameCanvas", "getCursorOffset", 1)) == 19);
        Phone.waitFor("the player back to idle", () -> state(2) == 1);
        assertEquals(hp, state(7));
    }

    @Test
    public void bAFighterReelingFromTheSpecialTakesHalfDamage() throws Exception {
        duel();
        calmOpponent();
        int flags = FootballGameTest.holdLoop();
        // the opponent's strike on the player, then the player's on the opponent, at full stamina:
        // 8 * 92 / 100 = 7, halved
        setState(2, 2048);
        setState(3, 8);
        setState(46, 100);
        setState(6, 100);
        Phone.call("GameCanvas", "fire");
        int player = state(6);
        setState(2, 8);
        setState(3, 2048);
        setState(45, 100);
        setState(67, 0);
        setState(7, 100);
        Phone.call("GameCanvas", "endTurn");
        int opponent = state(7);
        Phone.set("runFlags", flags);
        assertEquals(97, player);
        assertEquals(97, opponent);
    }

    @Test
    public void cTheOpponentDownWins() throws Exception {
        duel();
        calmOpponent();
        int level = Phone.getInt("levelIndex");
        setState(7, 5);
        Phone.press('5');
        Phone.waitFor("the banner", () -> Phone.getInt("currentScreen") == 10);
        assertTrue((Boolean) Phone.get("ballKicked"));
        Phone.reach(51);
        Phone.waitFor("the next level's intro", () -> Phone.getInt("currentScreen") == 4);
        assertEquals(level + 1, Phone.getInt("levelIndex"));
    }

    @Test
    public void dThePlayerDownLoses() throws Exception {
        duel();
        calmOpponent();
        setState(6, 5);
        // the opponent strikes at once with a normal strike
        setState(39, 100);
        setState(33, 100);
        setState(63, 0);
        Phone.waitFor("the banner", () -> Phone.getInt("currentScreen") == 10);
        assertFalse((Boolean) Phone.get("ballKicked"));
        assertTrue(state(6) <= 0);
        Phone.reach(51);
        Phone.waitFor("the retry question", () -> Phone.getInt("currentScreen") == 16);
    }
}
