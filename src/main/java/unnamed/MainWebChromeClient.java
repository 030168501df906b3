/*
 * Opens the system file chooser for the page's file inputs and stores the WebView's callback on
 * MainActivity so the chooser's result can be delivered to it later. Only one chooser is ever
 * outstanding.
 */
package unnamed;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.selnoto.scandoc.MainActivity;

/**
 * File upload from the page: the chooser's result comes back to MainActivity.onActivityResult
 * with request code 1, which answers filePathCallback.
 */
public class MainWebChromeClient extends WebChromeClient {
    private final MainActivity activity;

    public MainWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A chooser still pending is answered with nothing, as the page waits for an answer.
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
        }
        activity.filePathCallback = callback;
        // Returning true tells the WebView that its callback is now held here and will be
        // answered.
        activity.startActivityForResult(params.createIntent(), 1);
        return true;
    }
}
