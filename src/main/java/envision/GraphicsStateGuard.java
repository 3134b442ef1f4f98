package envision;

import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
 * Records the state of a graphics when constructed and puts it back on
 * {@link #restore()}, so the settings of one drawing do not reach the next.
 */
public class GraphicsStateGuard {

    /** The guarded graphics. */
    private final Graphics2D graphics;

    /** The state recorded at construction. */
    private final AffineTransform transform;
    private final Paint paint;
    private final Stroke stroke;
    private final Font font;
    private final Composite composite;
    private final Shape clip;

    /**
     * Records the current state of the given graphics.
     * 
     * @param graphics  the graphics to guard
     */
    public GraphicsStateGuard(Graphics2D graphics) {
        this.graphics = graphics;
        // getTransform returns a copy, so later transforms on the graphics leave this record
        // unchanged.
        this.transform = graphics.getTransform();
        this.paint = graphics.getPaint();
        this.stroke = graphics.getStroke();
        this.font = graphics.getFont();
        this.composite = graphics.getComposite();
        this.clip = graphics.getClip();
    }

    /**
     * Puts back the state recorded at construction.
     */
    public void restore() {
        graphics.setTransform(transform);
        graphics.setPaint(paint);
        graphics.setStroke(stroke);
        graphics.setFont(font);
        graphics.setComposite(composite);
        // The clip is taken in user space, so it is set only after the transform is back; set
        // earlier, it would be read under the drawing's transform.
        graphics.setClip(clip);
    }

}
