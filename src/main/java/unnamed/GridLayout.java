/*
 * Sizes the columns and rows of a fixed grid from packed spec words, then gives each child the
 * rectangle of its cell. Both measure and arrange run layoutAxes, which fills the shared size and
 * offset arrays; measure then adds them up with gaps and margins, while arrange only keeps the
 * child bounds it set. Columns are sized before rows because a content-sized row measures each of
 * its single-column children at that column's computed width. The Size passed in is used as
 * scratch for every child measurement, so its incoming contents are overwritten.
 */
package unnamed;

/**
 * Places children in cells of fixed columns and rows. Every child's cell must be set, with its
 * column, row and spans inside the spec arrays.
 */
public final class GridLayout extends Layout {

    /**
     * Spec words are held as passed in, one per column or row; their lengths fix columnCount and
     * rowCount.
     */
    private final int[] columnSpecs;
    private final int[] rowSpecs;
    private final int columnGap;
    private final int rowGap;
    private final int columnCount;
    private final int rowCount;
    /**
     * Offsets are measured from the leading margin, not from the container edge; the margin is
     * added only when a child is placed.
     */
    private final int[] columnOffsets;
    private final int[] rowOffsets;
    private final int[] columnSizes;
    private final int[] rowSizes;

    /**
     * The four work arrays are allocated once here and reused by every layout pass.
     */
    public GridLayout(int[] columnSpecs, int[] rowSpecs, int columnGap, int rowGap) {
        this.columnSpecs = columnSpecs;
        this.rowSpecs = rowSpecs;
        this.columnGap = columnGap;
        this.rowGap = rowGap;
        this.columnCount = columnSpecs.length;
        this.rowCount = rowSpecs.length;
        this.columnOffsets = new int[this.columnCount];
        this.rowOffsets = new int[this.rowCount];
        this.columnSizes = new int[this.columnCount];
        this.rowSizes = new int[this.rowCount];
    }

    /**
     * The incoming size is read as the available width and height, then replaced by the content
     * size: both margins plus every track plus one gap between each adjacent pair. For example,
     * columns of 40 and 60, a gap of 4 and margins of 2 and 2 give a width of 2+2+40+4+60 = 108.
     */
    public final void measure(Container container, Size size) {
        this.layoutAxes(container, size, size.width, size.height);
        Insets margins = container.getMargins();

        int totalWidth = margins.left + margins.right;
        for (int i = 0; i < this.columnCount; i++) {
            if (i > 0) {
                totalWidth += this.columnGap;
            }
            totalWidth += this.columnSizes[i];
        }

        int totalHeight = margins.top + margins.bottom;
        for (int i = 0; i < this.rowCount; i++) {
            if (i > 0) {
                totalHeight += this.rowGap;
            }
            totalHeight += this.rowSizes[i];
        }

        size.width = totalWidth;
        size.height = totalHeight;
    }

    public final void arrange(Container container, Size size) {
        // Lays out against the container's current width and height; size only serves as scratch
        // for measuring children.
        this.layoutAxes(container, size, container.getWidth(), container.getHeight());
    }

    // Spec words: low 16 bits are the base size, 0x20000000 marks a growing track,
    // 0x40000000 a shrinking one, and either of the top two bits sizes the track to its children.
    private void layoutAxes(Container container, Size size, int width, int height) {
        // Sizes below are built up with +=, so every track is zeroed first; without this, values
        // from the previous pass would be added on.
        for (int i = 0; i < this.columnCount; i++) {
            this.columnOffsets[i] = 0;
            this.columnSizes[i] = 0;
        }

        for (int i = 0; i < this.rowCount; i++) {
            this.rowOffsets[i] = 0;
            this.rowSizes[i] = 0;
        }

        Insets margins = container.getMargins();
        int marginWidth = margins.left;
        int marginHeight = margins.top;
        // Available space excludes both margins and the count-1 gaps between tracks. For example,
        // width 200, margins 5 and 5, three columns and gap 10 give 200-10-20 = 170; a negative
        // result is clamped to 0 below.
        int availableWidth = width - marginWidth - margins.right - (this.columnCount <= 1 ? 0 : (this.columnCount - 1) * this.columnGap);
        int availableHeight = height - marginHeight - margins.bottom - (this.rowCount <= 1 ? 0 : (this.rowCount - 1) * this.rowGap);
        availableWidth = Math.max(0, availableWidth);
        availableHeight = Math.max(0, availableHeight);

        // Each column starts at its base size. A content-sized column then grows to the widest
        // child that sits in it with a column span of 1; children spanning several columns are not
        // counted here.
        for (int i = 0; i < this.columnCount; i++) {
            int spec = this.columnSpecs[i];
            this.columnSizes[i] += spec & 0xffff;
            if ((spec & -1073741824) != 0) {
                int childCount = container.getChildCount();
                for (int c = 0; c < childCount; c++) {
                    Component child = container.getChild(c);
                    GridCell cell = child.getCell();
                    if (cell.column == i && cell.columnSpan == 1) {
                        // size is reset before each fitInto call, so nothing from the previous
                        // child leaks in; the width it holds afterwards is taken as the child's
                        // wanted width.
                        size.width = 0;
                        size.height = 0;
                        child.fitInto(size);
                        if (this.columnSizes[i] < size.width) {
                            this.columnSizes[i] = size.width;
                        }
                    }
                }
            }
        }

        // Space left after all base and content sizes is split evenly among growing columns, and
        // the division remainder goes entirely to the first growing column. For example, 23 pixels
        // over three growing columns gives share 7 and remainder 2, so the columns gain 9, 7 and
        // 7.
        int remaining = availableWidth;
        int flexibleCount = 0;
        for (int i = 0; i < this.columnCount; i++) {
            remaining -= this.columnSizes[i];
            if ((this.columnSpecs[i] & 536870912) != 0) {
                flexibleCount++;
            }
        }

        if (flexibleCount > 0 && remaining > 0) {
            int share = remaining / flexibleCount;
            int remainder = remaining - share * flexibleCount;
            for (int i = 0; i < this.columnCount; i++) {
                if ((this.columnSpecs[i] & 536870912) != 0) {
                    this.columnSizes[i] += share + remainder;
                    remainder = 0;
                }
            }
        }

        // Shrinking runs only when the given width is positive; with width 0 available space is
        // also 0, so growing adds nothing either and columns keep their base and content sizes.
        if (width > 0) {
            int totalSize = 0;
            int shrinkCount = 0;
            for (int i = 0; i < this.columnCount; i++) {
                totalSize += this.columnSizes[i];
                if ((this.columnSpecs[i] & 1073741824) != 0) {
                    shrinkCount++;
                }
            }

            // Overflow is taken from the shrinking columns in equal shares, and the remainder is
            // taken from the first one. For example, overflow 31 over two shrinking columns
            // removes 16 from the first and 15 from the second.
            int overflow = totalSize - availableWidth;
            if (shrinkCount > 0 && overflow > 0) {
                int share = overflow / shrinkCount;
                int remainder = overflow - share * shrinkCount;
                for (int i = 0; i < this.columnCount; i++) {
                    if ((this.columnSpecs[i] & 1073741824) != 0) {
                        this.columnSizes[i] -= share + remainder;
                        remainder = 0;
                    }
                }
            }
        }

        // Each column starts one size plus one gap after the previous one; sizes 40 and 60 with
        // gap 4 give offsets 0 and 44.
        int offset = 0;
        for (int i = 0; i < this.columnCount; i++) {
            this.columnOffsets[i] = offset;
            offset += this.columnSizes[i] + this.columnGap;
        }

        // Rows go through the same steps vertically. A content-sized row measures its single-row
        // children with the width of their column as input when they span one column, and with
        // width 0 otherwise.
        for (int i = 0; i < this.rowCount; i++) {
            int spec = this.rowSpecs[i];
            this.rowSizes[i] += spec & 65535;
            if ((spec & -1073741824) != 0) {
                int childCount = container.getChildCount();
                for (int c = 0; c < childCount; c++) {
                    Component child = container.getChild(c);
                    GridCell cell = child.getCell();
                    if (cell.row == i && cell.rowSpan == 1) {
                        size.width = 0;
                        if (cell.columnSpan == 1) {
                            size.width = this.columnSizes[cell.column];
                        }

                        size.height = 0;
                        child.fitInto(size);
                        if (this.rowSizes[i] < size.height) {
                            this.rowSizes[i] = size.height;
                        }
                    }
                }
            }
        }

        // Same growing rule as for columns, reusing remaining and flexibleCount against the
        // available height.
        remaining = availableHeight;
        flexibleCount = 0;
        for (int i = 0; i < this.rowCount; i++) {
            remaining -= this.rowSizes[i];
            if ((this.rowSpecs[i] & 536870912) != 0) {
                flexibleCount++;
            }
        }

        if (flexibleCount > 0 && remaining > 0) {
            int share = remaining / flexibleCount;
            int remainder = remaining - share * flexibleCount;
            for (int i = 0; i < this.rowCount; i++) {
                if ((this.rowSpecs[i] & 536870912) != 0) {
                    this.rowSizes[i] += share + remainder;
                    remainder = 0;
                }
            }
        }

        // Same shrinking rule as for columns, applied only when a positive height was given.
        if (height > 0) {
            int totalSize = 0;
            int shrinkCount = 0;
            for (int i = 0; i < this.rowCount; i++) {
                totalSize += this.rowSizes[i];
                if ((this.rowSpecs[i] & 1073741824) != 0) {
                    shrinkCount++;
                }
            }

            int overflow = totalSize - availableHeight;
            if (shrinkCount > 0 && overflow > 0) {
                int share = overflow / shrinkCount;
                int remainder = overflow - share * shrinkCount;
                for (int i = 0; i < this.rowCount; i++) {
                    if ((this.rowSpecs[i] & 1073741824) != 0) {
                        this.rowSizes[i] -= share + remainder;
                        remainder = 0;
                    }
                }
            }
        }

        offset = 0;
        for (int i = 0; i < this.rowCount; i++) {
            this.rowOffsets[i] = offset;
            offset += this.rowSizes[i] + this.rowGap;
        }

        // Each child gets the rectangle spanning its cells: the first track's offset plus the
        // leading margin, widened by each further spanned track and the gap before it. For
        // example, column 1 with span 2, offsets 0, 44, 108, sizes 40, 60, 30, gap 4 and left
        // margin 2 give x = 46 and width 60+4+30 = 94.
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            Component widget = container.getChild(i);
            GridCell cell = widget.getCell();

            int column = cell.column;
            int cellX = this.columnOffsets[column] + marginWidth;
            int cellWidth = this.columnSizes[column];
            int c = column;
            int columnEnd = column + cell.columnSpan;
            // The pre-increment skips the first column, whose size is already counted, so the loop
            // adds columns column+1 up to columnEnd-1.
            while (++c < columnEnd) {
                cellWidth += this.columnGap + this.columnSizes[c];
            }

            int row = cell.row;
            int cellY = this.rowOffsets[row] + marginHeight;
            int cellHeight = this.rowSizes[row];
            int r = row;
            int rowEnd = row + cell.rowSpan;
            while (++r < rowEnd) {
                cellHeight += this.rowGap + this.rowSizes[r];
            }

            // With both aligns 0 the child fills its whole cell. Otherwise it is measured with the
            // cell size as input. On each axis where the measured size is smaller, the child is
            // cut to that size and moved: 2 adds half the spare space, rounded down, and 3 adds
            // all of it; other nonzero values keep it at the cell start. For example, a cell 100
            // wide, a child 30 wide and align 2 move x by 35. A child measured larger than its
            // cell keeps the cell size.
            if (cell.horizontalAlign != 0 || cell.verticalAlign != 0) {
                size.width = cellWidth;
                size.height = cellHeight;
                widget.fitInto(size);

                int spare;
                if ((spare = cellWidth - size.width) > 0) {
                    cellWidth = size.width;
                    if (cell.horizontalAlign == 2) {
                        cellX += spare >> 1;
                    }

                    if (cell.horizontalAlign == 3) {
                        cellX += spare;
                    }
                }

                if ((spare = cellHeight - size.height) > 0) {
                    cellHeight = size.height;
                    if (cell.verticalAlign == 2) {
                        cellY += spare >> 1;
                    }

                    if (cell.verticalAlign == 3) {
                        cellY += spare;
                    }
                }
            }

            widget.setBounds(cellX, cellY, cellWidth, cellHeight);
        }
    }
}
