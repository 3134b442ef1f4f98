/*
 * Builds and shows a demonstration window on the Swing event thread. show puts shape, bitmap and
 * table units on one layer and an arrow, a line and a path between them on another, starts two
 * animations, and puts the panel's scroll pane and a canonical interport links view in two tabs.
 * createImage supplies the picture for the bitmap unit, and createLinksView supplies the two-node,
 * three-link topology for the second tab.
 */
package envision.example;

import envision.ArrowDisplayUnit;
import envision.BitmapDisplayUnit;
import envision.DisplayPanel;
import envision.DisplayPanelContainer;
import envision.IntersectionPositionable;
import envision.Layer;
import envision.LineDisplayUnit;
import envision.PathDisplayUnit;
import envision.ShapeDisplayUnit;
import envision.TableDisplayUnit;
import envision.animation.Animation;
import envision.animation.Animator;
import envision.topology.CanonicalInterportLinksView;
import envision.topology.EnvisionInterportLink;
import envision.topology.EnvisionNode;
import envision.topology.EnvisionPort;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Example program: one window showing a display panel with units and animations, and a
 * canonical interport links view in a second tab.
 */
public class EnvisionExample {

    public static void main(String[] args) {
        // Swing components must be created and shown on the event dispatch thread, so show runs
        // there and not on the main thread.
        SwingUtilities.invokeLater(EnvisionExample::show);
    }

    private static void show() {
        DisplayPanel panel = new DisplayPanel();
        panel.setPreferredSize(new Dimension(600, 450));
        // The line layer is made before the node layer. DisplayPanelTest expects a later layer to
        // draw over an earlier one, so lines pass beneath the nodes.
        Layer lineLayer = new Layer(panel);
        Layer nodeLayer = new Layer(panel);

        ShapeDisplayUnit router = new ShapeDisplayUnit(new Ellipse2D.Double(60, 60, 100, 70), new Color(140, 190, 255), Color.BLUE);
        router.setCaption("router");
        ShapeDisplayUnit server = new ShapeDisplayUnit(new Rectangle(380, 70, 110, 60), new Color(190, 240, 190), Color.DARK_GRAY);
        server.setCaption("server");
        BitmapDisplayUnit bitmap = new BitmapDisplayUnit(createImage(), new Point(120, 330));
        TableDisplayUnit table = new TableDisplayUnit(
                new String[][] { { "port", "state" }, { "eth0", "up" }, { "eth1", "down" } }, new Point(440, 330));
        nodeLayer.addDisplayUnits(Arrays.asList(router, server, bitmap, table));

        ArrowDisplayUnit arrow = new ArrowDisplayUnit(new IntersectionPositionable(server, router),
                new IntersectionPositionable(router, server));
        arrow.setStroke(new BasicStroke(3));
        LineDisplayUnit line = new LineDisplayUnit(router, bitmap);
        // The path through bitmap, table and server has two segments, bitmap to table and table to
        // server, one for each consecutive pair.
        lineLayer.addDisplayUnits(Arrays.asList(arrow, line, new PathDisplayUnit(Arrays.asList(bitmap, table, server))));

        Animator animator = new Animator(panel, 50);
        animator.animateRoundingArrow(router, Color.RED, 0, 12, 2000);
        // A javax.swing.Timer repeats by default and fires on the event thread, so a new moving
        // dot from the line's source to its destination is requested every 2000 ms.
        new Timer(2000, e -> animator.animateMovingDot(line, Animation.MoveDirection.SRC_TO_DST, 1800,
                Color.MAGENTA, 5)).start();

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Display panel", new DisplayPanelContainer(panel).getScrollPane());
        tabs.addTab("Interport links", createLinksView().getPanel());

        JFrame frame = new JFrame("envision example");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(tabs);
        frame.setSize(700, 560);
        frame.setVisible(true);
    }

    /** A small picture for the bitmap unit, transparent outside its circle. */
    private static BufferedImage createImage() {
        // TYPE_INT_ARGB pixels start fully transparent, so only the oval and the text become
        // opaque. The oval's 63-pixel size keeps it inside the 64-pixel image.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillOval(0, 0, 63, 63);
        g.setColor(Color.BLACK);
        g.drawString("PC", 24, 36);
        // Releases the graphics made by createGraphics; the image keeps what was drawn.
        g.dispose();
        return image;
    }

    /** Two nodes joined by three links. */
    private static CanonicalInterportLinksView<String> createLinksView() {
        EnvisionNode<String> node1 = new EnvisionNode.Impl<String>("node1", "tokyo");
        EnvisionNode<String> node2 = new EnvisionNode.Impl<String>("node2", "osaka");
        List<EnvisionInterportLink<String>> links = new ArrayList<EnvisionInterportLink<String>>();
        // For i from 1 to 3, link i joins port a i on node1 to port b i on node2, so each node
        // gets three ports.
        for (int i = 1; i <= 3; i++) {
            links.add(new EnvisionInterportLink.Impl<String>("link" + i,
                    new EnvisionPort.Impl<String>("a" + i, node1, "a" + i),
                    new EnvisionPort.Impl<String>("b" + i, node2, "b" + i)));
        }
        return new CanonicalInterportLinksView<String>(450, node1, new Point(0, 0), node2, new Point(100, 100), links);
    }

}
