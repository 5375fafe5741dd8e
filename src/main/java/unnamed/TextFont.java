package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A proportional lcdui font with its baseline and descent.
 */
public final class TextFont {

    public final Font font;
    public final int baseline;
    public final int descent;

    private TextFont(Font font) {
        this.font = font;
        this.baseline = font.getBaselinePosition();
        this.descent = font.getHeight() - this.baseline;
    }

    /**
     * style holds lcdui style bits (0..7) and size bits (8, 16): 9 is small bold.
     */
    public static TextFont create(int style) {
        return new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, style & 7, style & 24));
    }

    public final int textWidth(String text) {
        return this.font.stringWidth(text);
    }
}
