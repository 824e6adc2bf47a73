package com.renvotra;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: launches the app as a launcher does and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println("Application:  " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Activity:     " + launcher.getComponent().getClassName());
        System.out.println("WebView loads: " + shadowOf(activity.WEBVIEW).getLastLoadedUrl());
        System.out.println("Screen text:  " + activity.TEXTVIEW.getText());
        System.out.println("Toast:        " + ShadowToast.getTextOfLatestToast());
    }
}
