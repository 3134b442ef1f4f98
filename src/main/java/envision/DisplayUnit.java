package envision;

import javax.swing.JPopupMenu;

/**
 * Base class for various display elements.
 */
public abstract class DisplayUnit {

    /**
     * Draws this display unit.
     * @param renderingContext The rendering context.
     */
    public abstract void draw(RenderingContext renderingContext);

    /**
     * Gets the flag indicating whether or not this display unit contains the given point.
     * 
     * <p>
     * If this display unit should handle an event on the given coordinates, override this method
     * to return <code>true</code> for the coordinates.
     * </p>
     * 
     * @param x The x coordinate of the point to be examined.
     * @param y The y coordinate of the point to be examined.
     * @return <code>true</code> if an event on the given coordinates is to be handled by this
     * display unit; <code>false</code> otherwise.
     */
    public abstract boolean contains(int x, int y);

    /**
     * Gets the popup menu for this display unit on the given screen coordinates.
     * 
     * <p>
     * This method can be overridden as needed to provide a popup menu.
     * </p>
     * 
     * @param x The x coordinate of the component-relative point triggering popup menu.
     * @param y The y coordinate of the component-relative point triggering popup menu.
     * @return The popup menu to be shown, or <code>null</code> by default.
     */
    public JPopupMenu getPopupMenu(int x, int y) {
        // Returning null means no popup menu is shown.
        return null;
    }

}
