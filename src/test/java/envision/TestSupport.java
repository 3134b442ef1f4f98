package envision;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.function.IntPredicate;

/**
 * Helpers for the tests: painting a panel into an image, reading its pixels and
 * sending mouse events to a panel.
 */
public final class TestSupport {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private TestSupport() {
    }

    /** Paints the panel, at its current size, into a new image. */
    public static BufferedImage paint(DisplayPanel panel) {
        // The image takes the panel's current size, so the panel must be sized first; a zero width
        // or height makes this constructor throw.
        BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        panel.paintComponent(g);
        g.dispose();
        return image;
    }

    /** Returns the color of a pixel. */
    public static Color at(BufferedImage image, int x, int y) {
        // Passing true keeps the alpha channel, so a transparent pixel never equals an opaque
        // color.
        return new Color(image.getRGB(x, y), true);
    }

    /** Returns the bounds of the pixels of the area whose ARGB value passes the test, or null. */
    public static Rectangle find(BufferedImage image, Rectangle area, IntPredicate test) {
        Rectangle found = null;
        // Clipping to the image keeps getRGB inside its bounds. An area wholly outside gives an
        // empty intersection, the loops never run, and null is returned.
        Rectangle clipped = area.intersection(new Rectangle(image.getWidth(), image.getHeight()));
        for (int y = clipped.y; y < clipped.y + clipped.height; y++) {
            for (int x = clipped.x; x < clipped.x + clipped.width; x++) {
                if (test.test(image.getRGB(x, y))) {
                    if (found == null) {
                        found = new Rectangle(x, y, 1, 1);
                    } else {
                        // This grows the bounds to cover the new pixel, so the result is a
                        // bounding box, not a pixel count.
                        found.add(new Rectangle(x, y, 1, 1));
                    }
                }
            }
        }
        return found;
    }

    /** Returns the bounds of the pixels of exactly the given color in the whole image, or null. */
    public static Rectangle find(BufferedImage image, Color color) {
        // This is an exact ARGB match, so antialiased edge pixels in blended shades are not
        // counted.
        return find(image, new Rectangle(image.getWidth(), image.getHeight()), rgb -> rgb == color.getRGB());
    }

    /** Sends a left-button mouse event of the given kind to the panel. */
    public static void mouse(DisplayPanel panel, int id, int x, int y, boolean shift) {
        int modifiers = InputEvent.BUTTON1_DOWN_MASK | (shift ? InputEvent.SHIFT_DOWN_MASK : 0);
        panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), modifiers, x, y, 1, false,
                MouseEvent.BUTTON1));
    }

    /** Sends a left-button press to the panel. */
    public static void press(DisplayPanel panel, int x, int y) {
        mouse(panel, MouseEvent.MOUSE_PRESSED, x, y, false);
    }

    /** Returns a filled rectangular shape unit of the given size centered on (x, y). */
    public static ShapeDisplayUnit box(int x, int y, int size, Color color) {
        // Integer halving: size 2 at (50, 100) gives the rectangle (49, 99, 2, 2).
        return new ShapeDisplayUnit(new Rectangle(x - size / 2, y - size / 2, size, size), color, null);
    }

}
