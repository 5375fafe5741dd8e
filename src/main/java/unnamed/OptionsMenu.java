package unnamed;

/**
 * A framed pop-up menu: a list of choices, the sound or volume settings, or a scrolling text. It
 * opens by growing, blinks the picked item, then shrinks away; isActive stays true until then.
 * Labels come from ms&lt;lang&gt;.p, falling back to the key itself.
 */
public final class OptionsMenu extends LayoutContainer implements ComponentListener, PaintListener {
    /** Menu states: closed, growing, open and waiting, blinking the pick, shrinking. */
    private static final int CLOSED = 0;
    private static final int OPENING = 1;
    private static final int OPEN = 2;
    private static final int PICKED = 3;
    private static final int CLOSING = 4;

    /** Menu kinds. */
    private static final int LIST = 0;
    private static final int SOUND = 1;
    private static final int VOLUME = 2;
    private static final int TEXT = 3;

    /** Full scale of the frame, as Level.drawScaledPanel takes it. */
    private static final int FULL_SCALE = 9830;
    private static final long BLINK_TIME = 26214L;
    private static final long BLINK_PERIOD = 13107L;

    private static final String[] SOUND_ITEMS = { "soundon", "soundoff" };

    /** One column that sizes to the widest item, grows and shrinks. */
    private static final int COLUMN = 0xe0000000;

    private final InputState input;
    private final Level level;
    private final Settings settings;
    public LocalizedStrings strings = new LocalizedStrings("ms", ".p");
    private final TextFont font = TextFont.create(9);
    private final int lineHeight;

    /** The pick: the very element of the array the menu was shown with, or null. */
    public String lastValue = null;

    private int kind = LIST;
    private String key = null;
    private String[] values = null;
    private Button[] items = null;
    private Component slider = null;
    private ScrollPane pane = null;
    private Button picked = null;
    private boolean dragging = false;
    /** The press point of a slider drag, relative to the menu. */
    private int pressX = 0;

    private int state = CLOSED;
    private long scale = 0L;
    private long blinkTime = 0L;

    /**
     * Flag 8192 is added so the menu receives the presses and drags on its volume slider.
     */
    public OptionsMenu(Container parent, int flags, InputState input, Level level, Settings settings) {
        super(parent, flags | 8192);
        this.input = input;
        this.level = level;
        this.settings = settings;
        this.strings.load(settings.getLanguage());
        this.lineHeight = this.font.baseline + this.font.descent;
        this.setMargins(Level.PANEL_MARGINS);
        this.setRenderer(this);
    }

    /**
     * Shows the items translated. A pick sets lastValue to the picked element of items.
     */
    public final void showSettingList(PointerHandler handler, String[] items, String selected) {
        String[] labels = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            labels[i] = this.label(items[i]);
        }
        this.showList(handler, items, labels, selected, LIST, null);
    }

    /**
     * Shows labels untranslated. Picking values[i] with key "language" saves it as the language.
     */
    public final void buildSettingList(PointerHandler handler, String[] values, String[] labels, String key, String current) {
        this.showList(handler, values, labels, current, LIST, key);
    }

    /**
     * Sound on or off, with the current setting preselected. A pick is applied and saved.
     */
    public final void showSoundMenu(PointerHandler handler) {
        String[] labels = new String[SOUND_ITEMS.length];
        for (int i = 0; i < SOUND_ITEMS.length; i++) {
            labels[i] = this.label(SOUND_ITEMS[i]);
        }
        this.showList(handler, SOUND_ITEMS, labels, this.settings.isSoundOn() ? SOUND_ITEMS[0] : SOUND_ITEMS[1], SOUND, null);
    }

    /**
     * A slider for the volume setting, 1 to 10, changed with LEFT and RIGHT or by pointer, and an
     * OK item that sets lastValue to "volumeok" and saves.
     */
    public final void showVolumeMenu(PointerHandler handler) {
        this.clear();
        this.kind = VOLUME;
        this.layout = new GridLayout(new int[] { COLUMN }, new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE }, 0, 2);

        Panel caption = new Panel(this, 0);
        caption.setCell(new GridCell(0, 0, 1, 1));
        this.setLabel(caption, this.label("volume"));
        caption.setRenderer(this);

        int itemHeight = this.lineHeight + Level.BUTTON_MARGINS.top + Level.BUTTON_MARGINS.bottom;
        this.slider = new Component(this, 0);
        this.slider.setCell(new GridCell(0, 1, 1, 1));
        // Six pixels per step, plus the knob, which is as wide as it is high.
        this.slider.setPreferredSize(new Size(9 * 6 + itemHeight, itemHeight));
        this.slider.setRenderer(this);

        this.values = new String[] { "volumeok" };
        this.items = new Button[] { this.createItem(this.label("volumeok"), 2) };
        this.open(handler, this.items[0]);
    }

    /**
     * Shows text width pixels wide in a scroll pane, speed being in lines per 65536 time units.
     * There are no items: only hide closes it. align has no effect.
     */
    public final void showText(PointerHandler handler, String text, int width, boolean autoScroll, boolean loop, long speed, boolean align) {
        this.clear();
        this.kind = TEXT;
        // The row shrinks, so a long text is cut to the screen and scrolled.
        this.layout = new GridLayout(new int[] { COLUMN }, new int[] { Integer.MIN_VALUE | 0x40000000 }, 0, 0);

        this.pane = new ScrollPane(this, 8193);
        this.pane.setCell(new GridCell(0, 0, 1, 1));
        this.pane.autoScroll = autoScroll;
        this.pane.loop = loop;
        this.pane.scrollSpeed = speed * this.lineHeight;

        Panel content = new Panel(this.pane, 528);
        content.font = this.font;
        content.textColor = 0xffffffff;
        content.text = text;

        Size size = new Size(width, 0);
        content.fitInto(size);
        this.pane.setPreferredSize(new Size(width, size.height));

        this.open(handler, this.pane);
    }

    /**
     * Advances the animations and the text scroll. Returns 1 while fully open and waiting, else 0.
     */
    public final int update(long delta) {
        switch (this.state) {
            case OPENING:
                if ((this.scale += delta) >= FULL_SCALE) {
                    this.scale = FULL_SCALE;
                    this.state = OPEN;
                }
                break;
            case OPEN:
                if (this.pane != null) {
                    this.pane.tick(delta);
                }
                break;
            case PICKED:
                if ((this.blinkTime += delta) >= BLINK_TIME) {
                    this.state = CLOSING;
                }
                break;
            case CLOSING:
                if ((this.scale -= delta) <= 0L) {
                    this.scale = 0L;
                    this.state = CLOSED;
                    // Hidden items lose the focus.
                    for (int i = this.getChildCount() - 1; i >= 0; i--) {
                        this.getChild(i).setVisible(false);
                    }
                }
                break;
            default:
                break;
        }
        return this.state == OPEN ? 1 : 0;
    }

    /**
     * True from a show until the closing animation ends.
     */
    public final boolean isActive() {
        return this.state != CLOSED;
    }

    /**
     * Starts closing without a pick. Calling it again, or after a pick, changes nothing.
     */
    public final void hide() {
        if (this.state == OPENING || this.state == OPEN) {
            this.state = CLOSING;
        }
    }

    /**
     * LEFT and RIGHT change the volume in the volume menu. Other keys go to the base, which
     * reports them to the listener.
     */
    public final boolean onKeyPress(PointerHandler handler, int key) {
        if (this.kind == VOLUME && this.state == OPEN) {
            if (key == Container.LEFT) {
                this.setVolume(this.settings.getVolume() - 1);
                return true;
            }
            if (key == Container.RIGHT) {
                this.setVolume(this.settings.getVolume() + 1);
                return true;
            }
        }
        return super.onKeyPress(handler, key);
    }

    public final void onPress(PointerHandler handler, int x, int y) {
        Component bar = this.slider;
        this.pressX = x;
        this.dragging = this.kind == VOLUME && this.state == OPEN && x >= bar.x && y >= bar.y && x < bar.x + bar.width && y < bar.y + bar.height;
        if (this.dragging) {
            this.setVolumeAt(x);
        }
        super.onPress(handler, x, y);
    }

    /**
     * A press on the slider drags its knob; other drags go to the base.
     */
    public final void onDrag(PointerHandler handler, int dx, int dy) {
        if (this.dragging) {
            this.setVolumeAt(this.pressX + dx);
        } else {
            super.onDrag(handler, dx, dy);
        }
    }

    public final void onRelease(PointerHandler handler) {
        this.dragging = false;
        super.onRelease(handler);
    }

    /**
     * Only code 9 from one of the items counts, and only while open and waiting.
     */
    public final void onEvent(Component component, int code, int data) {
        if (code != 9 || this.state != OPEN) {
            return;
        }

        int index = -1;
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i] == component) {
                index = i;
                break;
            }
        }

        this.lastValue = this.values[index];
        if (this.kind == SOUND) {
            this.settings.setSoundOn(index == 0);
            this.level.setVolume(this.settings.getEffectiveVolume());
            this.settings.save();
        } else if (this.kind == VOLUME) {
            this.settings.save();
        } else if ("language".equals(this.key)) {
            this.settings.setLanguage(this.values[index]);
            this.settings.save();
        }

        this.picked = this.items[index];
        this.blinkTime = 0L;
        this.state = PICKED;
    }

    /**
     * The frame scales with the open and close animations; the contents show only at full
     * scale. Labels are centred on their highlight boxes.
     */
    public final void paintChild(Painter painter, Component component, int x, int y, int width, int height) {
        if (component == this) {
            if (this.scale > 0L) {
                // The frame tiles reach outside the bounds.
                painter.resetClip();
                this.level.drawScaledPanel(painter, x, y, width, height, 0xff0a0047, (int) this.scale, FULL_SCALE);
                if (this.scale == FULL_SCALE) {
                    component.paint(painter, x, y);
                }
            }
        } else if (component == this.slider) {
            int knob = height;
            int knobX = x + (width - knob) * (this.settings.getVolume() - 1) / 9;
            this.level.drawPanel(painter, x, y, width, height, knobX, y, knob, height, false, this.dragging, false);
        } else if (component instanceof Panel) {
            if (component instanceof Button) {
                Button button = (Button) component;
                boolean blink = button == this.picked && this.state == PICKED && this.blinkTime % BLINK_PERIOD < BLINK_PERIOD / 2;
                this.level.drawHighlightBox(painter, x, y, width, height, button.isFocused(), button.pressed, blink);
            }
            String text = ((Panel) component).text;
            component.paint(painter, x + (width - this.font.textWidth(text) >> 1), y + (height - this.lineHeight >> 1));
        }
    }

    private String label(String key) {
        String text = this.strings.getString(key);
        return text != null ? text : key;
    }

    private void showList(PointerHandler handler, String[] values, String[] labels, String selected, int kind, String key) {
        this.clear();
        this.kind = kind;
        this.key = key;
        int[] rows = new int[values.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = Integer.MIN_VALUE;
        }
        this.layout = new GridLayout(new int[] { COLUMN }, rows, 0, 2);

        this.values = values;
        this.items = new Button[values.length];
        Button focus = null;
        for (int i = 0; i < values.length; i++) {
            this.items[i] = this.createItem(labels[i], i);
            if (i > 0) {
                this.setFocusLink(this.items[i], Container.UP, this.items[i - 1]);
                this.setFocusLink(this.items[i - 1], Container.DOWN, this.items[i]);
            }
            if (focus == null && values[i].equals(selected)) {
                focus = this.items[i];
            }
        }
        if (focus == null) {
            focus = this.items[0];
        }
        this.open(handler, focus);
    }

    private Button createItem(String text, int row) {
        Button item = new Button(this, 25601);
        item.setCell(new GridCell(0, row, 1, 1));
        this.setLabel(item, text);
        item.setRenderer(this);
        item.setListener(this);
        return item;
    }

    /**
     * White text, sized with the button margins around it.
     */
    private void setLabel(Panel panel, String text) {
        panel.font = this.font;
        panel.textColor = 0xffffffff;
        panel.text = text;
        Insets margins = Level.BUTTON_MARGINS;
        panel.setPreferredSize(new Size(this.font.textWidth(text) + margins.left + margins.right, this.lineHeight + margins.top + margins.bottom));
    }

    /**
     * Drops the previous contents, which are hidden first so they cannot keep the focus.
     */
    private void clear() {
        for (int i = this.getChildCount() - 1; i >= 0; i--) {
            this.getChild(i).setVisible(false);
        }
        this.children.removeAllElements();
        this.links.clear();
        this.layout = null;
        this.key = null;
        this.values = null;
        this.items = null;
        this.slider = null;
        this.pane = null;
        this.picked = null;
        this.dragging = false;
        this.lastValue = null;
    }

    /**
     * Shows the menu, lays it out at once, focuses focus and starts growing from nothing.
     */
    private void open(PointerHandler handler, Component focus) {
        this.setVisible(true);
        handler.refresh();
        handler.pendingTarget = focus;
        this.scale = 0L;
        this.blinkTime = 0L;
        this.state = OPENING;
    }

    private void setVolumeAt(int x) {
        Component bar = this.slider;
        int range = bar.width - bar.height;
        this.setVolume(1 + ((x - bar.x - (bar.height >> 1)) * 9 + (range >> 1)) / range);
    }

    private void setVolume(int value) {
        value = Math.max(1, Math.min(10, value));
        if (value != this.settings.getVolume()) {
            this.settings.setVolume(value);
            this.level.setVolume(this.settings.getEffectiveVolume());
        }
    }
}
