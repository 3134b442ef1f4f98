package envision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Display unit for a path through an ordered list of positionables, drawn as
 * connected line segments.
 */
public class PathDisplayUnit extends DisplayUnit {

    /** Line segment between two consecutive positionables of a path. */
    public static class PathSegment extends LineDisplayUnit {

        /**
         * Constructs a segment between the given positionables.
         * 
         * @param node1  the start of the segment
         * @param node2  the end of the segment
         */
        public PathSegment(Positionable node1, Positionable node2) {
            super(node1, node2);
        }

        /**
         * Returns the start of this segment.
         * 
         * @return the start of this segment
         */
        public Positionable getNode1() {
            return getPoint1();
        }

        /**
         * Returns the end of this segment.
         * 
         * @return the end of this segment
         */
        public Positionable getNode2() {
            return getPoint2();
        }
    }

    /** The segments in path order. */
    private final List<PathSegment> pathSegments = new ArrayList<PathSegment>();

    /**
     * Constructs a path through the given positionables in their order.
     * 
     * @param nodes  the positionables the path goes through
     */
    public PathDisplayUnit(List<? extends Positionable> nodes) {
        // Starting at 1 joins each node to the one before it: n nodes give n - 1 segments, and
        // fewer than two give none, so the path then draws nothing and contains no point.
        for (int i = 1; i < nodes.size(); i++) {
            pathSegments.add(new PathSegment(nodes.get(i - 1), nodes.get(i)));
        }
    }

    /**
     * Returns the segments of this path in path order.
     * 
     * @return an unmodifiable list of the segments
     */
    public List<PathSegment> getPathSegments() {
        // A read-only view; the list is filled only in the constructor, so the view never changes.
        return Collections.unmodifiableList(pathSegments);
    }

    @Override
    public void draw(RenderingContext renderingContext) {
        for (PathSegment segment : pathSegments) {
            segment.draw(renderingContext);
        }
    }

    @Override
    public boolean contains(int x, int y) {
        // A point is on the path if any segment contains it; the search stops at the first hit.
        for (PathSegment segment : pathSegments) {
            if (segment.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

}
