package envision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Mediator class which notifies the events on the specified {@link Positionable}s
 * to the listeners registered. The listeners receive the events on the invoker
 * of this object, i.e., a composite {@code Positionable} generally.
 */
public class MoveListenerMediator {

    /** Listeners for move events. */
    private final List<MoveListener> listeners = new ArrayList<MoveListener>(0);

    /** Positionables to listen to; they are listened to only while some listener is registered. */
    private final List<Positionable> originators;

    /** The listener registered to the originators. */
    private final MoveListener forwardingListener;

    /**
     * Constructs a mediator which monitors the given origin positionables on behalf
     * of the given target positionable.
     * 
     * @param target  the composite positionable that invoking listeners on behalf of
     * @param originators  the source positionables to listen to
     */
    public MoveListenerMediator(final Positionable target, List<Positionable> originators) {
        this.originators = new ArrayList<Positionable>(originators);
        this.forwardingListener = new MoveListener() {
            @Override
            public void centerUpdating(Positionable p) {
                // Iterating over a copy lets listeners add or remove themselves during dispatch
                // without a ConcurrentModificationException.
                for (MoveListener listener : new ArrayList<MoveListener>(listeners)) {
                    // Listeners always receive the composite target, never the originator that
                    // actually moved.
                    listener.centerUpdating(target);
                }
            }
            @Override
            public void centerUpdated(Positionable p) {
                for (MoveListener listener : new ArrayList<MoveListener>(listeners)) {
                    listener.centerUpdated(target);
                }
            }
        };
    }

    /**
     * Constructs a mediator which monitors the given origin positionables on behalf
     * of the given target positionable.
     * 
     * @param target  the composite positionable that invoking listeners on behalf of
     * @param originators  the source positionables to listen to
     */
    public MoveListenerMediator(Positionable target, Positionable... originators) {
        this(target, Arrays.asList(originators));
    }

    /**
     * Adds a move listener to the positionable behind this object.
     * 
     * @param listener  the listener to be added
     */
    public synchronized void addListener(MoveListener listener) {
        // Originators are subscribed only when the first listener arrives.
        if (listeners.size() == 0) {
            for (Positionable originator : originators) {
                originator.addMoveListener(forwardingListener);
            }
        }
        listeners.add(listener);
    }

    /**
     * Removes the given listener from the positionable behind this object.
     * 
     * @param listener  the listener to be removed
     */
    public synchronized void removeListener(MoveListener listener) {
        listeners.remove(listener);

        // Originators are unsubscribed once the last listener goes, so an idle mediator holds no
        // registrations on them.
        if (listeners.size() == 0) {
            for (Positionable originator : originators) {
                originator.removeMoveListener(forwardingListener);
            }
        }
    }

    /**
     * Returns the number of the listeners registered to the positionable
     * behind this object.
     * 
     * @return the number of the registered listeners
     */
    public synchronized int listenerCount() {
        return listeners.size();
    }

}
