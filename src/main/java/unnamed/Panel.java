package unnamed;

/**
 * Shows one sprite frame, anchored top-left, or else a wrapped text in textColor. The sprite wins
 * when both are set.
 */
public class Panel extends Component {
    public TextFont font = null;
    public int textColor = 0;
    public String text = null;
    private SpriteSheet sheet = null;
    private int frame = 0;
    private final TextBlock textBlock = new TextBlock();

    public Panel(Container parent, int flags) {
        super(parent, flags);
    }

    public final void setSprite(SpriteSheet sheet, int frame) {
        this.sheet = sheet;
        this.frame = frame;
    }

    /**
     * A sprite gives its frame size. A text wraps at the width constraint and gives its height,
     * and its widest line when the width is unconstrained.
     */
    public final void measure(Size size) {
        if (this.sheet != null) {
            size.width = this.sheet.widths[this.frame];
            size.height = this.sheet.heights[this.frame];
        } else {
            this.textBlock.layout(this.font, this.text, size.width > 0 ? size.width : Integer.MAX_VALUE, 0);
            if (size.width <= 0) {
                size.width = this.textBlock.maxLineWidth;
            }
            size.height = this.textBlock.totalHeight;
        }
    }

    /**
     * The text wraps at the current width. The block caches by reference, so this is cheap on
     * every frame. Without a sprite or a font nothing is drawn.
     */
    public final void paint(Painter painter, int x, int y) {
        if (this.sheet != null) {
            this.sheet.drawTile(painter, x, y, this.frame, 36);
        } else if (this.font != null) {
            this.textBlock.layout(this.font, this.text, this.width, 0);
            painter.setColor(this.textColor);
            this.textBlock.paint(painter, x, y);
        }
    }
}
