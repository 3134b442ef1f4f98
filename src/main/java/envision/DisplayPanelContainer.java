package envision;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;

/**
 * Helper class for a {@link DisplayPanel} to provide the scrolling and zooming
 * functionality.
 * <p>
 * This class creates and manages a scroll pane that maintains a panel
 * representing the model view containing the display panel.
 * </p>
 */
public class DisplayPanelContainer {

    /** The scroll pane realizing scrolling functionality. */
    private JScrollPane scrollPane;

    /** The display panel to be contained. */
    private DisplayPanel displayPanel;

    /** The panel contained in the scroll pane representing the model view. */
    private JPanel contentPanel;

    /**
     * Constructs an instance containing the given display panel.
     * 
     * @param panel the display panel to be contained
     */
    public DisplayPanelContainer(DisplayPanel panel) {
        // Defaults to centering the panel when the scroll pane is first laid out.
        this(panel, true);
    }

    /**
     * Constructs an instance containing the given display panel.
     * 
     * @param panel the display panel to be contained
     * @param isInitialLayoutEnabled whether the panel is centered in the
     *                               scroll pane when it is first laid out
     */
    public DisplayPanelContainer(DisplayPanel panel, boolean isInitialLayoutEnabled) {
        this.displayPanel = panel;
        // A null layout keeps the display panel where setLocation puts it, so moveView and the
        // centering logic control its position directly.
        contentPanel = new JPanel(null, true);
        contentPanel.add(panel);
        this.scrollPane = new JScrollPane(contentPanel);

        // zooming functionality on the display panel
        displayPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Zoom only when clicking on an empty place.
                if (displayPanel.getFocusTarget() != null ||
                        displayPanel.getSelectedDisplayUnits().size() > 0) {
                    return;
                }
                // A single click never changes the scale; a selection or focus target also blocks
                // zooming, so double-clicking a unit does not zoom.
                if (e.getClickCount() < 2) {
                    return;
                }

                if (SwingUtilities.isLeftMouseButton(e)) {
                    // Each double-click multiplies or divides the scale by 1.25, e.g. 1.0 becomes
                    // 1.25 and then 1.5625, and the clicked point stays fixed on screen.
                    setScale(displayPanel.getScale() * 1.25f, e.getPoint());
                } else if (SwingUtilities.isRightMouseButton(e)) {
                    setScale(displayPanel.getScale() / 1.25f, e.getPoint());
                }
            }
        });

        // scrolling functionality on the display panel
        MouseInputListener dragListener = new MouseInputListener() {
            private Point pressPoint;
            private Point pressViewOffset;

            @Override
            public void mousePressed(MouseEvent e) {
                // Screen coordinates are used because the panel itself moves while dragging, so
                // panel-relative points would drift.
                pressPoint = toScreenPoint(e.getPoint());
                // This records the offset of the view from the panel origin at press time, so that
                // every drag step is measured from the press rather than accumulated.
                pressViewOffset = EnvisionUtils.minus(viewport().getViewPosition(), displayPanel.getLocation());
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                pressPoint = null;
                pressViewOffset = null;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // No drag happens without a recorded press, and no scrolling happens while units
                // are selected, so dragging a selection does not also pan the view.
                if (pressPoint == null ||
                        displayPanel.getSelectedDisplayUnits().size() > 0) {
                    return;
                }

                Point currentPoint = toScreenPoint(e.getPoint());
                Point delta = EnvisionUtils.minus(currentPoint, pressPoint);
                // Moving the view opposite to the pointer delta makes the content follow the
                // mouse, e.g. dragging 10 px right moves the view origin 10 px left.
                moveView(EnvisionUtils.minus(pressViewOffset, delta));
            }

            @Override
            public void mouseClicked(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }

            @Override
            public void mouseMoved(MouseEvent e) {
            }
        };
        displayPanel.addMouseListener(dragListener);
        displayPanel.addMouseMotionListener(dragListener);

        // This sizes the content panel to the display panel's preferred size before the first
        // layout.
        setScale(1.0f, new Point(0, 0));

        if (isInitialLayoutEnabled) {
            scrollPane.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    centerPanelIfSmaller();
                }

                @Override
                public void componentShown(ComponentEvent e) {
                    centerPanelIfSmaller();
                }

                private void centerPanelIfSmaller() {
                    // The listener removes itself on its first call, so centering happens once and
                    // later resizes keep the user's position.
                    scrollPane.removeComponentListener(this);

                    Dimension panelSize = displayPanel.getSize();
                    Dimension viewportSize = scrollPane.getSize();
                    if (panelSize.width < viewportSize.width ||
                            panelSize.height < viewportSize.height) {
                        // Each axis is centered on its own, and an axis where the panel is at
                        // least as large as the viewport stays at 0.
                        displayPanel.setLocation(
                                panelSize.width < viewportSize.width ?
                                        (viewportSize.width - panelSize.width) / 2 :
                                        0,
                                panelSize.height < viewportSize.height ?
                                        (viewportSize.height - panelSize.height) / 2 :
                                        0);
                    }
                }
            });
        }
    }

    /**
     * Returns the scroll pane representing the container.
     * 
     * @return the scroll pane of this container
     */
    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    /**
     * Sets the scale of the display panel to the given value. The point
     * specified by the 2nd argument is fixed during the scaling.
     * 
     * @param scale  the new scale
     * @param scalingCenter  the point on the display panel to be fixed in
     *                       the scaling (in the scaled coordinates)
     */
    public void setScale(float scale, Point scalingCenter) {
        // A viewport of zero width or height makes relX or relY infinite or NaN, so this should
        // only be called once the viewport is laid out.
        Rectangle viewRect = viewport().getViewRect();
        int viewWidth = viewRect.width;
        int viewHeight = viewRect.height;

        Point centerInPanel = EnvisionUtils.plus(scalingCenter, displayPanel.getLocation());
        // The fraction of the view the center occupies, e.g. a center 200 px into a 400 px view
        // gives 0.5; it is kept fixed across the scale change.
        float relX = ((float)centerInPanel.x - viewRect.x) / viewWidth;
        float relY = ((float)centerInPanel.y - viewRect.y) / viewHeight;

        // This converts the center back to scale-1 coordinates so it can be rescaled to the new
        // scale.
        Point2D.Double unscaledCenter = new Point2D.Double(
                scalingCenter.x / displayPanel.getScale(), scalingCenter.y / displayPanel.getScale());

        displayPanel.setScale(scale);
        // The content must be resized before moving the view so that the new view position is not
        // clamped to the old size.
        updateContentSize(displayPanel.getPreferredSize());

        Point2D.Double newScaledCenter = new Point2D.Double(
                unscaledCenter.x * scale, unscaledCenter.y * scale);
        // The new origin places the rescaled center at the same fraction, e.g. center 300 with
        // relX 0.5 over 400 px gives origin 100.
        Point newViewPos = new Point(
                (int)Math.round(newScaledCenter.x - relX * viewWidth),
                (int)Math.round(newScaledCenter.y - relY * viewHeight));
        moveView(newViewPos);

		scrollPane.repaint();
    }

    /**
     * Sets the preferred size of the content panel.
     * 
     * @param size  the preferred size of the display panel
     */
    private void updateContentSize(Dimension size) {
        // Skipping an unchanged size avoids an extra revalidate and relayout on every drag step.
        if (contentPanel.getPreferredSize().equals(size)) {
            return;
        }
        contentPanel.setPreferredSize(size);
        contentPanel.setSize(size);
        contentPanel.revalidate();
    }

    /**
     * Converts the given point to the point on the screen.
     * 
     * @param point  the point to be converted
     * @return the point on the screen
     */
    private Point toScreenPoint(Point point) {
        return EnvisionUtils.plus(point, displayPanel.getLocationOnScreen());
    }

    /**
     * Moves the viewport to the given position in the model view (which is
     * enlarged depending on the panel size and the zoom level). The display
     * panel is also moved, as necessary.
     * 
     * @param origin  the new position of the viewport
     */
    private void moveView(Point origin) {
        // Adjust the position of the panel.
        Point panelLocation = new Point(
                origin.x < 0 ? -origin.x : 0,
                origin.y < 0 ? -origin.y : 0);
        if (!panelLocation.equals(displayPanel.getLocation())) {
            displayPanel.setLocation(panelLocation);
        }

        // Adjust the scrolling position and the preferred size of the content panel.
        Point viewPosition = new Point(
                origin.x < 0 ? 0 : origin.x,
                origin.y < 0 ? 0 : origin.y);
        Dimension viewSize = viewport().getViewRect().getSize();
        Dimension panelSize = displayPanel.getSize();
        // The content must cover both the visible rect and the shifted panel, or the viewport
        // would clamp the position or clip the panel.
        Dimension contentSize = new Dimension(
                Math.max(viewPosition.x + viewSize.width, panelLocation.x + panelSize.width),
                Math.max(viewPosition.y + viewSize.height, panelLocation.y + panelSize.height));
        updateContentSize(contentSize);
        if (!viewPosition.equals(viewport().getViewPosition())) {
            viewport().setViewPosition(viewPosition);
        }
    }

    /**
     * Returns the viewport that belongs to the scroll pane.
     * 
     * @return the viewport
     */
    private JViewport viewport() {
        return scrollPane.getViewport();
    }

}
