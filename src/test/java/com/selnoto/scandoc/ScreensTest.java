/*
 * Drives the app's screens through Robolectric. It covers the splash's permission paths by SDK
 * level and answer, and the core start with its base and storage paths. It covers MainActivity's
 * WebView: the restored page, window insets, a missing WebView, the back key, file uploads, the
 * folder picker and outside links. Permission answers go through answer(), which replies to the
 * activity's last request. Dialog buttons post their work, so each click is followed by idling the
 * main looper before the outcome is checked.
 */
package com.selnoto.scandoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import sdlibrary.Sdlibrary;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The storage tree the splash hands the core; also used as a tree the core asks for without a
     * grant.
     */
    private static final String TREE = "content://com.android.externalstorage.documents/tree/primary%3ADocuments";
    private final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();

    /**
     * Every permission in the last request gets the same result, e.g. two asked permissions with
     * DENIED give {DENIED, DENIED}.
     */
    private static void answer(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startGivesTheCorePathsAndOpensItsPage() {
        // Reset so that the running check below can only pass if this start set it.
        Sdlibrary.running = false;
        // With both Bluetooth permissions already held, the splash has nothing to ask and goes
        // straight to starting the core.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(app.getFilesDir().getPath(), Sdlibrary.base);
        assertEquals(TREE, Sdlibrary.storage);
        assertTrue(Sdlibrary.running);
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(app.GetURL(), shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void storageOnAndroid10AsksFirstAndRefusalEndsTheApp() {
        // The app branches on SDK_INT, so setting it to Q takes the storage-permission path,
        // requested under code 23.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        SplashActivity refused = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(23, shadowOf(refused).getLastRequestedPermission().requestCode);
        answer(refused, PackageManager.PERMISSION_DENIED);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning!", shadowOf(warning).getTitle().toString());
        // The negative button of the refusal warning ends the process; the looper idle lets the
        // posted click run.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        SplashActivity granted = Robolectric.buildActivity(SplashActivity.class).setup().get();
        answer(granted, PackageManager.PERMISSION_GRANTED);
        // Once storage is granted, Q goes on to an explanation dialog before asking for location.
        assertEquals("Location Permission", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void blePermissionIsAskedThenTheAppStartsWhateverTheAnswer() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At the default SDK the splash asks for both Bluetooth permissions under code 24.
        assertEquals(24, shadowOf(splash).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        answer(splash, PackageManager.PERMISSION_DENIED);
        // A refusal still finishes the splash, so the app starts without Bluetooth.
        assertTrue(splash.isFinishing());

        Locale locale = Locale.getDefault();
        try {
            // The default locale is JVM-wide, so it is restored in finally to keep other tests in
            // English.
            Locale.setDefault(Locale.GERMAN);
            // On R, location is asked instead of Bluetooth: an explanation dialog first, then
            // ACCESS_FINE_LOCATION under the same code 24 after its positive button.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
            SplashActivity older = Robolectric.buildActivity(SplashActivity.class).setup().get();
            AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Standortberechtigung", shadowOf(explanation).getTitle().toString());
            explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(24, shadowOf(older).getLastRequestedPermission().requestCode);
            assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    shadowOf(older).getLastRequestedPermission().requestedPermissions);
            answer(older, PackageManager.PERMISSION_GRANTED);
            assertTrue(older.isFinishing());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void mainScreenLoadsTheCoreKeepsItsPageAndClearsTheBars() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(app.GetURL(), shadowOf(controller.get().webView).getLastLoadedUrl());
        controller.get().webView.loadUrl(app.GetURL() + "cars/");
        // After recreate the new WebView shows the cars/ page, not the start URL, so the page is
        // carried over through saved state.
        controller.recreate();
        assertEquals(app.GetURL() + "cars/", shadowOf(controller.get().webView).getLastLoadedUrl());

        View root = controller.get().getWindow().getDecorView();
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(24, root.getPaddingTop());
        assertEquals(48, root.getPaddingBottom());
        // A light page (IsDark false) gets dark icons.
        assertTrue((root.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }

    @Test
    public void noWebViewShowsTheErrorAndItsOkEndsTheApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The factory must be set before setup, since inflation happens in onCreate; any tag
        // containing "WebView" throws, simulating a device without one.
        controller.get().getLayoutInflater().setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                if (name.contains("WebView")) throw new IllegalStateException("No WebView installed");
                return null;
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                // The parentless overload delegates, so both inflation paths fail the same way.
                return onCreateView(null, name, context, attrs);
            }
        });
        controller.setup();
        // Turning or leaving the screen while the error shows saves its state.
        controller.saveInstanceState(new Bundle());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.Error), shadowOf(error).getTitle().toString());
        assertEquals(app.getString(R.string.ErrWebView), shadowOf(error).getMessage().toString());
        // OK on the error dialog kills the process once the looper runs the click.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void backKeyGoesUpAndLeavesAtTheTop() {
        MainActivity main = main();
        main.webView.loadUrl(app.GetURL() + "cars/list");
        // Back goes one level up: "/cars/list" trims to "/cars/", so the page moves to GetURL() +
        // "cars/" and the activity stays.
        main.onBackPressed();
        assertEquals(app.GetURL() + "cars/", shadowOf(main.webView).getLastLoadedUrl());
        assertFalse(main.isFinishing());
        main.webView.loadUrl(app.GetURL());
        // At the top the up-URL is empty, so back finishes the activity instead.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void fileUploadAnswersThePageWithThePickOrNull() {
        MainActivity main = main();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;
        WebChromeClient chrome = shadowOf(main.webView).getWebChromeClient();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        Uri picked = Uri.parse("content://media/external/file/7");

        // The chooser is started for result under request code 1; an OK result with data answers
        // the page with a one-element array.
        chrome.onShowFileChooser(main.webView, page, params);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        chrome.onShowFileChooser(main.webView, page, params);
        // A cancelled pick answers the page with null, so every chooser gets exactly one answer.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertEquals(2, answers.size());
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
        assertNull(answers.get(1));
    }

    @Test
    public void folderGrantPersistsThePickedTreeAndHandsItToTheCore() {
        MainActivity main = main();
        // An empty base asks for nothing, so no picker is started.
        app.selectContext("");
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        app.selectContext(TREE);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AScans");
        // The tree the user picks, not the one asked for, is the one persisted and handed to the
        // core as storage.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));

        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(tree.toString(), Sdlibrary.storage);
    }

    @Test
    public void coreLinksStayAndOtherLinksGoToTheSystem() {
        MainActivity main = main();
        // false keeps core links in the WebView; true means the app has handled the link itself
        // with an ACTION_VIEW intent.
        assertFalse(shadowOf(main.webView).getWebViewClient().shouldOverrideUrlLoading(main.webView, request(app.GetURL() + "cars/")));
        Uri outside = Uri.parse("https://example.org/manual");
        assertTrue(shadowOf(main.webView).getWebViewClient().shouldOverrideUrlLoading(main.webView, request(outside.toString())));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(outside, view.getData());
    }

    /**
     * Every method of this proxy returns the parsed Uri, so only getUrl can be called on it.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }
}
