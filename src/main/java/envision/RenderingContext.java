package envision;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Graphics and settings with which display units are drawn.
 */
public class RenderingContext {

    /** Quality of rendering. */
    public enum RenderingQuality {
        /** Captions are drawn with a halo. */
        HIGH,
        /** Captions are drawn as plain text. */
        DEFAULT
    }

    /** The color in which highlighted units are drawn. */
    public static Color highlightColor = Color.ORANGE;

    /** The graphics to draw on. */
    public final Graphics2D graphics;

    /** The rendering quality. */
    public final RenderingQuality renderingQuality;

    /** The stroke of the panel. */
    public final Stroke stroke;

    /** The scale of the panel. */
    public final float scale;

    /** Whether captions are scaled with the panel. */
    public final boolean isToScaleCaption;

    /** Whether units are drawn highlighted. */
    public boolean isHighlighted;

    /**
     * Constructs a rendering context.
     * 
     * @param graphics  the graphics to draw on
     * @param renderingQuality  the rendering quality
     * @param stroke  the stroke of the panel
     * @param scale  the scale of the panel
     * @param isToScaleCaption  whether captions are scaled with the panel
     * @param isHighlighted  whether units are drawn highlighted
     */
    public RenderingContext(Graphics2D graphics, RenderingQuality renderingQuality, Stroke stroke,
            float scale, boolean isToScaleCaption, boolean isHighlighted) {
        // Nothing is checked here: graphics, quality, stroke and scale are stored as given.
        this.graphics = graphics;
        this.renderingQuality = renderingQuality;
        this.stroke = stroke;
        this.scale = scale;
        this.isToScaleCaption = isToScaleCaption;
        // The only field that is not final, so one context can be reused with units drawn
        // highlighted or not. highlightColor is static and shared by every context.
        this.isHighlighted = isHighlighted;
    }

}
