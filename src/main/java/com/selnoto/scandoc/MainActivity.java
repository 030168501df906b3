/*
 * Activity that hosts the WebView UI and loads the page address supplied by the library. During
 * onCreate, while still before STARTED, it registers itself with GlobalState, wires up a
 * document-tree picker launcher through the result registry, and sets up the WebView. Results for
 * request code 1 are handed to the pending WebView file-chooser callback. The current page URL is
 * saved across recreation and preferred over GetURL when present.
 */
package com.selnoto.scandoc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import unnamed.BackPressedCallback;
import unnamed.BaseActivity;
import unnamed.DialogClickListener;
import unnamed.DocumentTreeCallback;
import unnamed.InsetsListener;
import unnamed.LifecycleContainer;
import unnamed.LifecycleState;
import unnamed.LifecycleTracker;
import unnamed.MainActivityCallback;
import unnamed.MainWebChromeClient;
import unnamed.MainWebViewClient;
import unnamed.ResultContract;
import unnamed.ResultLauncher;
import unnamed.ResultLifecycleObserver;
import unnamed.ResultRegistry;

public class MainActivity extends BaseActivity implements MainActivityCallback {
    public static final int DEFAULT_VALUE = 0;
    /**
     * Built in onCreate; launchDocumentTreePicker reads its contract, registry and key.
     */
    public ResultLauncher documentTreeLauncher;
    public int state = DEFAULT_VALUE;
    public WebView webView;
    /**
     * Pending WebView file-chooser callback. onActivityResult answers it once and then clears it.
     */
    public ValueCallback filePathCallback;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no chooser pending, request code 1 gets the default handling.
        if (requestCode == 1) {
            if (filePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            String dataString = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                dataString = data.getDataString();
            }

            // Stays null when the user cancels or returns no data, which reports to the WebView
            // that nothing was chosen.
            Uri[] result = null;
            if (dataString != null) {
                result = new Uri[]{Uri.parse(dataString)};
            }

            filePathCallback.onReceiveValue(result);
            // Cleared so that a later result is not delivered to a chooser that was already
            // answered.
            filePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getWindow().getDecorView();
        root.setOnApplyWindowInsetsListener(new InsetsListener(this, root));
        // Inflating the layout can fail when the WebView can't be created. Errors whose message
        // mentions WebView show a dialog; any other error is rethrown.
        try {
            setContentView(R.layout.activity_main);
        } catch (Exception e) {
            // Проверяем, что ошибка связана с WebView
            if (e.getMessage() != null && e.getMessage().contains("WebView")) {
                e.printStackTrace();
                // Показываем сообщение об ошибке
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.Error);
                builder.setMessage(R.string.ErrWebView);
                builder.setPositiveButton(R.string.Ok, new DialogClickListener(2));
                builder.show();
            } else {
                throw e;
            }
            // Returns early, so the launcher, the callback registration and webView all stay
            // unset.
            return;
        }

        ((GlobalState) getApplication()).setMainActivityCallback(this);
        // Регистрация выбора дерева документов до перехода в STARTED
        ResultContract contract = new ResultContract(1);
        DocumentTreeCallback treeCallback = new DocumentTreeCallback(this);
        // The counter makes each registration key unique.
        String key = "activity_rq#" + nextLocalRequestCode.getAndIncrement();
        ResultRegistry registry = this.resultRegistry;
        LifecycleTracker lifecycle = this.lifecycleTracker;
        // Registering at or after STARTED is rejected, because the registry must know the key
        // before results can be delivered.
        if (lifecycle.state.compareTo(LifecycleState.STARTED) >= 0) {
            throw new IllegalStateException("LifecycleOwner " + this
                    + " is attempting to register while current state is " + lifecycle.state
                    + ". LifecycleOwners must call register before they are STARTED.");
        }
        registry.registerKey(key);
        LifecycleContainer container = registry.keyToLifecycleContainers.get(key);
        // Reuses the container already stored for this key if there is one; otherwise it makes one
        // bound to this activity's lifecycle.
        if (container == null) {
            container = new LifecycleContainer(lifecycle);
        }
        ResultLifecycleObserver observer = new ResultLifecycleObserver(registry, key, treeCallback, contract);
        container.lifecycle.addObserver(observer);
        container.observers.add(observer);
        registry.keyToLifecycleContainers.put(key, container);
        documentTreeLauncher = new ResultLauncher(registry, key, contract);
        getOnBackPressedDispatcher().addCallback(this, new BackPressedCallback(this));
        webView = findViewById(R.id.webView);
        Log.i("WebViewActivity", "UA: " + webView.getSettings().getUserAgentString());
        webView.setWebViewClient(new MainWebViewClient(this));
        webView.setWebChromeClient(new MainWebChromeClient(this));
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        webView.getSettings().setAllowFileAccess(true);
        // The cache is cleared on every creation, so pages are fetched fresh from the URL.
        webView.clearCache(true);
        // Remote debugging of web contents is turned on only in debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);
        String url = null;
        // A recreated activity resumes the page it was showing; a fresh start asks the library via
        // GetURL.
        if (savedInstanceState != null)
            url = savedInstanceState.getString("url");
        if (url == null) {
            url = ((GlobalState)getApplicationContext()).GetURL();
            Log.i("###", "Initial URL: " + url);
        }
        webView.loadUrl(url);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is null when inflation failed, and getUrl() can be null before any page loads;
        // either way onCreate then falls back to GetURL().
        if (webView != null)
            outState.putString("url", webView.getUrl());
    }

    /**
     * Requests read, write and persistable grants, so hasPersistedPermission can find the chosen
     * tree later.
     */
    public final void launchDocumentTreePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        ResultLauncher launcher = documentTreeLauncher;
        ResultContract contract = launcher.contract;
        ResultRegistry registry = launcher.registry;
        String key = launcher.key;
        Integer requestCode = registry.keyToRequestCode.get(key);
        // A key missing from keyToRequestCode means it was never registered through the path in
        // onCreate.
        if (requestCode == null) {
            throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract "
                    + contract + " and input " + intent
                    + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
        }
        // The key is marked as launched before onLaunch and removed again if onLaunch throws, so a
        // failed launch does not leave it pending.
        registry.launchedKeys.add(key);
        try {
            registry.onLaunch(requestCode, contract, intent);
        } catch (Exception e) {
            registry.launchedKeys.remove(key);
            throw e;
        }
    }
}
