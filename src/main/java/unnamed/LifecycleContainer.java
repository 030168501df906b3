/*
 * Pairs a LifecycleTracker with the observers that one registry key added to it, so that
 * ResultRegistry.unregister can detach each observer and empty the list.
 */
package unnamed;

import java.util.ArrayList;

/**
 * The observers that one registry key added to a lifecycle, so that they can be removed with it.
 */
public class LifecycleContainer {
    public final LifecycleTracker lifecycle;
    public final ArrayList<ResultLifecycleObserver> observers = new ArrayList<>();

    public LifecycleContainer(LifecycleTracker lifecycle) {
        this.lifecycle = lifecycle;
    }
}
