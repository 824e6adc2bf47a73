/*
 * Robolectric tests of the main activity's WebView shell: launch pages, menu actions, search, mode
 * switch, notification toggle, account items, link routing, intercepted site files, lifecycle
 * preferences and recreation. Its static helpers are reused by the other test classes. They start
 * the activity from the package's launch intent, read the WebView's last load through its shadow,
 * and read the BYC preferences and the last Analytics log line. They also select items on the
 * activity's own menu. Most tests call the WebViewClient callbacks by hand to act out page
 * navigation.
 */
package com.renvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Home address the tests expect: the mobile client at the root path. It is the launch load,
     * the offline retry link and the target after logout and Up.
     */
    static final String HOME = "http://www.renvotra.com/set_client?c=m&u=/&app=Android";

    static BycGlobal app() {
        return (BycGlobal) RuntimeEnvironment.getApplication();
    }

    static ActivityController<MainActivity> launcher() {
        // Uses the manifest's launcher intent, so the activity starts as a home-screen tap would
        // start it.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch);
    }

    static MainActivity launch() {
        return launcher().setup().get();
    }

    static String loaded(MainActivity a) {
        // Null if loadUrl was never called, as in the offline launch, which shows its page with
        // loadData.
        return shadowOf(a.WEBVIEW).getLastLoadedUrl();
    }

    static WebViewClient client(MainActivity a) {
        return shadowOf(a.WEBVIEW).getWebViewClient();
    }

    static SharedPreferences prefs() {
        // Same file the app keeps its state in; tests write to it before launch to set up a saved
        // user.
        return app().getSharedPreferences("BYC", Context.MODE_PRIVATE);
    }

    static void idle() {
        // Runs the tasks queued on the paused main looper without moving its clock; dialog clicks
        // and broadcasts need this step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastHit() {
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Analytics");
        // Throws if nothing has been logged under Analytics yet. A hit is the message text of the
        // newest entry.
        return hits.get(hits.size() - 1).msg;
    }

    static void select(MainActivity a, int id) {
        Menu menu = a.MENU;  // ShadowActivity sees no menu: onCreateOptionsMenu does not call super
        assertTrue(a.onOptionsItemSelected(menu.findItem(id)));
    }

    @Test
    public void launchLoadsHomeWithWelcomeTextAndTip() {
        MainActivity a = launch();

        assertEquals(HOME, loaded(a));
        assertEquals(View.VISIBLE, a.IMAGEVIEW.getVisibility());
        assertEquals(View.VISIBLE, a.TEXTVIEW.getVisibility());
        assertEquals("Loading BYC home...", a.TEXTVIEW.getText().toString());
        assertEquals("TIP: Enable status notifications from menu.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchWithSavedUserPrefersInboxThenSubscriptions() {
        // A saved user with 2 new messages opens the inbox. With messages set to 0 and 1
        // subscription still saved, the next launch opens subscriptions.
        prefs().edit()
                .putString("USERNAME", "Henny").putInt("NEWMESSAGES", 2).putInt("NEWSUBSCRIPTIONS", 1).commit();
        MainActivity a = launch();
        assertEquals("http://www.renvotra.com/set_client?c=m&app=Android&u=http://www.renvotra.com/messages/index/box/inbox", loaded(a));
        assertTrue(a.TEXTVIEW.getText().toString().startsWith("Welcome back Henny!"));

        prefs().edit().putInt("NEWMESSAGES", 0).commit();
        a = launch();
        assertEquals("http://www.renvotra.com/set_client?c=m&app=Android&u=http://www.renvotra.com/users/subscriptions", loaded(a));
    }

    @Test
    public void offlineLaunchShowsConnectionErrorWithRetryLink() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline, so launch shows an error page through loadData
        // instead of loading home.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity a = launch();

        String page = shadowOf(a.WEBVIEW).getLastLoadData().data;
        assertTrue(page.contains("Internet connection not found"));
        assertTrue(page.contains("<a href=\"" + HOME + "\">RETRY</a>"));
        assertNull(loaded(a));
    }

    @Test
    public void menuItemsLoadTheirPages() {
        MainActivity a = launch();
        // Set after launch because the user item loads whatever userurl holds when it is selected.
        app().userurl = "http://www.renvotra.com/u/7/henny";
        int[] ids = {R.id.action_forums, R.id.action_newposts, R.id.action_articles, R.id.action_unanswered, R.id.action_user};
        String[] urls = {"http://www.renvotra.com/f?app=Android", "http://www.renvotra.com/forum/newposts?app=Android",
                "http://www.renvotra.com/a?app=Android", "http://www.renvotra.com/forum/newposts/filter/unanswered",
                "http://www.renvotra.com/u/7/henny"};
        // ids and urls are parallel arrays. The forums, new posts and articles addresses carry the
        // app marker; unanswered and the user page don't.
        for (int i = 0; i < ids.length; i++) {
            select(a, ids[i]);
            assertEquals(urls[i], loaded(a));
        }

        select(a, R.id.action_about);
        assertEquals("http://www.renvotra.com/a/byc-android-app", loaded(a));
        assertEquals("App Version 1.0 by Jordan Pike", ShadowToast.getTextOfLatestToast());

        select(a, R.id.action_refresh);
        // Refresh reloads by evaluating the activity's reload script rather than calling a load.
        assertEquals(MainActivity.javaScriptReload, shadowOf(a.WEBVIEW).getLastEvaluatedJavascript());
        // asking for the page that is shown reloads it
        client(a).onPageFinished(a.WEBVIEW, "http://www.renvotra.com/f?app=Android");
        // The page just marked finished equals the forums address, so selecting forums reloads it
        // with the same script.
        select(a, R.id.action_forums);
        assertEquals(MainActivity.javaScriptReload, shadowOf(a.WEBVIEW).getLastEvaluatedJavascript());

        select(a, R.id.action_share);
        // getNextStartedActivity removes the intent it returns, so each started activity is read
        // once.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text is the page last marked finished.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Checkout this BYC link!", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://www.renvotra.com/f?app=Android", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void searchLoadsTypedTextUpperCasedAndHidesOnFocusLoss() {
        MainActivity a = launch();
        select(a, R.id.action_search);
        assertEquals(View.VISIBLE, a.EDITTEXT.getVisibility());
        a.EDITTEXT.setText("silkie hens");
        // Typed text is upper-cased and its space encoded as %20, which gives
        // search=SILKIE%20HENS.
        a.EDITTEXT.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("http://www.renvotra.com/newsearch?app=Android&search=SILKIE%20HENS&type=40", loaded(a));
        assertEquals(View.GONE, a.EDITTEXT.getVisibility());

        // The hardware search key reopens the field with focus, and losing focus hides it again.
        a.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        assertEquals(View.VISIBLE, a.EDITTEXT.getVisibility());
        assertTrue(a.EDITTEXT.hasFocus());
        a.EDITTEXT.clearFocus();
        assertEquals(View.GONE, a.EDITTEXT.getVisibility());
    }

    @Test
    public void modeSwitchLoadsOtherClientWithPageAndSwapsItem() {
        MainActivity a = launch();
        // Marks page 2 of a thread as current. The mode-switch URL keeps the thread path but drops
        // its query.
        client(a).onPageFinished(a.WEBVIEW, "http://www.renvotra.com/threads/silkies.123/?page=2");
        MenuItem mode = a.MENU.findItem(R.id.action_mobile);

        select(a, R.id.action_mobile);
        // Desktop uses c=d and appends the current page as a second u parameter after the fixed
        // u=/. The item then offers Mobile.
        assertEquals("http://www.renvotra.com/set_client?c=d&u=/&app=Android&u=http://www.renvotra.com/threads/silkies.123/", loaded(a));
        assertEquals("Mobile", mode.getTitle().toString());
        assertEquals(R.drawable.ic_action_mobile, shadowOf(mode.getIcon()).getCreatedFromResId());

        select(a, R.id.action_mobile);
        // Switching back gives c=m, and the item offers Desktop again.
        assertEquals("http://www.renvotra.com/set_client?c=m&u=/&app=Android&u=http://www.renvotra.com/threads/silkies.123/", loaded(a));
        assertEquals("Desktop", mode.getTitle().toString());
        assertEquals(R.drawable.ic_action_desktop, shadowOf(mode.getIcon()).getCreatedFromResId());
    }

    @Test
    public void notifyToggleSwitchesBootReceiverAndAsksAboutReminders() {
        MainActivity a = launch();
        ComponentName boot = new ComponentName(app(), ActionReceiver.class);
        PackageManager pm = app().getPackageManager();

        // Turning notify on enables the boot receiver and opens a dialog. Its positive button
        // turns audible reminders on, and idle lets that click take effect.
        select(a, R.id.action_notify);
        assertTrue(app().notify);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(boot));
        assertEquals("-Notify", a.MENU.findItem(R.id.action_notify).getTitle().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app().audibleReminder);
        assertEquals("Android Notifications Enabled", ShadowToast.getTextOfLatestToast());

        // Turning notify off disables the boot receiver and sets the title back to +Notify.
        select(a, R.id.action_notify);
        assertFalse(app().notify);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(boot));
        assertEquals("+Notify", a.MENU.findItem(R.id.action_notify).getTitle().toString());
        assertEquals("Android Notifications Disabled", ShadowToast.getTextOfLatestToast());

        // Turning notify on again and choosing the negative button leaves audible reminders off.
        select(a, R.id.action_notify);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(app().audibleReminder);
    }

    /**
     * Items expected visible exactly when logged in. The user item is checked separately because
     * it also needs a user name.
     */
    static final int[] ACCOUNT_ITEMS = {R.id.action_messages, R.id.action_subscriptions, R.id.action_logout,
            R.id.action_notify, R.id.action_unanswered};

    static Button badge(MainActivity a, int item, int button) {
        // Counts are Buttons inside the item's action view, found by their own ids.
        return (Button) a.MENU.findItem(item).getActionView().findViewById(button);
    }

    /** Keeps every evaluateJavascript callback, so a test can answer each as the page would. */
    @Implements(WebView.class)
    public static class ShadowAnsweringWebView extends ShadowWebView {
        /**
         * Filled in call order, so a test answers each script by its index.
         */
        final List<ValueCallback<String>> callbacks = new ArrayList<ValueCallback<String>>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Calling super keeps ShadowWebView's own records, such as the last evaluated script.
            super.evaluateJavascript(script, callback);
            // Null callbacks are skipped, so the list holds only scripts that expect an answer.
            if (callback != null) callbacks.add(callback);
        }
    }

    @Test
    @Config(shadows = ShadowAnsweringWebView.class)
    public void loginCookieShowsAccountMenuAndPageAnswersFillUserAndBadges() {
        // The longauth cookie alone is enough for launch to show the account items.
        CookieManager.getInstance().setCookie("http://www.renvotra.com", "longauth=xyz");
        MainActivity a = launch();
        for (int id : ACCOUNT_ITEMS) assertTrue(a.MENU.findItem(id).isVisible());
        assertFalse("no user name yet", a.MENU.findItem(R.id.action_user).isVisible());

        client(a).onPageFinished(a.WEBVIEW, "http://www.renvotra.com/");
        List<ValueCallback<String>> page = ((ShadowAnsweringWebView) Shadow.extract(a.WEBVIEW)).callbacks;
        // A finished page must send exactly three scripts. Answers are JSON-quoted strings, as
        // evaluateJavascript returns them: the user path and name joined by a tilde, then the
        // subscription count, then the message count.
        assertEquals(3, page.size());
        page.get(0).onReceiveValue("\"/u/7/henny~Henny\"");
        page.get(1).onReceiveValue("\"3\"");
        page.get(2).onReceiveValue("\"12\"");

        MenuItem user = a.MENU.findItem(R.id.action_user);
        assertTrue(user.isVisible());
        assertEquals("Henny", user.getTitle().toString());
        // The user path from the answer is prefixed with the site's base to form userurl.
        assertEquals("http://www.renvotra.com/u/7/henny", app().userurl);
        Button subs = badge(a, R.id.action_subscriptions, R.id.subs_count);
        Button msgs = badge(a, R.id.action_messages, R.id.msg_count);
        assertEquals("3", subs.getText().toString());
        // A nonzero count switches the badge background to the _new drawable.
        assertEquals(R.drawable.ic_action_subscriptions_new, shadowOf(subs.getBackground()).getCreatedFromResId());
        assertEquals("12", msgs.getText().toString());
        assertEquals(R.drawable.ic_action_messages_new, shadowOf(msgs.getBackground()).getCreatedFromResId());

        // Tapping a badge loads its page, with the app marker added.
        subs.performClick();
        assertEquals("http://www.renvotra.com/users/subscriptions?app=Android", loaded(a));
        msgs.performClick();
        assertEquals("http://www.renvotra.com/messages?app=Android", loaded(a));
    }

    @Test
    public void savedLoginTakesAnswersFromTheAndroidBridge() {
        prefs().edit().putBoolean("LOGGEDON", true).commit();
        MainActivity a = launch();
        for (int id : ACCOUNT_ITEMS) assertTrue(a.MENU.findItem(id).isVisible());

        // With LOGGEDON saved, the page answers through the Android JavaScript interface instead.
        // Its methods take the raw strings without JSON quotes.
        MainActivity.jsAndroid bridge = (MainActivity.jsAndroid) shadowOf(a.WEBVIEW).getJavascriptInterface("Android");
        bridge.getUser("/u/7/henny~Henny");
        bridge.getSubs("0");
        bridge.getMsg("5");
        assertEquals("Henny", a.MENU.findItem(R.id.action_user).getTitle().toString());
        Button subs = badge(a, R.id.action_subscriptions, R.id.subs_count);
        // A zero count shows empty text and the plain drawable.
        assertEquals("", subs.getText().toString());
        assertEquals(R.drawable.ic_action_subscriptions, shadowOf(subs.getBackground()).getCreatedFromResId());
        assertEquals("5", badge(a, R.id.action_messages, R.id.msg_count).getText().toString());
    }

    @Test
    public void loggedOutHidesAccountItems() {
        MainActivity a = launch();
        for (int id : ACCOUNT_ITEMS) assertFalse(a.MENU.findItem(id).isVisible());
        assertFalse(a.MENU.findItem(R.id.action_user).isVisible());
    }

    @Test
    public void logoutFromMenuOrSiteLinkClearsLoginAndGoesHome() {
        prefs().edit().putString("USERNAME", "Henny").putBoolean("LOGGEDON", true).commit();
        CookieManager.getInstance().setCookie("http://www.renvotra.com", "longauth=xyz");
        MainActivity a = launch();
        client(a).onPageFinished(a.WEBVIEW, "http://www.renvotra.com/f");

        select(a, R.id.action_logout);
        // After logout no cookie remains for the site host, and every saved preference is gone.
        assertNull(CookieManager.getInstance().getCookie("www.renvotra.com"));
        assertTrue(prefs().getAll().isEmpty());
        assertFalse(app().loggedOn);
        assertEquals("", app().username);
        assertEquals(HOME, loaded(a));
        assertTrue(lastHit(), lastHit().contains("&ea=Logout") && lastHit().contains("&uid=}"));

        CookieManager.getInstance().setCookie("http://www.renvotra.com", "longauth=again");
        client(a).onPageFinished(a.WEBVIEW, "http://www.renvotra.com/f");
        // The site's own logout link is left to the WebView (false is returned), yet it still
        // clears cookies and loads home.
        assertFalse(client(a).shouldOverrideUrlLoading(a.WEBVIEW, "http://www.renvotra.com/logout?logoutref=abc"));
        assertNull(CookieManager.getInstance().getCookie("www.renvotra.com"));
        assertEquals(HOME, loaded(a));
    }

    @Test
    public void upGoesHomeClearingHistoryThenExits() {
        MainActivity a = launch();
        client(a).onPageFinished(a.WEBVIEW, "http://www.renvotra.com/f");
        // The first Up loads home and clears history. The second, with no page finished in
        // between, finishes the activity.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(HOME, loaded(a));
        assertTrue(shadowOf(a.WEBVIEW).wasClearHistoryCalled());
        assertFalse(a.isFinishing());

        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    @Test
    public void backStopsALoadThenGoesBackThenLeaves() {
        MainActivity a = launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(a.WEBVIEW).setCanGoBack(true);
        // Asking to load a site page marks a load as in progress, so Back stops it and is consumed
        // without calling goBack.
        client(a).shouldOverrideUrlLoading(a.WEBVIEW, "http://www.renvotra.com/f");
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("a load in progress is stopped instead", 0, shadowOf(a.WEBVIEW).getGoBackInvocations());

        client(a).onPageFinished(a.WEBVIEW, "http://www.renvotra.com/f");
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(a.WEBVIEW).getGoBackInvocations());
        assertFalse(a.isFinishing());
        // A foreign link goes to the browser, so no load is pending and Back calls goBack again.
        client(a).shouldOverrideUrlLoading(a.WEBVIEW, "https://example.org/feed");
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("a link handed to the browser loads nothing here", 2, shadowOf(a.WEBVIEW).getGoBackInvocations());

        shadowOf(a.WEBVIEW).setCanGoBack(false);
        // With no history left, Back finishes the activity.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void linksGoToPlayerWebViewOrBrowserAndDownloadsToAnApp() {
        MainActivity a = launch();
        // An upper-case .MP4 extension still counts as a video, so the extension match ignores
        // case.
        assertTrue(client(a).shouldOverrideUrlLoading(a.WEBVIEW, "http://cdn.example.com/hens/clip.MP4"));
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("http://cdn.example.com/hens/clip.MP4", player.getDataString());

        assertFalse(client(a).shouldOverrideUrlLoading(a.WEBVIEW, "http://www.renvotra.com/f/chickens.5/"));
        assertNull(shadowOf(a).getNextStartedActivity());

        // A host that only begins with the site's name is foreign and opens in the browser.
        assertTrue(client(a).shouldOverrideUrlLoading(a.WEBVIEW, "https://renvotra.com.example.org/feed"));
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://renvotra.com.example.org/feed", browser.getDataString());

        // Starting a download hands the URL to another app through ACTION_VIEW.
        shadowOf(a.WEBVIEW).getDownloadListener().onDownloadStart("http://www.renvotra.com/files/coop.pdf", "", "", "application/pdf", 10);
        Intent download = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://www.renvotra.com/files/coop.pdf", download.getDataString());
    }

    static String read(InputStream in) throws Exception {
        // Reads the whole stream as UTF-8 text for comparison.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void pageLoadsServeSiteFilesFromRawAndUpdateProgressAndTitle() throws Exception {
        MainActivity a = launch();
        WebViewClient c = client(a);
        // The site's mobile stylesheet is answered from the raw resource, and the hosted jQuery
        // 1.8.3 from a bundled copy. Other files return null, which lets the WebView fetch them
        // itself.
        WebResourceResponse css = c.shouldInterceptRequest(a.WEBVIEW, "http://www.renvotra.com/css/1643653900/mobile.css");
        assertEquals(read(app().getResources().openRawResource(R.raw.mobile)), read(css.getData()));
        WebResourceResponse jquery = c.shouldInterceptRequest(a.WEBVIEW, "http://ajax.googleapis.com/ajax/libs/jquery/1.8.3/jquery.min.js");
        assertTrue(read(jquery.getData()).contains("jQuery v1.8.3"));
        assertNull(c.shouldInterceptRequest(a.WEBVIEW, "http://www.renvotra.com/css/other.css"));

        c.onPageStarted(a.WEBVIEW, "http://www.renvotra.com/f", null);
        assertEquals(View.VISIBLE, a.PROGRESSBAR.getVisibility());
        c.onPageFinished(a.WEBVIEW, "http://www.renvotra.com/f");
        assertEquals(View.GONE, a.PROGRESSBAR.getVisibility());
        assertEquals(View.GONE, a.IMAGEVIEW.getVisibility());
        assertEquals(View.GONE, a.TEXTVIEW.getVisibility());
        // The title follows the finished URL: a forum page gives BYC Home, and the site root gives
        // Exit.
        assertEquals("BYC Home", a.getActionBar().getTitle().toString());
        c.onPageFinished(a.WEBVIEW, "http://www.renvotra.com/");
        assertEquals("Exit", a.getActionBar().getTitle().toString());

        c.onPageStarted(a.WEBVIEW, "http://www.renvotra.com/gone", null);
        a.IMAGEVIEW.setVisibility(View.VISIBLE);
        // An error during a load hides the progress bar and the splash image, even when the image
        // was shown again.
        c.onReceivedError(a.WEBVIEW, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://www.renvotra.com/gone");
        assertEquals(View.GONE, a.PROGRESSBAR.getVisibility());
        assertEquals(View.GONE, a.IMAGEVIEW.getVisibility());
    }

    @Test
    public void startMarksRunningAndCancelsPollStopSavesAndSchedulesIt() {
        // A saved NOTIFY_ENABLED and a notification posted beforehand let the test show that
        // starting clears notifications and leaves no poll alarm.
        prefs().edit().putBoolean("NOTIFY_ENABLED", true).commit();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(BycGlobal.NOTIFY_MESSAGES_ID, new Notification.Builder(app()).setSmallIcon(R.drawable.ic_launcher).build());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ActivityController<MainActivity> c = launcher().setup();
        assertTrue(prefs().getBoolean("ISRUNNING", false));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertNull(alarms.peekNextScheduledAlarm());

        app().audibleReminder = true;
        // Stopping saves ISRUNNING false and the audible setting, and schedules the poll alarm for
        // AlarmReceiver.
        c.pause().stop();
        assertFalse(prefs().getBoolean("ISRUNNING", true));
        assertTrue(prefs().getBoolean("AUDIBLE_ENABLED", false));
        ShadowAlarmManager.ScheduledAlarm poll = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(poll.operation).getSavedIntent().getComponent().getClassName());

        // Coming back cancels the alarm and marks the app running again.
        c.restart().resume();
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(prefs().getBoolean("ISRUNNING", false));
    }

    @Test
    public void recreateKeepsPageUrlAndMode() {
        ActivityController<MainActivity> c = launcher().setup();
        // A history entry is pushed so the WebView has a URL to save and restore.
        shadowOf(c.get().WEBVIEW).pushEntryToHistory("http://www.renvotra.com/f/chickens.5/");
        client(c.get()).onPageFinished(c.get().WEBVIEW, "http://www.renvotra.com/f/chickens.5/");
        // Switches to desktop before recreating, so mobile false has to survive.
        select(c.get(), R.id.action_mobile);
        MainActivity before = c.get();

        // recreate builds a new instance from saved state, and currentUrl, mobile and the
        // WebView's page must all come back.
        MainActivity after = c.recreate().get();
        assertNotSame(before, after);
        assertEquals("http://www.renvotra.com/f/chickens.5/", after.currentUrl);
        assertFalse(after.mobile);
        assertEquals("the WebView's page comes back", "http://www.renvotra.com/f/chickens.5/", after.WEBVIEW.getUrl());
    }
}
