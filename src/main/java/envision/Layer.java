package envision;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Layer as a unit of interactive components on the display panel.
 * <p>
 * Each layer is assumed to be used by only one thread at a time. If more than
 * one thread accesses the same <code>Layer</code> instance concurrently, it
 * may cause a problem.
 * </p>
 */
public class Layer {

    /** Panel in which this layer is included. */
    private DisplayPanel panel;

    /** Display units represented on this layer. */
    private final List<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

    /**
     * Meta-listener for move events, which dispatches each event received to the
     * listeners registered to the parent panel.
     * This object is to be registered to all children implementing
     * {@link RectangularDisplayUnit} in order to receive move events notified by
     * them.
     */
    private MoveListener moveListener = new MoveListener() {
        @Override
        public void centerUpdating(Positionable positionable) {
            // Dispatch the event to the parent panel.
            for (MoveListener listener : panel.getMoveListeners()) {
                listener.centerUpdating(positionable);
            }
        }

        @Override
        public void centerUpdated(Positionable positionable) {
            // Dispatch the event to the parent panel.
            for (MoveListener listener : panel.getMoveListeners()) {
                listener.centerUpdated(positionable);
            }
        }
    };

    /**
     * Constructs an empty layer.
     * A layer without a parent panel cannot be created.
     * 
     * @param parent   The parent panel.
     */
    public Layer(DisplayPanel parent) {
        this.panel = parent;
        // addLayer is called with this layer right after panel is set.
        panel.addLayer(this);
    }

    /**
     * Gets the display units represented on this layer.
     * 
     * @return An unmodifiable list of the display units.
     */
    public List<DisplayUnit> getDisplayUnits() {
        synchronized (this) {
            // The returned list is a live view, so later changes show through it and iterating it
            // outside the lock is not guarded.
            return Collections.unmodifiableList(displayUnits);
        }
    }

    /**
     * Adds a display unit to this layer.
     * 
     * @param displayUnit    The display unit to add.
     */
    public void addDisplayUnit(DisplayUnit displayUnit) {
        addDisplayUnits(Arrays.asList(displayUnit));
    }

    /**
     * Adds display units to this layer.
     * 
     * @param displayUnits    The display units to add.
     */
    public void addDisplayUnits(Collection<? extends DisplayUnit> displayUnits) {
        synchronized (this) {
            for (DisplayUnit displayUnit : displayUnits) {
                // A null anywhere in the collection throws, but the units before it are already
                // added.
                if (displayUnit == null) {
                    throw new IllegalArgumentException();
                }
                // Duplicates are skipped, so a unit appears at most once and gets only one move
                // listener.
                if (containsDisplayUnit(displayUnit)) {
                    continue;
                }

                this.displayUnits.add(displayUnit);
                if (displayUnit instanceof RectangularDisplayUnit) {
                    ((RectangularDisplayUnit)displayUnit).addMoveListener(moveListener);
                }
            }
        }
        // Cache clearing and repaint happen outside the lock, which avoids holding it while the
        // panel paints.
        panel.clearRenderingCache();
        panel.repaint();
    }

    /**
     * Removes a display unit from this layer.
     * 
     * @param displayUnit    The display unit to remove.
     */
    public void removeDisplayUnit(DisplayUnit displayUnit) {
        removeDisplayUnits(Arrays.asList(displayUnit));
    }

    /**
     * Removes display units from this layer.
     * 
     * @param displayUnits    The display units to remove.
     */
    public void removeDisplayUnits(Collection<? extends DisplayUnit> displayUnits) {
        // The selection and focus are taken before locking so the panel is not queried while this
        // layer is locked.
        Set<RectangularDisplayUnit> selectedUnits = new HashSet<RectangularDisplayUnit>(panel.getSelectedDisplayUnits());
        DisplayUnit focusTarget = panel.getFocusTarget();

        synchronized (this) {
            Set<DisplayUnit> toRemove = new HashSet<DisplayUnit>(displayUnits);
            List<DisplayUnit> remaining = new ArrayList<DisplayUnit>();

            for (DisplayUnit displayUnit : this.displayUnits) {

                if (toRemove.contains(displayUnit)) {
                    if (displayUnit instanceof RectangularDisplayUnit) {
                        RectangularDisplayUnit unit = (RectangularDisplayUnit)displayUnit;
                        unit.removeMoveListener(moveListener);
                        if (selectedUnits.contains(unit)) {
                            panel.removeFromSelection(unit);
                        }
                    }

                    if (focusTarget == displayUnit) {
                        panel.setFocusTarget(null);
                    }

                } else {
                    remaining.add(displayUnit);
                }
            }

            // The list is rebuilt in place because the removal collection may be this same list,
            // as in removeAllDisplayUnits.
            this.displayUnits.clear();
            this.displayUnits.addAll(remaining);
        }
        panel.clearRenderingCache();
        panel.repaint();
    }

    /**
     * Removes all the display units from this layer.
     */
    public void removeAllDisplayUnits() {
        removeDisplayUnits(displayUnits);
    }

    /**
     * Draws the display units of this layer with the given rendering context.
     * 
     * @param g The rendering context to draw with.
     */
    public void draw(RenderingContext g) {
        synchronized (this) {
            for (DisplayUnit displayUnit : displayUnits) {
                // Each unit starts from the same graphics state, so paint or stroke changes do not
                // leak to the next unit.
                GraphicsStateGuard state = new GraphicsStateGuard(g.graphics); // Save the graphics state.
                displayUnit.draw(g); // Draw a display unit placed on this layer.
                state.restore(); // Restore the graphics state.
            }
        }
    }

    /**
     * Gets the display unit in this layer which contains the specified point,
     * and thus should handle events occured on the point.
     * 
     * Converts the given view point to the position on the parent panel since
     * the given point is used to check if it is contained in a layer.
     * 
     * @param viewPoint component-relative point (converted to the position on the panel)
     * @return The interactive display unit containing the specified point;
     * or <code>null</code> if no display unit contains the point.
     */
    public DisplayUnit getActionTarget(Point viewPoint) {
        Point panelPoint = panel.toUnscaledPoint(viewPoint);

        synchronized (this) {
            // Units are hit-tested in the order SnapshotView yields them, and the first match wins.
            for (DisplayUnit displayUnit : new SnapshotView<DisplayUnit>(displayUnits)) {
                if (displayUnit.contains(panelPoint.x, panelPoint.y)) {
                    return displayUnit;
                }
            }
        }

        return null;
    }

    /**
     * Judges if this layer contains the specified display unit.
     * 
     * @param displayUnit display unit to test for containment
     * @return <code>true</code> if the display unit is contained in this layer;
     * <code>false</code> otherwise.
     */
    public boolean containsDisplayUnit(DisplayUnit displayUnit) {
        synchronized (this) {
            return displayUnits.contains(displayUnit);
        }
    }

    /**
     * Moves the specified display unit to the rightmost in this layer (if it is
     * contained).
     * 
     * @param target The display unit to move.
     */
    public void toTop(DisplayUnit target) {
        synchronized (this) {
            // An absent unit is left out and not added; a present one moves to the end and so is
            // drawn last.
            if (!displayUnits.remove(target)) {
                return;
            }
            displayUnits.add(target);
        }
    }

}
