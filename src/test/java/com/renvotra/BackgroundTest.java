/*
 * Robolectric tests of background work while the app is marked not running. They cover the
 * BOOT_COMPLETED receiver that schedules a repeating poll alarm, and the poll that fetches a page
 * from a test ForumServer to post or cancel notifications and to exchange cookies. The server
 * starts once per class, and its address is set as a system property before the application is
 * made. Broadcasts and alarms run on the paused main looper, while the poll's network work is
 * awaited by sleeping in a loop.
 */
package com.renvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.renvotra.AdsAnalyticsTest.waitSeconds;
import static com.renvotra.MainActivityTest.idle;
import static com.renvotra.MainActivityTest.prefs;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;

import forum.ForumServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

/** The boot receiver and the poll, the app not running, as the manifest registers them. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Markup that comes just before each count in the polled page. Tests append the number and a
     * closing quote, so the count sits in data-value.
     */
    static final String SUBS = "Subscriptions</span><span class=\"ui-indicator indicator-blade\" data-value=\"";
    static final String MSGS = "Private Messages</span><span class=\"ui-indicator indicator-blade\" data-value=\"";

    static ForumServer server;
    BycGlobal app;

    /** Before the app and its manifest receivers are made, as the poll's address is read then. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new ForumServer();
        // The poll address points at the test server, so its requests and cookies can be checked.
        System.setProperty("renvotra.pingUrl", server.url("/set_client?c=m&app=AndroidBackgroundNotify"));
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("renvotra.pingUrl");
        server.close();
    }

    @Before
    public void notificationsOnAppNotRunning() {
        app = (BycGlobal) RuntimeEnvironment.getApplication();
        // These two flags are what boot checks. setPrefs is called next because the receivers go
        // by saved preferences, as the ISRUNNING case below shows.
        app.notify = true;
        app.isRunning = false;
        app.setPrefs();
        // The boot receiver is enabled explicitly, since turning notifications off disables it, as
        // MainActivityTest checks.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, ActionReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    ShadowAlarmManager alarms() {
        return shadowOf(alarmManager());
    }

    void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** BOOT_COMPLETED as the system sends it; the scheduled poll alarm, or null. */
    ShadowAlarmManager.ScheduledAlarm boot() {
        // Sent through the application so the manifest receiver handles it; idle runs the delivery
        // on the main looper.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // let the 2 s repeat guard lapse, and start the next boot from no alarm
        waitSeconds(2);
        if (alarm != null) alarmManager().cancel(alarm.operation);
        return alarm;
    }

    /** Waits up to 10 s for the poll thread to bring the condition about. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Makes 200 tries of 50 ms each. On timeout it returns without failing, so the assertions
        // that follow report what went wrong.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    }

    Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    void poll() throws Exception {
        // setupAlarm schedules the poll. Firing the alarm delivers its PendingIntent to the
        // receiver as the system would, and idle runs that delivery.
        app.setupAlarm();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
    }

    @Test
    public void bootSchedulesThePollByNetworkOnlyWhenNotifyingAndNotRunning() {
        network(ConnectivityManager.TYPE_WIFI);
        ShadowAlarmManager.ScheduledAlarm alarm = boot();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(35 * 60 * 1000, alarm.getIntervalMs());
        Intent poll = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), poll.getComponent().getClassName());

        network(ConnectivityManager.TYPE_MOBILE);
        // The interval depends on the network type: 35 minutes on Wi-Fi, twice that (70 minutes)
        // on mobile.
        assertEquals(70 * 60 * 1000, boot().getIntervalMs());

        // This manual boot and its cancelled alarm leave the clock unmoved, so boot() falls inside
        // the 2 s repeat guard and must schedule nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        alarmManager().cancel(alarms().peekNextScheduledAlarm().operation);
        assertNull("a repeat within 2 s is ignored", boot());

        // Only the saved ISRUNNING preference is set here, and boot still stays silent. The fields
        // are then reset and notify turned off for the last check.
        prefs().edit().putBoolean("ISRUNNING", true).commit();
        assertNull(boot());
        app.isRunning = false;
        app.notify = false;
        app.setPrefs();
        assertNull(boot());
    }

    @Test
    public void pollPostsCountsFromThePageCancelsWithoutThemAndRemindsAudibly() throws Exception {
        // Page with 3 subscription replies and 12 messages inside the sidecar-item block, which
        // ends before the headspace div.
        server.answer("<html>\n<div class=\"sidecar-item\">\n" + SUBS + "3\"></span>\n" + MSGS + "12\"></span>\n"
                + "</div>\n<div class=\"headspace\">\n</div>\n</html>\n");
        poll();
        await(() -> notification(BycGlobal.NOTIFY_MESSAGES_ID) != null);

        Notification subs = notification(BycGlobal.NOTIFY_SUBSCRIPTIONS_ID);
        Notification msgs = notification(BycGlobal.NOTIFY_MESSAGES_ID);
        assertEquals("Subscription Replies: 3", shadowOf(subs).getContentText());
        assertEquals("New Messages: 12", shadowOf(msgs).getContentText());
        // Without audible reminders the messages notification carries FLAG_ONLY_ALERT_ONCE. The
        // last part of this test expects the flag cleared once reminders are on.
        assertTrue("messages alert once without audible reminders", (msgs.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        assertEquals(3, prefs().getInt("NEWSUBSCRIPTIONS", -1));
        assertEquals(12, prefs().getInt("NEWMESSAGES", -1));

        server.answer("<html>\n<div class=\"sidecar-item\">\n</div>\n<div class=\"headspace\">\n</html>\n");
        poll();
        await(() -> notification(BycGlobal.NOTIFY_MESSAGES_ID) == null);
        assertNull(notification(BycGlobal.NOTIFY_SUBSCRIPTIONS_ID));
        assertNull(notification(BycGlobal.NOTIFY_MESSAGES_ID));
        assertEquals(0, prefs().getInt("NEWMESSAGES", -1));

        app.audibleReminder = true;
        app.setPrefs();
        server.answer("<div class=\"sidecar-item\">\n" + MSGS + "7\"></span>\n<div class=\"headspace\">\n");
        poll();
        await(() -> notification(BycGlobal.NOTIFY_MESSAGES_ID) != null);
        msgs = notification(BycGlobal.NOTIFY_MESSAGES_ID);
        assertEquals("New Messages: 7", shadowOf(msgs).getContentText());
        assertEquals("audible reminders alert each poll", 0, msgs.flags & Notification.FLAG_ONLY_ALERT_ONCE);
    }

    @Test
    public void pollSendsTheWebViewsCookiesAndKeepsWhatTheSiteSets() throws Exception {
        CookieManager.getInstance().setCookie(server.url("/"), "longauth=abc123");
        // The page comes with a session cookie, which the poll must keep in the WebView's cookie
        // jar.
        server.answer("<html></html>\n", "session=fresh; Path=/");
        poll();
        await(() -> CookieManager.getInstance().getCookie(server.url("/")).contains("session=fresh"));
        // The request must carry exactly the cookie set in the WebView's manager, so the poll
        // reads cookies from that manager.
        assertEquals("longauth=abc123", server.lastCookie());
        assertTrue(CookieManager.getInstance().getCookie(server.url("/")).contains("session=fresh"));
    }
}
