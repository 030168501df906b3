/*
 * Declaration order ranks the states from DESTROYED up to RESUMED.
 */
package unnamed;

/**
 * States of an activity's lifecycle, in order.
 */
public enum LifecycleState {
    DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED
}
