/*
 * Builds and draws a grid of sixteen slot buttons with a lock bar between the first row and the
 * rest, and turns slot presses into a selection state. Slots 0 to 3 sit above the bar and slots 4
 * to 15 below it show entries of itemNames in order, with icons from itemIconIds and counts from
 * itemCounts. onEvent writes selectedSlot, pendingSlot, mode and phaseTicks, and paintChild reads
 * them to blink the chosen slots. resetSelection disables the panel and sets mode 4.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class InventoryPanel extends Container implements ComponentListener, PaintListener
{
	/**
	 * Maps an item name to its icon tile in iconSheet; a name with no entry gets no icon even when
	 * it is listed in itemNames.
	 */
	private final Hashtable itemIconIds = new Hashtable();
	/**
	 * Order gives the slot: item i appears in slot i + 4, so only the first twelve names can be
	 * shown or picked.
	 */
	final Vector itemNames = new Vector();
	final Hashtable itemCounts = new Hashtable();

	private final InputState input;
	private final Level level;
	final ProfileStore profile;

	private SpriteSheet iconSheet = null;

	private Layout layout = null;

	Button[] slots = null;

	/**
	 * A value of -1 means no slot is selected; resetSelection sets it so, while the constructor
	 * starts it at 0.
	 */
	int selectedSlot = 0;
	/**
	 * Second slot chosen while another is selected; it blinks alongside selectedSlot in mode 3.
	 */
	int pendingSlot = 0;

	String selectedItem = null;
	String secondItem = null;

	/**
	 * paintChild draws icons only in modes 2 and 3; onEvent sets 3 when a choice is made and
	 * resetSelection sets 4.
	 */
	int mode = 0;

	long fadeTime = 0;
	/**
	 * Reset to 0 on each new selection so the blink in paintChild starts in its first half, where
	 * the selected slots are hidden.
	 */
	long phaseTicks = 0;

	public InventoryPanel(Container parent, int flags, InputState input, Level level, ProfileStore profile)
	{
		super(parent, 0);

		this.input = input;
		this.level = level;
		this.profile = profile;

		setMargins(new Insets(4, 4, 4, 4));
		setRenderer(this);
		setVisible(false);

		// Load the icons sheet.
		iconSheet = SpriteSheet.load("gis.i", "gis.o");

		// Create the layout.
		layout = new GridLayout(new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE}, new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE}, 4, 4);

		// Create the slots.
		int i = 0;
		// The sixteen buttons fill grid rows 0, 2, 3 and 4; row 1 is left for the lock bar.
		slots = new Button[16];

		for (int y = 0; y < 5; ++y)
		{
			if (y == 1)
				continue;

			for (int x = 0; x < 4; ++x)
			{
				// Create the button.
				final Button button = new Button(this, 25601);
				button.setCell(new GridCell(x, y, 1, 1));
				button.setSprite(iconSheet, 0);
				button.setRenderer(this);
				button.setListener(this);
				slots[i++] = button;
			}
		}

		// Create the 'lock' indicator.
		final Component box = new Component(this, 2);
		box.setTag(Level.LOCK);
		box.setCell(new GridCell(0, 1, 4, 1));
		box.setPreferredSize(Level.SMALL_SIZE);
		box.setRenderer(this);

		// Link the slots together.
		for (int y = 0; y < 4; ++y)
		{
			for (int x = 0; x < 4; ++x)
			{
				// The slot index counts rows without the lock row, so DOWN from slot 2 leads to
				// slot 6 in grid row 2, stepping over the bar.
				int index = x + (y << 2);
				final Component button = slots[index];

				if (y > 0) setFocusLink(button, Container.UP, slots[index - 4]);
				if (y < 3) setFocusLink(button, Container.DOWN, slots[index + 4]);
				if (x > 0) setFocusLink(button, Container.LEFT, slots[index - 1]);
				if (x < 3) setFocusLink(button, Container.RIGHT, slots[index + 1]);
			}
		}

		// Setup the icons mapping table.
		itemIconIds.put("herbs", new Integer(11));
		itemIconIds.put("medkit", new Integer(12));
		itemIconIds.put("apple", new Integer(13));
		itemIconIds.put("sword", new Integer(10));
		itemIconIds.put("branch", new Integer(14));
		itemIconIds.put("crowbar", new Integer(15));
		itemIconIds.put("pan", new Integer(16));
		itemIconIds.put("shovel", new Integer(17));
		itemIconIds.put("wirecutter", new Integer(18));
		itemIconIds.put("wire", new Integer(19));
		itemIconIds.put("bulb", new Integer(20));
		itemIconIds.put("flashlight", new Integer(21));
		itemIconIds.put("explosive", new Integer(22));
		itemIconIds.put("key", new Integer(23));
		itemIconIds.put("oxygen", new Integer(24));
		itemIconIds.put("ducttape", new Integer(25));
		itemIconIds.put("keycard", new Integer(26));
		itemIconIds.put("photograph", new Integer(27));
		itemIconIds.put("screwdriver", new Integer(28));
		itemIconIds.put("fuse", new Integer(29));
		itemIconIds.put("pickaxe", new Integer(30));
		itemIconIds.put("remotecontrol", new Integer(31));
		itemIconIds.put("specialkey", new Integer(32));
		itemIconIds.put("file", new Integer(33));
	}

	public final void resetSelection()
	{
		// Leaves no selected or pending slot, so nothing blinks, and in mode 4 no icons are drawn.
		setEnabled(false);
		selectedSlot = -1;
		pendingSlot = -1;

		mode = 4;
	}

	public final void measure(Size size)
	{
		layout.measure(this, size);
	}

	protected final void arrangeChildren(Size size)
	{
		layout.arrange(this, size);
	}

	public final void paintChild(Painter painter, Component child, int x, int y, int width, int height)
	{
		// When fadeTime is 0 or less, the panel itself is not drawn here at all.
		if (child == this)
		{
			// Should it be visible?
			if (fadeTime > 0)
			{
				painter.resetClip();
				// The panel's own contents are painted only once fadeTime reaches exactly 9830.
				level.drawScaledPanel(painter, x, y, width, height, -16121785, (int)fadeTime, 9830);
				if (fadeTime == 9830) child.paint(painter, x, y);
				return;
			}
		}
		// Render the lock?
		else if (child.getTag() == Level.LOCK)
		{
			Level.drawGradientBar(painter, x, y, width);
			return;
		}
		else if (child instanceof Button)
		{
			// Let the button render first.
			child.paint(painter, x, y);

			// See which one we've got.
			final Button button = (Button)child;

			final int index;

			if ((index = SplashScreen.indexOf(slots, button)) >= 0)
			{
				// Render an icon?
				int icon = -1, amount = 0;

				// Icons only show in modes 2 and 3, where the selected slots blink.
				if ((mode == 2 && (index != selectedSlot || phaseTicks % 26214 >= 13107))
					| (mode == 3 && (index != selectedSlot && index != pendingSlot || phaseTicks % 13107 >= 6553)))
				{
					// Slots 0, 1 and 3 show fixed icons 7, 8 and 9; slot 2 never gets one.
					if (index == 0) icon = 7;
					else if (index == 1) icon = 8;
					else if (index == 3) icon = 9;
					// Is it an inventory item?
					else if (index >= 4 && index - 4 < itemNames.size())
					{
						final String item = (String)itemNames.elementAt(index - 4);
						Integer iconId, count;

						// Both lookups go by name, so a name with no count entry draws with amount
						// 0 and shows no number.
						if ((iconId = (Integer)itemIconIds.get(item)) != null)
						{
							icon = iconId.intValue();
							if ((count = (Integer)itemCounts.get(item)) != null) amount = count.intValue();
						}
					}
				}

				// Tile it.
				level.drawHighlightBox(painter, (x + 3), (y + 3), (width - 6), (height - 6), false, (mode == 2 && input.getEventType() != 2 && button.isFocused()), button.pressed);
				if (icon >= 0)
				{
					iconSheet.drawTile(painter, (x + (width >> 1)), (y + (height >> 1)), icon, 72);
					// The number tile is amount - 1, so a count of 3 draws tile 2 in the
					// lower-right corner; single items show no number.
					if (amount >= 2) iconSheet.drawTile(painter, (x + width - 3 - 2), (y + height - 3 - 2), (amount - 1), 144);
				}
			}
		}
	}

	/**
	 * Only code 9 is handled. All others are ignored.
	 */
	public final void onEvent(Component component, int code, int data)
	{
		switch (code)
		{
			case 9:
				// Which component?
				final int slot;
				final boolean actionButton;

				// A press outside the slots or on slot 2 does nothing.
				if ((slot = SplashScreen.indexOf(slots, component)) < 0 || slot == 2) break;

				// Exit?
				if (slot == 3)
				{
					resetSelection();
					break;
				}

				// One of the two fixed buttons?
				if ((slot == 0 || slot == 1)) actionButton = true;
				else actionButton = false;

				// Can't select an item, woops.
				if (!actionButton && (slot < 4 || (slot - 4) >= itemNames.size())) break;

				/* Blink the selection. */
				boolean abort = false;

				// Trace: with nothing selected, pressing item slot 5 selects it and stops with
				// mode unchanged. Pressing slot 7 next sets pendingSlot to 7 and goes on to mode
				// 3, while pressing slot 5 again clears the selection. Slots 0 and 1 always reach
				// mode 3.
				if (selectedSlot == -1)
				{
					selectedSlot = slot;
					phaseTicks = 0;
				}
				else
				{
					if (selectedSlot == slot)
						selectedSlot = -1;
					else
					{
						pendingSlot = slot;
						abort = true;
					}
				}

				/* What did we select? */
				if (!abort)
				{
					if (!actionButton) break;
				}

				/* Fire away, just once. */
				setEnabled(false);
				// phaseTicks restarts so the faster mode 3 blink of selectedSlot and pendingSlot
				// begins hidden.
				mode = 3;
				phaseTicks = 0;
				break;
		}
	}
}
