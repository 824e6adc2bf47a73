package com.renvotra;

import static com.renvotra.MainActivityTest.app;
import static com.renvotra.MainActivityTest.launcher;
import static com.renvotra.MainActivityTest.loaded;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: launches the app as a launcher does and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        MainActivity activity = launcher().setup().get();
        System.out.println("Application:  " + app().getClass().getName());
        System.out.println("Activity:     " + activity.getComponentName().getClassName());
        System.out.println("WebView loads: " + loaded(activity));
        System.out.println("Screen text:  " + activity.TEXTVIEW.getText());
        System.out.println("Toast:        " + ShadowToast.getTextOfLatestToast());
    }
}
