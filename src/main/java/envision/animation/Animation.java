/*
 * Defines timed drawing effects that a DisplayPanel renders by calling draw, and each effect reads
 * the clock on every call instead of keeping frame counters. Endless subclasses loop by taking the
 * current time modulo a period. TimeLimited subclasses derive a progress ratio from a start time
 * and a duration; the ripple and moving-along-line effects stop drawing once that ratio passes 1.
 * The shared CountDownLatch lets a caller wait in awaitRelease until release is called once, after
 * which all waiters proceed. The nested effects are arrows or text circling a unit, a
 * cursor-tracking arrow, a fading ripple, elements moving between two positions, and a zooming
 * message.
 */
package envision.animation;

import envision.ArrowDisplayUnit;
import envision.DisplayPanel;
import envision.EnvisionUtils;
import envision.IntersectionPositionable;
import envision.MoveListener;
import envision.Positionable;
import envision.RectangularDisplayUnit;
import envision.RenderingContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.concurrent.CountDownLatch;

/**
 * Represents an animation which is performed on {@link DisplayPanel}.<br>
 *
 */
public abstract class Animation {

    /**
     * Selects which of the two positions given to MovingAlongLine is returned by getSource and
     * which by getDestination.
     */
    public enum MoveDirection {
        /** source to destination */
        SRC_TO_DST,
        /** destination to source */
        DST_TO_SRC
    }

    /**
     * Represents an animation which must be stop by {@link #release()}
     */
    public static abstract class Endless extends Animation {
        protected Endless() {
        }
    }

    /**
     * Moves an arrow around the target's center on a circle whose radius is half the target's
     * smaller side, completing one lap every roundingTime milliseconds.
     */
    public static class RoundingArrow extends Endless {

        private static final double HALF_PI = Math.PI * 0.5;

        private final RectangularDisplayUnit target;
        private final Color color;
        private final float timeOffsetRatio;
        private final int arrowSize;
        private final int roundingTime;

        public RoundingArrow(RectangularDisplayUnit target, Color color, float timeOffsetRatio, int arrowSize, int roundingTime) {
            this.target = target;
            this.color = color;
            this.timeOffsetRatio = timeOffsetRatio;
            this.arrowSize = arrowSize;
            this.roundingTime = roundingTime;
        }

        @Override
        protected void draw(RenderingContext renderingContext) {
            long now = System.currentTimeMillis();
            // timeOffsetRatio shifts the phase by a fraction of a lap. With roundingTime 2000 and
            // ratio 0.25 the offset is 500 ms, so when now is a multiple of 2000 the ratio is 0.25
            // and the angle is π/2, which is below the center since screen y grows downward.
            int offset = (int) (roundingTime * timeOffsetRatio);
            float ratio = (float) ((now + offset) % roundingTime) / roundingTime;
            double angle = 2.0 * Math.PI * ratio;
            Point center = target.getCenter();
            Dimension size = target.getSize();
            int radius = Math.min(size.width, size.height) / 2;
            Point arrowPosition = new Point(
                    (int) (radius * Math.cos(angle)) + center.x,
                    (int) (radius * Math.sin(angle)) + center.y);
            renderingContext.graphics.setColor(getColor());
            // Adding π/2 turns the radial angle into the tangent, so the arrow points in the
            // direction of increasing angle.
            EnvisionUtils.drawArrow(renderingContext.graphics, arrowPosition, angle + HALF_PI,
                    ARROW_HEAD_ANGLE, arrowSize);
        }

        protected Color getColor() {
            return this.color;
        }
    }

    /**
     * Places the message one character at a time around a circle whose radius is half the target's
     * width. That radius is taken at construction and stays fixed even if the target later
     * resizes.
     */
    public static class RoundingMessage extends Endless {

        private static final double HALF_PI = Math.PI * 0.5;

        private final RectangularDisplayUnit target;
        private final double radius;
        private final double circumference;
        private final Color color;
        private final int roundingTime;
        private final char[] message;
        private int[] charWidths;

        public RoundingMessage(RectangularDisplayUnit target, Color color, int roundingTime, String message) {
            this.target = target;
            this.radius = this.target.getSize().width / 2.0;
            this.circumference = 2.0 * Math.PI * this.radius;
            this.color = color;
            this.roundingTime = roundingTime;
            this.message = message.toCharArray();
        }

        @Override
        protected void draw(RenderingContext renderingContext) {
            // Character widths are measured once, using the font of the first graphics this
            // animation draws with, and reused for every later frame.
            if(charWidths == null){
                FontMetrics metrics = renderingContext.graphics.getFontMetrics();
                charWidths = new int[message.length];
                for(int i = 0; i < charWidths.length; i++) {
                    charWidths[i] = metrics.charWidth(message[i]);
                }
            }
            drawRotatingChars(renderingContext.graphics);
        }

        private void drawRotatingChars(Graphics2D graphics){
            graphics.setColor(getColor());
            // The minus sign makes the starting angle decrease over time, so the start of the text
            // travels counter-clockwise on screen while the characters still run toward increasing
            // angle.
            double angle = -( (double) (System.currentTimeMillis() % roundingTime) / roundingTime ) * 2.0 * Math.PI;
            Point2D.Double position = new Point2D.Double();
            for(int i = 0; i < message.length; i++){
                Point center = target.getCenter();
                position.setLocation(
                        Math.cos(angle) * radius + center.x,
                        Math.sin(angle) * radius + center.y);
                // Each glyph is drawn at the origin after translating to its point and rotating to
                // the tangent. The inverse rotate and translate undo both in reverse order, so the
                // next character starts from the untouched transform.
                graphics.translate(position.x, position.y);
                graphics.rotate(angle + HALF_PI);
                graphics.drawChars(message, i, 1, 0, 0);
                graphics.rotate(-(angle + HALF_PI));
                graphics.translate(-position.x, -position.y);
                int charWidth = charWidths[i];
                // Advances by the arc matching the glyph width, so the step is charWidth / radius
                // radians; a 10-pixel glyph on radius 50 adds 0.2.
                angle += ((double)charWidth / circumference) * 2.0 * Math.PI;
            }
        }

        protected Color getColor() {
            return this.color;
        }
    }

    /**
     * Draws an arrow from the target's center toward the mouse cursor while the cursor is outside
     * the target.
     */
    public static class MouseCursorTracer extends Endless {

        private final DisplayPanel panel;
        private final RectangularDisplayUnit target;
        private final Color arrowColor;
        private final Positionable cursorPositionable;

        public MouseCursorTracer(DisplayPanel panel, RectangularDisplayUnit target, Color arrowColor) {
            this.panel = panel;
            this.target = target;
            this.arrowColor = arrowColor;
            // This anonymous Positionable reports the live pointer position as its center. Its
            // listener methods do nothing because the position is polled on each draw.
            this.cursorPositionable = new Positionable(){
                @Override
                public void addMoveListener(MoveListener moveListener) {
                }
                @Override
                public void removeMoveListener(MoveListener moveListener) {
                }
                @Override
                public Point getCenter() {
                    // Converts the screen pointer to panel coordinates by subtracting the panel's
                    // screen origin and dividing by the panel's scale. At scale 2, a pointer 100
                    // pixels right of the origin maps to x 50. getLocationOnScreen requires the
                    // panel to be showing.
                    float scale = MouseCursorTracer.this.panel.getScale();
                    Point pointer = MouseInfo.getPointerInfo().getLocation();
                    Point origin = MouseCursorTracer.this.panel.getLocationOnScreen();
                    return new Point(
                            (int) ((pointer.x - origin.x) / scale),
                            (int) ((pointer.y - origin.y) / scale));
                }
            };
        }

        @Override
        protected void draw(RenderingContext context) {
            Point cursor = this.cursorPositionable.getCenter();
            // Nothing is drawn while the cursor lies inside the target, as judged by the target's
            // own contains test.
            if (this.target.contains(cursor.x, cursor.y)) {
                return;
            }
            Graphics2D graphics = context.graphics;
            Color oldColor = graphics.getColor();
            Point center = this.target.getCenter();
            // The path starts at the target's center and runs to the point
            // IntersectionPositionable returns for the target and the cursor.
            Point2D.Double intersection = IntersectionPositionable.getIntersection(this.target, this.cursorPositionable);
            Path2D.Double path = new Path2D.Double();
            path.moveTo(center.x, center.y);
            path.lineTo(intersection.x, intersection.y);
            // Draw arrow head.
            ArrowDisplayUnit.arrow(path, intersection, center, ARROW_HEAD_ANGLE, ArrowDisplayUnit.DEFAULT_ARROW_SIZE, 0);
            // Draw edge shape.
            graphics.setColor(this.arrowColor);
            graphics.draw(path);
            graphics.setColor(oldColor);
        }
    }

    /**
     * Fixes an absolute window from startTime to startTime + duration in milliseconds; a negative
     * duration is rejected with IllegalArgumentException.
     */
    public static abstract class TimeLimited extends Animation {
        final long startTime;
        final long endTime;
        protected TimeLimited(long startTime, int duration) {
            if (duration < 0) {
                throw new IllegalArgumentException();
            }
            this.startTime = startTime;
            this.endTime = startTime + duration;
        }

        /**
         * Returns the fraction of the window elapsed by wall-clock time: negative before
         * startTime, 0 at the start and above 1 after the end. With start 1000, duration 400 and
         * now 1100 it returns 0.25. Subclasses decide what to do outside 0 to 1.
         */
        protected float computeRatio(){
            float elapsed = System.currentTimeMillis() - this.startTime;
            float duration = this.endTime - this.startTime;
            return elapsed / duration;
        }
    }

    /**
     * Draws the target's outline growing from its own size to rippleSize times that size, while
     * stroke width and alpha shrink linearly to zero.
     */
    public static class AttenuationRipple extends TimeLimited {
        private static final float INITIAL_STROKE_WIDTH = 5;
        private final RectangularDisplayUnit target;
        private final Color color;

        private final float rippleSize;

        /**
         * @param rippleSize rate of scale
         */
        public AttenuationRipple(RectangularDisplayUnit target, long startTime, int duration, Color color, float rippleSize) {
            super(startTime, duration);
            this.target = target;
            this.color = color;
            this.rippleSize = rippleSize;
        }

        @Override
        protected void draw(RenderingContext renderingContext) {
            float ratio = computeRatio();
            if (ratio > 1.0f) {
                return;
            }

            Graphics2D graphics = renderingContext.graphics;
            graphics.setStroke(new BasicStroke(AttenuationRipple.INITIAL_STROKE_WIDTH * (1.0f - ratio)));
            graphics.setColor(EnvisionUtils.getAlphaedColor(getColor(), (int) (255 * (1.0f - ratio))));

            int cx = this.target.getCenter().x;
            int cy = this.target.getCenter().y;
            // Translating, scaling and translating back scales the shape about the target's center
            // instead of the panel origin. At ratio 0.5 with rippleSize 3 the scale is 2, the
            // stroke 2.5 and the alpha 127.
            graphics.translate(cx, cy);
            double scale = 1f + (rippleSize - 1f) * ratio;
            graphics.scale(scale, scale);
            graphics.translate(-cx, -cy);
            graphics.draw(this.target.getShape());
        }

        protected Color getColor() {
            return this.color;
        }
    }

    /**
     * Moves an element in a straight line from getSource to getDestination over the window. Both
     * centers are read on every draw, so the element follows nodes that move meanwhile.
     */
    public static abstract class MovingAlongLine extends TimeLimited {
        private final Positionable source;
        private final Positionable destination;
        private final MoveDirection moveDirection;

        protected MovingAlongLine(Positionable node1, Positionable node2, MoveDirection moveDirection,
                                  long startTime, int duration) {
            super(startTime, duration);
            this.source = node1;
            this.destination = node2;
            this.moveDirection = moveDirection;
        }

        @Override
        protected void draw(RenderingContext renderingContext) {
            float ratio = computeRatio();
            if (ratio > 1.0f) {
                return;
            }
            // Calculate drawn-position of element
            Point from = getSource().getCenter();
            Point to = getDestination().getCenter();
            // Steps back from the destination by the remaining fraction. From (0,0) to (100,0) at
            // ratio 0.25 this gives x = 100 + (-100)(0.75) = 25, with the int cast truncating.
            int x = to.x + (int) ((from.x - to.x) * (1.0f - ratio));
            int y = to.y + (int) ((from.y - to.y) * (1.0f - ratio));

            // Subclasses receive 1 - ratio, the fraction still remaining, as elapsedRatio.
            drawMovingElement(renderingContext.graphics, 1.0f - ratio, new Point(x, y));
        }

        protected abstract void drawMovingElement(Graphics2D graphics, float elapsedRatio, Point position);

        protected Positionable getSource() {
            switch (this.moveDirection) {
                case SRC_TO_DST:
                    return this.source;
                case DST_TO_SRC:
                    return this.destination;
                default:
                    throw new RuntimeException("unknown move-direction.");
            }
        }

        protected Positionable getDestination() {
            switch (this.moveDirection) {
                case SRC_TO_DST:
                    return this.destination;
                case DST_TO_SRC:
                    return this.source;
                default:
                    throw new RuntimeException("unknown move-direction.");
            }
        }

    }

    /**
     * Fills a circle of the given radius centered on the current position.
     */
    public static class MovingDot extends MovingAlongLine {

        private final Color color;
        private final int radius;

        public MovingDot(Positionable node1, Positionable node2, MoveDirection moveDirection,
                         long startTime, int duration,
                         Color color, int radius) {
            super(node1, node2, moveDirection, startTime, duration);
            this.color = color;
            this.radius = radius;
        }

        @Override
        protected void drawMovingElement(Graphics2D graphics, float elapsedRatio, Point position) {
            // Draw dot
            graphics.setColor(getColor());
            graphics.fillOval(position.x - this.radius, position.y - this.radius, this.radius * 2, this.radius * 2);
        }

        protected Color getColor() {
            return this.color;
        }
    }

    /**
     * Draws an arrow head at the moving position, oriented along the line toward the destination.
     */
    public static class MovingArrow extends MovingAlongLine {

        private final Color color;
        private final int arrowSize;

        public MovingArrow(Positionable node1, Positionable node2, MoveDirection moveDirection,
                           long startTime, int duration,
                           Color color, int arrowSize) {
            super(node1, node2, moveDirection, startTime, duration);
            this.color = color;
            this.arrowSize = arrowSize;
        }

        @Override
        protected void drawMovingElement(Graphics2D graphics, float elapsedRatio, Point position) {
            Point from = getSource().getCenter();
            Point to = getDestination().getCenter();
            // atan2 of source minus destination points from the destination toward the source, and
            // the + π in the drawArrow call turns it to face the destination.
            double angle = Math.atan2(from.y - to.y, from.x - to.x);
            // Draw arrow.
            graphics.setColor(getColor());
            EnvisionUtils.drawArrow(graphics, position, angle + Math.PI, ARROW_HEAD_ANGLE, this.arrowSize);
        }

        protected Color getColor() {
            return this.color;
        }

    }

    /**
     * Also draws a line from the source center to the moving arrow, so the line lengthens as the
     * arrow travels. The line uses the color MovingArrow has just set.
     */
    public static class GrowingArrow extends MovingArrow {
        public GrowingArrow(Positionable node1, Positionable node2, MoveDirection moveDirection,
                            long startTime, int duration,
                            Color color, int arrowSize) {
            super(node1, node2, moveDirection, startTime, duration,
                    color, arrowSize);
        }

        @Override
        protected void drawMovingElement(Graphics2D graphics, float elapsedRatio, Point position) {
            super.drawMovingElement(graphics, elapsedRatio, position);

            Point center = getSource().getCenter();
            graphics.drawLine(center.x, center.y, position.x, position.y);
        }
    }

    /**
     * Draws the message centered horizontally on a position. It starts large and transparent,
     * shrinks to normal size at full opacity, then grows and fades again, mirrored around the
     * middle of the window.
     */
    public static class ZoomMessage extends TimeLimited {
        private final Positionable center;
        private final Color color;
        /**
         * zooming span (0.0 to 1.0) in animation.
         *    |             ___________              |
         *    |            /           \             |
         *    |           /             \            |
         *    |__________/               \___________|
         *          |   ^   |            ^  |   |   ^
         *         0.0      0.5             1.0
         *                Elapsed time
         */
        private final float zoomingSpanRatio;

        /**
         * scale of max.
         */
        private final float maxFontSizeRatio;

        private final String message;

        public ZoomMessage(Positionable center, long startTime, int duration,
                Color color, float zoomingSpanRatio, float maxFontSizeRatio, String message){
            super(startTime, duration);
            this.center = center;
            this.color = color;
            this.zoomingSpanRatio = zoomingSpanRatio;
            this.maxFontSizeRatio = maxFontSizeRatio;
            this.message = message;
        }

        @Override
        protected void draw(RenderingContext context) {
            // Works on a copy of the graphics, so the font, color and translation changes end at
            // dispose and don't reach later drawing.
            Graphics2D graphics = (Graphics2D)context.graphics.create();
            // Backups
            Font originalFont = graphics.getFont();
            float ratio = getAdjustedRatio();
            // The font scale runs from maxFontSizeRatio at adjusted ratio 0 down to 1 at adjusted
            // ratio 1; with a maximum of 3 and adjusted ratio 0.5 it is 2.
            float fontScale = 1f + (this.maxFontSizeRatio - 1f) * (1f - ratio); // Scaling
            // position.x is adjusted at center of string when drawing.
            // position.y is not adjusted.
            Point point = center.getCenter();
            Font scaledFont = originalFont.deriveFont(originalFont.getSize2D() * fontScale);
            graphics.setFont(scaledFont);
            float textWidth = graphics.getFontMetrics(scaledFont).stringWidth(message);
            graphics.translate(point.x - textWidth/2f, point.y);
            graphics.setColor(getColor());
            graphics.drawString(message, 0, 0);
            graphics.dispose();
        }

        /**
         *    |             ___________             |
         *    |            /           \            |
         *         0.0..  /             \       ..1.0
         *    |__________/               \___________|
         */
        protected float getAdjustedRatio(){
            float ratio = computeRatio(); // (0.0 to 1.0)
            // (0.0 to 0.5)
            //    _________       
            //  -/           \.
            //   0.0       0.5 
            // (0.5 to 1.0)
            //    .             
            //     \           \-
            //    0.5         1.0 
            ratio = (ratio <= 0.5f) ? ratio * 2f : 1f - (ratio - 0.5f) * 2f;
            // (0.0 to 1.0)
            //     0.0  /\  1.0
            //    _    /  \    _
            //  -/       zoom   \-
            ratio = (ratio < this.zoomingSpanRatio) ? ratio / this.zoomingSpanRatio : 1f;
            // The square root makes the early part of the zoom move fastest. With zoomingSpanRatio
            // 0.25, a raw ratio of 0.1 folds to 0.2, scales to 0.8 and ends at about 0.894, and
            // any folded value at or above the span gives 1.
            ratio = (float) Math.sqrt(ratio);
            return ratio;
        }

        protected Color getColor() {
            return new Color(this.color.getRed(), this.color.getGreen(), this.color.getBlue(), getAlpha());
        }

        protected int getAlpha() {
            float ratio = getAdjustedRatio();
            // The fourth power keeps the text faint until the zoom nears its end; an adjusted
            // ratio of about 0.894 becomes 0.64, giving alpha 163.
            ratio = ratio * ratio * ratio * ratio;
            return Math.max(0, (int) (ratio * 255));
        }
    }

    /**
     * The latch has a count of one. The first release opens it for current and future awaitRelease
     * callers, and further release calls change nothing.
     */
    private final CountDownLatch latch = new CountDownLatch(1);

    /**
     * Head angle shared by every arrow-drawing subclass, taken from ArrowDisplayUnit's default.
     */
    private static final double ARROW_HEAD_ANGLE = ArrowDisplayUnit.DEFAULT_ARROW_RADIAN;

    protected Animation() {}

    /**
     * Called for each frame with the context's graphics. Each implementation shown computes its
     * frame from the clock or the pointer at the moment of the call.
     */
    protected abstract void draw(RenderingContext renderingContext);

    void release(){
        this.latch.countDown();
    }

    /**
     * Blocks the calling thread until release has been called, and returns at once if it already
     * was. Throws InterruptedException if the thread is interrupted while waiting.
     */
    void awaitRelease() throws InterruptedException {
        this.latch.await();
    }

}
