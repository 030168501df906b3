/*
 * Ties a result key to its activity's lifecycle. Each STARTED state puts the key's entry in the
 * registry, so results reach callback through contract, and DESTROYED removes the key with all its
 * state.
 */
package unnamed;

/**
 * Puts a key's callback in the registry once its activity is STARTED, and unregisters the key
 * when the activity is destroyed.
 */
public class ResultLifecycleObserver {
    private final ResultRegistry registry;
    private final String key;
    final DocumentTreeCallback callback;
    final ResultContract contract;

    public ResultLifecycleObserver(ResultRegistry registry, String key, DocumentTreeCallback callback, ResultContract contract) {
        this.registry = registry;
        this.key = key;
        this.callback = callback;
        this.contract = contract;
    }

    public void onStateChanged(LifecycleState state) {
        if (state == LifecycleState.STARTED) {
            // onPause also sets STARTED, so this runs again then; put only replaces the key's
            // existing entry.
            registry.register(key, this);
        } else if (state == LifecycleState.DESTROYED) {
            registry.unregister(key);
        }
    }
}
