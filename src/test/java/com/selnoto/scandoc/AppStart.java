/*
 * Launches the app as a user would and drives it to the main screen. It finds the launcher
 * activity through the package manager and builds it. It answers its last permission request as
 * fully granted, then follows the first explicit intent the splash started into MainActivity. It
 * prints the loaded page and the splash's finishing state rather than asserting them, so it
 * reports how far the start got.
 */
package com.selnoto.scandoc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the system would, with Robolectric as the host: the launcher activity, a
 * granted permission request, then the screen that it starts. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // If the manifest declares no launcher activity this intent is null and the next line
        // stops the run.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> splashClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(splashClass, launcher).setup().get();

        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        int requestCode = shadowOf(splash).getLastRequestedPermission().requestCode;
        // The grant goes into the shadow application as well as the callback, so later permission
        // checks by the app also see it granted.
        shadowOf(app).grantPermissions(asked);
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        splash.onRequestPermissionsResult(requestCode, asked, granted);

        Intent next = shadowOf(splash).getNextStartedActivity();
        // Intents without a component (implicit ones) are skipped until the first explicit start;
        // if none is found, next ends null and MainActivity is built without an intent.
        while (next != null && next.getComponent() == null) {
            next = shadowOf(splash).getNextStartedActivity();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("MainActivity loaded: " + shadowOf(main.webView).getLastLoadedUrl());
        System.out.println("Splash finished: " + splash.isFinishing());
    }
}
