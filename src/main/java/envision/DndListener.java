package envision;

import java.awt.Point;
import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * Drag and drop event listener.
 */
public interface DndListener {

    /**
     * Called when the mouse pointer moves to the drop target with the drag held. 
     * 
     * @param locationOnTarget  the location of the mouse pointer on the drop target
     */
    public void dragEnter(Point locationOnTarget);

    /**
     * Called when the mouse pointer moves on the drop target with the drag held.
     * 
     * @param locationOnTarget  the location of the mouse pointer on the drop target
     */
    public void dragOver(Point locationOnTarget);

    /**
     * Called when the mouse pointer moves away from the drop target with the drag held.
     */
    public void dragExit();

    /**
     * Called when files (actually, file paths) dropped to the drop target.
     * 
     * @param filePaths file paths dropped
     */
    public void filesDropped(List<File> filePaths);

    /**
     * Called when a URL dropped to the drop target.
     * 
     * @param url the URL dropped
     */
    public void urlDropped(URL url);

}
