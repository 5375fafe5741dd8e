/*
 * Lays text out with TextBlock at given widths and checks the height and widest line it reports.
 * Each line is font.baseline + font.descent high, so totalHeight is that height times the line
 * count.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** TextBlock wrapping at spaces and newlines, with the sizes it reports. */
public class TextBlockTest {
    private static TextFont font;
    private static int line;

    @BeforeClass
    public static void runtime() throws Exception {
        Fixtures.runtime();
        font = TextFont.create(9);
        line = font.baseline + font.descent;
    }

    private static TextBlock layout(String text, int width) {
        TextBlock block = new TextBlock();
        block.layout(font, text, width, 0);
        return block;
    }

    @Test
    public void wrapsAtTheLastSpaceThatFits() {
        String text = "ab ab ab ab";
        // Exactly the width of two words, so the four words make two lines. One pixel less leaves
        // one word per line, and an unlimited width gives one line.
        int two = font.textWidth("ab ab");
        TextBlock block = layout(text, two);
        assertEquals(2 * line, block.totalHeight);
        assertEquals(two, block.maxLineWidth);
        block.layout(font, text, two - 1, 0);
        assertEquals(4 * line, block.totalHeight);
        assertEquals(font.textWidth("ab"), block.maxLineWidth);
        block.layout(font, text, Integer.MAX_VALUE, 0);
        assertEquals(line, block.totalHeight);
        assertEquals(font.textWidth(text), block.maxLineWidth);
    }

    @Test
    public void longWordsStayWholeAndNewlinesBreak() {
        // No space fits within 10 pixels, so the long word takes a whole line and sets the widest
        // width.
        TextBlock block = layout("abcdefghijkl ab", 10);
        assertEquals(2 * line, block.totalHeight);
        assertEquals(font.textWidth("abcdefghijkl"), block.maxLineWidth);
        block = layout("ab ab\nabcd ab", font.textWidth("abcd ab"));
        assertEquals(2 * line, block.totalHeight);
        // The empty line between the two newlines still counts.
        block = layout("ab\n\nab", 1000);
        assertEquals(3 * line, block.totalHeight);
        assertEquals(0, layout(null, 10).totalHeight);
    }
}
