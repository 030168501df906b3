/*
 * Holds its activity's current LifecycleState and calls every added observer on each setState,
 * even when the state hasn't changed. ResultLifecycleObserver uses these calls to register and
 * unregister result keys.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Follows its activity's lifecycle (BaseActivity sets the state) and tells the observers of each
 * change.
 */
public class LifecycleTracker {
    /**
     * Stays INITIALIZED until BaseActivity.onCreate sets CREATED.
     */
    public LifecycleState state = LifecycleState.INITIALIZED;
    private final ArrayList<ResultLifecycleObserver> observers = new ArrayList<>();

    public void addObserver(ResultLifecycleObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(ResultLifecycleObserver observer) {
        observers.remove(observer);
    }

    public void setState(LifecycleState newState) {
        state = newState;
        // A copy, since an observer may remove itself.
        for (ResultLifecycleObserver observer : new ArrayList<>(observers)) {
            observer.onStateChanged(newState);
        }
    }
}
