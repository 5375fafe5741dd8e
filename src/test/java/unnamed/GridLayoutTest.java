/*
 * Checks the measured sizes and laid-out child bounds of small grids against sums worked out by
 * hand.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** GridLayout: content-sized tracks, gaps and margins, growing and shrinking, spans, alignment. */
public class GridLayoutTest {
    /**
     * Flags ORed onto a track's size.
     */
    private static final int CONTENT = Integer.MIN_VALUE, GROW = 0x20000000, SHRINK = 0x40000000;

    private static LayoutContainer grid(int[] columns, int[] rows, int gap) {
        LayoutContainer grid = new LayoutContainer(null, 0);
        grid.layout = new GridLayout(columns, rows, gap, gap);
        return grid;
    }

    private static Component child(Container parent, GridCell cell, int width, int height) {
        Component child = new Component(parent, 0);
        child.setCell(cell);
        child.setPreferredSize(new Size(width, height));
        return child;
    }

    private static String bounds(Component c) {
        return c.getX() + "," + c.getY() + " " + c.getWidth() + "x" + c.getHeight();
    }

    @Test
    public void measureSumsContentTracksGapsAndMarginsButNotSpans() {
        LayoutContainer grid = grid(new int[] { CONTENT, CONTENT }, new int[] { CONTENT, CONTENT | 6 }, 4);
        // The width and height sums read these Insets as left, right, top, bottom.
        grid.setMargins(new Insets(2, 2, 3, 1));
        child(grid, new GridCell(0, 0, 1, 1), 30, 10);
        child(grid, new GridCell(1, 0, 1, 1), 50, 20).setMinimumSize(new Size(40, 22));
        child(grid, new GridCell(0, 1, 2, 1), 200, 5);
        Size size = new Size();
        grid.fitInto(size);
        assertEquals(2 + 30 + 4 + 50 + 2, size.width);
        // Row 0 takes the 22 minimum over the 20 preferred; row 1 holds only the span, so it keeps
        // its own 6, and the 200-wide span widens no column.
        assertEquals(3 + 22 + 4 + 6 + 1, size.height);
    }

    @Test
    public void leftoverGrowsAndOverflowShrinksTheFlaggedTracksFirstTakingTheRemainder() {
        LayoutContainer grid = grid(new int[] { GROW, 5, GROW, GROW }, new int[] { SHRINK | 20, 10, SHRINK | 20 }, 0);
        Component[] cells = new Component[4];
        for (int i = 0; i < 4; i++) {
            cells[i] = child(grid, new GridCell(i, i < 3 ? i : 0, 1, 1), 0, 0);
        }
        // Columns: 10 spare px give each GROW track 3 and the remainder 1 to the first, so
        // 4,5,3,3. Rows total 50, 7 over 43, taken 4 and 3 from the SHRINK rows, so 16,10,17.
        grid.setBounds(0, 0, 15, 43);
        grid.layout(new Size());
        assertEquals("0,0 4x16", bounds(cells[0]));
        assertEquals("4,16 5x10", bounds(cells[1]));
        assertEquals("9,26 3x17", bounds(cells[2]));
    }

    @Test
    public void spansCoverGapsAndAlignedChildrenShrinkToTheirSize() {
        LayoutContainer grid = grid(new int[] { 30, 50 }, new int[] { 40, 9 }, 4);
        grid.setMargins(new Insets(1, 0, 2, 0));
        Component span = child(grid, new GridCell(0, 1, 2, 1), 10, 5);
        Component centred = child(grid, new GridCell(1, 0, 1, 1, 2, 3), 11, 12);
        Component start = child(grid, new GridCell(0, 0, 1, 2, 1, 0), 10, 90);
        // 30+4+50 and 40+4+9 exactly fill the 84 by 53 inside the margins.
        grid.setBounds(0, 0, 85, 55);
        grid.layout(new Size());
        assertEquals("1,46 84x9", bounds(span));
        // Alignment 2 centres across the column, 35+(50-11)/2=54; 3 ends in the row, 2+40-12=30.
        assertEquals("54,30 11x12", bounds(centred));
        // Alignment 1 keeps the 10 px width; 0 fills both rows, clamping 90 to 53.
        assertEquals("1,2 10x53", bounds(start));
    }
}
