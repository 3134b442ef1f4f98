package envision.topology;

import static java.lang.Math.abs;
import static java.lang.Math.asin;
import static java.lang.Math.atan;
import static java.lang.Math.atan2;
import static java.lang.Math.ceil;
import static java.lang.Math.cos;
import static java.lang.Math.signum;
import static java.lang.Math.sin;

import envision.DisplayPanel;
import envision.Layer;
import envision.LineDisplayUnit;
import envision.ModelViewMapper;
import envision.MoveListener;
import envision.MoveListenerMediator;
import envision.Positionable;
import envision.RectangularDisplayUnit;
import envision.RenderingContext;
import envision.ShapeDisplayUnit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.TextLayout;
import java.awt.geom.Ellipse2D;
import java.util.List;

/**
 * The canonical representation of the interport links between two nodes: two node circles joined by one line per
 * link, with a port marker at each end of every line.
 */
public class CanonicalInterportLinksView<T> {

	/**
	 * Large compared with panel sizes, so node and label points land far outside the panel and
	 * only the sign of each coordinate matters to drawNodeLabel.
	 */
	private static final int LABEL_OFFSET = 2000;
	private static final Stroke LINK_STROKE = new BasicStroke(10, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	/** display pane */
	private final DisplayPanel panel;

	/** the first node entity display */
	private ShapeDisplayUnit node1Display;
	/** the second node entity display */
	private ShapeDisplayUnit node2Display;

	private final ModelViewMapper<EnvisionInterportLink<T>, LineDisplayUnit> linkMapper = new ModelViewMapper<>();

	/**
	 * Build all displays, embedding labels to nodes and ports.
	 */
	public CanonicalInterportLinksView(final int size, final EnvisionNode node1, final Point p1, final EnvisionNode node2,
			final Point p2, List<EnvisionInterportLink<T>> links) {

		panel = new DisplayPanel();

		// The angle of p1 to p2 decides which panel corner each node's label goes to; p1 and p2
		// are not used after that.
		double angle = atan2(p2.y - p1.y, p2.x - p1.x);
		double nodeExtent = size * 0.75;
		// Node 1 is placed opposite the direction of p2 and node 2 along it. For example, with
		// angle 0 and size 400 the x values are 200 minus 2150 and 200 plus 2150.
		final Point label1Point = new Point((int) (size / 2 - cos(angle) * (LABEL_OFFSET + nodeExtent / 2)),
				(int) (size / 2 - sin(angle) * (LABEL_OFFSET + nodeExtent / 2)));
		final Point label2Point = new Point((int) (size / 2 + cos(angle) * (LABEL_OFFSET + nodeExtent / 2)),
				(int) (size / 2 + sin(angle) * (LABEL_OFFSET + nodeExtent / 2)));

		// extended renderer - draws the node labels
		panel.addExtendedRenderer(new DisplayPanel.ExtendedRenderer() {

			@Override
			public void draw(RenderingContext context) {
				// node labels
				drawNodeLabel(context.graphics, node1.getNodeName(), label1Point);
				drawNodeLabel(context.graphics, node2.getNodeName(), label2Point);
			}

			/** Draws the node label in the panel corner given by the signs of the anchor coordinates. */
			private void drawNodeLabel(Graphics2D graphics, String nodeName, Point anchor) {

				// paint parameters

				TextLayout tl = new TextLayout(nodeName, graphics.getFont(), graphics.getFontRenderContext());
				Stroke s = new BasicStroke(5);
				// The 5-pixel stroked outline gives the halo that is filled behind the text so it
				// reads on top of links.
				Shape textShape = s.createStrokedShape(tl.getOutline(null));

				int x, y;

				// A negative anchor means the node lies off the left or top edge, so its label is
				// pinned to that side with a margin of 10 pixels.
				if (anchor.x < 0) {
					x = 10;
				} else {
					int w = textShape.getBounds().width;
					x = (panel.getWidth() - w - 10);
				}
				if (anchor.y < 0) {
					y = textShape.getBounds().height;
				} else {
					// The layout bounds have a negative Y above the baseline; negating and
					// rounding up gives the ascent in whole pixels.
					int ascent = (int) ceil(tl.getBounds().getY() * -1);
					y = (panel.getHeight()) - ascent;
				}

				// paint

				graphics.translate(x, y);
				graphics.setColor(new Color(255, 255, 255, 224));
				graphics.fill(textShape);
				graphics.setColor(Color.BLACK);
				tl.draw(graphics, 0, 0);
				// Undoes the translation so that later renderers see the original transform.
				graphics.translate(x * -1, y * -1);
			}
		});
		Layer nodeLayer = new Layer(panel);
		Layer linkLayer = new Layer(panel);
		Layer portLayer = new Layer(panel);
		node1Display = createNodeDisplay(label1Point);
		node2Display = createNodeDisplay(label2Point);
		nodeLayer.addDisplayUnit(node1Display);
		nodeLayer.addDisplayUnit(node2Display);

		// links

		for (int i = 0; i < links.size(); i++) {
			EnvisionInterportLink<T> link = links.get(i);
			double radius = size / 2;
			// Spreads the links evenly across half the radius, centred on zero, then scales the
			// result to a value small enough for asin. For example, with size 400 and 2 links this
			// gives offsets of about -0.025 and +0.025.
			double offset = (radius / links.size() * i + radius / links.size() / 2 - radius / 2) / LABEL_OFFSET;
			// Ends are matched by node identity; a port that belongs to neither node falls back to
			// the other node. A link given from node 2 to node 1 takes the negated offset, so every
			// line keeps its own place.
			addLink(linkLayer, portLayer, link.getPort1().getNode() == node1 ? node1Display : node2Display, //
					link.getPort2().getNode() == node2 ? node2Display : node1Display, //
					link.getPort1().getNode() == node1 ? offset : -offset, link);
		}

		panel.setSize(new Dimension(size, size));
	}

	/***********************************************************************************************
	 * Utilities for building displays.
	 **********************************************************************************************/

	/** Creates a node display unit. */
	private ShapeDisplayUnit createNodeDisplay(Point nodeLabelCoordinate) {
		// Each node is a circle of twice LABEL_OFFSET centred on a point outside the panel, so
		// only its near edge shows.
		int nodeSize = LABEL_OFFSET * 2;
		ShapeDisplayUnit display = new ShapeDisplayUnit(
				new Ellipse2D.Float(nodeLabelCoordinate.x, nodeLabelCoordinate.y, nodeSize, nodeSize), new Color(128, 128, 128, 128), // fill
				null); // border
		display.setCenter(nodeLabelCoordinate);
		display.setMouseDragMotionEnabled(false);
		return display;
	}

	/** Adds a link to the given display. */
	private void addLink(Layer linkLayer, Layer portLayer, final ShapeDisplayUnit node1Display,
			final ShapeDisplayUnit node2Display, final double offset, final EnvisionInterportLink<T> interportLink) {

		// line

		Positionable p1 = attachedPosition(node1Display, node2Display, offset);
		// The offset is negated on the far side so that each line stays parallel rather than
		// crossing its neighbours.
		Positionable p2 = attachedPosition(node2Display, node1Display, -offset);
		LineDisplayUnit linkDisplay = createLine(p1, p2, interportLink);
		linkDisplay.setStroke(LINK_STROKE);
		linkLayer.addDisplayUnit(linkDisplay);

		// port labels

		ShapeDisplayUnit port1Display = createPortDisplay(p1, interportLink.getPort1().getPortName());
		portLayer.addDisplayUnit(port1Display);
		ShapeDisplayUnit port2Display = createPortDisplay(p2, interportLink.getPort2().getPortName());
		portLayer.addDisplayUnit(port2Display);

		// Allows getLink to find the model behind a line that was clicked or hovered.
		linkMapper.map(interportLink, linkDisplay);
	}

	/** Generates a LineDisplayUnit between two ports */
	protected LineDisplayUnit createLine(Positionable p1, Positionable p2, EnvisionInterportLink<T> interportlink) {
		return new LineDisplayUnit(p1, p2);
	}

	/** Creates port display */
	private static ShapeDisplayUnit createPortDisplay(Positionable target, String portName) {

		int portSize = 25;
		ShapeDisplayUnit display = new ShapeDisplayUnit(
				new Ellipse2D.Float(target.getCenter().x, target.getCenter().y, portSize, portSize), // circle
				Color.YELLOW, null);
		display.setCenter(target.getCenter());
		// The marker is anchored to the computed end point, so it follows when either node moves.
		display.setAnchorTarget(target);
		display.setMouseDragMotionEnabled(false);
		display.setCaption(portName);
		return display;
	}

	/** The attach position between the given nodes. */
	private static Positionable attachedPosition(final RectangularDisplayUnit nodeDisplay, final Positionable other,
			final double offset) {
		return new Positionable() {

			// Relays moves of either node as moves of this point, because its position depends on
			// both.
			private MoveListenerMediator moveMediator = new MoveListenerMediator(this, nodeDisplay, other);

			@Override
			public Point getCenter() {

				Point c1 = nodeDisplay.getCenter();
				Point c2 = other.getCenter();
				double dx = c2.x - c1.x;
				double dy = c2.y - c1.y;
				// The absolute value is used, with quadrant signs applied below. When dx is 0 the
				// division gives infinity and atan gives pi/2.
				double a = atan(abs(dy / dx));
				// Turns the angle by asin(offset), mirrored by quadrant, so the attachment point
				// slides around the rim. The value given to asin must stay within -1 to 1.
				a += asin(offset * (dx == 0 ? 1 : signum(dx)) * (dy == 0 ? 1 : signum(dy)));
				Rectangle bounds = nodeDisplay.getShape().getBounds();
				// An ellipse's half-axes are used, so the point lands on the node's rim rather
				// than at its centre.
				double dx2 = cos(a) * bounds.width / 2.0 * (dx == 0 ? 1 : signum(dx));
				double dy2 = sin(a) * bounds.height / 2.0 * (dy == 0 ? 1 : signum(dy));
				return new Point((int) (c1.x + dx2), (int) (c1.y + dy2));
			}

			@Override
			public void addMoveListener(MoveListener listener) {
				moveMediator.addListener(listener);
			}

			@Override
			public void removeMoveListener(MoveListener listener) {
				moveMediator.removeListener(listener);
			}
		};
	}

	/** The underlying panel */
	public DisplayPanel getPanel() {
		return panel;
	}

	/** Returns the first node */
	public ShapeDisplayUnit getNode1Display() {
		return node1Display;
	}

	/** Returns the second node */
	public ShapeDisplayUnit getNode2Display() {
		return node2Display;
	}

	/** Maps a link display to a link model */
	public EnvisionInterportLink<T> getLink(LineDisplayUnit linkDisplay) {
		return linkMapper.getModel(linkDisplay);
	}
}
