/*
 * Routes results by string keys without the activity needing to know them. registerKey hands out a
 * request code, ResultLifecycleObserver registers the callback once the activity starts, onLaunch
 * starts the intent under the key's code, and BaseActivity.onActivityResult calls dispatchResult.
 * unregister drops a key from every map and detaches its lifecycle observers.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Launches for result on behalf of registered keys, and hands each result to its key's callback.
 */
public class ResultRegistry {
    /** Codes given to keys start here, clear of fixed request codes such as the file upload's 1. */
    private static final int FIRST_REQUEST_CODE = 0x10000;

    private final Activity activity;
    /**
     * Filled only by register, so it stays empty until the activity first reaches STARTED.
     */
    private final HashMap<String, ResultLifecycleObserver> keyToCallback = new HashMap<>();
    /**
     * Grows by one for each new key and is never reused: the first key gets 0x10000, the second
     * 0x10001.
     */
    private int nextRequestCode = FIRST_REQUEST_CODE;
    public final HashMap<String, LifecycleContainer> keyToLifecycleContainers = new HashMap<>();
    public final HashMap<String, Integer> keyToRequestCode = new HashMap<>();
    public final HashSet<String> launchedKeys = new HashSet<>();

    public ResultRegistry(Activity activity) {
        this.activity = activity;
    }

    public void registerKey(String key) {
        // A key that already has a code keeps it, so registering twice doesn't use up a new code.
        if (!keyToRequestCode.containsKey(key)) {
            keyToRequestCode.put(key, nextRequestCode++);
        }
    }

    public void onLaunch(int requestCode, ResultContract contract, Intent intent) {
        // The result comes back to BaseActivity.onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    void register(String key, ResultLifecycleObserver observer) {
        keyToCallback.put(key, observer);
    }

    void unregister(String key) {
        // This runs inside LifecycleTracker.setState when DESTROYED arrives. After it, a late
        // result for this code is no longer claimed and goes on to Activity.
        launchedKeys.remove(key);
        keyToRequestCode.remove(key);
        keyToCallback.remove(key);
        LifecycleContainer container = keyToLifecycleContainers.remove(key);
        if (container != null) {
            for (ResultLifecycleObserver observer : container.observers) {
                // setState loops over a copy of its observers, so removing them here doesn't
                // disturb that loop.
                container.lifecycle.removeObserver(observer);
            }
            container.observers.clear();
        }
    }

    /**
     * Returns false when no key holds requestCode, so that the activity handles the result itself.
     */
    public boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        for (Map.Entry<String, Integer> entry : keyToRequestCode.entrySet()) {
            // The Integer is unboxed, so codes compare by value; each key has its own code, so the
            // first match is the only one.
            if (entry.getValue() == requestCode) {
                launchedKeys.remove(entry.getKey());
                ResultLifecycleObserver observer = keyToCallback.get(entry.getKey());
                // A key with a code but no registered callback still claims the result, which then
                // goes nowhere.
                if (observer != null) {
                    observer.callback.onActivityResult(observer.contract.parseResult(resultCode, data));
                }
                return true;
            }
        }
        return false;
    }
}
