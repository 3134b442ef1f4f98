package envision;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;

/**
 * Display unit for a line segment between two points.
 */
public class LineDisplayUnit extends DisplayUnit {

    /** Minimum half width of line stroke used in hit detection. */
    static final double MIN_HALF_WIDTH = 2.0;

    /** The default color used for the line display. */
    private static final Color DEFAULT_COLOR = Color.GRAY;

    /** The line display. */
    private Line2D line;

    /** The stroke used to draw the line on the display panel. */
    private Stroke stroke;

    /** Hit detection distance. */
    private double hitDistance;

    /** The color of the line on the display panel. */
    private Color lineColor;

    /**
     * The center of one end point of this line.
     */
    private Positionable point1;

    /**
     * The center of the other end point of this line.
     */
    private Positionable point2;

    /**
     * Constructs a line unit between the given two points.
     * 
     * @param point1 The center of one end point of the line
     * @param point2 The center of the other end point of the line
     */
    public LineDisplayUnit(Positionable point1, Positionable point2) {
        // The end points are only read when drawing or hit-testing, so the line tracks their
        // current centers.
        this.line = new Line2D.Double();
        this.hitDistance = MIN_HALF_WIDTH;
        this.lineColor = DEFAULT_COLOR;
        this.point1 = point1;
        this.point2 = point2;
        if (this.point1 == null) {
            throw new IllegalArgumentException();
        }
        if (this.point2 == null) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Draws the line connecting between the given points.
     */
    @Override
    public void draw(RenderingContext renderingContext) {
        Graphics2D graphics = renderingContext.graphics;
        // Highlighted lines use the shared highlight paint instead of lineColor.
        graphics.setPaint(renderingContext.isHighlighted ? RenderingContext.highlightColor : lineColor);
        // A null stroke keeps whatever stroke the graphics already holds.
        if (stroke != null) {
            graphics.setStroke(stroke);
        }
        graphics.draw(getDrawShape());
    }

    /**
     * Returns the shape of this display unit after updating the Line2D
     * instance.
     * 
     * @return the shape of this display unit
     */
    protected Shape getDrawShape() {
        updateLine();
        return line;
    }

    /**
     * Returns <code>true</code> if the specified point is on the line.
     */
    @Override
    public boolean contains(int x, int y) {
        updateLine();
        // The distance is measured to the segment, not the infinite line, and must be strictly
        // less than the hit distance.
        return line.ptSegDist(x, y) < hitDistance;
    }

    /**
     * Updates the Line2D instance based on the center of the ends of this line.
     */
    private void updateLine() {
        Point c1 = point1.getCenter();
        Point c2 = point2.getCenter();
        line.setLine(c1.x, c1.y, c2.x, c2.y);
    }

    /**
     * Sets the stroke of the line.
     * 
     * <p>
     * This method updates the hit detection distance. The distance is the half
     * width of the line represented by this stroke.
     * </p>
     * 
     * @param stroke The stroke to set.
     */
    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
        this.hitDistance = halfWidthOf(this.stroke);
    }

    /**
     * Sets the color of this line.
     * 
     * @param lineColor the color of this line
     */
    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    /**
     * Returns the color of the line on the display panel.
     * 
     * @return the color of the line
     */
    public Color getLineColor() {
        return lineColor;
    }

    /**
     * Returns one end of this line.
     * 
     * @return one end of this line
     */
    public Positionable getPoint1() {
        return point1;
    }

    /**
     * Returns the other end of this line.
     * 
     * @return the other end of this line
     */
    public Positionable getPoint2() {
        return point2;
    }

    /**
     * Computes and returns the half of the line width of the given stroke.
     * This method checks if the stroke is an instance of {@link BasicStroke}.
     * If yes, it returns a half of the line width of the stroke, but not less
     * than {@link #MIN_HALF_WIDTH}.
     * Otherwise, returns {@link #MIN_HALF_WIDTH}.
     * 
     * @param stroke the stroke used to draw the line
     * @return the hit-detection distance
     */
    static double halfWidthOf(Stroke stroke) {
        if (stroke instanceof BasicStroke) {
            final float lineWidth = ((BasicStroke)stroke).getLineWidth();
            // Thin lines stay clickable, e.g. a 1 px stroke still hits within 2.0 and a 10 px
            // stroke within 5.0.
            return Math.max(MIN_HALF_WIDTH, lineWidth / 2.0f);
        } else {
            return MIN_HALF_WIDTH;
        }
    }
}
