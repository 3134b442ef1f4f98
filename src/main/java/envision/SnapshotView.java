package envision;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Copy of a list taken when constructed, iterated in list order; later changes
 * of the list do not show through it.
 * 
 * @param <T> class of the elements
 */
public class SnapshotView<T> implements Iterable<T> {

    /** The copied elements. */
    private final List<T> elements;

    /**
     * Takes a copy of the given list.
     * 
     * @param list  the list to copy
     */
    public SnapshotView(List<? extends T> list) {
        // Copies the references only: the elements are shared with the list, and a null list
        // throws.
        this.elements = new ArrayList<T>(list);
    }

    @Override
    public Iterator<T> iterator() {
        return elements.iterator();
    }

}
