/*
 * Robolectric tests of the banner ad lifecycle and of analytics hits. Ad activity is read from
 * ShadowLog entries tagged AdView, keeping the first word of each message as the call name. Hits
 * come from the last Analytics log entry through the MainActivityTest helpers. The main looper's
 * clock is advanced to drive timed reloads.
 */
package com.renvotra;

import static com.renvotra.MainActivityTest.app;
import static com.renvotra.MainActivityTest.launch;
import static com.renvotra.MainActivityTest.launcher;
import static com.renvotra.MainActivityTest.lastHit;
import static com.renvotra.MainActivityTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsAnalyticsTest {

    /** What the ads stand-in was asked, in order. */
    static List<String> adCalls() {
        List<String> calls = new ArrayList<String>();
        // Only the text before the first space is kept, so extra words after the call name don't
        // affect comparisons. Entries stay in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdView")) calls.add(item.msg.split(" ")[0]);
        return calls;
    }

    static long loads() {
        // Counts every loadAd logged so far, so the totals asserted below add up: 1 at launch, 2
        // after the retry, 3 after rotation.
        return adCalls().stream().filter("loadAd"::equals).count();
    }

    static void waitSeconds(int seconds) {
        // Runs every main-looper task that falls due within the span. Calls add up, so 29 s
        // followed by 1 s reaches the 30 s mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void bannerRetriesAfterFailureReloadsOnRotationHidesOnceClosedAndFollowsTheActivity() {
        ActivityController<MainActivity> c = launcher().setup();
        MainActivity a = c.get();
        AdView first = a.ADVIEW;
        assertSame(a.MAINLAYOUT, first.getParent());
        assertSame(first, a.findViewById(R.id.ad_view));
        assertEquals(1, loads());

        waitSeconds(29);
        assertEquals("no retry before 30 s", 1, loads());
        waitSeconds(1);
        assertEquals(2, loads());
        assertNotSame(first, a.ADVIEW);
        assertSame(a.ADVIEW, a.findViewById(R.id.ad_view));

        Configuration landscape = new Configuration(a.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The same activity instance must survive, so the third load comes from the activity
        // handling the change itself and not from a fresh onCreate.
        c.configurationChange(landscape);
        assertSame("rotation does not recreate the activity", a, c.get());
        assertEquals(3, loads());

        // The listener is read by reflection from the AdView's adListener field. Calling
        // onAdClosed acts as if the user closed the banner.
        AdListener listener = ReflectionHelpers.getField(a.ADVIEW, "adListener");
        listener.onAdClosed();
        assertEquals(View.GONE, a.ADVIEW.getVisibility());
        waitSeconds(60);
        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        c.configurationChange(portrait);
        assertEquals("no ad once closed, not even on rotation", 3, loads());

        c.pause();
        assertEquals("pause", adCalls().get(adCalls().size() - 1));
        c.resume();
        assertEquals("resume", adCalls().get(adCalls().size() - 1));
        c.pause().stop().destroy();
        assertEquals("destroy", adCalls().get(adCalls().size() - 1));
    }

    @Test
    public void actionsSendEventsErrorsAreReportedAndCrashesPassThroughTheReporter() {
        MainActivity a = launch();
        select(a, R.id.action_newposts);
        assertTrue(lastHit(), lastHit().contains("&ea=NewPosts") && lastHit().contains("&ec=Menu") && lastHit().contains("&t=event"));
        a.onContextItemSelected(PageActionsTest.longPress(a, a.WEBVIEW, WebView.HitTestResult.SRC_ANCHOR_TYPE,
                "http://www.renvotra.com/threads/silkies.9/").getItem(2));
        assertTrue(lastHit(), lastHit().contains("&ea=Copy") && lastHit().contains("&ec=Context")
                && lastHit().contains("&el=http://www.renvotra.com/threads/silkies.9/"));

        app().logError(new IOException("coop offline"));
        assertTrue(lastHit(), lastHit().contains("&t=exception") && lastHit().contains("&exd=IOException")
                && lastHit().contains("&exf=0"));

        // The default handler is global JVM state, so it is saved here and put back in finally;
        // otherwise later tests would inherit the recording lambda.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<Throwable>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
            // Clearing the tracker makes getDefaultTracker build it again after the recording
            // handler is set. The assertions below expect the handler now in place to report the
            // crash and then pass it on to the recorder.
            app().tracker = null;
            app().getDefaultTracker();
            IllegalStateException crash = new IllegalStateException("fox in the coop");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // exf=1 marks the crash as fatal, where the logged IOException above gave exf=0. The
            // crash must reach the previous handler exactly once.
            assertTrue(lastHit(), lastHit().contains("&exd=IllegalStateException") && lastHit().contains("&exf=1"));
            assertEquals(1, handedOn.size());
            assertSame(crash, handedOn.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
