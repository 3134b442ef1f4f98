/*
 * Builds two nodes joined by three port-to-port links and shows them in a
 * CanonicalInterportLinksView. The test then scans a column of its panel with getActionTarget to
 * collect the line units and checks each line against its link, its port markers and the node
 * captions. Moving a node's display must carry its link ends with it. The second test subclasses
 * the canonicalizing animation, a thread, and records the order of its callbacks and the fade
 * state in a shared event list.
 */
package envision.topology;

import static envision.TestSupport.find;
import static envision.TestSupport.paint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import envision.DisplayUnit;
import envision.LineDisplayUnit;
import envision.Positionable;

/**
 * Jobs 22 and 23: the canonical interport links view and the canonicalizing animation.
 */
public class TopologyTest {

    /**
     * The list is static and synchronized because the anonymous animation subclass appends to it.
     * It is cleared at the start of the test that uses it.
     */
    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void viewDrawsNodesLinksAndPortsAndFindsTheLinkOfALine() {
        EnvisionNode<String> node1 = new EnvisionNode.Impl<String>("n1", "alpha");
        EnvisionNode<String> node2 = new EnvisionNode.Impl<String>("n2", "beta");
        List<EnvisionInterportLink<String>> links = new ArrayList<EnvisionInterportLink<String>>();
        for (int i = 0; i < 3; i++) {
            EnvisionPort<String> port1 = new EnvisionPort.Impl<String>("p", node1, "" + i);
            EnvisionPort<String> port2 = new EnvisionPort.Impl<String>("q", node2, "" + i);
            // Link 0 is built from node2's port to node1's port, so the view must handle links in
            // either direction.
            links.add(new EnvisionInterportLink.Impl<String>("link" + i, i == 0 ? port2 : port1, i == 0 ? port1 : port2));
        }
        CanonicalInterportLinksView<String> view = new CanonicalInterportLinksView<String>(400, node1, new Point(0, 0),
                node2, new Point(100, 0), links);
        BufferedImage image = paint(view.getPanel());

        List<LineDisplayUnit> lines = new ArrayList<LineDisplayUnit>();
        // Walking down the column x = 200 collects each distinct line that the panel reports
        // there. The first y that hits a line may sit a few pixels above the stroke's middle, so y
        // + 4 is expected on the gray line.
        for (int y = 0; y < 400; y++) {
            DisplayUnit unit = view.getPanel().getActionTarget(new Point(200, y));
            if (unit instanceof LineDisplayUnit && !lines.contains(unit)) {
                lines.add((LineDisplayUnit) unit);
                assertEquals(Color.GRAY, new Color(image.getRGB(200, y + 4)));
            }
        }
        assertEquals(3, lines.size());
        // Every line must map back to one of the given links, and the three lines to three
        // different links.
        assertTrue(lines.stream().map(view::getLink).allMatch(links::contains));
        assertEquals(3, lines.stream().map(view::getLink).distinct().count());
        for (LineDisplayUnit line : lines) {
            assertNotNull(yellowAround(image, line.getPoint1().getCenter()));
            assertNotNull(yellowAround(image, line.getPoint2().getCenter()));
        }
        // The two bottom corners are expected to hold black caption text for the two nodes.
        assertNotNull(find(image, new Rectangle(0, 350, 100, 50), rgb -> rgb == Color.BLACK.getRGB()));
        assertNotNull(find(image, new Rectangle(300, 350, 100, 50), rgb -> rgb == Color.BLACK.getRGB()));

        // The end left of x = 200 belongs to node1's side, which is then moved down by 60.
        Positionable end = lines.get(0).getPoint1().getCenter().x < 200 ? lines.get(0).getPoint1()
                : lines.get(0).getPoint2();
        Point before = end.getCenter();
        Point node1Center = view.getNode1Display().getCenter();
        view.getNode1Display().setCenter(new Point(node1Center.x, node1Center.y + 60));
        view.getPanel().clearRenderingCache();
        image = paint(view.getPanel());
        // The end must move more than 27 down, and its yellow marker must leave the old spot and
        // appear at the new one.
        assertTrue(end.getCenter().y > before.y + 27);
        assertNull(yellowAround(image, before));
        assertNotNull(yellowAround(image, end.getCenter()));
    }

    /**
     * Looks for yellow in the 27 by 27 square centered on the point, reaching 13 pixels each way.
     */
    private static Rectangle yellowAround(BufferedImage image, Point center) {
        return find(image, new Rectangle(center.x - 13, center.y - 13, 27, 27), rgb -> rgb == Color.YELLOW.getRGB());
    }

    @Test(timeout = 10000)
    public void canonicalizingAnimationGrowsThenFadesAndCallsBack() throws Exception {
        EVENTS.clear();
        InternodelinkCanonicalizingAnimation animation = new InternodelinkCanonicalizingAnimation(10, new Point(50, 50),
                new Point(150, 50), 40, new Point(50, 150), new Point(150, 150)) {
            @Override
            protected void animationStarted() {
                EVENTS.add("started");
            }

            @Override
            protected void growthCompleted() {
                // The pane is sized before painting, since an image of zero size cannot be made.
                // Alpha above zero at (50, 150) means the growth has drawn there.
                getAnimationPane().setSize(200, 200);
                int alpha = paint(getAnimationPane()).getRGB(50, 150) >>> 24;
                EVENTS.add("grown " + (alpha > 0));
            }

            @Override
            protected void animationEnd() {
                // An alpha of 0 at the same point shows that the drawing has faded out by the end.
                EVENTS.add("end " + (paint(getAnimationPane()).getRGB(50, 150) >>> 24));
            }
        };
        // The animation is a thread that has not started yet. join waits until all three callbacks
        // have run, so the list can be compared in order.
        assertEquals(Thread.State.NEW, animation.getState());
        animation.start();
        animation.join();
        assertEquals(Arrays.asList("started", "grown true", "end 0"), EVENTS);
    }

}
