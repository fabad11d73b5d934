import javax.microedition.lcdui.Graphics;

/** A Graphics that keeps the characters drawn on it, line by line as the draws come. */
public final class TextRecorder extends Graphics {
    private final StringBuilder text = new StringBuilder();
    private int lastY = Integer.MIN_VALUE;

    @Override
    public void drawChar(char character, int x, int y, int anchor) {
        if (y != lastY && text.length() > 0) {
            text.append('\n');
        }
        lastY = y;
        text.append(character);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
