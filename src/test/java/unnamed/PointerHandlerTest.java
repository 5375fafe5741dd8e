/*
 * Drives a PointerHandler through the GameCanvas of the runtime fixture's MIDlet. Each step queues
 * key or pointer events on the canvas and then runs frames; in each frame the canvas advances and
 * the handler reads its input. Listener codes collect in a per-test buffer, so one assertion
 * checks the whole sequence of codes that a step produced.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Focus moves along links and drops when lost; a tap clicks, a drag goes to the pane above. */
public class PointerHandlerTest {
    /**
     * Static, so it is set once for the class and shared by both tests.
     */
    private static GameCanvas canvas;
    private final StringBuffer events = new StringBuffer();
    /**
     * Appends each code with a trailing space, so three codes read back as, for example, "5 7 9 ".
     */
    private final ComponentListener log = (component, code, data) -> events.append(code).append(' ');

    @BeforeClass
    public static void runtime() throws Exception {
        Host host = Fixtures.runtime();
        // The MIDlet's canvas, which nothing else reads once the game has ended.
        canvas = (GameCanvas) host.midlet.getInput();
    }

    private static void frame(PointerHandler handler) {
        canvas.nextFrame();
        handler.processInput(canvas);
    }

    /**
     * Queues both the press and the release before any frame, then runs two frames before the
     * caller checks focus or events.
     */
    private static void key(PointerHandler handler, int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frame(handler);
        frame(handler);
    }

    @Test
    public void focusFollowsLinksAndIsDroppedWhenNoLongerFocusable() {
        Container root = new Container(null, 0);
        Button a = new Button(root, 25601);
        Button b = new Button(root, 25601);
        Component plain = new Component(root, 0);
        root.setFocusLink(a, Container.DOWN, b);
        b.setListener(log);
        PointerHandler handler = new PointerHandler(root);
        // A plain Component is not focusable, so this target must leave it unfocused.
        handler.pendingTarget = plain;
        frame(handler);
        assertFalse("not focusable", plain.isFocused());
        handler.pendingTarget = a;
        frame(handler);
        assertTrue(a.isFocused());
        // DOWN from a follows the link set above to b, and a loses focus.
        key(handler, Host.DOWN);
        assertTrue(b.isFocused());
        assertFalse(a.isFocused());
        key(handler, Host.DOWN);
        assertTrue("no link: the key bubbles on", b.isFocused());
        key(handler, Host.FIRE);
        // Only b has the listener, so every code here comes from b.
        assertEquals("the new target gets the release", "4 3 4 9 ", events.toString());

        canvas.keyPressed(Host.FIRE);
        frame(handler);
        assertTrue(b.pressed);
        // Hiding the root while FIRE is held makes b lose focus before the release arrives, so the
        // release must not activate it.
        root.setVisible(false);
        canvas.keyReleased(Host.FIRE);
        frame(handler);
        assertFalse(b.isFocused());
        assertFalse("losing focus drops the press", b.pressed);
        assertEquals("no activation", "4 3 4 9 ", events.toString());
    }

    @Test
    public void tapClicksButDragPastTheThresholdScrollsThePane() {
        Container root = new Container(null, 0);
        ScrollPane pane = new ScrollPane(root, 8193);
        pane.setBounds(0, 0, 100, 50);
        Container content = new Container(pane, 0);
        content.setPreferredSize(new Size(100, 200));
        Button button = new Button(content, 25600);
        button.setBounds(10, 10, 30, 20);
        button.setListener(log);
        Button solo = new Button(root, 25600);
        solo.setBounds(0, 60, 100, 40);
        solo.setListener(log);
        PointerHandler handler = new PointerHandler(root);
        handler.dragThreshold = 10;
        handler.setRootSize(100, 100);
        handler.refresh();

        // (20, 20) lies inside the button's bounds, which span 10..40 across and 10..30 down.
        canvas.pointerPressed(20, 20);
        frame(handler);
        assertTrue(button.pressed);
        // The drag moves 9 on each axis, below the threshold of 10, so it stays a tap and the
        // release clicks.
        canvas.pointerDragged(29, 11);
        frame(handler);
        canvas.pointerReleased(29, 11);
        frame(handler);
        assertEquals("5 7 9 ", events.toString());
        assertEquals(0, content.getY());

        events.setLength(0);
        canvas.pointerPressed(20, 25);
        frame(handler);
        // Only 5 pixels from the press, so nothing scrolls yet.
        canvas.pointerDragged(20, 20);
        frame(handler);
        assertEquals(0, content.getY());
        // 13 pixels from the press passes the threshold. The pane takes focus and the button's
        // press is dropped, so no click code follows.
        canvas.pointerDragged(20, 12);
        frame(handler);
        assertTrue(pane.isFocused());
        // The content follows the whole drag from the press point, 25 - 5 = 20 pixels up, which
        // gives y = -20.
        canvas.pointerDragged(20, 5);
        frame(handler);
        canvas.pointerReleased(20, 5);
        frame(handler);
        assertEquals("5 7 ", events.toString());
        assertFalse(button.pressed);
        assertEquals(-20, content.getY());

        canvas.pointerPressed(60, 45);
        frame(handler);
        // The content is 200 high in a 50-high pane, so its y is clamped at 50 - 200 = -150.
        canvas.pointerDragged(60, -400);
        frame(handler);
        canvas.pointerReleased(60, -400);
        frame(handler);
        assertEquals("scrolling stops at the end", -150, content.getY());

        events.setLength(0);
        // solo sits in the root, not in a pane, and this 20-pixel drag passes the threshold, so it
        // cancels the click.
        canvas.pointerPressed(50, 70);
        frame(handler);
        canvas.pointerDragged(50, 90);
        frame(handler);
        canvas.pointerReleased(50, 90);
        frame(handler);
        assertEquals("a drag is no click", "5 7 ", events.toString());
    }
}
