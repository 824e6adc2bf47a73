package com.renvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String HOME = "http://www.renvotra.com/set_client?c=m&u=/&app=Android";

    static BycGlobal app() {
        return (BycGlobal) RuntimeEnvironment.getApplication();
    }

    static ActivityController<MainActivity> launcher() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch);
    }

    static MainActivity launch() {
        return launcher().setup().get();
    }

    static String loaded(MainActivity a) {
        return shadowOf(a.WEBVIEW).getLastLoadedUrl();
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
        app().getSharedPreferences("BYC", Context.MODE_PRIVATE).edit()
                .putString("USERNAME", "Henny").putInt("NEWMESSAGES", 2).putInt("NEWSUBSCRIPTIONS", 1).commit();
        MainActivity a = launch();
        assertEquals("http://www.renvotra.com/set_client?c=m&app=Android&u=http://www.renvotra.com/messages/index/box/inbox", loaded(a));
        assertTrue(a.TEXTVIEW.getText().toString().startsWith("Welcome back Henny!"));

        app().getSharedPreferences("BYC", Context.MODE_PRIVATE).edit().putInt("NEWMESSAGES", 0).commit();
        a = launch();
        assertEquals("http://www.renvotra.com/set_client?c=m&app=Android&u=http://www.renvotra.com/users/subscriptions", loaded(a));
    }

    @Test
    public void offlineLaunchShowsConnectionErrorWithRetryLink() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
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
        app().userurl = "http://www.renvotra.com/u/7/henny";
        int[] ids = {R.id.action_forums, R.id.action_newposts, R.id.action_articles, R.id.action_unanswered, R.id.action_user};
        String[] urls = {"http://www.renvotra.com/f?app=Android", "http://www.renvotra.com/forum/newposts?app=Android",
                "http://www.renvotra.com/a?app=Android", "http://www.renvotra.com/forum/newposts/filter/unanswered",
                "http://www.renvotra.com/u/7/henny"};
        for (int i = 0; i < ids.length; i++) {
            select(a, ids[i]);
            assertEquals(urls[i], loaded(a));
        }

        select(a, R.id.action_about);
        assertEquals("http://www.renvotra.com/a/byc-android-app", loaded(a));
        assertEquals("App Version 1.0 by Jordan Pike", ShadowToast.getTextOfLatestToast());

        select(a, R.id.action_refresh);
        assertEquals(MainActivity.javaScriptReload, shadowOf(a.WEBVIEW).getLastEvaluatedJavascript());
        // asking for the page that is shown reloads it
        shadowOf(a.WEBVIEW).getWebViewClient().onPageFinished(a.WEBVIEW, "http://www.renvotra.com/f?app=Android");
        select(a, R.id.action_forums);
        assertEquals(MainActivity.javaScriptReload, shadowOf(a.WEBVIEW).getLastEvaluatedJavascript());

        select(a, R.id.action_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Checkout this BYC link!", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://www.renvotra.com/f?app=Android", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
