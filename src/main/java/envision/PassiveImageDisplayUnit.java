package envision;

import java.awt.Point;
import java.awt.image.BufferedImage;

/**
 * Display unit which shows a passive image centered on a positionable.
 * It does not contain any point, so it never handles events.
 */
public class PassiveImageDisplayUnit extends DisplayUnit {

    /** The source positionable of this display unit, which tells the position of the center. */
    private final Positionable position;

    /** The image to be displayed on the {@link #position}. */
    private final BufferedImage image;

    /**
     * Constructs a passive image display unit.
     * 
     * @param position The center of the image.
     * @param image The image to be placed.
     */
    public PassiveImageDisplayUnit(Positionable position, BufferedImage image) {
        this.position = position;
        this.image = image;
    }

    /* (non-Javadoc)
     * @see envision.DisplayUnit#draw(envision.RenderingContext)
     * 
     * This implementation just draws the given image centered on the point
     * returned by {@link #position}.
     */
    @Override
    public void draw(RenderingContext context) {
        final Point center = position.getCenter();
        // Integer halving shifts odd-sized images left or up by half a pixel, e.g. width 5 draws
        // from center.x - 2.
        context.graphics.drawImage(image,
                center.x - image.getWidth()/2, center.y - image.getHeight()/2, null);
    }

    /* (non-Javadoc)
     * @see envision.DisplayUnit#contains(int, int)
     * 
     * This implementation simply returns {@code false}.
     */
    @Override
    public boolean contains(int x, int y) {
        // Hit tests always fail here, so events pass to units beneath this one.
        return false; // No contained point.
    }

}
