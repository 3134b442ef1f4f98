package envision;

/**
 * Listener for movement events of positionables.
 */
public interface MoveListener {

    /**
     * Invoked when the location of the positionable is about to be updated.
     * 
     * @param positionable  the positionable updating the location
     */
    public void centerUpdating(Positionable positionable);

    /**
     * Invoked when the location of the positionable is updated.
     * 
     * @param positionable  the positionable whose location is updated
     */
    public void centerUpdated(Positionable positionable);

}
