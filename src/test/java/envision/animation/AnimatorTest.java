/*
 * Runs the animator on a 300 by 300 display panel and checks, by painting the panel, where each
 * animation draws. Each animation has its own color constant, so a search for exact pixels tells
 * the animations apart. Tests then stop the whole animator or a single task and check that the
 * colors are gone. Each test has a 10 second timeout so that a wait which never returns fails
 * instead of hanging. The last test shows a JFrame and moves the real mouse with Robot, so it
 * needs a screen.
 */
package envision.animation;

import static envision.TestSupport.box;
import static envision.TestSupport.find;
import static envision.TestSupport.paint;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import envision.DisplayPanel;
import envision.Layer;
import envision.LineDisplayUnit;
import envision.PathDisplayUnit;
import envision.ShapeDisplayUnit;

/**
 * Jobs 21 and the animation part of 15: the animator and its animations, drawn on a display panel.
 */
public class AnimatorTest {

    /**
     * These colors differ from each other and from the panel's default drawing, so find()
     * attributes each pixel to a single animation.
     */
    private static final Color ARROW = new Color(200, 0, 200);
    private static final Color RIPPLE = new Color(0, 0, 255);
    private static final Color DOT = new Color(0, 160, 0);
    private static final Color MOVING = new Color(0, 200, 200);
    private static final Color GROWING = new Color(220, 0, 0);

    private final DisplayPanel panel = new DisplayPanel();
    private final Animator animator = new Animator(panel, 10);

    public AnimatorTest() {
        panel.setSize(300, 300);
    }

    @Test(timeout = 10000)
    public void animationsAreDrawnUntilStopped() {
        ShapeDisplayUnit rounded = box(60, 60, 60, null);
        ShapeDisplayUnit rippled = box(200, 60, 40, null);
        animator.animateRoundingArrow(rounded, ARROW, 0, 10, 1000);
        animator.animateAttenuationRipple(rippled, 60000, RIPPLE, 1.1f);
        animator.animateMovingDot(new LineDisplayUnit(box(20, 150, 2, null), box(280, 150, 2, null)),
                Animation.MoveDirection.SRC_TO_DST, 60000, DOT, 4);
        animator.animateMovingArrow(new LineDisplayUnit(box(20, 200, 2, null), box(280, 200, 2, null)),
                Animation.MoveDirection.DST_TO_SRC, 60000, MOVING, 10);
        animator.animateGrowingArrow(box(20, 250, 2, null), box(280, 250, 2, null),
                Animation.MoveDirection.SRC_TO_DST, 60000, GROWING, 10);
        assertFalse(animator.isStopped());

        BufferedImage image = paint(panel);
        // The rounded box spans 30 to 90, and the arrow must touch the square from 20 to 100
        // around it.
        assertTrue(find(image, ARROW).intersects(new Rectangle(20, 20, 80, 80)));
        // The ripple may be blended, so any full-blue pixel with red below 200 near the rippled
        // box counts.
        assertNotNull(find(image, new Rectangle(170, 30, 60, 60), rgb -> (rgb & 0xff) == 255 && (rgb >> 16 & 0xff) < 200));
        // With SRC_TO_DST the dot is expected near the source end, at x = 20. With DST_TO_SRC the
        // moving arrow below is expected near x = 280.
        assertTrue(new Rectangle(10, 140, 20, 20).contains(find(image, DOT)));
        assertTrue(new Rectangle(260, 185, 30, 30).contains(find(image, MOVING)));
        assertTrue(find(image, GROWING).contains(new Rectangle(20, 250, 1, 1)));

        // After stop, none of the four single-color animations may remain. The ripple is left out
        // of the loop.
        animator.stop();
        assertTrue(animator.isStopped());
        image = paint(panel);
        for (Color color : new Color[] { ARROW, DOT, MOVING, GROWING }) {
            assertNull(find(image, color));
        }
    }

    @Test(timeout = 10000)
    public void pathGetsOneArrowPerSegmentUntilTheyExpire() throws Exception {
        // The nodes are black boxes on the same layer, so the arrows' color can still be told
        // apart from them.
        ShapeDisplayUnit a = box(50, 50, 20, Color.BLACK);
        ShapeDisplayUnit b = box(250, 50, 20, Color.BLACK);
        ShapeDisplayUnit c = box(250, 250, 20, Color.BLACK);
        PathDisplayUnit path = new PathDisplayUnit(Arrays.asList(a, b, c));
        new Layer(panel).addDisplayUnits(Arrays.asList(a, b, c, path));

        Animator.AnimationTask task = animator.animateMovingArrows(path, Animation.MoveDirection.SRC_TO_DST, 1000,
                MOVING, 10);
        BufferedImage image = paint(panel);
        // One arrow must appear on the top segment from a to b, and one on the right segment going
        // down from b to c.
        assertNotNull(find(image, new Rectangle(40, 35, 80, 30), rgb -> rgb == MOVING.getRGB()));
        assertNotNull(find(image, new Rectangle(235, 40, 30, 80), rgb -> rgb == MOVING.getRGB()));

        // This blocks until the arrows expire, after about 1000. The animator then counts as
        // stopped and no arrow pixels remain.
        task.awaitForFinish();
        assertTrue(animator.isStopped());
        assertNull(find(paint(panel), MOVING));
    }

    @Test(timeout = 10000)
    public void stoppingATaskReleasesItsWaitersAndLeavesOthersRunning() throws Exception {
        final Animator.AnimationTask stopped = animator.animateRoundingArrows(
                Arrays.asList(box(60, 60, 60, null), box(200, 200, 60, null)), ARROW, 0.5f, 10, 1000);
        animator.animate(new Animation.RoundingMessage(box(150, 150, 100, null), DOT, 1000, "message"));
        // The waiter blocks on the task. After 50 ms it must still be alive, which shows that the
        // task has not finished by itself.
        Thread waiter = new Thread(() -> {
            try {
                stopped.awaitForFinish();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        waiter.start();
        Thread.sleep(50);
        assertTrue(waiter.isAlive());

        // Stopping only this task must release the waiter so that join returns. The message
        // animation keeps the animator running and stays visible around (150, 150).
        stopped.stop();
        waiter.join();
        assertFalse(animator.isStopped());
        BufferedImage image = paint(panel);
        assertNull(find(image, ARROW));
        assertNotNull(find(image, new Rectangle(90, 90, 120, 120), rgb -> rgb == DOT.getRGB()));

        animator.stop();
        assertTrue(animator.isStopped());
    }

    @Test(timeout = 10000)
    public void customAnimationsDrawMessagesAndTraceTheCursor() throws Exception {
        final ShapeDisplayUnit target = box(100, 100, 60, null);
        // The zoom message starts 30 s in the past with a 60 s length, so it is drawn midway
        // through. The tracer draws toward the cursor relative to the target box, which spans 70
        // to 130.
        animator.animate(new Animation.ZoomMessage(box(150, 250, 2, null), System.currentTimeMillis() - 30000, 60000, DOT,
                0.2f, 3f, "zoom"), new Animation.MouseCursorTracer(panel, target, ARROW));
        final JFrame frame = new JFrame();
        final Point[] origin = new Point[1];
        try {
            // The frame is built and shown on the event dispatch thread. The panel's screen
            // position is read there as well, after Robot.waitForIdle lets the window appear.
            SwingUtilities.invokeAndWait(() -> {
                frame.getContentPane().add(panel);
                frame.setSize(320, 340);
                frame.setVisible(true);
            });
            Robot robot = new Robot();
            robot.waitForIdle();
            SwingUtilities.invokeAndWait(() -> origin[0] = panel.getLocationOnScreen());
            // With the cursor at (250, 100) in panel coordinates, right of the target, the tracer
            // is expected between the target's right side and x = 130.
            robot.mouseMove(origin[0].x + 250, origin[0].y + 100);
            robot.waitForIdle();
            final BufferedImage[] image = new BufferedImage[1];
            SwingUtilities.invokeAndWait(() -> image[0] = paint(panel));
            assertTrue(new Rectangle(100, 85, 31, 30).contains(find(image[0], ARROW)));
            assertTrue(new Rectangle(100, 220, 100, 40).contains(find(image[0], DOT)));

            // With the cursor on the target's center, no tracer pixels are expected.
            robot.mouseMove(origin[0].x + 100, origin[0].y + 100);
            robot.waitForIdle();
            SwingUtilities.invokeAndWait(() -> image[0] = paint(panel));
            assertNull(find(image[0], ARROW));
        } finally {
            animator.stop();
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

}
