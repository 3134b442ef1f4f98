/*
 * Checks the scrolling and zooming container in a real frame. When the panel is smaller than the
 * view it sits centred. A left double-click zooms in around the clicked point, a right
 * double-click zooms back out, and a left drag pans. Mouse events are built by hand and dispatched
 * straight to the panel.
 */
package envision;

import static envision.TestSupport.box;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Job 10: the scrolling and zooming container, shown in a frame.
 */
public class DisplayPanelContainerTest {

    private final JFrame frame = new JFrame();

    @After
    public void closeFrame() throws Exception {
        // Disposes the frame on the event thread after each test, whether the test passed or
        // failed.
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    public void centersZoomsAtTheClickedPointAndPans() throws Exception {
        final DisplayPanel panel = new DisplayPanel();
        new Layer(panel).addDisplayUnit(box(50, 50, 40, Color.RED));
        final DisplayPanelContainer container = new DisplayPanelContainer(panel);
        final JScrollPane scrollPane = container.getScrollPane();
        SwingUtilities.invokeAndWait(() -> {
            frame.getContentPane().add(scrollPane);
            frame.setSize(400, 400);
            frame.setVisible(true);
        });
        // Waits until queued events are handled, so layout is done before positions are checked.
        new Robot().waitForIdle();

        // An assertion that fails inside invokeAndWait reaches the test as an
        // InvocationTargetException, so it still fails the test.
        SwingUtilities.invokeAndWait(() -> {
            Dimension view = scrollPane.getSize();
            // The panel is expected to be centred in the view: with 70 pixels of content, it sits
            // (size - 70) / 2 in on each axis.
            assertEquals(new Point((view.width - 70) / 2, (view.height - 70) / 2), panel.getLocation());

            Point fixed = SwingUtilities.convertPoint(panel, 8, 20, scrollPane);
            click(panel, 8, 20, MouseEvent.BUTTON1);
            assertEquals(1.25f, panel.getScale(), 0.0001f);
            // Zoom keeps the clicked point still. At scale 1.25 the content point (8, 20) is drawn
            // at panel pixel (10, 25), which must land where (8, 20) was, within one pixel for
            // rounding.
            assertNear(fixed, SwingUtilities.convertPoint(panel, 10, 25, scrollPane));
            click(panel, 10, 25, MouseEvent.BUTTON3);
            assertEquals(1f, panel.getScale(), 0.0001f);
            assertNear(fixed, SwingUtilities.convertPoint(panel, 8, 20, scrollPane));

            Point before = SwingUtilities.convertPoint(panel, 0, 0, scrollPane);
            send(panel, MouseEvent.MOUSE_PRESSED, 20, 10, 1, MouseEvent.BUTTON1);
            send(panel, MouseEvent.MOUSE_DRAGGED, -10, -10, 1, MouseEvent.BUTTON1);
            send(panel, MouseEvent.MOUSE_RELEASED, -10, -10, 1, MouseEvent.BUTTON1);
            // Pressing at (20, 10) and dragging to (-10, -10) is a move of (-30, -20), and the
            // panel's origin is expected to follow by the same amount.
            assertEquals(new Point(before.x - 30, before.y - 20), SwingUtilities.convertPoint(panel, 0, 0, scrollPane));
        });
    }

    private static void assertNear(Point expected, Point actual) {
        assertEquals(expected.x, actual.x, 1);
        assertEquals(expected.y, actual.y, 1);
    }

    /** Sends a double-click with the given button, as the platform does: press, release, click. */
    private static void click(DisplayPanel panel, int x, int y, int button) {
        send(panel, MouseEvent.MOUSE_PRESSED, x, y, 2, button);
        send(panel, MouseEvent.MOUSE_RELEASED, x, y, 2, button);
        send(panel, MouseEvent.MOUSE_CLICKED, x, y, 2, button);
    }

    private static void send(DisplayPanel panel, int id, int x, int y, int clickCount, int button) {
        // Only drag events carry the button's down mask, since a drag names its button through
        // modifiers.
        int modifiers = id == MouseEvent.MOUSE_DRAGGED ? InputEvent.getMaskForButton(button) : 0;
        panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), modifiers, x, y, clickCount, false,
                button));
    }

}
