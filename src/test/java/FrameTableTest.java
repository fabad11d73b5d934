/*
 * Writes a sprite with one module, two frames, one animation and two palettes into a byte array.
 * It loads that into a new FrameTable, then checks how an animation channel steps and loops, and
 * how a frame is drawn in the chosen palette. Every call goes through invoke, matched by name and
 * argument count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrameTableTest {
    private static Object sprite;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // One 4x3 module filled with colour 1; frame 0 is empty, frame 1 shows the module at (2, 1);
        // animation 0 shows frame 0 for 2 ticks, then frame 1 for 1 tick. Two palettes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeShort(1);
        out.writeShort(4);
        out.writeShort(3);
        out.writeByte(1);
        out.writeByte(1);
        out.writeShort(2);
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(1);
        out.writeShort(0);
        out.writeShort(2);
        out.writeShort(1);
        out.writeByte(0);
        out.writeShort(2);
        out.writeShort(1);
        out.writeShort(4);
        out.writeShort(3);
        out.writeShort(1);
        out.writeByte(2);
        out.writeShort(0);
        out.writeByte(2);
        out.writeShort(1);
        out.writeByte(1);
        // Each palette is the short 2 followed by two ARGB ints, entry 0 then entry 1. The
        // module's colour 1 is therefore red in palette 0 and green in palette 1.
        for (int colour : new int[] {0xFFFF0000, 0xFF00FF00}) {
            out.writeShort(2);
            out.writeInt(0);
            out.writeInt(colour);
        }
        sprite = Phone.type("FrameTable").getConstructor().newInstance();
        invoke("load", bytes.toByteArray(), 0);
    }

    private static Object invoke(String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : sprite.getClass().getMethods()) {
            // The first public method with this name and arity wins, so same-arity overloads are
            // not told apart. Method.invoke unboxes the boxed arguments.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(sprite, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void aChannelPlaysTheStepsForTheirDurationsAndLoops() throws Exception {
        int ch = 300;
        invoke("setAnimation", ch, 0, true);
        int[] frames = new int[6];
        boolean[] done = new boolean[6];
        // Each tick records the frame and the done flag before advancing. Ticks 0 and 1 show frame
        // 0 and tick 2 shows frame 1. Tick 3 wraps to frame 0 and is the first to report done.
        for (int i = 0; i < 6; i++) {
            frames[i] = (Integer) invoke("currentFrame", ch);
            done[i] = (Boolean) invoke("isAnimationDone", ch);
            invoke("advance", ch, false);
        }
        assertEquals("0 0 1 0 0 1", join(frames));
        assertFalse(done[2]);
        assertTrue("done for the tick after the wrap", done[3]);
        // With the pause flag set, the channel stays at frame 0, where the six ticks left it.
        invoke("advance", ch, true);
        assertEquals("the game's pause holds the channel", 0, invoke("currentFrame", ch));

        // Without looping, five ticks run past the last step, and the channel stays on frame 1 and
        // reports done.
        invoke("setAnimation", ch, 0, false);
        for (int i = 0; i < 5; i++) {
            invoke("advance", ch, false);
        }
        assertEquals(1, invoke("currentFrame", ch));
        assertTrue((Boolean) invoke("isAnimationDone", ch));
    }

    @Test
    public void aFrameDrawsItsModuleInThePaletteColour() throws Exception {
        sprite.getClass().getField("palette").setInt(sprite, 1);
        invoke("buildCachedImages", 1, 0, -1, -1);
        Image image = Image.createImage(10, 10);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 10, 10);
        // Drawn at (3, 3), the module's offset (2, 1) and size 4x3 cover x 5..8 and y 4..6. So (5,
        // 4) and (8, 6) are green, while (4, 4) and (5, 7) keep the black fill. The index is y *
        // 10 + x, and the mask drops alpha.
        invoke("drawFrame", g, 1, 3, 3, 0, 0, 0);
        int[] rgb = new int[100];
        image.getRGB(rgb, 0, 10, 0, 0, 10, 10);
        assertEquals(0x00FF00, rgb[4 * 10 + 5] & 0xFFFFFF);
        assertEquals(0x00FF00, rgb[6 * 10 + 8] & 0xFFFFFF);
        assertEquals(0, rgb[4 * 10 + 4] & 0xFFFFFF);
        assertEquals(0, rgb[7 * 10 + 5] & 0xFFFFFF);
    }

    private static String join(int[] values) {
        StringBuilder s = new StringBuilder();
        for (int v : values) {
            s.append(s.length() == 0 ? "" : " ").append(v);
        }
        return s.toString();
    }
}
