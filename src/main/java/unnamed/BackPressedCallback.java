/*
 * Turns the back key into navigation: GlobalState.BackURL maps the WebView's current URL to the
 * page above it, which is then loaded, or to an empty string, which finishes the activity.
 */
package unnamed;

import com.selnoto.scandoc.GlobalState;
import com.selnoto.scandoc.MainActivity;

/**
 * Back key on the main screen: loads the core's page one level up, and leaves at the top.
 */
public class BackPressedCallback {
    private final MainActivity activity;

    public BackPressedCallback(MainActivity activity) {
        this.activity = activity;
    }

    public void handleOnBackPressed() {
        String back = ((GlobalState) activity.getApplication()).BackURL(activity.webView.getUrl());
        if (back.equals("")) {
            activity.finish();
        } else {
            activity.webView.loadUrl(back);
        }
    }
}
