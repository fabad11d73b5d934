import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void theMidletStartsAndItsFrameLoopDispatches() throws Exception {
        assertEquals(0, Phone.at("commandQueue", 0));
        assertEquals(1, Phone.at("commandQueue", 1));
        int before = Phone.getInt("frameCounter2");
        Phone.frames(3);
        assertTrue(Phone.getInt("frameCounter2") >= before + 3);
    }
}
