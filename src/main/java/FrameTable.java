import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite group: modules, frames, animations and palettes, or a font (groups 1, 2 and 3).
 *
 * Data read by load(data, offset), big-endian (DataInputStream):
 *   head record (type 0 in /CONFIG):
 *     u8  kind                          0 = sprite, 1 = font
 *     u16 moduleCount, per module:
 *         u16 w, u16 h, u8 encoding     0: w*h u8 palette indices follow, row by row
 *                                       1: one u8 palette index fills the module
 *     u16 frameCount, per frame:
 *         u8 partCount, per part: u16 module, s16 dx, s16 dy, u8 flags (bit 0 = mirrored)
 *         s16 boxX, s16 boxY, s16 boxW, s16 boxH   collision box, relative to the draw point
 *     u16 animCount, per animation:
 *         u8 stepCount, per step: u16 frame, u8 duration (ticks)
 *     kind 1 only: u8 size, u8 style (Font.SIZE_*, Font.STYLE_*), s16 lineHeight (0 = the
 *         font's height), s16 lineSpacing
 *     palette 0: u16 colourCount, colourCount * u32 ARGB (alpha 0 = transparent)
 *   each further record of the group (type 1): one more palette, same layout as palette 0.
 * The loader hands over the group's records as one byte array, so palettes are read up to its
 * end and paletteCount is the number of records. A font draws with the system font in colour 0
 * of its palette; in text, ~d and ^d switch to palette d and | breaks a line.
 *
 * Animation state is kept per channel (0..399) in static tables shared by all sprites.
 * advance(ch, paused) moves a channel one tick unless paused (the game's animating flag, set
 * while the pause and retry menus are up). A channel is done when it is unset, its animation is
 * missing, or it has run past its last step (a looping one for the tick after each wrap).
 */
public final class FrameTable {

    public static final int[] currentFrames = new int[400];
    public static final int[] counters = currentFrames;
    private static final int[] channelAnims = new int[400];
    private static final int[] channelTicks = new int[400];
    private static final boolean[] channelLoops = new boolean[400];
    private static final boolean[] channelEnded = new boolean[400];

    public static int textWidth;
    public static int[] breaks = new int[150];
    public static int breakCount;

    public int paletteCount;
    public Image[][] cachedImages;
    public int palette;
    public int lineHeight;
    public short[] frameBoxes = new short[4];
    public short[] frameCoords = frameBoxes;
    public short[] boxes = frameBoxes;
    // Set by the game (sprite 35, font 2); drawing does not read them.
    public int speed;
    public int drawMode;

    private int[] moduleSizes = new int[0];
    private byte[][] modulePixels = new byte[0][];
    private int[][] frameParts = new int[0][];
    private int[][] animSteps = new int[0][];
    private int[][] palettes = new int[0][];
    private Font font = Font.getDefaultFont();
    private int lineSpacing;

    static {
        for (int i = 0; i < 400; i++) {
            channelAnims[i] = -1;
        }
    }

    public FrameTable() {
    }

    public void load(byte[] data, int offset) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
        int kind = in.readUnsignedByte();
        int n = in.readUnsignedShort();
        moduleSizes = new int[n * 2];
        modulePixels = new byte[n][];
        for (int i = 0; i < n; i++) {
            int w = in.readUnsignedShort();
            int h = in.readUnsignedShort();
            moduleSizes[i * 2] = w;
            moduleSizes[i * 2 + 1] = h;
            modulePixels[i] = new byte[in.readUnsignedByte() == 0 ? w * h : 1];
            in.readFully(modulePixels[i]);
        }
        n = in.readUnsignedShort();
        frameParts = new int[n][];
        frameBoxes = new short[n == 0 ? 4 : n * 4];
        frameCoords = frameBoxes;
        boxes = frameBoxes;
        for (int i = 0; i < n; i++) {
            int[] parts = new int[in.readUnsignedByte() * 4];
            for (int j = 0; j < parts.length; j += 4) {
                parts[j] = in.readUnsignedShort();
                parts[j + 1] = in.readShort();
                parts[j + 2] = in.readShort();
                parts[j + 3] = in.readUnsignedByte();
            }
            frameParts[i] = parts;
            for (int j = 0; j < 4; j++) {
                frameBoxes[i * 4 + j] = in.readShort();
            }
        }
        n = in.readUnsignedShort();
        animSteps = new int[n][];
        for (int i = 0; i < n; i++) {
            int[] steps = new int[in.readUnsignedByte() * 2];
            for (int j = 0; j < steps.length; j += 2) {
                steps[j] = in.readUnsignedShort();
                steps[j + 1] = in.readUnsignedByte();
            }
            animSteps[i] = steps;
        }
        if (kind == 1) {
            int size = in.readUnsignedByte();
            font = Font.getFont(Font.FACE_SYSTEM, in.readUnsignedByte(), size);
            lineHeight = in.readShort();
            if (lineHeight == 0) {
                lineHeight = font.getHeight();
            }
            lineSpacing = in.readShort();
        }
        int[][] read = new int[16][];
        n = 0;
        while (in.available() > 0) {
            int[] colours = new int[in.readUnsignedShort()];
            for (int j = 0; j < colours.length; j++) {
                colours[j] = in.readInt();
            }
            if (n == read.length) {
                int[][] grown = new int[n * 2][];
                System.arraycopy(read, 0, grown, 0, n);
                read = grown;
            }
            read[n++] = colours;
        }
        palettes = new int[n][];
        System.arraycopy(read, 0, palettes, 0, n);
        paletteCount = n;
        cachedImages = new Image[n][];
    }

    // Builds the images of modules firstModule..lastModule (-1: up to the last) in palette pal.
    public void buildCachedImages(int pal, int firstModule, int lastModule, int unused) {
        if (pal < 0 || pal >= paletteCount) {
            return;
        }
        int count = modulePixels.length;
        if (lastModule < 0 || lastModule >= count) {
            lastModule = count - 1;
        }
        Image[] images = cachedImages[pal];
        if (images == null) {
            images = new Image[count];
        }
        int[] colours = palettes[pal];
        for (int m = firstModule; m <= lastModule; m++) {
            int w = moduleSizes[m * 2];
            int h = moduleSizes[m * 2 + 1];
            if (w == 0 || h == 0) {
                continue;
            }
            byte[] pixels = modulePixels[m];
            int[] rgb = new int[w * h];
            for (int i = 0; i < rgb.length; i++) {
                int index = pixels[pixels.length == 1 ? 0 : i] & 0xFF;
                rgb[i] = index < colours.length ? colours[index] : 0;
            }
            images[m] = Image.createRGBImage(rgb, w, h, true);
        }
        cachedImages[pal] = images;
    }

    private void drawModule(Graphics g, int m, int x, int y, int flags) {
        if (m < 0 || m >= modulePixels.length || paletteCount == 0) {
            return;
        }
        int w = moduleSizes[m * 2];
        int h = moduleSizes[m * 2 + 1];
        if (w == 0 || h == 0) {
            return;
        }
        int pal = palette < 0 || palette >= paletteCount ? 0 : palette;
        Image image = cachedImages[pal] == null ? null : cachedImages[pal][m];
        if (image == null) {
            // Not built for this palette: a box in the colour of the module's first pixel.
            int index = modulePixels[m][0] & 0xFF;
            if (index < palettes[pal].length && (palettes[pal][index] >>> 24) != 0) {
                g.setColor(palettes[pal][index]);
                g.fillRect(x, y, w, h);
            }
        } else if ((flags & 1) != 0) {
            // transform 2 = Sprite.TRANS_MIRROR
            g.drawRegion(image, 0, 0, w, h, 2, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // flags bit 0 mirrors the frame about x; dx, dy move it.
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        if (frame < 0 || frame >= frameParts.length) {
            return;
        }
        int[] parts = frameParts[frame];
        for (int i = 0; i < parts.length; i += 4) {
            int m = parts[i];
            int px = parts[i + 1];
            if ((flags & 1) != 0 && m < modulePixels.length) {
                px = -px - moduleSizes[m * 2];
            }
            drawModule(g, m, x + dx + px, y + dy + parts[i + 2], (parts[i + 3] ^ flags) & 1);
        }
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        drawFrame(g, frame, x, y, flags, 0, 0);
    }

    public void drawPart(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, frame, x, y, flags, dx, dy);
    }

    public void paintModule(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, frame, x, y, flags, dx, dy);
    }

    // Frame id of step (wrapped) of animation anim, or -1.
    private int stepFrame(int anim, int step) {
        if (anim < 0 || anim >= animSteps.length || animSteps[anim].length == 0 || step < 0) {
            return -1;
        }
        return animSteps[anim][step % (animSteps[anim].length >> 1) * 2];
    }

    public void drawAnimationFrame(Graphics g, int anim, int step, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, stepFrame(anim, step), x, y, flags, dx, dy);
    }

    public void paintAnimFrame(Graphics g, int anim, int step, int x, int y, int flags, int dx, int dy) {
        drawAnimationFrame(g, anim, step, x, y, flags, dx, dy);
    }

    public void drawAnimation(Graphics g, int ch, int x, int y, int flags, int dx, int dy) {
        drawAnimationFrame(g, channelAnims[ch], currentFrames[ch], x, y, flags, dx, dy);
    }

    public void paintFrame(Graphics g, int ch, int x, int y, int flags, int dx, int dy) {
        drawAnimation(g, ch, x, y, flags, dx, dy);
    }

    public void draw(Graphics g, int ch, int x, int y, int flags, int dx, int dy) {
        drawAnimation(g, ch, x, y, flags, dx, dy);
    }

    public void setAnimation(int ch, int anim, boolean loop) {
        channelAnims[ch] = anim;
        currentFrames[ch] = 0;
        channelTicks[ch] = 0;
        channelLoops[ch] = loop;
        channelEnded[ch] = false;
    }

    public void play(int ch, int anim, boolean loop) {
        setAnimation(ch, anim, loop);
    }

    public void animate(int ch, int anim, boolean loop) {
        setAnimation(ch, anim, loop);
    }

    public void setSequence(int ch, int anim, boolean loop) {
        setAnimation(ch, anim, loop);
    }

    public void setFrame(int ch, int anim, boolean loop) {
        setAnimation(ch, anim, loop);
    }

    public int getAnimation(int ch) {
        return channelAnims[ch];
    }

    public int getSequence(int ch) {
        return getAnimation(ch);
    }

    public int frameAt(int ch) {
        return getAnimation(ch);
    }

    public int currentSequence(int ch) {
        return getAnimation(ch);
    }

    public int getFrame(int ch) {
        return getAnimation(ch);
    }

    // The frame shown on ch, 0 when there is none: an index into frameBoxes.
    public int currentFrame(int ch) {
        int frame = stepFrame(channelAnims[ch], currentFrames[ch]);
        return frame < 0 || frame >= frameParts.length ? 0 : frame;
    }

    public int collisionFrame(int ch) {
        return currentFrame(ch);
    }

    public boolean isAnimationDone(int ch) {
        return stepFrame(channelAnims[ch], 0) < 0 || channelEnded[ch];
    }

    public boolean isFinished(int ch) {
        return isAnimationDone(ch);
    }

    public boolean isSequenceDone(int ch) {
        return isAnimationDone(ch);
    }

    public void advance(int ch, boolean paused) {
        int anim = channelAnims[ch];
        if (paused || stepFrame(anim, 0) < 0 || (channelEnded[ch] && !channelLoops[ch])) {
            return;
        }
        int[] steps = animSteps[anim];
        int step = currentFrames[ch];
        if (step < 0 || step * 2 >= steps.length) {
            step = 0;
        }
        channelEnded[ch] = false;
        if (++channelTicks[ch] >= steps[step * 2 + 1]) {
            channelTicks[ch] = 0;
            if (++step * 2 >= steps.length) {
                channelEnded[ch] = true;
                step = channelLoops[ch] ? 0 : step - 1;
            }
        }
        currentFrames[ch] = step;
    }

    public void advanceAnimation(int ch, boolean paused) {
        advance(ch, paused);
    }

    public void updateAnimation(int ch, boolean paused) {
        advance(ch, paused);
    }

    public void updateFrame(int ch, boolean paused) {
        advance(ch, paused);
    }

    private int textColour(int pal) {
        if (paletteCount == 0) {
            return 0;
        }
        int[] colours = palettes[pal < 0 || pal >= paletteCount ? 0 : pal];
        return colours.length == 0 ? 0 : colours[0];
    }

    private static boolean isEscape(String s, int i, int end) {
        char c = s.charAt(i);
        return (c == '~' || c == '^') && i + 1 < end && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
    }

    private int charsWidth(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            if (isEscape(s, i, end)) {
                i++;
            } else {
                w += font.charWidth(s.charAt(i));
            }
        }
        return w;
    }

    // Draws s[start..end) from x, y (top left); g == null only follows the escapes. Returns the
    // palette in use at the end.
    private int drawChars(Graphics g, String s, int start, int end, int x, int y, int pal) {
        if (g != null) {
            g.setFont(font);
            g.setColor(textColour(pal));
        }
        for (int i = start; i < end; i++) {
            if (isEscape(s, i, end)) {
                pal = s.charAt(++i) - '0';
                if (g != null) {
                    g.setColor(textColour(pal));
                }
            } else {
                if (g != null) {
                    g.drawChar(s.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
                }
                x += font.charWidth(s.charAt(i));
            }
        }
        return pal;
    }

    public void measureText(String s) {
        textWidth = charsWidth(s, 0, s.length());
    }

    public void measureWidth(String s) {
        measureText(s);
    }

    public void prepareText(String s) {
        measureText(s);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        measureText(s);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= lineHeight;
        }
        drawChars(g, s, 0, s.length(), x, y, palette);
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor);
    }

    public int getSpacing(int unused) {
        return lineSpacing;
    }

    /**
     * Word-wraps s to width. rebreak fills breaks (the end of each line) and breakCount; without
     * it the breaks already there are used. Lines firstLine.. (lineCount of them; -1: all) are
     * drawn when g is not null. textWidth becomes the widest line. Returns the number of lines
     * for mode 3, else the height of all lines in pixels.
     */
    public int drawWrappedText(Graphics g, String s, int x, int y, int width, int firstLine, int lineCount, int anchor, int mode, boolean rebreak) {
        int length = s.length();
        if (rebreak) {
            breakCount = 0;
            int start = 0;
            while (breakCount < breaks.length) {
                int end = length;
                int w = 0;
                int space = -1;
                for (int i = start; i < length; i++) {
                    char c = s.charAt(i);
                    if (c == '|') {
                        end = i;
                        break;
                    }
                    if (isEscape(s, i, length)) {
                        i++;
                        continue;
                    }
                    if (c == ' ') {
                        space = i;
                    }
                    w += font.charWidth(c);
                    if (w > width && i > start) {
                        end = space > start ? space : i;
                        break;
                    }
                }
                breaks[breakCount++] = end;
                if (end >= length) {
                    break;
                }
                start = s.charAt(end) == ' ' || s.charAt(end) == '|' ? end + 1 : end;
            }
        }
        int step = lineHeight + lineSpacing;
        if (firstLine < 0) {
            firstLine = 0;
        }
        if (lineCount < 0 || firstLine + lineCount > breakCount) {
            lineCount = breakCount - firstLine;
        }
        if (lineCount < 0) {
            lineCount = 0;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineCount * step >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineCount * step;
        }
        textWidth = 0;
        int pal = palette;
        int start = 0;
        for (int i = 0; i < breakCount; i++) {
            int end = breaks[i] < length ? breaks[i] : length;
            int w = charsWidth(s, start, end);
            if (w > textWidth) {
                textWidth = w;
            }
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx -= w >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx -= w;
            }
            pal = drawChars(i >= firstLine && i < firstLine + lineCount ? g : null, s, start, end, lx, y + (i - firstLine) * step, pal);
            start = end < length && (s.charAt(end) == ' ' || s.charAt(end) == '|') ? end + 1 : end;
        }
        return mode == 3 ? breakCount : breakCount * step;
    }

    public int drawWrapped(Graphics g, String s, int x, int y, int width, int firstLine, int lineCount, int anchor, int mode, boolean rebreak) {
        return drawWrappedText(g, s, x, y, width, firstLine, lineCount, anchor, mode, rebreak);
    }

    public int drawTextBox(Graphics g, String s, int x, int y, int width, int firstLine, int lineCount, int anchor, int mode, boolean rebreak) {
        return drawWrappedText(g, s, x, y, width, firstLine, lineCount, anchor, mode, rebreak);
    }
}
