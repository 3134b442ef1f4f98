package envision;

import java.awt.Point;

/**
 * Object which has a center point on the display panel and tells its moves to
 * the listeners registered to it.
 */
public interface Positionable {

    /**
     * Returns the center point of this positionable.
     * 
     * @return the center point
     */
    public Point getCenter();

    /**
     * Adds a listener for the moves of this positionable.
     * 
     * @param moveListener  the listener to be added
     */
    public void addMoveListener(MoveListener moveListener);

    /**
     * Removes a listener for the moves of this positionable.
     * 
     * @param moveListener  the listener to be removed
     */
    public void removeMoveListener(MoveListener moveListener);

}
