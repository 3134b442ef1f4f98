package envision;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.RectangularShape;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Display unit which occupies a rectangular area placed by its center. It can be
 * selected and dragged with the mouse on the display panel.
 */
public abstract class RectangularDisplayUnit extends DisplayUnit implements Positionable {

    /** The center of this unit. */
    private volatile Point center;

    /** Listeners for the moves of this unit. */
    private final List<MoveListener> moveListeners = new CopyOnWriteArrayList<MoveListener>();

    /** Whether this unit is moved by mouse drags. */
    private volatile boolean mouseDragMotionEnabled = true;

    /**
     * Constructs a unit placed at the given center.
     * 
     * @param center  the center of the unit
     */
    public RectangularDisplayUnit(Point center) {
        // Copied so that later changes to the caller's point cannot move this unit without the
        // move listeners hearing it.
        this.center = new Point(center);
    }

    /**
     * Draws this unit by {@link #drawContent(RenderingContext)}.
     */
    @Override
    public void draw(RenderingContext renderingContext) {
        drawContent(renderingContext);
    }

    /**
     * Draws the content of this unit.
     * 
     * @param renderingContext  the rendering context
     */
    protected abstract void drawContent(RenderingContext renderingContext);

    /**
     * Returns the size of this unit.
     * 
     * @return the size
     */
    public abstract Dimension getSize();

    /**
     * Returns the shape of this unit at its current place.
     * 
     * @return the shape
     */
    public abstract RectangularShape getShape();

    @Override
    public Point getCenter() {
        // A copy, for the same reason: callers cannot shift the center except through setCenter.
        return new Point(center);
    }

    /**
     * Moves this unit to the given center. The move listeners hear
     * {@link MoveListener#centerUpdating(Positionable)} before the change and
     * {@link MoveListener#centerUpdated(Positionable)} after it.
     * 
     * @param center  the new center
     */
    public void setCenter(Point center) {
        // centerUpdating runs while getCenter still returns the old center. The list is
        // copy-on-write, so a listener may add or remove listeners during the loop without
        // disturbing it.
        for (MoveListener listener : moveListeners) {
            listener.centerUpdating(this);
        }
        this.center = new Point(center);
        for (MoveListener listener : moveListeners) {
            listener.centerUpdated(this);
        }
    }

    @Override
    public void addMoveListener(MoveListener moveListener) {
        // Duplicates are kept: a listener added twice hears every move twice, and each remove
        // drops one copy.
        moveListeners.add(moveListener);
    }

    @Override
    public void removeMoveListener(MoveListener moveListener) {
        moveListeners.remove(moveListener);
    }

    /**
     * Returns the top left corner, which is the center less half the size.
     * 
     * @return the top left corner
     */
    public Point getTopLeft() {
        Point c = getCenter();
        Dimension size = getSize();
        // Integer halving: a 41 by 41 unit centered at (50, 50) gets (30, 30), so it reaches 20
        // pixels left and up but 21 right and down.
        return new Point(c.x - size.width / 2, c.y - size.height / 2);
    }

    /**
     * Returns the bottom right corner, which is the top left corner plus the size.
     * 
     * @return the bottom right corner
     */
    public Point getBottomRight() {
        Point topLeft = getTopLeft();
        Dimension size = getSize();
        return new Point(topLeft.x + size.width, topLeft.y + size.height);
    }

    /**
     * Returns whether this unit is moved by mouse drags.
     * 
     * @return <code>true</code> unless disabled
     */
    public boolean isMouseDragMotionEnabled() {
        return mouseDragMotionEnabled;
    }

    /**
     * Sets whether this unit is moved by mouse drags.
     * 
     * @param enabled  <code>true</code> to let mouse drags move this unit
     */
    public void setMouseDragMotionEnabled(boolean enabled) {
        this.mouseDragMotionEnabled = enabled;
    }

    /**
     * Called by the display panel when a mouse drag of the selection ends.
     * 
     * <p>
     * This method does nothing by default; override it as needed.
     * </p>
     */
    public void endDrag() {
    }

}
