package envision;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Mapping between view objects and their original model objects.
 * 
 * @param <T> class of model objects
 * @param <U> class of view objects
 */
public class ModelViewMapper<T, U extends DisplayUnit> {

    /** Map from models to their view units. */
    private Map<T, U> modelToView;

    /** Map from view units to their models. */
    private Map<U, T> viewToModel;


    /**
     * Constructs an empty instance of the mapper.
     */
    public ModelViewMapper() {
        modelToView = new HashMap<T, U>();
        viewToModel = new HashMap<U, T>();
    }

    /**
     * Creates the mapping from the model to its view.
     * 
     * @param model  the model to create the mapping from
     * @param view  the view unit to create the mapping from
     */
    public synchronized void map(T model, U view) {
        // The old reverse entries of a remapped model or view are removed, so the two maps agree.
        U oldView = modelToView.put(model, view);
        T oldModel = viewToModel.put(view, model);
        if (oldView != null && !oldView.equals(view)) {
            viewToModel.remove(oldView);
        }
        if (oldModel != null && !oldModel.equals(model)) {
            modelToView.remove(oldModel);
        }
    }

    /**
     * Returns the view unit that is used to display the given model.
     * 
     * @param domain  the model whose view unit is to be obtained
     * @return the view that displays the given model
     */
    public synchronized U getView(T domain) {
        return modelToView.get(domain);
    }

    /**
     * Returns the set of the view units that are managed by this class.
     * 
     * @return the set of the view units
     */
    public synchronized Set<U> getViews() {
        // A copy is returned, because the live key set would be read after return outside this
        // lock.
        return new HashSet<U>(viewToModel.keySet());
    }

    /**
     * Returns the model that is displayed by the given view unit.
     * 
     * @param displayUnit  the view unit whose model is to be obtained
     * @return the model displayed by the given view unit
     */
    public synchronized T getModel(U displayUnit) {
        return viewToModel.get(displayUnit);
    }

    /**
     * Returns the models of the view units managed by this class.
     * 
     * @return a set of the models managed by the mapper
     */
    public synchronized Set<T> getModels() {
        // As with getViews, a copy of the key set is returned.
        return new HashSet<T>(modelToView.keySet());
    }

    /**
     * Clears all the mapping and returns to the initial (empty) state.
     */
    public synchronized void clear() {
        modelToView.clear();
        viewToModel.clear();
    }

}
