package envision;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

/**
 * Utility class providing several static methods used around Envision.
 */
public class EnvisionUtils {

    /**
     * Constructor for the utility class, which should never be called.
     */
    private EnvisionUtils() {
    }

    /**
     * Returns a copy of the given color with the given alpha value.
     * 
     * @param original  the original color without an alpha value
     * @param alphaValue  the alpha value of the new color
     * @return a copy of the given color with the given alpha value
     */
    public static Color getAlphaedColor(Color original, int alphaValue) {
        // The alpha of the original color is dropped and replaced, with alphaValue expected in 0
        // to 255.
        return new Color(original.getRed(), original.getGreen(), original.getBlue(), alphaValue);
    }

    /**
     * Returns a point that has scaled the given point with the given scale.
     * 
     * @param p the point to be scaled
     * @param scale the scale of the earlier point
     * @return the scaled point
    */
    public static Point scale(Point p, float scale) {
        // Casting truncates toward zero, e.g. (3, -3) at 0.5 gives (1, -1).
        return new Point((int)(p.x * scale), (int)(p.y * scale));
    }

    /**
     * Returns a point obtained by adding the two points specified as the arguments.
     * 
     * @param p1 the point to be added
     * @param p2 the point to added
     * @return a new point representing the sum of the given points
     */
    public static Point plus(Point p1, Point p2) {
        return new Point(p1.x + p2.x, p1.y + p2.y);
    }

    /**
     * Returns a point obtained by subtracting the point specified as the 2nd
     * argument from the point specified as the 1st argument.
     * 
     * @param minuend the point representing the object subtracted from
     * @param subtrahend the point representing the object to subtract
     * @return a new point representing the subtracted result
     */
    public static Point minus(Point minuend, Point subtrahend) {
        return new Point(minuend.x - subtrahend.x, minuend.y - subtrahend.y);
    }

    /**
     * Draws an arrowhead line on the given graphics context. The shape of the
     * arrowhead consists of two lines, i.e., it is not a polygon.
     * 
     * @param graphics the graphics context on which the arrowhead is drawn
     * @param point the tip point of the arrowhead
     * @param radian the direction of the arrowhead in radian
     * @param arrowDegree the angle of the arrowhead in radian
     * @param arrowSize the size of the arrowhead
     */
    public static void drawArrow(Graphics2D graphics, Point point, double radian, double arrowDegree, int arrowSize) {
        // The two wing ends lie at radian ± arrowDegree from the tip, so radian points from the
        // tip back along the shaft.
        int[] xs = new int[] {
                (int) (point.x + Math.cos(radian - arrowDegree) * arrowSize),
                point.x,
                (int) (point.x + Math.cos(radian + arrowDegree) * arrowSize)
        };
        int[] ys = new int[] {
                (int) (point.y + Math.sin(radian - arrowDegree) * arrowSize),
                point.y,
                (int) (point.y + Math.sin(radian + arrowDegree) * arrowSize)
        };
        // A three-point open polyline draws the two wings without closing the triangle.
        graphics.drawPolyline(xs, ys, 3);
    }

    /**
     * Returns a copy of the given image.
     * 
     * @param srcImage  the image to be copied
     * @return the copied image
     */
    public static BufferedImage copyImage(BufferedImage srcImage) {
        // The copy is always TYPE_INT_ARGB, whatever the source type was.
        BufferedImage copy = new BufferedImage(srcImage.getWidth(),
                srcImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D)copy.getGraphics();
        // A null observer is enough here because a BufferedImage is already fully loaded.
        g.drawImage(srcImage, 0, 0, null);
        g.dispose();
        return copy;
    }

}
