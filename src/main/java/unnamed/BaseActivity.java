/*
 * Gives each screen a small lifecycle and result machinery of its own. The lifecycle callbacks
 * push states into lifecycleTracker, whose observers register result keys with resultRegistry, and
 * onActivityResult offers every result to that registry before Activity sees it. Back presses go
 * to the last BackPressedCallback added through getOnBackPressedDispatcher(), or to Activity's own
 * handling when none has been added.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the app's screens: tracks their lifecycle, launches for result through resultRegistry,
 * and hands the back key to the callbacks added to getOnBackPressedDispatcher().
 */
public class BaseActivity extends Activity {
    /**
     * ResultLifecycleObserver instances watch this tracker. Its state moves up on create, start
     * and resume, and back down on pause, stop and destroy.
     */
    public final LifecycleTracker lifecycleTracker = new LifecycleTracker();
    public final ResultRegistry resultRegistry = new ResultRegistry(this);
    public final AtomicInteger nextLocalRequestCode = new AtomicInteger();
    private final BackDispatcher backDispatcher = new BackDispatcher();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleTracker.setState(LifecycleState.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleTracker.setState(LifecycleState.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleTracker.setState(LifecycleState.RESUMED);
    }

    @Override
    protected void onPause() {
        // On the way down the state is set before super, the reverse of the way up, so pause maps
        // back to STARTED and stop maps back to CREATED.
        lifecycleTracker.setState(LifecycleState.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleTracker.setState(LifecycleState.CREATED);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // DESTROYED is the state that makes each ResultLifecycleObserver unregister its key from
        // resultRegistry.
        lifecycleTracker.setState(LifecycleState.DESTROYED);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A request code held by a registry key ends here; any other code, such as the file
        // upload's 1, goes on to Activity's own onActivityResult.
        if (!resultRegistry.dispatchResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public BackDispatcher getOnBackPressedDispatcher() {
        return backDispatcher;
    }

    /** The last callback added takes the back key; with none, the activity's own handling does. */
    @Override
    public void onBackPressed() {
        if (backDispatcher.callbacks.isEmpty()) {
            super.onBackPressed();
        } else {
            backDispatcher.callbacks.get(backDispatcher.callbacks.size() - 1).handleOnBackPressed();
        }
    }

    public static class BackDispatcher {
        /**
         * Kept in the order they were added, and nothing in this class removes an entry, so only
         * the newest callback is ever invoked.
         */
        private final ArrayList<BackPressedCallback> callbacks = new ArrayList<>();

        /**
         * Appends; the callback added last handles every later back press.
         */
        public void addCallback(Activity owner, BackPressedCallback callback) {
            callbacks.add(callback);
        }
    }
}
