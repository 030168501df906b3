/*
 * Keeps navigation to the core inside the WebView and sends every other link to an outside
 * activity. Each link's scheme, host and port are compared with those of GlobalState.GetURL.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selnoto.scandoc.GlobalState;
import com.selnoto.scandoc.MainActivity;

import java.util.Objects;

/**
 * Pages of the core (its scheme, host and port) stay in the WebView; other links go to the system.
 */
public class MainWebViewClient extends WebViewClient {
    private final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        Uri core = Uri.parse(((GlobalState) activity.getApplication()).GetURL());
        if (Objects.equals(core.getScheme(), url.getScheme()) && Objects.equals(core.getHost(), url.getHost())
                && core.getPort() == url.getPort()) {
            return false;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
        return true;
    }
}
