package envision;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.RectangularShape;

/**
 * Display unit which draws a shape filled and bordered, with an optional
 * caption on it.
 */
public class ShapeDisplayUnit extends RectangularDisplayUnit {

    /** The shape, whose place is taken from the center of this unit. */
    private final RectangularShape shape;

    /** The fill color, or <code>null</code> for no fill. */
    private final Color fillColor;

    /** The border color, or <code>null</code> for no border. */
    private final Color borderColor;

    /** The caption shown on this unit, or <code>null</code>. */
    private Caption caption;

    /** Moves this unit to the center of the anchor target when the target moves. */
    private final MoveListener anchorListener = new MoveListener() {
        @Override
        public void centerUpdating(Positionable positionable) {
        }

        @Override
        public void centerUpdated(Positionable positionable) {
            // Moving here notifies this unit's own listeners in turn, so anchored units can follow
            // a chain of anchors.
            setCenter(positionable.getCenter());
        }
    };

    /**
     * Constructs a shape unit centered on the center of the given shape.
     * 
     * @param shape  the shape to draw, which also gives the size
     * @param fillColor  the fill color, or <code>null</code> for no fill
     * @param borderColor  the border color, or <code>null</code> for no border
     */
    public ShapeDisplayUnit(RectangularShape shape, Color fillColor, Color borderColor) {
        // The center is truncated to int: an ellipse at (60, 60) of 100 by 70 is centered at (110,
        // 95).
        super(new Point((int) shape.getCenterX(), (int) shape.getCenterY()));
        // Cloned so later changes to the caller's shape do not reach this unit; only its type and
        // size are used, and its place comes from the center.
        this.shape = (RectangularShape) shape.clone();
        this.fillColor = fillColor;
        this.borderColor = borderColor;
    }

    @Override
    protected void drawContent(RenderingContext renderingContext) {
        Graphics2D graphics = renderingContext.graphics;
        RectangularShape currentShape = getShape();
        if (fillColor != null) {
            graphics.setPaint(fillColor);
            graphics.fill(currentShape);
        }
        if (borderColor != null || renderingContext.isHighlighted) {
            // Highlighting overrides the border color and draws a border even when none is set.
            graphics.setPaint(renderingContext.isHighlighted ? RenderingContext.highlightColor : borderColor);
            graphics.setStroke(renderingContext.stroke);
            graphics.draw(currentShape);
        }
        // Read once so the check and the draw use the same caption if setCaption runs in between.
        Caption currentCaption = caption;
        if (currentCaption != null) {
            currentCaption.draw(renderingContext);
        }
    }

    @Override
    public boolean contains(int x, int y) {
        return getShape().contains(x, y);
    }

    @Override
    public Dimension getSize() {
        return new Dimension((int) shape.getWidth(), (int) shape.getHeight());
    }

    @Override
    public RectangularShape getShape() {
        RectangularShape currentShape = (RectangularShape) shape.clone();
        currentShape.setFrame(new Rectangle(getTopLeft(), getSize()));
        return currentShape;
    }

    /**
     * Sets the caption shown on this unit.
     * 
     * @param text  the caption text
     */
    public void setCaption(String text) {
        caption = new Caption(this, text);
    }

    /**
     * Makes this unit follow the given positionable, moving to its center each
     * time it moves.
     * 
     * @param target  the positionable to follow
     */
    public void setAnchorTarget(Positionable target) {
        target.addMoveListener(anchorListener);
    }

}
