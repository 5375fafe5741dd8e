package unnamed;

/**
 * Grid cell of a component: column and row come first, then the spans. An alignment of 0 on both
 * axes fills the cell; 2 centres and 3 aligns to the end (see GridLayout).
 */
public final class GridCell {
    public int column;
    public int row;
    public int columnSpan;
    public int rowSpan;
    public int horizontalAlign;
    public int verticalAlign;

    public GridCell(int column, int row, int columnSpan, int rowSpan) {
        this(column, row, columnSpan, rowSpan, 0, 0);
    }

    public GridCell(int column, int row, int columnSpan, int rowSpan, int horizontalAlign, int verticalAlign) {
        this.column = column;
        this.row = row;
        this.columnSpan = columnSpan;
        this.rowSpan = rowSpan;
        this.horizontalAlign = horizontalAlign;
        this.verticalAlign = verticalAlign;
    }
}
