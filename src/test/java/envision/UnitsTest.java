/*
 * Checks each kind of display unit on one layer of a 300 by 300 display panel by painting the
 * panel into an image and comparing pixel colors at chosen points with the unit's own contains
 * test and the panel's action target. JUnit builds a new instance for each test method, so every
 * test starts with its own empty panel and layer. When a test changes a unit or the rendering
 * quality after a paint, it calls clearRenderingCache before painting again so that the new image
 * shows the change. The caption's halo and the intersection positionable's geometry and move
 * events are covered as well.
 */
package envision;

import static envision.TestSupport.at;
import static envision.TestSupport.box;
import static envision.TestSupport.find;
import static envision.TestSupport.paint;
import static envision.TestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Jobs 11 to 18: the kinds of display units, the caption and the intersection positionable,
 * drawn on a layer of a display panel.
 */
public class UnitsTest {

    private final DisplayPanel panel = new DisplayPanel();
    private final Layer layer = new Layer(panel);

    /**
     * The size has to be set before any paint, because a BufferedImage of zero width or height
     * cannot be created.
     */
    public UnitsTest() {
        panel.setSize(300, 300);
    }

    @Test
    public void bitmapIsDrawnCenteredAndTransparentPixelsOfAReadPngAreNoHits() throws Exception {
        // The left half is opaque red and the right half stays fully transparent. The PNG round
        // trip gives the unit an image as ImageIO reads it back, not the original ARGB buffer.
        BufferedImage source = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = source.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 10, 20);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(source, "png", png);
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
        // Centering the 20 by 20 image on (50, 50) covers x and y from 40 to 59. So (40, 40) is
        // the first red pixel, (55, 50) is a transparent pixel with white background behind it,
        // and (60, 50) is just outside.
        BitmapDisplayUnit unit = new BitmapDisplayUnit(read, new Point(50, 50));
        layer.addDisplayUnit(unit);

        BufferedImage image = paint(panel);
        assertEquals(Color.RED, at(image, 40, 40));
        assertEquals(Color.WHITE, at(image, 55, 50));
        assertTrue(unit.contains(45, 50));
        assertFalse(unit.contains(55, 50));
        assertFalse(unit.contains(60, 50));

        // The press lands on an opaque pixel and selects the unit. The highlight is then expected
        // at x = 60, one pixel beyond the image's right edge.
        press(panel, 45, 50);
        assertEquals(RenderingContext.highlightColor, at(paint(panel), 60, 45));
    }

    @Test
    public void shapeFillsBordersHighlightsShowsItsCaptionAndFollowsItsAnchor() {
        // The 60 by 40 ellipse centered on (100, 100) spans x 70 to 130 and y 80 to 120. (70, 100)
        // is its left edge, where the blue border is drawn, and (72, 82) is a bounding-box corner
        // that lies outside the curve.
        ShapeDisplayUnit shape = new ShapeDisplayUnit(new Ellipse2D.Double(0, 0, 60, 40), Color.GREEN, Color.BLUE);
        shape.setCenter(new Point(100, 100));
        shape.setCaption("X");
        layer.addDisplayUnit(shape);

        BufferedImage image = paint(panel);
        assertEquals(Color.GREEN, at(image, 80, 100));
        assertEquals(Color.BLUE, at(image, 70, 100));
        assertEquals(Color.WHITE, at(image, 72, 82));
        // The caption "X" is expected as black pixels near the center of the shape.
        assertNotNull(find(image, new Rectangle(90, 90, 20, 20), rgb -> rgb == Color.BLACK.getRGB()));
        assertTrue(shape.contains(100, 100));
        assertFalse(shape.contains(72, 82));
        assertTrue(shape.getShape() instanceof Ellipse2D);

        press(panel, 100, 100);
        assertEquals(RenderingContext.highlightColor, at(paint(panel), 70, 100));

        // After anchoring, moving the target is expected to move the shape's center to the
        // target's center.
        ShapeDisplayUnit target = box(10, 10, 4, null);
        shape.setAnchorTarget(target);
        target.setCenter(new Point(200, 150));
        assertEquals(new Point(200, 150), shape.getCenter());
    }

    @Test
    public void tableDrawsItsGridSizedFromFontMetricsAndRefusesRowsOfAnotherLength() {
        // Two columns are sized by their widest cells, "ccc" and "bb", and the assertions below
        // rebuild the expected size from the same Dialog Input plain 12 font.
        TableDisplayUnit table = new TableDisplayUnit(new String[][] { { "a", "bb" }, { "ccc", "d" } },
                new Point(100, 100));
        layer.addDisplayUnit(table);
        BufferedImage image = paint(panel);

        FontMetrics metrics = image.createGraphics().getFontMetrics(new Font(Font.DIALOG_INPUT, Font.PLAIN, 12));
        Dimension size = table.getSize();
        assertEquals(3 + metrics.stringWidth("ccc") + 2 + metrics.stringWidth("bb") + 2, size.width);
        assertEquals(3 + 2 * metrics.getHeight(), size.height);
        Point topLeft = table.getTopLeft();
        // The midpoint of the table's left edge should lie on the gray grid line.
        assertEquals(Color.GRAY, at(image, topLeft.x, topLeft.y + size.height / 2));
        assertNotNull(find(image, new Rectangle(topLeft, size), rgb -> rgb == Color.BLACK.getRGB()));
        assertTrue(table.contains(topLeft.x, topLeft.y));

        // The table has two columns, so a one-cell row must raise IllegalArgumentException. The
        // AssertionError is not caught by this catch and fails the test if no exception comes.
        try {
            table.addRow(new String[] { "only one" });
            throw new AssertionError("a row of another length was added");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void lineAndArrowDrawBetweenPositionablesAndHitByStrokeWidth() {
        // The line runs along y = 100 with a 10 pixel stroke, so it reaches 5 pixels to each side.
        // y = 104 is inside it for both drawing and hits, and y = 106 is outside.
        ShapeDisplayUnit tail = box(50, 100, 2, null);
        ShapeDisplayUnit head = box(250, 100, 2, null);
        LineDisplayUnit line = new LineDisplayUnit(tail, head);
        line.setLineColor(Color.GREEN);
        line.setStroke(new BasicStroke(10));
        // The arrow's line lies on y = 200 with a stroke of 3, so pixels at y = 196 can only be
        // covered by the arrowhead's wings. With the default settings the head shows near x = 244,
        // next to the first positionable at x = 250.
        ArrowDisplayUnit arrow = new ArrowDisplayUnit(box(250, 200, 2, null), box(50, 200, 2, null));
        arrow.setStroke(new BasicStroke(3));
        layer.addDisplayUnits(Arrays.asList(line, arrow));

        BufferedImage image = paint(panel);
        assertEquals(Color.GREEN, at(image, 150, 104));
        assertTrue(line.contains(150, 104));
        assertFalse(line.contains(150, 106));
        assertEquals(Color.GRAY, at(image, 244, 196));
        assertEquals(Color.WHITE, at(image, 144, 196));

        // A ratio of 0.5 moves the head to the middle, near x = 144. Ratios below 0 or above 1 are
        // refused.
        arrow.setArrowPositionRatio(0.5f);
        panel.clearRenderingCache();
        image = paint(panel);
        assertEquals(Color.GRAY, at(image, 144, 196));
        assertEquals(Color.WHITE, at(image, 244, 196));
        for (float ratio : new float[] { -0.1f, 1.1f }) {
            try {
                arrow.setArrowPositionRatio(ratio);
                throw new AssertionError("ratio " + ratio + " was accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void pathDrawsAndHitsItsSegments() {
        // The path is an L shape, from (50, 50) right to (150, 50) and then down to (150, 150).
        // Points one pixel off a segment still hit. The inner corner point (100, 100) lies on
        // neither segment.
        ShapeDisplayUnit a = box(50, 50, 2, null);
        ShapeDisplayUnit b = box(150, 50, 2, null);
        ShapeDisplayUnit c = box(150, 150, 2, null);
        PathDisplayUnit path = new PathDisplayUnit(Arrays.asList(a, b, c));
        layer.addDisplayUnit(path);

        assertEquals(2, path.getPathSegments().size());
        assertSame(b, path.getPathSegments().get(1).getNode1());
        assertSame(c, path.getPathSegments().get(1).getNode2());
        assertTrue(path.contains(100, 51));
        assertTrue(path.contains(151, 100));
        assertFalse(path.contains(100, 100));
        // The panel is expected to report the path itself as the unit under a point on its second
        // segment.
        assertSame(path, panel.getActionTarget(new Point(150, 120)));
        BufferedImage image = paint(panel);
        assertEquals(Color.GRAY, at(image, 100, 50));
        assertEquals(Color.GRAY, at(image, 150, 100));
        assertEquals(Color.WHITE, at(image, 100, 100));
    }

    @Test
    public void captionIsPlacedOnItsPositionableInItsColor() {
        ShapeDisplayUnit position = box(150, 100, 2, null);
        Caption caption = new Caption(position, "Wide text");
        caption.setColor(Color.BLUE);
        layer.addDisplayUnit(caption);
        // DEFAULT quality is used because the next test shows that a halo appears only under HIGH.
        // The exact blue search here therefore sees the text alone.
        panel.setRenderingQuality(RenderingContext.RenderingQuality.DEFAULT);

        Rectangle centered = find(paint(panel), Color.BLUE);
        // The blue text's bounds must be centered on (150, 100) within 3 pixels across and 4 down.
        // The caption is still not a hit at that point.
        assertEquals(150, centered.getCenterX(), 3);
        assertEquals(100, centered.getCenterY(), 4);
        assertFalse(caption.contains(150, 100));

        // Without centering, and with an offset of (0, 50), the text's left edge is expected near
        // x = 150 and its top exactly 50 pixels lower.
        caption.setHorizontalAlignment(Caption.HorizontalAlignment.DO_NOT_CENTERING);
        caption.setPositionOffset(new Point(0, 50));
        panel.clearRenderingCache();
        Rectangle moved = find(paint(panel), Color.BLUE);
        assertEquals(150, moved.x, 3);
        assertEquals(centered.y + 50, moved.y);
    }

    @Test
    public void captionHaloIsDrawnUnderHighQualityOnlyInEitherOrder() {
        // A black background lets a light halo stand out. The predicate needs both the blue and
        // the red channel above 150, which neither the background nor pure blue text passes.
        panel.setBackground(Color.BLACK);
        Caption caption = new Caption(box(150, 100, 2, null), "W");
        caption.setColor(Color.BLUE);
        layer.addDisplayUnit(caption);
        Rectangle area = new Rectangle(300, 300);
        java.util.function.IntPredicate halo = rgb -> (rgb & 0xff) > 150 && ((rgb >> 16) & 0xff) > 150;

        panel.setRenderingQuality(RenderingContext.RenderingQuality.DEFAULT);
        assertNull(find(paint(panel), area, halo));
        panel.setRenderingQuality(RenderingContext.RenderingQuality.HIGH);
        panel.clearRenderingCache();
        assertNotNull(find(paint(panel), area, halo));

        // The halo drawn under HIGH quality must enclose the bounds that the same text covers
        // under DEFAULT quality.
        caption.setCaption("WWWWWW");
        panel.setRenderingQuality(RenderingContext.RenderingQuality.DEFAULT);
        panel.clearRenderingCache();
        Rectangle text = find(paint(panel), Color.BLUE);
        panel.setRenderingQuality(RenderingContext.RenderingQuality.HIGH);
        panel.clearRenderingCache();
        assertTrue(find(paint(panel), area, halo).contains(text));
    }

    @Test
    public void passiveImageIsCenteredAndNeverHit() {
        BufferedImage red = new BufferedImage(5, 3, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = red.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 5, 3);
        g.dispose();
        layer.addDisplayUnit(new PassiveImageDisplayUnit(box(100, 100, 2, null), red));

        // Integer halving places the 5 by 3 image at 100 - 5/2 = 98 and 100 - 3/2 = 99.
        assertEquals(new Rectangle(98, 99, 5, 3), find(paint(panel), Color.RED));
        // A passive image never becomes the panel's action target, even at its own center.
        assertNull(panel.getActionTarget(new Point(100, 100)));
    }

    @Test
    public void intersectionLiesOnTheEdgeTowardsTheOtherEndAndFollowsMoves() {
        // The rectangle spans 80 to 120 by 90 to 110, with its center at (100, 100). Toward (200,
        // 110) the slope is 10/100, so the line leaves through the right edge x = 120 at y = 100 +
        // 20 * 0.1 = 102. Toward (100, 300) it goes straight down and leaves at (100, 110).
        ShapeDisplayUnit rectangle = new ShapeDisplayUnit(new Rectangle(80, 90, 40, 20), null, null);
        assertEquals(new Point(120, 102), new IntersectionPositionable(rectangle, box(200, 110, 2, null)).getCenter());
        assertEquals(new Point(100, 110), new IntersectionPositionable(rectangle, box(100, 300, 2, null)).getCenter());

        ShapeDisplayUnit ellipse = new ShapeDisplayUnit(new Ellipse2D.Double(70, 80, 60, 40), null, null);
        IntersectionPositionable onEllipse = new IntersectionPositionable(ellipse, box(200, 150, 2, null));
        Point p = onEllipse.getCenter();
        // The point is normalized by the radii 30 and 20, so a point on the ellipse gives about 1.
        double dx = (p.x - 100) / 30.0;
        double dy = (p.y - 100) / 20.0;
        assertEquals(1.0, dx * dx + dy * dy, 0.1);
        assertTrue(p.x > 100 && p.y > 100);

        // The one-element array lets the anonymous listener count calls.
        final int[] heard = new int[1];
        onEllipse.addMoveListener(new MoveListener() {
            @Override
            public void centerUpdating(Positionable positionable) {
            }

            @Override
            public void centerUpdated(Positionable positionable) {
                heard[0]++;
            }
        });
        // The other end (200, 150) now lies straight above the new center (200, 300), so the
        // intersection is the top of the ellipse, at 300 - 20 = 280. Exactly one centerUpdated
        // call is expected.
        ellipse.setCenter(new Point(200, 300));
        assertEquals(1, heard[0]);
        assertEquals(new Point(200, 280), onEllipse.getCenter());
    }

}
