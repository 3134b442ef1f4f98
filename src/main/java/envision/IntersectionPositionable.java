package envision;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.RectangularShape;

/**
 * Positionable that represents the point where the line between the centers of
 * a rectangular display unit and another positionable crosses the edge of the
 * display unit.
 */
public class IntersectionPositionable implements Positionable {

    /** The rectangle area of the intersection side. */
    private final RectangularDisplayUnit target;

    /** The positionable of the non-intersection side. */
    private final Positionable anotherEnd;

    /** The center point of this positionable. */
    private Point center;

    /**
     * The cached value of the intersection point between {@code target} and
     * {@code anotherEnd}.
     */
    private Point cachedIntersection;

    /** The last center of {@code target} used to get {@code cachedIntersection}. */
    private Point lastTargetCenter;

    /** The last center of {@code anotherEnd} used to get {@code cachedIntersection}. */
    private Point lastAnotherEndCenter;

    /** Utility class to get an intersection point between an ellipse and a line and that between a rectangle and a line. */
    private static class IntersectionSolver {
        double x1;
        double y1;
        double x2;
        double y2;

        /**
         * Solves for the two intersection points between an ellipse and a
         * line.
         * 
         * @param hw the half of width of the target ellipse
         * @param hh the half of height of the target ellipse
         * @param m the slope of the line
         * @param b the intercept of the line
         * @param center the center point of the target ellipse
         */
        void computeEllipse(double hw, double hh, double m, double b, Point center) {
            // This is the quadratic in x after substituting y = m x + b into x²/hw² + y²/hh² = 1,
            // with coordinates taken relative to the ellipse center.
            double a = hw * hw * m * m + hh * hh;
            double bb = 2 * hw * hw * m * b;
            double c = hw * hw * (b * b - hh * hh);
            double disc = Math.sqrt(bb * bb - 4 * a * c);
            // A negative discriminant means the line misses the ellipse; sqrt returns NaN in that
            // case, which is checked here.
            if (Double.isNaN(disc)) {
                throw new IllegalStateException("no intersection point.");
            }
            double xx = (-bb + disc) / (2 * a);
            double yy = m * xx + b;
            x1 = xx + center.x;
            y1 = yy + center.y;
            xx = (-bb - disc) / (2 * a);
            yy = m * xx + b;
            x2 =xx + center.x;
            y2 = yy + center.y;
        }

        /**
         * Solves for the two intersection points between a rectangle and a
         * line, which lie either on the left and right sides or on the top and
         * bottom sides.
         * 
         * @param hw the half of width of the target rectangle
         * @param hh the half of height of the target rectangle
         * @param m the slope of the line
         * @param b the intercept of the line
         * @param center the center point of the target rectangle
         */
        void computeRectangle(double hw, double hh, double m, double b, Point center) {
            // When |m| is below the diagonal slope hh/hw, the line leaves through the vertical
            // sides, e.g. hw=10, hh=5 and m=0.3 hits x = ±10.
            if (Math.abs(hh / hw) > Math.abs(m)) {
                // left and right sides (x = hw, x = -hw)
                x1 = hw + center.x;
                y1 = hw * m + b + center.y;
                x2 = -hw + center.x;
                y2 = -hw * m + b + center.y;
            } else {
                // top and bottom sides (y = hh, y = -hh)
                x1 = (hh - b) / m + center.x;
                y1 = hh + center.y;
                x2 = (-hh - b) / m + center.x;
                y2 = -hh + center.y;
            }
        }
    }

    /**
     * Medium class which notifies the events on the positionables given for the
     * constructor. Each listener registered to this object can be accessed via
     * this object.
     */
    private MoveListenerMediator moveListenerMediator = null;

    /**
     * Constructs an intersection positionable.
     * 
     * @param intersectionTarget  the rectangle area of the intersection side
     * @param anotherEnd  the positionable of the non-intersection side
     */
    public IntersectionPositionable(RectangularDisplayUnit intersectionTarget, Positionable anotherEnd) {
        this.target = intersectionTarget;
        this.anotherEnd = anotherEnd;
    }

    /* (non-Javadoc)
     * @see envision.Positionable#getCenter()
     */
    @Override
    public synchronized Point getCenter() {
        updateCenter();
        return center;
    }

    /**
     * Updates {@link #center}.
     * 
     * If both of {@link #target} and {@link #anotherEnd} are not moved,
     * {@link #cachedIntersection} is used as the value of {@link #center}.
     */
    private synchronized void updateCenter() {
        // center is reused and updated in place, so callers of getCenter share one mutable Point.
        if (center == null) {
            center = new Point();
        }

        Point targetCenter = target.getCenter();
        Point anotherEndCenter = anotherEnd.getCenter();

        // The result is recomputed only when either end has moved; otherwise the cached value is
        // returned.
        if (targetCenter.equals(lastTargetCenter) &&
                anotherEndCenter.equals(lastAnotherEndCenter)) {
            if (cachedIntersection == null) {
                throw new IllegalStateException();
            }
            center.setLocation(cachedIntersection);
            return;
        }

        // Point.setLocation rounds the double intersection to integer pixels.
        Point2D.Double intersection = getIntersection(target, anotherEnd);
        center.setLocation(intersection);

        if (lastTargetCenter == null) {
            lastTargetCenter = new Point();
        }
        lastTargetCenter.setLocation(targetCenter);

        if (lastAnotherEndCenter == null) {
            lastAnotherEndCenter = new Point();
        }
        lastAnotherEndCenter.setLocation(anotherEndCenter);

        if (cachedIntersection == null) {
            cachedIntersection = new Point();
        }
        cachedIntersection.setLocation(center);
    }

    /**
     * Computes the intersection point of the side of the given rectangle area
     * and the line connecting the centers of it and the given another end.
     * 
     * <p>
     * It returns the point lying between the two centers, if the first
     * solution does; otherwise the second solution.
     * </p>
     * 
     * @param intersectionTarget  the rectangle area whose side is intersected
     *      and where the resulting point is on
     * @param anotherEnd  the positionable that the resulting point is
     *      closer to
     * @return the intersection point (on the former given area)
     */
    public static Point2D.Double getIntersection(RectangularDisplayUnit intersectionTarget, Positionable anotherEnd) {
        Point targetCenter = intersectionTarget.getCenter();
        Point anotherCenter = anotherEnd.getCenter();

        RectangularShape shape = intersectionTarget.getShape();
        Rectangle bounds = shape.getBounds();

        // A vertical line has no finite slope, so it is handled here by taking the top or bottom
        // edge midpoint.
        if (targetCenter.x == anotherCenter.x) {
            return new Point2D.Double(targetCenter.x, anotherCenter.y > targetCenter.y ?
                    targetCenter.y + bounds.height / 2.0 : targetCenter.y - bounds.height / 2.0);
        }

        double hw = bounds.width / 2.0;
        double hh = bounds.height / 2.0;
        double m = ((double)anotherCenter.y - targetCenter.y) / ((double)anotherCenter.x - targetCenter.x);
        // b is 0 because the line passes through the target center, which is the origin of the
        // solver's coordinates.
        double b = 0;

        IntersectionSolver solver = new IntersectionSolver();
        if (shape instanceof Ellipse2D) {
            solver.computeEllipse(hw, hh, m, b, targetCenter);
        } else {
            solver.computeRectangle(hw, hh, m, b, targetCenter);
        }

        // Of the two crossings, the one inside the bounding box of the two centers faces the other
        // end.
        if (Math.min(targetCenter.x, anotherCenter.x) <= solver.x1 && solver.x1 <= Math.max(targetCenter.x, anotherCenter.x) &&
                Math.min(targetCenter.y, anotherCenter.y) <= solver.y1 && solver.y1 <= Math.max(targetCenter.y, anotherCenter.y)) {
            return new Point2D.Double(solver.x1, solver.y1);
        } else {
            return new Point2D.Double(solver.x2, solver.y2);
        }
    }

    /* (non-Javadoc)
     * @see envision.Positionable#addMoveListener(envision.MoveListener)
     */
    @Override
    public synchronized void addMoveListener(MoveListener moveListener) {
        if (moveListenerMediator == null) {
            // The mediator is created lazily, so no listeners are attached to target or anotherEnd
            // until someone listens.
            moveListenerMediator = new MoveListenerMediator(this, target, anotherEnd);
        }
        moveListenerMediator.addListener(moveListener);
    }

    /* (non-Javadoc)
     * @see envision.Positionable#removeMoveListener(envision.MoveListener)
     */
    @Override
    public synchronized void removeMoveListener(MoveListener moveListener) {
        // This throws NullPointerException if no listener was ever added or the last one was
        // already removed.
        moveListenerMediator.removeListener(moveListener);

        // Drop the mediator once no listener is left; it has already stopped
        // listening to the originators.
        if (moveListenerMediator.listenerCount() == 0) {
            moveListenerMediator = null;
        }
    }

}
