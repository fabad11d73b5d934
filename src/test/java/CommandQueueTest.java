/*
 * Checks the eight-slot circular command queue of the game canvas: with the current command at the
 * head, six more enqueues make seven queued, the next is refused, and the head moves one slot only
 * after hasPendingCommands is called and frames run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CommandQueueTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
    }

    @Test
    public void commandsQueueUpToSevenAndSwitchOneAFrameOnRequest() throws Exception {
        int head = Phone.getInt("currentMenu");
        // Indices wrap with & 7, so a head of 7 gives a tail of 0.
        assertEquals("only the current command is queued", head + 1 & 7, Phone.getInt("queueTail"));
        for (int i = 1; i < 7; i++) {
            assertTrue(i + " pending", (Boolean) Phone.call("GameCanvas", "enqueueCommand", 52));
        }
        assertFalse("a full queue drops the command", (Boolean) Phone.call("GameCanvas", "enqueueCommand", 63));
        // The sixth enqueue lands at head + 6, which mod 8 is head - 2; a head of 3 puts it in
        // slot 1.
        assertEquals(52, Phone.at("commandQueue", head - 2 & 7));
        Phone.frames(2);
        assertEquals("nothing switches before the request", head, Phone.getInt("currentMenu"));

        assertTrue((Boolean) Phone.call("GameCanvas", "hasPendingCommands"));
        Phone.frames(2);
        assertEquals("one switch per request", head + 1 & 7, Phone.getInt("currentMenu"));
        assertEquals("category 0 ran on the new command", 52, Phone.getInt("pendingCommand"));
    }
}
