/*
 * Displays layers of display units on a Swing component, scaled by one zoom factor, and lets the
 * user select, drag, focus and right-click units or drop files and URLs onto it. Background and
 * layers are drawn once into an off-screen image at the current scale; each paint copies that
 * image, then draws selected units, the focus target and extended renderers on top in scaled
 * coordinates. Mouse events arrive in component pixels, while unit positions are in unscaled
 * coordinates, so offsets and popup points are divided by the scale. Anything that changes how
 * layers look must clear the cached image, or the old picture keeps being shown.
 */
package envision;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.event.MouseInputListener;

/**
 * Most state is guarded by the panel's own monitor, while the anonymous drag listener also
 * synchronizes on itself for its drag bookkeeping.
 */
public class DisplayPanel extends JComponent {
   
    
   /**
    * Notifications are filtered by type: notifyFocusGained and notifyFocusLost call a listener
    * only when getTargetClass().isInstance(target) holds, so a listener for a subtype never sees
    * other units.
    */
   public interface FocusListener<T extends DisplayUnit> {
      public Class<T> getTargetClass();
      public void focusGained(T target);
      public void focusLost(T target);

      /**
       * No-op implementation that only reports the class passed to its constructor, so subclasses
       * override just the callbacks they need.
       */
      public class Adapter<T extends DisplayUnit> implements FocusListener<T> {

         private final Class<T> targetClass;

         public Adapter(Class<T> targetClass) {
            this.targetClass = targetClass;
         }

         @Override
         public Class<T> getTargetClass() {
            return targetClass;
         }

         @Override public void focusGained(T target) {}
         @Override public void focusLost(T target) {}
      }
   }
   
   
   /**
    * scaleChanging is sent before setScale touches anything and scaleChanged afterwards; when the
    * new image cannot be allocated, scaleChanged arrives with the old scale as both arguments.
    */
   public interface ScaleListener {
      public void scaleChanging(float oldScale, float newScale);
      public void scaleChanged(float oldScale, float newScale);
      
      public class Adapter implements ScaleListener {
         
         @Override public void scaleChanging(float oldScale, float newScale) {}
         @Override public void scaleChanged(float oldScale, float newScale) {}
      }
   }
   
   
   
   private static final int DEFAULT_CAPTION_FONT_SIZE = 24;
   
   /**
    * Static, so one cached font is shared by every panel and is re-derived whenever a panel asks
    * for a different size than the cached one.
    */
   private static Font captionFont;
   
   private int captionFontSize = DEFAULT_CAPTION_FONT_SIZE;
   
   /**
    * Passed into every RenderingContext built here, so all units share this 5-pixel round stroke.
    */
   private Stroke stroke = 
      new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
   
   /**
    * List order is both the paint order and the hit-test order: getActionTarget returns the hit
    * from the first layer that reports one.
    */
   private List<Layer> layers = new ArrayList<Layer>();
   
   /**
    * Filled by mouse presses and drawn highlighted over the cached image on every paint.
    */
   private final List<RectangularDisplayUnit> selectedUnits = new ArrayList<RectangularDisplayUnit>();
   
   private DisplayUnit focusTarget;
   
   /**
    * Background and layers already drawn at the current scale, sized in component pixels; null
    * means it is rebuilt on the next paint.
    */
   private BufferedImage renderingCache;
   
   private final List<FocusListener> focusListeners = new ArrayList<FocusListener>();
   
   private final List<ScaleListener> scaleListeners = new ArrayList<ScaleListener>();
   
   private final List<MoveListener> moveListeners = new ArrayList<MoveListener>();
   
   private RenderingContext.RenderingQuality renderingQuality = RenderingContext.RenderingQuality.HIGH;
   
   private List<ExtendedRenderer> extendedRenderers = new ArrayList<ExtendedRenderer>();
   
   /**
    * Stays null until the first addDndListener call, which also installs the drop target.
    */
   private List<DndListener> dndListeners;
   
   /**
    * Multiplier from unit coordinates to component pixels; volatile because getScale reads it
    * without the lock.
    */
   private volatile float scale = 1;
   
   /**
    * Passed to each RenderingContext; changing it through the setter rebuilds the cache.
    */
   private volatile boolean toScaleCaption = false;
   
   
   
   public DisplayPanel() {
      
      setBackground(Color.WHITE);
      
      // Movement drag listener.
      MouseInputListener dragListener = new MouseInputListener() {
         
         // Set by any drag event after a press on a rectangular unit; decides whether the release
         // rebuilds the cached image.
         private boolean dragged = false;

         // Null means no drag is in progress, so mouseDragged ignores events after a press on
         // empty space or a non-rectangular unit.
         private Point dragStart;
         
         // Unit centers when dragging started.
         private final Map<RectangularDisplayUnit, Point> initialCenters = new HashMap<RectangularDisplayUnit, Point>();

         @Override public void mouseClicked(MouseEvent e) {}
         
         // Pressing empty space clears the selection; pressing a non-rectangular unit clears it
         // unless Shift is held, and starts no drag; pressing a rectangular unit records the drag
         // start.
         @Override 
         synchronized public void mousePressed(MouseEvent e) {
            dragged = false;
            DisplayUnit selected = getActionTarget(e.getPoint());
            
            if (selected == null) {
               // If clicked on empty space, clear selection.
               clearSelection();
               reset();
               return;
            }
            
            // If clicked on non-selectable element and not on displayable.
            if (!(selected instanceof RectangularDisplayUnit)) {
               
               // clear selection,
               if (!e.isShiftDown()) clearSelection();
               
               // and leave.
               reset();
               return;
            }
            
            dragStart = new Point(e.getPoint());
            RectangularDisplayUnit unit = (RectangularDisplayUnit)selected;
            
            // Pressing a unit that is already selected keeps the whole selection, so a group can
            // be dragged together; otherwise the unit replaces the selection, or joins it with
            // Shift.
            if (!selectedUnits.contains(unit)) {
               if (!e.isShiftDown()) clearSelection();
               selectedUnits.add(unit);
            }
         }

         // Ends the drag on every selected unit, then grows the component so moved units stay
         // inside it. Example: a bottom-right of (400,300) at scale 2 gives (800,600); on a
         // 700x700 panel the size becomes 800x700.
         @Override 
         synchronized public void mouseReleased(MouseEvent e) {
            for (RectangularDisplayUnit unit : selectedUnits) {
               unit.endDrag();
            }
            
            // Extend paint bounds if required.
            Point rightBottomMax = new Point(0, 0);
            for (RectangularDisplayUnit unit : selectedUnits) {
               
               // Units that refuse mouse motion did not move, so they cannot push the bounds out.
               if (!unit.isMouseDragMotionEnabled()) continue;
               
               Point rightBottom = unit.getBottomRight();
               rightBottomMax.setLocation(
                  Math.max(rightBottomMax.x, rightBottom.x * scale),
                  Math.max(rightBottomMax.y, rightBottom.y * scale));
            }
            Dimension size = DisplayPanel.this.getSize();

            if (rightBottomMax.x > size.width || rightBottomMax.y > size.height) {
               
               DisplayPanel.this.setSize(
                  Math.max(rightBottomMax.x, size.width),Math.max(rightBottomMax.y, size.height));
            }
            
            // Clearing the start and the stored centers makes the next drag capture fresh starting
            // positions.
            reset();
            
            // While dragging, only repaint runs, so the cached image still shows the layers as
            // rendered before the drag; rebuilding it here shows the units at their new places.
            if (dragged) {
               clearRenderingCache();
               repaint();
            }
            dragged = false;
         }

         @Override public void mouseEntered(MouseEvent e) {}
         @Override public void mouseExited(MouseEvent e) {}
         
         // Each event places a unit at its initial center plus the total offset since the press,
         // not an increment, so truncation errors do not pile up.
         @Override
         synchronized public void mouseDragged(MouseEvent e) {
            if (dragStart == null) return;
            
            dragged = true;
            Point dragDiff = computeDragOffset(e);
            for (RectangularDisplayUnit unit : selectedUnits) {
               if (!unit.isMouseDragMotionEnabled()) continue;
               
               // The first drag event after a press records each unit's center, and later events
               // reuse it until reset.
               Point initialCenter = getInitialCenter(unit);
               unit.setCenter(
                  new Point(initialCenter.x + dragDiff.x, initialCenter.y + dragDiff.y));
            }
            repaint();
         }
         
         // Computes offset of drag. Limits offset so that centers don't cross the left or top boundary.
         synchronized private Point computeDragOffset(MouseEvent e) {
            
            Point p = e.getPoint();
            // Pixel movement is divided by the scale to get unit coordinates, and the int cast
            // truncates toward zero. Example: 25 pixels at scale 2 gives 12.
            int offsetX = (int)((p.x - dragStart.x) / scale);
            int offsetY = (int)((p.y - dragStart.y) / scale);
            
            int limitedOffsetX = offsetX;
            int limitedOffsetY = offsetY;
            
            // The offset is clamped so that no center goes below zero, and every unit shares one
            // offset so their relative layout is kept. Example: centers at x=10 and x=40 with
            // offset -30 limit it to -10, so the first lands at 0 and the second at 30.
            for (RectangularDisplayUnit unit : selectedUnits) {
               
               if (!unit.isMouseDragMotionEnabled()) continue;
               Point initialCenter = getInitialCenter(unit);
               
               // If crosses left boundary.
               if (initialCenter.x + offsetX < 0)
                  limitedOffsetX = Math.max(limitedOffsetX, -initialCenter.x);
               
               // If crosses top boundary.
               if (initialCenter.y + offsetY < 0)
                  limitedOffsetY = Math.max(limitedOffsetY, -initialCenter.y);
            }
            
            return new Point(limitedOffsetX, limitedOffsetY);
         }
         
         @Override public void mouseMoved(MouseEvent e) {}
         
         synchronized private void reset() {
            
            dragStart = null;
            initialCenters.clear();
         }
         
         // Stores a copy of the center, so the recorded start stays fixed while setCenter moves
         // the unit.
         synchronized private Point getInitialCenter(RectangularDisplayUnit unit) {
            Point initialCenter = initialCenters.get(unit);
            if (initialCenter == null) {
               initialCenter = new Point(unit.getCenter());
               initialCenters.put(unit, initialCenter);
            }
            return initialCenter;
         }
      };
      
      // One object receives both the button and the motion events, so the press state is shared
      // with the drag handler.
      addMouseListener(dragListener);
      addMouseMotionListener(dragListener);
      
      // Focus listener.
      MouseListener focusListener = new MouseListener() {

         @Override public void mouseClicked(MouseEvent e) {}

         // Every press moves the focus to the unit under the pointer, or clears it on empty space,
         // then raises the unit within its layer.
         @Override public void mousePressed(MouseEvent e) {
            DisplayUnit selected = getActionTarget(e.getPoint());
            
            // No repaint here, because one follows after the unit is raised.
            setFocus(false, selected);
            
            if (selected != null)
               // Move focused to top.
               findLayer(selected).toTop(selected);
            
            repaint();
         }

         @Override public void mouseReleased(MouseEvent e) {}
         @Override public void mouseEntered(MouseEvent e) {}
         @Override public void mouseExited(MouseEvent e) {}
      };
      
      addMouseListener(focusListener);
      
      // Popup menu listeners.
      MouseListener popupListener = new MouseListener() {
         
         @Override public void mouseClicked(MouseEvent e) {}

         // Checked on both press and release because isPopupTrigger is true on press on some
         // platforms and on release on others.
         @Override public void mousePressed(MouseEvent e) { handlePopup(e); }
         @Override public void mouseReleased(MouseEvent e) { handlePopup(e); }
         @Override public void mouseEntered(MouseEvent e) {}
         @Override public void mouseExited(MouseEvent e) {}
         
         private void handlePopup(MouseEvent e) {
            if (!e.isPopupTrigger()) return;
            
            JPopupMenu menu = createPopupMenu(e.getPoint());
            if (menu != null) menu.show(DisplayPanel.this, e.getX(), e.getY());
         }
         
         // A unit gets its menu at unscaled coordinates; on empty space createDefaultPopupMenu is
         // used, which returns null here, so no menu shows unless a subclass overrides it.
         private JPopupMenu createPopupMenu(Point scaledPoint) {
            
            DisplayUnit actionTarget = getActionTarget(scaledPoint);
            
            if (actionTarget == null) return createDefaultPopupMenu();
            
            Point actualPoint = toUnscaledPoint(scaledPoint);
            return actionTarget.getPopupMenu(actualPoint.x, actualPoint.y);
         }
      };
      
      addMouseListener(popupListener);
   }

   /**
    * Does not clear the cache or repaint, so the layer appears only after the cached image is
    * rebuilt.
    */
   synchronized void addLayer(Layer layer) {
      layers.add(layer);
   }
   
   synchronized public void setCaptionFontSize(int captionFontSize) {
      this.captionFontSize = captionFontSize;
      clearRenderingCache();
      repaint();
   }
   
   /**
    * The cached image is drawn without transform because it is already scaled; only then is the
    * graphics scaled for the selection, the focus target and the extended renderers, which
    * therefore work in unit coordinates.
    */
   @Override
   synchronized public void paintComponent(Graphics g) {
      super.paintComponent(g);
      
      Graphics2D g2d = (Graphics2D)g;
      g2d.setFont(getCaptionFont(g2d));
      drawRenderingCache(g2d);
      
      // Scale after drawing layers.
      g2d.scale(scale, scale);
      
      // Draw selection below the focus.
      RenderingContext context = 
         new RenderingContext(g2d, renderingQuality, stroke, scale, toScaleCaption, false);
      // One context is reused and its isHighlighted flag toggled, so every selected unit draws in
      // its highlighted form.
      context.isHighlighted = true;
      for (RectangularDisplayUnit unit : selectedUnits) {
         
         // Each unit draws between a saved and restored graphics state, so changes made by one
         // unit do not affect the next one.
         GraphicsStateGuard stateGuard = new GraphicsStateGuard(context.graphics);
         unit.draw(context);
         stateGuard.restore();
      }
      context.isHighlighted = false;
      
      // Drawn after the selection so the focus target is always on top of it.
      if (focusTarget != null) {
         
         // To visualize focus.
         GraphicsStateGuard stateGuard = new GraphicsStateGuard(context.graphics);
         context.isHighlighted = true;
         
         focusTarget.draw(context);
         
         context.isHighlighted = false;
         stateGuard.restore();
      }

      drawExtended(context);
   }
   
   /**
    * Derives the caption font from the font currently set on the graphics, keeping its style, and
    * reuses the static copy while its size matches captionFontSize.
    */
   private Font getCaptionFont(Graphics g) {
      
      if (captionFont == null || captionFont.getSize() != captionFontSize) {
      
         captionFont = g.getFont().deriveFont(
            g.getFont().getStyle(), captionFontSize);
      }
      
      return captionFont;
   }
   
   /**
    * Layers draw in list order, so later layers cover earlier ones in the cached image.
    */
   synchronized private void paintLayers(Graphics2D g2d) {
      
      g2d.setFont(getCaptionFont(g2d));
      
      RenderingContext context = 
         new RenderingContext(g2d, renderingQuality, stroke, scale, toScaleCaption, false);
      
      for (Layer layer : layers) {
         layer.draw(context);
      }
   }
   
   synchronized private void drawRenderingCache(Graphics g) {
      
      // Lazy rebuild: any cache clear followed by repaint re-renders all layers here on the next
      // paint.
      if (renderingCache == null) updateRenderingCache();
      g.drawImage(renderingCache, 0, 0, null);
   }
   
   synchronized public void updateRenderingCache() {
     
      // The image matches the current component size in pixels, while the drawing inside it is
      // scaled.
      BufferedImage cache = createBufferedImage(getWidth(), getHeight());     
      renderInto(cache);
   }

   // Renders background and layers into the image with the current scale and keeps it as cache.
   synchronized private void renderInto(BufferedImage image) {
      
      // The image becomes the cache before drawing, so a paint that follows uses it at once.
      renderingCache = image;
      Graphics2D g2d = (Graphics2D)renderingCache.getGraphics();
      // Scaling here lets layers draw in unit coordinates while filling a pixel-sized image.
      g2d.scale(scale, scale);
      
      paintBackground(g2d);
      paintLayers(g2d);
      
      g2d.dispose();
   }
   
   /**
    * Overridable hook; setScale calls it before committing a new scale so that a failed allocation
    * leaves the scale unchanged.
    */
   protected BufferedImage createBufferedImage(int width, int height) {
      return new BufferedImage(
         width, height, BufferedImage.TYPE_INT_ARGB);
   }
   
   // Resets drawing area and "erases" everything.
   protected void paintBackground(Graphics2D g2d) {
      g2d.setColor(getBackground());
      // The graphics is scaled, so the component size is divided by the scale to cover the whole
      // image. Example: 800 pixels at scale 2 fills 400 units.
      g2d.fillRect(0, 0, (int)(getWidth() / scale), (int)(getHeight() / scale));
   }
   
   /**
    * Tries layers in list order and returns the first non-null hit, or null when no layer has a
    * unit at the point.
    */
   synchronized public DisplayUnit getActionTarget(Point p) {
      
      for (Layer layer : new SnapshotView<Layer>(layers)) {
         
         DisplayUnit target = layer.getActionTarget(p);
         if (target != null) return target;
      }
      
      return null;
   }
   
   Point toUnscaledPoint(Point point) {
      // Truncates toward zero. Example: (15,7) at scale 2 becomes (7,3).
      return new Point((int)(point.x / scale), (int)(point.y / scale));
   }
   
   /**
    * Returns the first layer holding the unit, or null when none does.
    */
   synchronized private Layer findLayer(DisplayUnit unit) {
      
      for (Layer layer : layers) {
         if (layer.containsDisplayUnit(unit)) return layer;
      }
      return null;
   }
   
   synchronized public void clearRenderingCache() {
      renderingCache = null;
   }
   
   /**
    * focusLost goes to the old target before the field changes and focusGained to the new one
    * after, even when both are the same unit, so pressing the focused unit again fires both.
    */
   synchronized private void setFocus(boolean repaint, DisplayUnit newFocusTarget) {
      
      if (focusTarget != null) notifyFocusLost(focusTarget);
      
      focusTarget = newFocusTarget;
      if (repaint) repaint();
      
      if (focusTarget != null) notifyFocusGained(focusTarget);
   }
   
   /**
    * Public path that also repaints, since no mouse handler repaints for it.
    */
   public void setFocusTarget(DisplayUnit unit) {
      setFocus(true, unit);
   }
   
   synchronized public void addFocusListener(FocusListener listener) {
      focusListeners.add(listener);
   }
   
   synchronized public void removeFocusListener(FocusListener listener) {
      focusListeners.remove(listener);
   }
   
   /**
    * Notification iterates a copy, so a listener can add or remove listeners while being called.
    */
   synchronized private List<FocusListener> copyFocusListeners() {
      return new ArrayList<FocusListener>(focusListeners);
   }
   
   private void notifyFocusGained(DisplayUnit target) {

      for (FocusListener listener : copyFocusListeners()) {
         if (listener.getTargetClass().isInstance(target))
            listener.focusGained(target);
      }
   }

   private void notifyFocusLost(DisplayUnit target) {

      for (FocusListener listener : copyFocusListeners()) {
         if (listener.getTargetClass().isInstance(target))
            listener.focusLost(target);
      }
   }
   
   synchronized public void addMoveListener(MoveListener listener) {
      moveListeners.add(listener);
   }
   
   synchronized public void removeMoveListener(MoveListener listener) {
      moveListeners.remove(listener);
   }
   
   /**
    * Read-only view backed by the live list, so later additions and removals show through it.
    */
   synchronized List<MoveListener> getMoveListeners() {
      return Collections.unmodifiableList(moveListeners);
   }
   
   /**
    * A null quality falls back to DEFAULT.
    */
   synchronized public void setRenderingQuality(RenderingContext.RenderingQuality renderingQuality) {
      this.renderingQuality = renderingQuality == null ?
         RenderingContext.RenderingQuality.DEFAULT : renderingQuality;
      // The layers are baked into the cache, so it must be rebuilt for the change to show.
      clearRenderingCache();
      repaint();
   }
   
   synchronized public void addExtendedRenderer(ExtendedRenderer renderer) {
      extendedRenderers.add(renderer);
   }
   
   synchronized public void removeExtendedRenderer(ExtendedRenderer renderer) {
      extendedRenderers.remove(renderer);
   }
   
   synchronized private List<ExtendedRenderer> copyExtendedRenderers() {
      return new ArrayList<ExtendedRenderer>(extendedRenderers);
   }
   
   /**
    * Runs last in paintComponent, in the scaled context, so renderers draw over layers, selection
    * and focus.
    */
   private void drawExtended(RenderingContext context) {

      for (ExtendedRenderer renderer : copyExtendedRenderers()) renderer.draw(context);
   }
   
   synchronized void clearSelection() {
      selectedUnits.clear();
   }
   
   synchronized void removeFromSelection(RectangularDisplayUnit unit) {
      selectedUnits.remove(unit);
   }
   
   /**
    * Read-only view backed by the live selection, so it follows later mouse presses.
    */
   synchronized public List<RectangularDisplayUnit> getSelectedDisplayUnits() {
      return Collections.unmodifiableList(selectedUnits); 
   }
   
   synchronized public DisplayUnit getFocusTarget() {
      return focusTarget; 
   }
   
   /**
    * The first call creates the listener list and installs a drop target; later calls only add to
    * the list.
    */
   synchronized public void addDndListener(DndListener dndListener) {
      
      if (dndListeners == null) {
         
         dndListeners = new ArrayList<DndListener>();
         
         setDropTarget(new DropTarget(this, new DropTargetAdapter() {
            
            // Last reported drag location, used to skip repeated events at the same point.
            private Point lastPoint;

            @Override
            public void drop(DropTargetDropEvent dtde) {
   
               Transferable t = dtde.getTransferable();
               
               // A file list is preferred; otherwise the first flavor that represents a URL is
               // used, and a drop with neither is rejected.
               if (!t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                  boolean urlFound = false;
                  for (DataFlavor flavor : t.getTransferDataFlavors()) {
                     
                     // Fall back to the first flavor delivering a URL.
                     if (URL.class.equals(flavor.getRepresentationClass())) {
                        
                        urlFound = true;
                        // The drop is accepted before its data is read, as drag and drop requires.
                        dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                        
                        URL url;
                        try {
                           url = (URL)t.getTransferData(flavor);
                        }
                        catch (Exception e) { dtde.dropComplete(false); throw new RuntimeException(e); }
                        
                        // Each listener is called inside its own try, so one failing listener is
                        // printed and the rest are still notified.
                        for (DndListener l : dndListeners) {
                           try { l.urlDropped(url); }
                           catch (Throwable e) { e.printStackTrace(); }
                        }
                        
                        // Only the first flavor that yields a URL is delivered.
                        break;
                     }
                  }
                  if (!urlFound) {
                     // Neither a file list nor a URL flavor, so the drop is refused and
                     // dropComplete is not called.
                     dtde.rejectDrop();
                     return;
                  }
   
               } else {
                  
                  dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                  
                  List<File> list;
                  try {
                     @SuppressWarnings("unchecked")
                     List<File> _list = (List<File>)t.getTransferData(DataFlavor.javaFileListFlavor);
                     list = _list;
                  }
                  catch (Exception e) { dtde.dropComplete(false); throw new RuntimeException(e); }
                  
                  for (DndListener l : dndListeners) {
                     try { l.filesDropped(list); }
                     catch (Throwable e) { e.printStackTrace(); }
                  }
               }
   
               // Reached only when the data was read, so a failed read ends the drop as
               // unsuccessful instead.
               dtde.dropComplete(true);
            }
            
            // True for the first event after an exit or when the location differs from the last
            // one reported.
            private boolean isMoved(DropTargetDragEvent dtde) {
               Point currPoint = dtde.getLocation();
               
               return lastPoint == null || !lastPoint.equals(currPoint);
            }

            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
               if (!isMoved(dtde)) return;
               lastPoint = dtde.getLocation();
               
               for (DndListener l : dndListeners) {
                  
                  try { l.dragEnter(lastPoint); }
                  catch (Throwable e) { e.printStackTrace(); }
               }
            }
            
            @Override
            public void dragOver(DropTargetDragEvent dtde) {
               if (!isMoved(dtde)) return;
               lastPoint = dtde.getLocation();
               
               for (DndListener l : dndListeners) {
                  
                  try { l.dragOver(lastPoint); }
                  catch (Throwable e) { e.printStackTrace(); }
               }
            }

            @Override
            public void dragExit(DropTargetEvent dte) {
               // Clearing the point makes the next dragEnter notify listeners even at the same
               // location.
               lastPoint = null;
               
               for (DndListener l : dndListeners) {
                  
                  try { l.dragExit(); }
                  catch (Throwable e) { e.printStackTrace(); }
               }
            }
            
         }));
      } 
      
      dndListeners.add(dndListener);
   }
   
   synchronized public void addScaleListener(ScaleListener listener) {
      scaleListeners.add(listener);
   }
   
   synchronized public void removeScaleListener(ScaleListener listener) {
      scaleListeners.remove(listener);
   }
   
   synchronized private List<ScaleListener> copyScaleListeners() {
      return new ArrayList<ScaleListener>(scaleListeners);
   }
   
   public float getScale() {
      return scale;
   }

   // Expensive operation.
   public void setScale(float newScale) {
      
      // Notifies scaleChanging, shows a wait cursor, sizes the panel to the content times the new
      // scale, allocates the new image, and only then commits the scale, resizes, renders and
      // repaints; the cursor is restored in the finally block.
      float oldScale = scale;
      for (ScaleListener listener : copyScaleListeners())
         listener.scaleChanging(oldScale, newScale);
      
      Cursor originalCursor = getCursor();
      
      try {
         // Show waiting cursor.
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         
         // Compute component size.
         Point rightBottom = computeContentSize();
         
         // Content extent is in unit coordinates, so it is multiplied by the new scale. Example:
         // (400,300) at 1.5 becomes (600,450).
         rightBottom.setLocation(rightBottom.x * newScale, rightBottom.y * newScale);
         
         Dimension currSize = getPreferredSize();
         // A zero extent, for instance an empty panel, keeps the current preferred size on that
         // axis.
         Dimension newSize = new Dimension(
            rightBottom.x == 0 ? currSize.width : rightBottom.x,
            rightBottom.y == 0 ? currSize.height : rightBottom.y
         );
         
         // Create the image before changing the size;
         // if it doesn't fit into memory, the scale stays unchanged.
         BufferedImage renderCache;
         try {
            renderCache = createBufferedImage(newSize.width, newSize.height);
         } catch (OutOfMemoryError e) {
            // The scale stays as it was, and listeners told it was changing hear so.
            for (ScaleListener listener : copyScaleListeners())
               listener.scaleChanged(oldScale, oldScale);
            // Returning inside the try still restores the cursor, and skips the final loop so
            // listeners hear scaleChanged only once.
            return;
         }
         
         scale = newScale;
         
         // Resize the panel.
         setPreferredSize(newSize);
         setSize(newSize);
         revalidate();
         
         // Installs the new image as the cache and renders the layers into it at the new scale.
         renderInto(renderCache);
         
         // Force repaint.
         repaint();
         
      } finally { setCursor(originalCursor); }
      
      for (ScaleListener listener : copyScaleListeners())
         listener.scaleChanged(oldScale, newScale);
   }
   
   /**
    * Extent of the content in unscaled coordinates: rectangular units count with their
    * bottom-right, other positionable units with their center, and all other units are ignored.
    * Example: a rectangle ending at (200,150) and a center at (250,90) give (250,150).
    */
   Point computeContentSize() {
      
      int maxWidth = 0;
      int maxHeight = 0;
      
      for (Layer layer : layers) {
         for (DisplayUnit unit : layer.getDisplayUnits()) {
            
            if (!(unit instanceof Positionable)) continue;
            
            if (unit instanceof RectangularDisplayUnit) {
               
               Point rightBottom = ((RectangularDisplayUnit)unit).getBottomRight();
               maxWidth = Math.max(maxWidth, rightBottom.x);
               maxHeight = Math.max(maxHeight, rightBottom.y);
            }
            else {
               Point center = ((Positionable)unit).getCenter();
               maxWidth = Math.max(maxWidth, center.x);
               maxHeight = Math.max(maxHeight, center.y);
            }
         }
      }

      return new Point(maxWidth, maxHeight); 
   }
   
   /**
    * Hook for the menu shown on empty space; returning null shows nothing.
    */
   protected JPopupMenu createDefaultPopupMenu() {
      return null;
   }
   
   /**
    * Called on every paint after the selection and the focus target, with the scaled context.
    */
   public interface ExtendedRenderer {
      public void draw(RenderingContext context);
   }
   
   public boolean getIsToScaleCaption() {
      return this.toScaleCaption;
   }
   
   /**
    * The flag is baked into the cached layers, so the cache is cleared before repainting.
    */
   public void setIsToScaleCaption(boolean val) {
      this.toScaleCaption = val;
      clearRenderingCache();
      repaint();
   }
}
