/*
 * Exercises DisplayPanel and its layers. Units are added through Layer, and the panel is painted
 * to an image or fed hand-made mouse and drop events. The tests check pixel colours, selection,
 * focus, unit centres, panel size and the order of listener calls. The constructor fixes the panel
 * at 200 by 200 so painting has an area without layout; setScale later replaces that size with one
 * fitted to the content.
 */
package envision;

import static envision.TestSupport.at;
import static envision.TestSupport.box;
import static envision.TestSupport.find;
import static envision.TestSupport.mouse;
import static envision.TestSupport.paint;
import static envision.TestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Jobs 1 to 9: the display panel with its layers, mouse handling, drop target, zoom,
 * extended renderers and move events.
 */
public class DisplayPanelTest {

    private final DisplayPanel panel = new DisplayPanel();

    public DisplayPanelTest() {
        panel.setSize(200, 200);
    }

    @Test
    public void layersDrawInOrderAndRemovalClearsSelectionAndFocus() {
        Layer lower = new Layer(panel);
        Layer upper = new Layer(panel);
        ShapeDisplayUnit red = box(50, 50, 40, Color.RED);
        ShapeDisplayUnit green = box(60, 60, 40, Color.GREEN);
        ShapeDisplayUnit blue = box(70, 70, 40, Color.BLUE);
        lower.addDisplayUnits(Arrays.asList(red, green));
        upper.addDisplayUnit(blue);

        BufferedImage image = paint(panel);
        assertEquals(Color.RED, at(image, 35, 35));
        assertEquals(Color.GREEN, at(image, 45, 45));
        assertEquals(Color.BLUE, at(image, 60, 60));

        press(panel, 85, 85);
        assertEquals(Arrays.asList(blue), panel.getSelectedDisplayUnits());
        assertSame(blue, panel.getFocusTarget());
        // Removing the selected, focused unit must also drop it from the selection and the focus
        // target, and the green it covered shows again.
        upper.removeDisplayUnit(blue);
        assertTrue(panel.getSelectedDisplayUnits().isEmpty());
        assertNull(panel.getFocusTarget());
        assertEquals(Color.GREEN, at(paint(panel), 60, 60));

        lower.removeAllDisplayUnits();
        assertEquals(Color.WHITE, at(paint(panel), 40, 40));
    }

    @Test
    public void actionTargetIsTheUnitHitAndAPressRaisesIt() {
        Layer layer = new Layer(panel);
        ShapeDisplayUnit first = box(50, 50, 40, Color.RED);
        ShapeDisplayUnit second = box(60, 60, 40, Color.BLUE);
        layer.addDisplayUnits(Arrays.asList(first, second));

        // (40, 40) is expected to hit first, (75, 75) to hit second, which is on top where they
        // overlap, and (150, 150) to hit neither.
        assertSame(first, panel.getActionTarget(new Point(40, 40)));
        assertSame(second, panel.getActionTarget(new Point(75, 75)));
        assertNull(panel.getActionTarget(new Point(150, 150)));

        // Pressing first moves it to the end of its layer's list, so it is drawn last and its red
        // now covers the overlap at (60, 60).
        press(panel, 40, 40);
        assertEquals(Arrays.asList(second, first), layer.getDisplayUnits());
        assertEquals(Color.RED, at(paint(panel), 60, 60));
    }

    @Test
    public void dragMovesSelectedEnabledUnitsByTheScaledOffset() {
        Layer layer = new Layer(panel);
        final List<DisplayUnit> ended = new ArrayList<DisplayUnit>();
        ShapeDisplayUnit a = new ShapeDisplayUnit(new java.awt.Rectangle(30, 30, 40, 40), Color.RED, null) {
            @Override
            public void endDrag() {
                ended.add(this);
            }
        };
        ShapeDisplayUnit b = box(120, 50, 40, Color.GREEN);
        ShapeDisplayUnit fixed = box(50, 120, 40, Color.BLUE);
        fixed.setMouseDragMotionEnabled(false);
        layer.addDisplayUnits(Arrays.asList(a, b, fixed));
        // At scale 2 each content unit is two panel pixels, so the presses below hit a at content
        // (50, 50), b at (120, 50) and fixed at (50, 120).
        panel.setScale(2);

        press(panel, 240, 100);
        // A plain press on a replaces the selection made on b, leaving only a.
        press(panel, 100, 100);
        assertEquals(Arrays.asList(a), panel.getSelectedDisplayUnits());
        // Presses with the last argument true add to the selection. The expected list follows the
        // press order, a, fixed, b, not the layer order.
        mouse(panel, MouseEvent.MOUSE_PRESSED, 100, 240, true);
        mouse(panel, MouseEvent.MOUSE_PRESSED, 240, 100, true);
        assertEquals(Arrays.asList(a, fixed, b), panel.getSelectedDisplayUnits());

        // The pointer moved (20, 10) from the last press, which is (10, 5) in content. So a goes
        // from (50, 50) to (60, 55) and b from (120, 50) to (130, 55). fixed is selected but has
        // drag motion disabled, so it stays.
        mouse(panel, MouseEvent.MOUSE_DRAGGED, 260, 110, false);
        assertEquals(new Point(60, 55), a.getCenter());
        assertEquals(new Point(130, 55), b.getCenter());
        assertEquals(new Point(50, 120), fixed.getCenter());
        // Dragging to x = -400 would push a far to the left. The move stops when a's centre
        // reaches x = 0, and b moves by the same -60, so it stays 70 to the right of a.
        mouse(panel, MouseEvent.MOUSE_DRAGGED, -400, 110, false);
        assertEquals(new Point(0, 55), a.getCenter());
        assertEquals(new Point(70, 55), b.getCenter());

        // a then goes from (0, 55) to (180, 200), a move of (180, 145). The y part is (400 - 110)
        // / 2, but the x part is not (500 + 400) / 2 = 450. So the drag continues from where the
        // stop left the units, not from the pointer at -400.
        mouse(panel, MouseEvent.MOUSE_DRAGGED, 500, 400, false);
        mouse(panel, MouseEvent.MOUSE_RELEASED, 500, 400, false);
        // The release ends the drag, and endDrag is heard once, for a, the only unit here that
        // records it.
        assertEquals(Arrays.asList(a), ended);
        assertEquals(new Point(180, 200), a.getCenter());
        assertEquals(new Point(250, 200), b.getCenter());
        // The panel grows to hold the moved units at scale 2: 440 is twice 220, the bottom edge of
        // a, whose centre is at 200 and whose height is 40.
        assertEquals(new Dimension(540, 440), panel.getSize());
    }

    @Test
    public void pressMovesFocusAndTellsMatchingListeners() {
        Layer layer = new Layer(panel);
        ShapeDisplayUnit a = box(50, 50, 40, Color.RED);
        ShapeDisplayUnit b = box(150, 50, 40, Color.BLUE);
        layer.addDisplayUnits(Arrays.asList(a, b));
        final List<String> heard = new ArrayList<String>();
        panel.addFocusListener(new DisplayPanel.FocusListener.Adapter<ShapeDisplayUnit>(ShapeDisplayUnit.class) {
            @Override
            public void focusGained(ShapeDisplayUnit target) {
                heard.add("gained " + (target == a ? "a" : "b"));
            }

            @Override
            public void focusLost(ShapeDisplayUnit target) {
                heard.add("lost " + (target == a ? "a" : "b"));
            }
        });
        panel.addFocusListener(new DisplayPanel.FocusListener.Adapter<BitmapDisplayUnit>(BitmapDisplayUnit.class) {
            @Override
            public void focusGained(BitmapDisplayUnit target) {
                heard.add("bitmap");
            }
        });

        press(panel, 50, 50);
        press(panel, 150, 50);
        press(panel, 100, 150);
        assertNull(panel.getFocusTarget());
        assertEquals(Arrays.asList("gained a", "lost a", "gained b", "lost b"), heard);
    }

    @Test
    public void popupTriggerShowsTheUnitMenuOrTheDefaultMenu() throws Exception {
        final JPopupMenu defaultMenu = new JPopupMenu();
        final JPopupMenu unitMenu = new JPopupMenu();
        final List<Point> asked = new ArrayList<Point>();
        final DisplayPanel shown = new DisplayPanel() {
            @Override
            protected JPopupMenu createDefaultPopupMenu() {
                return defaultMenu;
            }
        };
        new Layer(shown).addDisplayUnit(new ShapeDisplayUnit(new java.awt.Rectangle(30, 30, 40, 40), Color.RED, null) {
            @Override
            public JPopupMenu getPopupMenu(int x, int y) {
                asked.add(new Point(x, y));
                return unitMenu;
            }
        });
        // The panel is put in a visible frame because a popup menu can only be shown on a
        // component that is on screen.
        final JFrame frame = new JFrame();
        try {
            SwingUtilities.invokeAndWait(() -> {
                frame.getContentPane().add(shown);
                frame.setSize(300, 300);
                frame.setVisible(true);
                shown.setScale(2);
                // The true argument marks the press as a popup trigger. At scale 2 the point (81,
                // 101) becomes (40, 50) in content, with the halves dropped, and that is what the
                // unit's getPopupMenu receives.
                shown.dispatchEvent(new MouseEvent(shown, MouseEvent.MOUSE_PRESSED, 0, 0, 81, 101, 1, true,
                        MouseEvent.BUTTON3));
            });
            assertEquals(Arrays.asList(new Point(40, 50)), asked);
            assertTrue(unitMenu.isVisible());
            SwingUtilities.invokeAndWait(() -> {
                unitMenu.setVisible(false);
                // A trigger at (10, 180), which is (5, 90) in content and outside the unit, shows
                // the panel's default menu instead.
                shown.dispatchEvent(new MouseEvent(shown, MouseEvent.MOUSE_RELEASED, 0, 0, 10, 180, 1, true,
                        MouseEvent.BUTTON3));
            });
            assertTrue(defaultMenu.isVisible());
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    public void dropTargetTellsDndListeners() throws Exception {
        final List<Object> heard = new ArrayList<Object>();
        panel.addDndListener(new DndListener() {
            @Override
            public void dragEnter(Point locationOnTarget) {
                heard.add("enter " + locationOnTarget.x);
            }

            @Override
            public void dragOver(Point locationOnTarget) {
                heard.add("over " + locationOnTarget.x);
            }

            @Override
            public void dragExit() {
                heard.add("exit");
            }

            @Override
            public void filesDropped(List<File> filePaths) {
                heard.add(filePaths);
            }

            @Override
            public void urlDropped(URL url) {
                heard.add(url);
            }
        });
        DropTarget target = panel.getDropTarget();
        target.dragEnter(new DropTargetDragEvent(target.getDropTargetContext(), new Point(5, 5),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY));
        target.dragOver(new DropTargetDragEvent(target.getDropTargetContext(), new Point(5, 5),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY));
        target.dragOver(new DropTargetDragEvent(target.getDropTargetContext(), new Point(9, 5),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY));
        target.dragExit(new DropTargetEvent(target.getDropTargetContext()));

        final List<File> files = Arrays.asList(new File("a.txt"));
        final URL url = new URL("http://localhost/topology");
        target.drop(drop(target, new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) {
                return files;
            }
        }));
        final DataFlavor urlFlavor = new DataFlavor("application/x-java-url;class=java.net.URL");
        target.drop(drop(target, new StringSelection("text") {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.stringFlavor, urlFlavor };
            }

            @Override
            public Object getTransferData(DataFlavor flavor) {
                return url;
            }
        }));

        // Enter and the first dragOver share the point (5, 5). Only the dragOver at (9, 5) is
        // expected to be heard. A file-list drop reaches filesDropped, and a drop offering a URL
        // flavour reaches urlDropped with the URL, not the text.
        assertEquals(Arrays.asList("enter 5", "over 9", "exit", files, url), heard);
    }

    /** A drop event carrying the given data, as the platform would deliver it. */
    private static DropTargetDropEvent drop(DropTarget target, final Transferable data) {
        // The overrides return the given data and make accepting and completing the drop do
        // nothing, so the panel's handler can run without a real drag under way.
        return new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY,
                DnDConstants.ACTION_COPY) {
            @Override
            public Transferable getTransferable() {
                return data;
            }

            @Override
            public void acceptDrop(int dropAction) {
            }

            @Override
            public void dropComplete(boolean success) {
            }
        };
    }

    @Test
    public void setScaleResizesToTheScaledContentAndTellsListeners() {
        Layer layer = new Layer(panel);
        ShapeDisplayUnit unit = box(50, 50, 40, Color.RED);
        layer.addDisplayUnit(unit);
        Caption caption = new Caption(unit, "W");
        caption.setColor(Color.BLUE);
        layer.addDisplayUnit(caption);
        final List<String> heard = new ArrayList<String>();
        panel.addScaleListener(new DisplayPanel.ScaleListener() {
            @Override
            public void scaleChanging(float oldScale, float newScale) {
                heard.add("changing " + oldScale + " " + newScale);
            }

            @Override
            public void scaleChanged(float oldScale, float newScale) {
                heard.add("changed " + oldScale + " " + newScale);
            }
        });
        // The caption's width at scale 1, measured from its blue pixels, is the yardstick for the
        // checks after scaling.
        int textWidth = find(paint(panel), Color.BLUE).width;

        panel.setScale(2);
        assertEquals(Arrays.asList("changing 1.0 2.0", "changed 1.0 2.0"), heard);
        // The size now follows the scaled content and no longer keeps the 200 by 200 set in the
        // constructor.
        assertEquals(new Dimension(140, 140), panel.getSize());
        // toUnscaledPoint divides by the scale and drops the fraction: 15 / 2 = 7.5 gives 7, and 9
        // / 2 = 4.5 gives 4.
        assertEquals(new Point(7, 4), panel.toUnscaledPoint(new Point(15, 9)));
        BufferedImage image = paint(panel);
        // Panel pixel (65, 135) is content (32.5, 67.5), which is expected to be red.
        assertEquals(Color.RED, at(image, 65, 135));
        // A caption keeps its size when zoomed unless isToScaleCaption is set, and then its width
        // doubles. The 2- and 4-pixel tolerances allow for text rendering.
        assertEquals(textWidth, find(image, Color.BLUE).width, 2);

        panel.setIsToScaleCaption(true);
        assertEquals(2 * textWidth, find(paint(panel), Color.BLUE).width, 4);
    }

    @Test
    public void extendedRenderersDrawOverUnitsUntilRemoved() {
        new Layer(panel).addDisplayUnit(box(50, 50, 40, Color.RED));
        DisplayPanel.ExtendedRenderer renderer = context -> {
            context.graphics.setColor(Color.BLUE);
            context.graphics.fillRect(45, 45, 10, 10);
        };
        panel.addExtendedRenderer(renderer);
        // An extended renderer draws after the units, so its blue square covers the red box until
        // it is removed.
        assertEquals(Color.BLUE, at(paint(panel), 50, 50));
        panel.removeExtendedRenderer(renderer);
        assertEquals(Color.RED, at(paint(panel), 50, 50));
    }

    @Test
    public void unitMovesReachPanelListenersAndMediatorRelaysThem() {
        ShapeDisplayUnit unit = box(50, 50, 40, Color.RED);
        new Layer(panel).addDisplayUnit(unit);
        final List<String> heard = new ArrayList<String>();
        panel.addMoveListener(new MoveListener() {
            @Override
            public void centerUpdating(Positionable positionable) {
                heard.add("updating " + positionable.getCenter().x);
            }

            @Override
            public void centerUpdated(Positionable positionable) {
                heard.add("updated " + positionable.getCenter().x);
            }
        });
        unit.setCenter(new Point(60, 50));
        // A panel move listener hears the unit's centre before the change (50) and after it (60).
        assertEquals(Arrays.asList("updating 50", "updated 60"), heard);

        heard.clear();
        Positionable composite = box(0, 0, 1, null);
        MoveListenerMediator mediator = new MoveListenerMediator(composite, unit);
        MoveListener listener = new MoveListener() {
            @Override
            public void centerUpdating(Positionable positionable) {
                heard.add(positionable == composite ? "composite updating" : "other");
            }

            @Override
            public void centerUpdated(Positionable positionable) {
                heard.add(positionable == composite ? "composite updated" : "other");
            }
        };
        mediator.addListener(listener);
        unit.setCenter(new Point(70, 50));
        mediator.removeListener(listener);
        unit.setCenter(new Point(80, 50));
        // The mediator relays moves of unit with composite as the source, each time after the
        // panel's own listener. Once the listener is removed it hears nothing, so the last move
        // yields only the panel's two entries.
        assertEquals(Arrays.asList("updating 60", "composite updating", "updated 70", "composite updated",
                "updating 70", "updated 80"), heard);
    }

}
