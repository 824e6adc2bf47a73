/*
 * Shows the site inside one WebView and adds native controls around it: an action bar menu with
 * message and subscription counters, a search box, a long-press menu for links and images,
 * full-screen video, image upload choosers and a banner ad. Page traffic goes through
 * mWebViewClient, which serves a fixed list of asset URLs from raw resources, keeps on-site links
 * in the WebView and hands other links to outside apps. When a page finishes, currentUrl is
 * updated, the menu is refreshed and counts are read from the page by JavaScript, either through
 * evaluateJavascript callbacks or through the jsAndroid bridge. Counts, user name, login and
 * notify flags sit on the shared BycGlobal object in ctx, so the lifecycle methods, menu code and
 * JavaScript bridge all read and write the same state. Menu item fields are only valid between
 * refreshMenu and onPause, which nulls them.
 */
package com.renvotra;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One activity holds the WebView, menu, video, upload and ad state below; user, count and
 * preference state is kept on ctx instead.
 */
public class MainActivity extends Activity {
    //region Variables

    //Get reference to global
    BycGlobal ctx;

    /**
     * Gate for loadAds: true until an ad loads, set back to true when a load fails or the
     * orientation changes. While it is false, loadAds leaves the current banner in place.
     */
    boolean adNeedsLoaded = true;
    /**
     * Created when the activity is constructed, so retry posts run on that thread's looper. Only
     * one retry is pending at a time because each post is preceded by removeCallbacks, and onStop
     * and onAdLoaded also remove it.
     */
    final Handler adRefreshHandler = new Handler();
    /**
     * Posted by the failure listener in loadAds; running it just calls loadAds again, which
     * rebuilds the banner if adNeedsLoaded is still true.
     */
    final Runnable adRefreshRunnable = new RefreshAdsRunnable();

    /**
     * Set by onPageFinished to the URL that finished. loadUrl compares against it to choose
     * refresh over a new load, onNavigateUp uses it to detect the home page, share and copy
     * actions send it, and it is saved in the instance state.
     */
    String currentUrl = "";
    /**
     * Written by shouldOverrideUrlLoading just before playVideo reads it; it has no other use.
     */
    String videoUrl = "";
    /**
     * Client mode last requested: true for mobile, false for desktop. It picks the home URL in
     * onNavigateUp, the subscriptions page, and the mode icon, and it is saved and restored with
     * the instance state.
     */
    boolean mobile = true;
    /**
     * True from the moment shouldOverrideUrlLoading lets the WebView take a link until the page
     * finishes or an error arrives. While true, the Back key stops loading instead of going back
     * in history.
     */
    boolean isLoadingUrl = false;
    /**
     * Cleared by hideAds after an ad is closed. Nothing in this class sets it back to true, so
     * loadAds does nothing for the rest of this activity instance.
     */
    boolean showAds = true;

    /**
     * Request code for the three openFileChooser variants, which deliver one Uri through
     * uploadMessage.
     */
    private static final int FILECHOOSER_RESULTCODE = 123;      // files
    /**
     * Request code for onShowFileChooser, whose result is delivered as a Uri array through
     * uploadMessages.
     */
    public final static int FILECHOOSER_RESULTCODE_V5 = 12345;  // images, Android 5+

    /**
     * javascript to refresh the page, use: runJavaScript(javaScriptReload);
     */
    static final String javaScriptReload = "javascript:window.location.reload( true )";

    //Layouts
    protected WebView WEBVIEW;
    /**
     * Views looked up from activity_main in onCreate. ADVIEW is swapped for a new instance each
     * time loadAds rebuilds the banner, so code must read the field again instead of keeping its
     * own reference.
     */
    protected ImageView IMAGEVIEW;
    protected TextView TEXTVIEW;
    protected AdView ADVIEW;             //for ads
    protected RelativeLayout MAINLAYOUT;
    protected EditText EDITTEXT;
    protected ProgressBar PROGRESSBAR;

    //Menu items
    protected Menu MENU;

    //toolbar
    protected ActionBar ACTIONBAR;
    /**
     * Looked up from MENU by refreshMenu and set to null in onPause. Code that touches them
     * between onPause and the next refreshMenu, or before the options menu exists, sees null.
     */
    protected MenuItem MENU_LOGOUT;
    protected MenuItem MENU_USER;
    protected MenuItem MENU_NOTIFY;
    protected MenuItem MENU_MOBILE;
    protected MenuItem MENU_MESSAGES;
    protected MenuItem MENU_SUBSCRIPTIONS;

    protected MenuItem MENU_UNANSWERED;

    //Video support holders
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Black full-screen FrameLayout built anew in each onShowCustomView to hold the page's video
     * view while it replaces the activity's content.
     */
    private FrameLayout mCustomViewContainer;
    /**
     * The custom view currently shown full screen. Non-null means full screen is active:
     * onShowCustomView refuses a second one and the Back key leaves full screen first.
     */
    private View mView;
    /**
     * The main layout kept by onShowCustomView so hideCustomView can put it back with
     * setContentView.
     */
    private RelativeLayout mContentView;

    /**
     * For photos
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback from onShowFileChooser. A WebView callback expects one answer, so an older
     * pending one is answered with null before being replaced, and onActivityResult clears it
     * after delivering.
     */
    private ValueCallback<Uri[]> uploadMessages;
    /**
     * URI string of the camera output file made by createImageFile, with a file: prefix.
     * onActivityResult uses it when the chooser returns RESULT_OK with no intent, meaning the
     * camera wrote to this file.
     */
    private String photoPath;

    //endregion

    //region Processes
    //When activity is created meaning orientation changes too, put anything here you only want to run first
    //time activity is created into !savedInstanceState check.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class must be created before the layout is set and the views are found.
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.activity_main);

        // Shared state holder used by every method below for logging, preferences, counts, login
        // state and analytics.
        ctx = BycGlobal.getInstance();
        ctx.logIfDebug("MainActivity");

        //Main layout items
        WEBVIEW = (WebView) findViewById(R.id.webView1);
        PROGRESSBAR = (ProgressBar) findViewById(R.id.progressBar1);
        IMAGEVIEW = (ImageView) findViewById(R.id.imageView1);
        TEXTVIEW = (TextView) findViewById(R.id.textView);
        ADVIEW = (AdView) findViewById(R.id.ad_view);
        MAINLAYOUT = (RelativeLayout) findViewById(R.id.mainLayout);
        EDITTEXT = (EditText) findViewById(R.id.searchText);
        // The AllCaps filter upper-cases text as it is typed, so queries are always sent in
        // capitals.
        EDITTEXT.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        // Only the keyboard's search action starts a search; any other action returns false so
        // default handling still runs.
        EDITTEXT.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Stays false unless the action was a search, so other editor actions fall
                // through.
                boolean consumed = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The query is encoded with Uri.encode before being added to the URL. Typing
                    // "red cap" becomes "RED CAP" through the filter and is sent as "RED%20CAP".
                    loadUrl("http://www.renvotra.com/newsearch?app=Android&search=" + Uri.encode(EDITTEXT.getText().toString()) + "&type=40");
                    consumed = true;
                }
                return consumed;
            }
        });
        // The search box lives only while it has focus: gaining focus opens the keyboard, losing
        // it hides both the box and the keyboard.
        EDITTEXT.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasfocus) {
                // Focus gained through showSearch or a tap opens the keyboard.
                if (hasfocus) showSoftKey();
                else
                {
                    // GONE also removes the box from layout so the WebView takes the space back.
                    EDITTEXT.setVisibility(View.GONE);
                    hideSoftKey();
                }
            }
        });

        //Setup Webview
        webViewSetup();

        //Global references
        ctx.getPrefs();

        //show home page on initial launch
        currentUrl = "http://www.renvotra.com/set_client?c=m&u=/&app=Android";

        //We'll differentiate what to load based on preference settings
        String welcomeMsg = "Loading BYC home...";

        // A user name is only present for a logged-in user, so only then is a start page other
        // than home chosen. Only one page is loaded: with newmessages 2 and newsubscriptions 5,
        // the inbox wins and subscriptions are not opened.
        if (!TextUtils.isEmpty(ctx.username)) {
            // Later analytics hits carry the user name as user id until logout sets it to an empty
            // string.
            ctx.tracker.set("&uid", ctx.username); //add user to analytics tracker

            //We won't cycle through checking URLS, just give precedence in this order and just load one
            //Check for unopened messages
            if (ctx.newmessages>0)
            {
                // Opens the inbox through the client-setting redirect, so the mobile client is
                // selected on the way.
                currentUrl = "http://www.renvotra.com/set_client?c=m&app=Android&u=http://www.renvotra.com/messages/index/box/inbox";
                welcomeMsg = "Welcome back " + ctx.username + "!" + System.getProperty("line.separator") + "Checking messages, loading...";
            }
            else if (ctx.newsubscriptions>0)  //Check for unopened subscriptions
            {
                // Reached only when there are no new messages but at least one new subscription.
                currentUrl = "http://www.renvotra.com/set_client?c=m&app=Android&u=http://www.renvotra.com/users/subscriptions";
                welcomeMsg = "Welcome back " + ctx.username + "!" + System.getProperty("line.separator") + "Checking subscriptions, loading...";
            }
            else
                welcomeMsg = "Welcome back " + ctx.username + "!" + System.getProperty("line.separator") + "Loading BYC home...";
        }

        // A null bundle means a fresh launch. Otherwise the WebView restores its own pages and
        // history from the bundle rather than loading the start page again.
        if (savedInstanceState==null) {

            // The tip is shown only on fresh launches and only while notifications are off.
            if (!ctx.notify) myToastBottom("TIP: Enable status notifications from menu.");

            //Load the url, or show error page
            if (!ctx.isNetworkAvailable())
            {
                // The %currentUrl% placeholder is replaced with the chosen start page, so RETRY
                // loads whatever page the launch would have loaded.
                final String errorPage = "<p>&nbsp;<br /></p><center><h1 style=\"font-family:optima;color:red;\">Internet connection not found...</h1><h2>Check your network status.</h2><p>&nbsp;<br /><a href=\"%currentUrl%\">RETRY</a></p></center>";

                if (errorPage.contains("connection not found"))
                    WEBVIEW.loadData(errorPage.replace("%currentUrl%", currentUrl), "text/html", "utf-8");
            }
            else
            {
                //Show a loading image so users know something is happening
                IMAGEVIEW.setVisibility(View.VISIBLE);
                // Loading image and welcome text stay up until onPageFinished, an error callback
                // or the next loadUrl hides them.
                TEXTVIEW.setText(welcomeMsg);
                // Shown together with the image so the user sees which page is being loaded.
                TEXTVIEW.setVisibility(View.VISIBLE);
                // Calls the WebView directly rather than this class's loadUrl, because that method
                // would hide the loading image at once.
                WEBVIEW.loadUrl(currentUrl);
            }
        }
        else
        {
            // onRestoreInstanceState later restores the same bundle again, along with currentUrl
            // and mobile.
            WEBVIEW.restoreState(savedInstanceState);
            // Reads counts from the restored page and sets the action bar title. ACTIONBAR is only
            // set in onCreateOptionsMenu, so the title step may fail here and is caught inside
            // updateMenus.
            updateMenus();
        }
    }

    /**
     * Saves the webview and general activity state so the activity can be restored
     * after orientation changes, backgrounding and foregrounding.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        // super runs first, so a failure below only loses this class's own entries.
        super.onSaveInstanceState(savedInstanceState);
        // The string passed to logIfDebug is the class name in each lifecycle method here.
        ctx.logIfDebug("MainActivity");

        //Save our webview and general activity information
        try {
            // The WebView's page state and back history go into the same bundle as the keys below.
            WEBVIEW.saveState(savedInstanceState);
            // Key names must match the ones read in onRestoreInstanceState.
            savedInstanceState.putString("currenturl", currentUrl);
            // Saved so the menu icon and home URL keep the right client mode after recreation.
            savedInstanceState.putBoolean("mobile", mobile);
        }
        catch (Exception e) {ctx.logError(e);}
    }

    /**
     * Restores the webview and general activity state saved in onSaveInstanceState().
     */
    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Runs after onStart on recreation, and also after the restore done in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
        // Logs the class name as in the other lifecycle methods.
        ctx.logIfDebug("MainActivity");

        //Restore our webview and general activity information
        try
        {
            // Restores page state again; the WebView then shows the saved page and history.
            WEBVIEW.restoreState(savedInstanceState);
            // getString gives null when the key is missing.
            currentUrl = savedInstanceState.getString("currenturl");
            // Defaults to mobile mode, matching the field's initial value.
            mobile = savedInstanceState.getBoolean("mobile", true);
        }
        catch (Exception e) {ctx.logError(e);}
    }

    //called when user returns to our app from home and recents
    @Override
    public void onRestart() {
        // Runs when the activity comes back from being stopped, before onStart.
        super.onRestart();
        // Logs the class name like the other lifecycle methods.
        ctx.logIfDebug("MainActivity");

        // Calls getPrefs again, as onCreate does, so ctx is refreshed after the activity has been
        // in the background.
        ctx.getPrefs();
    }

    /**
     * Each start marks the app as running, turns off background notification alarms and tries to
     * load an ad.
     */
    @Override
    public void onStart() {
        // super must run first in every lifecycle override.
        super.onStart();
        // Logs the class name for debugging.
        ctx.logIfDebug("MainActivity");

        // Writes ISRUNNING directly to the private "BYC" preferences file, separate from whatever
        // ctx.setPrefs saves.
        SharedPreferences sharedPref = BycGlobal.getInstance().getSharedPreferences("BYC", Context.MODE_PRIVATE);
        // An editor batches the change until apply is called.
        SharedPreferences.Editor editor = sharedPref.edit();
        // True while the activity is started; onStop sets ctx.isRunning to false before calling
        // setPrefs.
        editor.putBoolean("ISRUNNING", true);
        // apply writes in the background and does not block the UI thread.
        editor.apply();

        //If notifications enabled, disable
        if (ctx.notify) notifyDisable();
        // Does nothing if an ad is already loaded or ads were turned off after a click.
        loadAds();
    }

    /**
     * Stopping reverses onStart: ad retries are cancelled, the running flag is cleared and
     * notifications are turned back on.
     */
    @Override
    public void onStop() {
        // super runs first as required.
        super.onStop();
        // Logs the class name.
        ctx.logIfDebug("MainActivity");

        //Don't load ads in background
        adRefreshHandler.removeCallbacks(adRefreshRunnable);

        // Cleared before setPrefs so the saved state shows the app as not running.
        ctx.isRunning = false;
        // Saves ctx state while the activity is not visible.
        ctx.setPrefs();

        //If notifications set, enable
        if (ctx.notify) notifyEnable();
    }

    /**
     * Pausing pauses the ad, stops old-API cookie syncing and drops the menu item references.
     */
    @Override
    public void onPause() {
        // super runs first.
        super.onPause();
        // Logs the class name.
        ctx.logIfDebug("MainActivity");
        // The ad is paused here and resumed in onResume.
        ADVIEW.pause();

        // CookieSyncManager is only used below API 21; startSync in onResume and webViewSetup pair
        // with this.
        if (BycGlobal.SDK<21) CookieSyncManager.getInstance().stopSync();

        // refreshMenu in onResume looks these items up again, so they are null only while paused.
        MENU_MESSAGES = null;
        MENU_SUBSCRIPTIONS = null;
        MENU_LOGOUT = null;
        MENU_USER = null;
        MENU_NOTIFY = null;
        MENU_MOBILE = null;
        MENU_UNANSWERED = null;
    }

    /**
     * Resuming resumes the ad, restarts cookie syncing on old APIs and looks the menu items up
     * again.
     */
    @Override
    public void onResume() {
        // super runs first.
        super.onResume();
        // Logs the class name.
        ctx.logIfDebug("MainActivity");
        // Pairs with ADVIEW.pause in onPause.
        ADVIEW.resume();

        // Pairs with stopSync in onPause.
        if (BycGlobal.SDK<21) CookieSyncManager.getInstance().startSync();
        // Looks the menu items up again and updates them; does nothing if the options menu has not
        // been created yet.
        refreshMenu();
    }

    /**
     * Releases the ad and clears the WebView cache when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // super runs first.
        super.onDestroy();
        // Logs the class name.
        ctx.logIfDebug("MainActivity");
        // ADVIEW may be a rebuilt instance from loadAds; the current one is destroyed.
        if (ADVIEW!=null) ADVIEW.destroy();

        // Passing true also deletes cached files on disk, not just memory.
        WEBVIEW.clearCache(true);
    }
    //endregion

    //region Menu
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Logs the class name.
        ctx.logIfDebug("MainActivity");
        // Stored so refreshMenu, setSubscriptionIcon and setMessagesIcon can find items; they do
        // nothing while MENU is null.
        MENU = menu;
        // Stored for updateMenus, which sets the title on it.
        ACTIONBAR = getActionBar();

        // getActionBar can return null when the theme has no action bar; the exception is ignored
        // and the menu still inflates.
        try {
            //Required for back home button
            if (BycGlobal.SDK>=14) ACTIONBAR.setHomeButtonEnabled(true);
            ACTIONBAR.setDisplayHomeAsUpEnabled(true);
        }
        catch (Exception e) {}

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actions, menu);

        //Enable/disable menu items according to if logged in
        refreshMenu();

        // Returning true makes the menu shown.
        return true;
    }

    /**
     * Fires on the logo home button
     */
    @Override
    public boolean onNavigateUp() {
        // Up acts as Home when the current page is not the home page, and as Exit when it is;
        // updateMenus titles the bar "Exit" on that page to match.
        boolean consumed = false;

        //Set loading icon dialog
        IMAGEVIEW.setVisibility(View.VISIBLE);
        // The loading overlay appears for both going home and exiting.
        TEXTVIEW.setVisibility(View.VISIBLE);

        // Exact string comparison; any other URL, including the home URL with a query string,
        // counts as not home.
        if (!currentUrl.equals("http://www.renvotra.com/")) {
            //go home
            currentUrl = "http://www.renvotra.com/";
            // Back history is cleared before the home page is loaded.
            WEBVIEW.clearHistory();
            // Text on the loading overlay.
            TEXTVIEW.setText("Loading BYC Home...");
            // currentUrl now differs from the redirect URL, so loadUrl loads it rather than
            // refreshing; c=m or c=d follows the mobile flag.
            if (mobile) loadUrl("http://www.renvotra.com/set_client?c=m&u=/&app=Android");
            else loadUrl("http://www.renvotra.com/set_client?c=d&u=/&app=Android");
            // Recorded under NavigateUp with action Home.
            trackClick("NavigateUp","Home","");
            // The Up press was handled here.
            consumed = true;
        } else {
            //close app
            trackClick("NavigateUp", "Finish", "");
            // Shown briefly while the activity finishes.
            TEXTVIEW.setText("Exiting...");
            // Ends this activity.
            finish();
        }
        // False on the exit path, true on the home path.
        return consumed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled case returns true; unknown items go to the base class.
        boolean consumed = true;
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            // Each case below records a "Menu" analytics event after acting.
            case R.id.action_forums:
                loadUrl("http://www.renvotra.com/f?app=Android");
                trackClick("Menu","Forum", "");
                break;
            // New forum posts page.
            case R.id.action_newposts:
                loadUrl("http://www.renvotra.com/forum/newposts?app=Android");
                trackClick("Menu", "NewPosts", "");
                break;
            // Toggles between mobile and desktop client.
            case R.id.action_mobile:
                switchMode();
                trackClick("Menu", "Mode", "");
                break;
            // Reloads the current page through JavaScript.
            case R.id.action_refresh:
                refresh();
                // The label is the page being refreshed.
                trackClick("Menu", "Refresh", currentUrl);
                break;
            // Shares the current page URL.
            case R.id.action_share:
                share("Checkout this BYC link!", currentUrl);
                trackClick("Menu", "Share", currentUrl);
                break;
            // Toggles notifications based on ctx.notify.
            case R.id.action_notify:
                //save preference here to enable notifications
                if(!ctx.notify) {
                    // Sets ctx.notify true and enables the boot receiver, then asks whether
                    // reminders should be audible.
                    enableNotifyAtBoot();
                    trackClick("Menu", "+Notify", "");
                    // The title shows the action the next tap will take; MENU_NOTIFY is set by
                    // refreshMenu.
                    MENU_NOTIFY.setTitle("-Notify");
                    dialogAudibleAlert();
                }
                else
                {
                    // Sets ctx.notify false and disables the boot receiver.
                    disableNotifyAtBoot();
                    trackClick("Menu", "-Notify", "");
                    // Title again shows the next action.
                    MENU_NOTIFY.setTitle("+Notify");
                    // Confirms the change to the user.
                    myToast("Android Notifications Disabled");
                }
                break;
            // Opens the user's own page.
            case R.id.action_user:
                // ctx.userurl is filled by the page scraping in updateMenu or the getUser bridge
                // call.
                loadUrl(ctx.userurl);
                trackClick("Menu", "User", "");
                break;
            // Shows the search box and keyboard.
            case R.id.action_search:
                showSearch();
                trackClick("Menu", "Search", "");
                break;
            // Articles section.
            case R.id.action_articles:
                loadUrl("http://www.renvotra.com/a?app=Android");
                trackClick("Menu", "Learning", "");
                break;
            // Unanswered forum posts.
            case R.id.action_unanswered:
                loadUrl("http://www.renvotra.com/forum/newposts/filter/unanswered");
                trackClick("Menu", "Unanswered", "");
                break;
            // Clears cookies and preferences and loads the home page.
            case R.id.action_logout:
                logout();
                trackClick("Menu", "Logout", "");
                break;
            // Shows the version toast and opens the about article.
            case R.id.action_about:
                about();
                trackClick("Menu", "About", "");
                break;
            default:
                // Lets the system handle anything not listed, such as the home button.
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Search box starts hidden; showing it and giving it focus opens the keyboard.
     */
    private void showSearch()
    {
        // Made visible before focus is requested because a GONE view cannot take focus.
        EDITTEXT.setVisibility(View.VISIBLE);
        // The keyboard opens only if focus was granted; the focus listener also calls showSoftKey
        // on gaining focus.
        if (EDITTEXT.requestFocus()) showSoftKey();
    }

    /**
     * Switch between Desktop and Mobile Versions
     */
    private void switchMode() {
        // The title and icon show the mode the next tap switches to. With mobile true, the title
        // becomes "Mobile", the desktop client is loaded and mobile turns false.
        if (mobile) {
            // Title names the mode a later tap will return to.
            MENU_MOBILE.setTitle("Mobile");
            // Icon matches the title.
            MENU_MOBILE.setIcon(R.drawable.ic_action_mobile);
            // Loads desktop mode with the current page minus its query string as the return URL.
            loadUrl("http://www.renvotra.com/set_client?c=d&u=/&app=Android&u="+ getReturnUrl());
            // Flag flips after the load is started.
            mobile = false;
        } else {
            // Title names the mode a later tap will return to.
            MENU_MOBILE.setTitle("Desktop");
            // Icon matches the title.
            MENU_MOBILE.setIcon(R.drawable.ic_action_desktop);
            // Loads mobile mode with the current page minus its query string as the return URL.
            loadUrl("http://www.renvotra.com/set_client?c=m&u=/&app=Android&u=" + getReturnUrl());
            // Flag flips after the load is started.
            mobile = true;
        }
    }

    /*
    Current url without its query string, used as return url when switching client mode
     */
    private String getReturnUrl()
    {
        // On any error the full currentUrl is returned.
        try
        {
            // Everything from the first '?' is dropped: "/f?app=Android" becomes "/f".
            int endindex = currentUrl.indexOf('?');
            // With no '?' the full URL is returned below.
            if (endindex!=-1) return currentUrl.substring(0, endindex);
        }
        catch (Exception e) {ctx.logError(e);}

        // Reached when there is no query string or an exception was logged.
        return currentUrl;
    }

    /**
     * Webview setup
     */
    @SuppressLint({"InlinedApi", "SetJavaScriptEnabled"})
    protected void webViewSetup() {
        // On APIs below 21 cookie syncing is started here, before the first page loads.
        if (BycGlobal.SDK<21) CookieSyncManager.getInstance().startSync();

        // BycGlobal holds the shared CookieManager; cookies must be accepted for login to persist
        // between pages.
        BycGlobal.cookieManager.setAcceptCookie(true);

        // Setup long-press context menu
        registerForContextMenu(WEBVIEW);

        //Register javascript interface
        WEBVIEW.addJavascriptInterface(new jsAndroid(this), "Android");

        // Routes all loads through interception, link handling and the page-finished menu updates.
        WEBVIEW.setWebViewClient(new mWebViewClient());

        // Settings below apply to this WebView only.
        WebSettings settings = WEBVIEW.getSettings();

        //Don't save form data or passwords
        settings.setSaveFormData(false);
        // Passwords are not saved by the WebView either.
        settings.setSavePassword(false);
        // Removes any form data stored before this setting took effect.
        WEBVIEW.clearFormData();

        //This allows WebView's JavaScript to open new windows.
        settings.setSupportMultipleWindows(true);

        /** You should only enable JavaScript when you know the destination is a trusted source to prevent a man-in-the-middle attack. */
        settings.setDomStorageEnabled(true);
        // Required for the page scripts and for the menu-count scraping.
        settings.setJavaScriptEnabled(true);
        // Lets scripts open windows without a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        //Plugins off on older api's
        if (BycGlobal.SDK < 18) settings.setPluginState(WebSettings.PluginState.OFF);

        //Enable Screen Zooming
        settings.setBuiltInZoomControls(true);
        // Pinch zoom works but the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
        // Together with overview mode, the page is laid out at its viewport width and zoomed out
        // to fit the screen.
        settings.setUseWideViewPort(true);
        // Starts pages fully zoomed out.
        settings.setLoadWithOverviewMode(true);

        // Pages cannot request the device location.
        settings.setGeolocationEnabled(false);

        // Scrollbars overlay the content instead of taking layout width.
        WEBVIEW.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        //Pass downloads to an external app
        WEBVIEW.setDownloadListener(new DownloadListener() {
            // Downloads are not handled in the WebView; the URL is given to whichever app views
            // it.
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // No app check is done before startActivity.
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The download URL becomes the intent data.
                i.setData(Uri.parse(url));
                // Starts the chosen app.
                startActivity(i);
            }
        });

        // The anonymous subclass adds file choosers and console handling to mWebChromeClient's
        // full-screen video support.
        WEBVIEW.setWebChromeClient(new mWebChromeClient() {

            // Empty on purpose; selection start is not acted on.
            public void onSelectionStart(WebView paramWebView) {
            }

            /**
             * File chooser variants for different Android versions
             */
            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                // All three openFileChooser variants store the single-Uri callback and start an
                // image picker under FILECHOOSER_RESULTCODE; acceptType and capture are not used.
                uploadMessage = uploadMsg;
                // GET_CONTENT with CATEGORY_OPENABLE offers files that can be opened as streams.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // Only images are offered.
                i.setType("image/*");
                // Wrapped in a chooser so the user picks the app each time.
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            // Stores the callback for onActivityResult.
            protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                // Replaces any earlier pending single-Uri callback without answering it.
                uploadMessage = uploadMsg;
                // Same image picker as the other variants.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                // Limits results to openable content.
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // Only images.
                i.setType("image/*");
                // Result arrives in onActivityResult under FILECHOOSER_RESULTCODE.
                startActivityForResult(
                        Intent.createChooser(i, "File Browser"),
                        FILECHOOSER_RESULTCODE);
            }

            // Variant with a capture hint, which is ignored.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                // Stored for onActivityResult.
                uploadMessage = uploadMsg;
                // Same image picker.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                // Limits to openable content.
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // Only images.
                i.setType("image/*");

                // Result returns under FILECHOOSER_RESULTCODE.
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            //For Android 5.0+
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // A previous callback is answered with null first, so the WebView is not left
                // waiting on it.
                if (uploadMessages != null) {
                    uploadMessages.onReceiveValue(null);
                }
                // Answered in onActivityResult.
                uploadMessages = filePathCallback;

                // The camera is offered only if some app handles image capture.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // resolveActivity returns null when no camera app exists; then the camera is not
                // offered.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    // createImageFile also sets photoPath, which onActivityResult reads.
                    try {
                        // Creates an empty .jpg in the public Pictures directory.
                        photoFile = createImageFile();
                    }
                    catch (IOException ex) {
                        // On failure the camera option is dropped below.
                        ctx.logError(ex);
                    }

                    // Continue only if the File was successfully created
                    if (photoFile!=null) {
                        // "output" is the MediaStore.EXTRA_OUTPUT key, telling the camera app
                        // where to write the photo.
                        takePictureIntent.putExtra("output", Uri.fromFile(photoFile));
                    } else takePictureIntent = null;
                }

                // The main chooser intent is an image picker; the camera is added beside it.
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                // Limits results to openable content.
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                // Only images.
                contentSelectionIntent.setType("image/*");

                // Holds the extra options shown with the picker.
                Intent[] intentArray;
                // The camera is only included when it resolved and its file was created.
                if(takePictureIntent != null) {
                    // One extra option: the camera.
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    // An empty array leaves only the image picker.
                    intentArray = new Intent[0];
                }

                // A chooser lets the user pick between gallery-type apps and the camera.
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                // The picker is the main option.
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                // Title of the chooser dialog.
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                // Extra options shown beside the picker.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                // Answered in onActivityResult under FILECHOOSER_RESULTCODE_V5.
                startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_V5);

                // Returning true means the app will call filePathCallback itself.
                return true;
            }

            // Returning true marks console messages as handled, so they are not logged by the
            // WebView.
            @Override
            public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {
                //Swallow javascript console messages
                return true;
            }
        });
    }

    /**
     * Delivers chooser results to whichever WebView callback is pending, then clears both.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Single-Uri path: null is sent when the user cancels or no data comes back.
        if(requestCode==FILECHOOSER_RESULTCODE)
        {
            // Skipped when no callback is pending.
            if (uploadMessage != null) {
                // Only a RESULT_OK intent gives a Uri; anything else sends null.
                Uri result = intent != null && resultCode == RESULT_OK ? intent.getData() : null;
                // Answers the WebView, which ends its file request.
                uploadMessage.onReceiveValue(result);
            }
        }
        else if (requestCode==FILECHOOSER_RESULTCODE_V5) {
            // Stays null on cancel, which tells the WebView nothing was picked.
            Uri[] results = null;
            // Cancelled results send null.
            if (resultCode == RESULT_OK) {
                // A null intent with RESULT_OK means the camera wrote to the file made in
                // createImageFile.
                if (intent == null) {
                    // photoPath is null if the file could not be made.
                    if (photoPath != null) {
                        // The file: URI string becomes a one-element result.
                        results = new Uri[]{Uri.parse(photoPath)};

                        // The media scanner broadcast adds the new photo to the device gallery.
                        Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        // The scanner gets the file URI.
                        i.setData(Uri.parse(photoPath));
                        // Sent as a broadcast.
                        sendBroadcast(i);
                    }
                } else {
                    // A picked file comes back as the intent's data string.
                    String dataString = intent.getDataString();
                    // A null data string leaves the result null.
                    if (dataString != null) {
                        // One-element result.
                        results = new Uri[] { Uri.parse(dataString) };
                    }
                }
            }
            // Answers the pending array callback if one exists.
            if (uploadMessages != null) uploadMessages.onReceiveValue(results);
        }
        // Both callbacks are cleared after any result, including ones for other request codes.
        uploadMessage = null;
        // The WebView can now open a new chooser.
        uploadMessages = null;
    }

    /**
     * Override back and search button functions, load default onBackPressed() if can't decide
     * @param keyCode the code being processed
     * @param event the event code
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Logs the call.
        ctx.logIfDebug();
        // Back goes through, in order: leave full-screen video, stop a page load, go back in
        // WebView history, and only then the default Back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Full-screen video is left first.
            if (mView != null)
            {
                // Restores the main layout.
                hideCustomView();
            }
            else if (isLoadingUrl)
            {
                // Stops the page that is still loading.
                WEBVIEW.stopLoading();
            }
            else if (WEBVIEW.canGoBack()) {
                // go to the previous page in WebView history
                WEBVIEW.goBack();
            } else {
                // Nothing left to undo, so the default Back behaviour runs.
                onBackPressed();
            }
            // Back is always consumed here, so the base class never sees it.
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // The hardware search key opens the search box.
            showSearch();
            // Consumed.
            return true;
        }

        // Other keys go to the base class.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs javascript with evaluateJavascript where available, otherwise through loadUrl
     * @param js the string javascript action to be evaluated
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void runJavaScript(String js) {
        // SDK above 18 means API 19 or later, where evaluateJavascript exists; older versions run
        // the script as a javascript: URL.
        if (BycGlobal.SDK > 18) WEBVIEW.evaluateJavascript(js, null);
        else WEBVIEW.loadUrl(js);
    }
    //endregion

    //region Video Playing
    /**
     * Play external videos from webview
     */
    private void playVideo()
    {
        // Hands videoUrl to any app that views it; videoUrl must be set first.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)));
    }

    /**
     * This method shall only be called from the Main Thread to avoid crashes.
     */
    private void hideCustomView() {
        // Callers are the Back key, onHideCustomView, and MediaPlayer completion and error.
        ctx.logIfDebug();

        //Release orientation lock
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Repeated calls after the view is gone only unlock the orientation.
        if (mView != null) {

            // Hides the video before it is removed.
            mView.setVisibility(View.GONE);

            // Remove the custom view from its container.
            mCustomViewContainer.removeView(mView);
            // Null marks full screen as over for onKeyDown and onShowCustomView.
            mView = null;
            // The container is no longer shown.
            mCustomViewContainer.setVisibility(View.GONE);
            // Tells the WebView its full-screen view has ended.
            mCustomViewCallback.onCustomViewHidden();

            // The main layout was hidden by onShowCustomView.
            mContentView.setVisibility(View.VISIBLE);
            // Puts the main layout back as the activity's content.
            setContentView(mContentView);
        }
    }

    /**
     * Lock orientation to the current one
     */
    private void lockScreenRotation() {
        // Any other orientation value leaves the requested orientation unchanged.
        switch (getResources().getConfiguration().orientation) {
            // Portrait is locked.
            case Configuration.ORIENTATION_PORTRAIT:
                // Locks to portrait.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // Stops here.
                break;

            // Landscape is locked.
            case Configuration.ORIENTATION_LANDSCAPE:
                // Locks to landscape.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                // Stops here.
                break;
        }
    }

    /**
     * Also listens to MediaPlayer so a VideoView's end or error leaves full screen.
     */
    class mWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener,
                                                    MediaPlayer.OnErrorListener {

        /**
         * One match-parent params object is shared by the container and the video view.
         */
        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        /** Shows fullscreen video in its own container */
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            lockScreenRotation();
            // The orientation lock from the line above stays until the existing view is hidden.
            if (mView != null) {
                // Tells the WebView the new view was not shown.
                callback.onCustomViewHidden();
                // Nothing else is changed.
                return;
            }

            // the page's video tells this client when it ends or fails
            if (view instanceof FrameLayout && ((FrameLayout) view).getFocusedChild() instanceof VideoView) {
                // Only a focused VideoView gets the listeners; other custom views leave full
                // screen through Back or onHideCustomView.
                VideoView video = (VideoView) ((FrameLayout) view).getFocusedChild();
                // End of playback calls onCompletion.
                video.setOnCompletionListener(this);
                // A playback error calls onError.
                video.setOnErrorListener(this);
            }

            // The same main layout that onCreate set as content.
            mContentView = (RelativeLayout) findViewById(R.id.mainLayout);
            // Hidden while the video is shown.
            mContentView.setVisibility(View.GONE);
            // Uses a hardware layer on the hidden layout.
            mContentView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            // A new container each time.
            mCustomViewContainer = new FrameLayout(MainActivity.this);
            // Fills the screen.
            mCustomViewContainer.setLayoutParams(LayoutParameters);
            // Black behind the video.
            mCustomViewContainer.setBackgroundResource(android.R.color.black);
            // The video also fills the screen.
            view.setLayoutParams(LayoutParameters);
            // Video goes into the container.
            mCustomViewContainer.addView(view);
            // Marks full screen as active.
            mView = view;
            // Kept for hideCustomView to call.
            mCustomViewCallback = callback;
            // Container is shown.
            mCustomViewContainer.setVisibility(View.VISIBLE);
            // The container becomes the whole content view, replacing the main layout until
            // hideCustomView.
            setContentView(mCustomViewContainer);
        }

        /**
         * The WebView asks to leave full screen.
         */
        @Override
        public void onHideCustomView() {
            // Same path as Back.
            hideCustomView();
        }

        /**
         * Playback error leaves full screen.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // hideCustomView tolerates being called again, since mView is then null.
            hideCustomView();
            // False means the error is not marked as handled.
            return false;
        }

        /**
         * End of playback leaves full screen.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Same path as Back.
            hideCustomView();
        }
    }
    //endregion

    //region Advertising and Android Operations

    private class RefreshAdsRunnable implements Runnable {
        /**
         * Posted with a 30 second delay after a failed ad load.
         */
        @Override
        public void run() {
            // Does nothing if adNeedsLoaded has been cleared.
            loadAds();
        }
    };

    /**
     * Load Ads in our AdView, replacing the existing AdView with a new one.
     */
    private void loadAds() {
        // Any exception in the rebuild is logged and the banner is left as it is.
        try {
            // Runs only while ads are on and no ad is loaded.
            if (showAds && adNeedsLoaded) {
                // Logs the rebuild.
                ctx.logIfDebug();
                //Remove Ad from layout
                ADVIEW.destroy();
                // Layout params are copied so the new banner takes the same place.
                ViewGroup.LayoutParams lp = ADVIEW.getLayoutParams();
                // The parent must be a RelativeLayout or the cast throws.
                RelativeLayout parent = (RelativeLayout) ADVIEW.getParent();
                // Removes the old banner.
                parent.removeView(ADVIEW);

                //Add Ad back to layout
                ADVIEW = new AdView(this);
                // Smart banner size depends on screen width, which is why orientation changes
                // rebuild it.
                ADVIEW.setAdSize(AdSize.SMART_BANNER);
                // Ad unit id comes from resources.
                ADVIEW.setAdUnitId(getString(R.string.banner_ad_unit_id));
                // Same id as the old view, so layout rules naming ad_view and findViewById still
                // find it.
                ADVIEW.setId(R.id.ad_view);
                // Takes the old position.
                ADVIEW.setLayoutParams(lp);
                // Index 0 puts it first among the parent's children.
                parent.addView(ADVIEW, 0);

                //When ads load
                ADVIEW.setAdListener(new AdListener() {
                    // A loaded ad stops further rebuilds and retries.
                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        adNeedsLoaded = false;
                        // Any pending retry is dropped.
                        adRefreshHandler.removeCallbacks(adRefreshRunnable);//clear a pending handler call if active.
                        // The ad becomes visible only once loaded.
                        ADVIEW.setVisibility(View.VISIBLE); //show the ad
                    }

                    // A failure schedules one retry.
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Code to be executed when an ad request fails.
                        ctx.logIfDebug(String.valueOf(errorCode));
                        // Lets the retry rebuild the banner.
                        adNeedsLoaded = true;
                        // At most one retry is pending.
                        adRefreshHandler.removeCallbacks(adRefreshRunnable);//clear a pending handler call if active.
                        // 30000 ms is a 30 second wait before the next try.
                        adRefreshHandler.postDelayed(adRefreshRunnable, 30000);//try loading again in a little bit.
                    }

                    // Only logged.
                    @Override
                    public void onAdOpened() {
                        // Logs.
                        ctx.logIfDebug();
                    }

                    // Only logged.
                    @Override
                    public void onAdLeftApplication() {
                        // Logs.
                        ctx.logIfDebug();
                    }

                    // Closing an opened ad turns ads off.
                    @Override
                    public void onAdClosed() {
                        // Logs.
                        ctx.logIfDebug();
                        // hideAds turns showAds off for this activity instance.
                        hideAds();
                    }
                });

                // Create an ad request
                AdRequest adRequest = new AdRequest.Builder().build();

                // Start loading the ad asynchronously
                ADVIEW.loadAd(adRequest);
            }
        }
       catch (Exception e) {ctx.logError(e);}
    }

    //Required for older api's
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void logout() {
        // Cookie clearing errors are logged, and preferences are still cleared afterwards.
        try {
            // API 21 and later clear cookies through CookieManager and flush to storage; earlier
            // versions use CookieSyncManager. Every SDK value falls into exactly one branch.
            if (BycGlobal.SDK > 20) {
                // Clear all the cookies
                BycGlobal.cookieManager.removeAllCookies(null);
                // Writes the cookie change to storage.
                CookieManager.getInstance().flush();
            } else if (BycGlobal.SDK < 21) {
                //Log out of small android api's
                BycGlobal.cookieSyncManager.sync();
                // Removes all cookies.
                BycGlobal.cookieManager.removeAllCookie();
                // Removes session cookies too.
                BycGlobal.cookieManager.removeSessionCookie();
                // Writes the removal out.
                BycGlobal.cookieSyncManager.sync();
            }

            //Clear the analytics user id
            ctx.tracker.set("&uid", "");
        }
        catch (Exception e) {ctx.logError(e);}

        // Clears ctx's saved preferences.
        ctx.clearPrefs();

        //must set loggedOn=false to catch a new login
        ctx.loggedOn = false;

        // Loads the mobile home page after logout.
        loadUrl("http://www.renvotra.com/set_client?c=m&u=/&app=Android");
    }

    /**
     * Returns true when any cookie for the site's host contains "longauth". For "a=1; longauth=x"
     * the split gives " longauth=x" as the second part, which matches.
     */
    public boolean logonCookieExists()
    {
        // Errors return false.
        try
        {
            // On old APIs the cookie store is synced first.
            if (BycGlobal.SDK<21) CookieSyncManager.getInstance().sync();
            // getCookie returns null when there are no cookies.
            String cookies = BycGlobal.cookieManager.getCookie("www.renvotra.com");
            // No cookies means not logged in.
            if (cookies != null) {
                // Cookie pairs are separated by ';'.
                String[] allcookies = cookies.split(";");
                // Checks each cookie.
                for (String s : allcookies) {
                    // Only a substring check on the whole pair.
                    if (s.contains("longauth")) {
                        // Logs the find.
                        ctx.logIfDebug("auth cookie found");
                        // Stops at the first match.
                        return true;
                    }
                }
            }
        }
        catch(Exception e) { ctx.logError(e); }

        // Logs the false result.
        ctx.logIfDebug("false");
        // Reached on no match, null cookies or an exception.
        return false;
    }

    /**
     * Compat to before KITKAT when evaluateJavascript was not present, values are returned through the Android interface.
     */
    private void updateMenu_compat()
    {
        // Builds one javascript: URL. Results come back asynchronously through the "Android"
        // bridge, whose methods update ctx on the UI thread.
        String js = "javascript:";
        // Nothing is scraped when not logged in.
        if (ctx.loggedOn) {
            // Errors building the script are logged.
            try {
                //if default signin value is blank then try to retrieve
                if (ctx.username.equals("") || ctx.userurl.equals("")) {
                    // Finds the link whose href contains /u/ and sends "href~name", or 0 on
                    // failure.
                    js += "try {var el = document.getElementsByClassName('ui-blade'); for(var i = 0; i < el.length; i++) { if (el[i].tagName.toLowerCase()=='a') { var url = el[i].getAttribute('href'); if (url.indexOf('/u/') > -1) {var dv = el[i].getElementsByTagName('span')[1].innerHTML; if (dv) Android.getUser(url+'~'+dv); else throw new Exception();}}}} catch(e) {Android.getUser(0);}";
                }

                // Sends the first indicator's data-value as the subscription count, or 0 on any
                // failure.
                js += "try{var el = document.getElementsByClassName('ui-indicator')[0].getAttribute('data-value'); if (el) Android.getSubs(el); else throw new Exception();} catch(e){Android.getSubs(0);}";
                // Finds the messages link and sends its count, or 0, so a missing element resets
                // the count.
                js += "try {var el = document.getElementsByClassName('ui-blade'); for(var i = 0; i < el.length; i++) { if (el[i].tagName.toLowerCase()=='a') { var url = el[i].getAttribute('href'); if (url.indexOf('/messages') > -1) {var dv = el[i].getElementsByTagName('span')[2].getAttribute('data-value'); if (dv) Android.getMsg(dv); else throw new Exception();}}}} catch(e) {Android.getMsg(0);}";
            } catch (Exception e) {
                // Logs.
                ctx.logError(e);
            }
        }
        // Runs through the javascript: URL because evaluateJavascript is missing before API 19.
        WEBVIEW.loadUrl(js);
    }

    /**
     * KITKAT required to run evaluateJavascript
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void updateMenu()
    {
        // A bare javascript: string.
        String hidemode = "javascript:";
        // Evaluated with no callback.
        WEBVIEW.evaluateJavascript(hidemode, null);

        // Counts and user are only read when logged in.
        if (ctx.loggedOn) {
            //if default signin value is blank then try to retrieve
            if (ctx.username.equals("") || ctx.userurl.equals("")) {
                // Wrapped below in a function so return works; it gives "href~name" or '0'.
                String user = "var el = document.getElementsByClassName('ui-blade'); for(var i = 0; i < el.length; i++) { try {if (el[i].tagName.toLowerCase()=='a') { var url = el[i].getAttribute('href'); if (url.indexOf('/u/') > -1) return url+'~'+el[i].getElementsByTagName('span')[1].innerHTML;}} catch(e) {}}return '0';";
                // evaluateJavascript returns the result as JSON, so strings arrive wrapped in
                // quotes.
                WEBVIEW.evaluateJavascript("(function() { " + user + " })();", new ValueCallback<String>() {
                    // Runs on the UI thread.
                    @Override
                    public void onReceiveValue(String s) {
                        // Any parse error is logged and the user is left unchanged.
                        try {
                            // Logs the raw result.
                            ctx.logIfDebug("getUser: " + s);
                            // Needs a '~'. A reply of "/u/42/~abc" in quotes splits to "/u/42/ and
                            // abc" with quotes; once stripped, userurl is the site root plus
                            // "/u/42/" and username is "abc".
                            if (!TextUtils.isEmpty(s) && !s.equals("0") && s.contains("~")) {
                                // Splits the href from the name.
                                String[] result = s.split("~");
                                // Removes the JSON quotes.
                                if (result[0].contains("\"")) //return "/url/"
                                    result[0] = result[0].replace("\"", "");

                                // The site root is added because the href is a path.
                                ctx.userurl = "http://www.renvotra.com" + result[0];

                                // Removes the closing quote.
                                if (result[1].contains("\"")) //return "username"
                                    result[1] = result[1].replace("\"", "");

                                // Stored on ctx for the menu title and the start page choice.
                                ctx.username = result[1];

                                //double check username is visible
                                MENU_USER.setVisible(true);
                                // MENU_USER is null while paused, in which case the exception is
                                // caught.
                                MENU_USER.setTitle(ctx.username);
                            }
                        } catch (Exception e) {
                            ctx.logError(e);
                        }
                    }
                });
            }

            //read subscription count
            String subs = "var el; try{el = document.getElementsByClassName('ui-indicator')[0].getAttribute('data-value');} catch(e){} if (el != null) return el; return '0'";
            // The subscription count comes back as JSON, for example "\"7\"".
            WEBVIEW.evaluateJavascript("(function() { " + subs + " })();", new ValueCallback<String>() {
                // Runs on the UI thread.
                @Override
                public void onReceiveValue(String s) {
                    // Stays 0 if parsing fails.
                    int count = 0;

                    // Errors are logged.
                    try {
                        // Logs the raw value.
                        ctx.logIfDebug("getSubs: " + s);
                        // Digits only: "\"7\"" becomes "7" and then 7. A reply with no digits
                        // becomes "" and parseInt throws, so count stays 0.
                        if (!TextUtils.isEmpty(s))
                            count = Integer.parseInt(s.replaceAll("[\\D]", ""));
                    } catch (Exception e) {
                        ctx.logError(e);
                    }
                    // Set even after a failure, which resets the icon to zero.
                    ctx.newsubscriptions = count;

                    //update menu
                    setSubscriptionIcon();
                }
            });

            //parse our value from byc or inbox id
            String msgs = "var el = document.getElementsByClassName('ui-blade'); for(var i = 0; i < el.length; i++) { try {if (el[i].tagName.toLowerCase()=='a') { var url = el[i].getAttribute('href'); if (url.indexOf('/messages') > -1){ var dv = el[i].getElementsByTagName('span')[2].getAttribute('data-value'); if (dv) return dv;}}} catch(e) {}}return '0';";
            // Message count follows the same parsing as subscriptions.
            WEBVIEW.evaluateJavascript("(function() { " + msgs + " })();", new ValueCallback<String>() {
                // Runs on the UI thread.
                @Override
                public void onReceiveValue(String s) {
                    // Stays 0 if parsing fails.
                    int count = 0;

                    // Errors are logged.
                    try {
                        // Logs the raw value.
                        ctx.logIfDebug("getMsg: " + s);
                        // Only digits are kept before parsing; an empty string leaves 0.
                        if (!TextUtils.isEmpty(s))
                            count = Integer.parseInt(s.replaceAll("[\\D]", ""));
                    } catch (Exception e) {
                        // Logs.
                        ctx.logError(e);
                    }

                    // Stored on ctx.
                    ctx.newmessages = count;

                    //update menu
                    setMessagesIcon();
                }
            });
        }
    }

    /**
     * Update menu items
     */
    private void refreshMenu()
    {
        // Called from onCreateOptionsMenu, onResume and onPageFinished.
        ctx.logIfDebug();
        // Does nothing before the options menu is created.
        if (MENU != null) {
            // Items are looked up again on each call, since onPause cleared them.
            try {
                // Messages item.
                MENU_MESSAGES = MENU.findItem(R.id.action_messages);
                // Subscriptions item.
                MENU_SUBSCRIPTIONS = MENU.findItem(R.id.action_subscriptions);
                // Logout item.
                MENU_LOGOUT = MENU.findItem(R.id.action_logout);
                // User item.
                MENU_USER = MENU.findItem(R.id.action_user);
                // Notify item.
                MENU_NOTIFY = MENU.findItem(R.id.action_notify);
                // Mode item.
                MENU_MOBILE = MENU.findItem(R.id.action_mobile);
                // Unanswered item.
                MENU_UNANSWERED = MENU.findItem(R.id.action_unanswered);
            }
            catch (Exception e) {ctx.logError(e);}

            //Also check cookies for logged in
            if (!ctx.loggedOn) ctx.loggedOn = logonCookieExists();

            // The cookie check can only turn loggedOn true; logout is what sets it false.
            try {
                //Show logout username and email notifications or hide all
                if (ctx.loggedOn) {
                    // All account items are shown while logged in.
                    MENU_MESSAGES.setVisible(true);
                    // Subscriptions shown.
                    MENU_SUBSCRIPTIONS.setVisible(true);
                    // Logout shown.
                    MENU_LOGOUT.setVisible(true);
                    // User shown.
                    MENU_USER.setVisible(true);
                    // Notify shown.
                    MENU_NOTIFY.setVisible(true);
                    // Unanswered shown.
                    MENU_UNANSWERED.setVisible(true);

                    //don't show an empty user name
                    if (ctx.username!=null)
                    {
                        // An empty name hides the item instead of showing a blank title.
                        if (!TextUtils.isEmpty(ctx.username)) MENU_USER.setTitle(ctx.username);
                        else MENU_USER.setVisible(false);
                    }

                    //Just switch titles
                    if (ctx.notify) MENU_NOTIFY.setTitle("-Notify");
                    else MENU_NOTIFY.setTitle("+Notify");
                } else {
                    // All account items are hidden when logged out.
                    MENU_MESSAGES.setVisible(false);
                    // Subscriptions hidden.
                    MENU_SUBSCRIPTIONS.setVisible(false);
                    // Logout hidden.
                    MENU_LOGOUT.setVisible(false);
                    // User hidden.
                    MENU_USER.setVisible(false);
                    // Notify hidden.
                    MENU_NOTIFY.setVisible(false);
                    // Unanswered hidden.
                    MENU_UNANSWERED.setVisible(false);
                }

                //Set menu
                if (mobile) MENU_MOBILE.setIcon(R.drawable.ic_action_desktop);
                else MENU_MOBILE.setIcon(R.drawable.ic_action_mobile);
            } catch (Exception e) {
                // Logs.
                ctx.logError(e);
            }

            // Counters are redrawn from ctx whether or not the user is logged in.
            setSubscriptionIcon(); //update indicators
            // Messages counter.
            setMessagesIcon();
        }
    }

    /**
     * Updates the subscriptions button in the action bar with the current count and icon,
     * and sets its click handler.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setSubscriptionIcon()
    {
        // Failures are logged and the counter is left as it was.
        try
        {
            // Does nothing before the options menu exists.
            if (MENU != null) {
                // Logs the count.
                ctx.logIfDebug(String.valueOf(ctx.newsubscriptions));

                // The count is a Button inside the item's custom action view.
                Button b = (Button) MENU.findItem(R.id.action_subscriptions).getActionView().findViewById(R.id.subs_count);
                //only show the count when more than zero
                if (ctx.newsubscriptions > 0)
                    b.setText(String.valueOf(ctx.newsubscriptions));
                else b.setText("");

                //compat to older api's
                if (BycGlobal.SDK < 16) {
                    // Zero shows the normal icon.
                    if (ctx.newsubscriptions == 0) {
                        //reset icon since back at count of 0
                        b.setBackgroundDrawable(getDrawableSDK(R.drawable.ic_action_subscriptions));
                    } else {
                        //change icon color to indicate update
                        b.setBackgroundDrawable(getDrawableSDK(R.drawable.ic_action_subscriptions_new));
                    }
                } else {
                    // Same choice on API 16 and later.
                    if (ctx.newsubscriptions == 0) {
                        //reset icon since back at count of 0
                        b.setBackground(getDrawableSDK(R.drawable.ic_action_subscriptions));
                    } else {
                        //change icon color to indicate update
                        b.setBackground(getDrawableSDK(R.drawable.ic_action_subscriptions_new));
                    }
                }

                // The listener is replaced on each call.
                b.setOnClickListener(new View.OnClickListener() {
                    // Tapping opens the subscriptions page.
                    @Override
                    public void onClick(View v) {
                    // The desktop client uses a different subscriptions page.
                    if (mobile) loadUrl("http://www.renvotra.com/users/subscriptions?app=Android");
                    else loadUrl("http://www.renvotra.com/users/subscriptions/index/view/activity?app=Android");
                    // The label carries the count at the time of the tap.
                    trackClick("Menu","Subscriptions",String.valueOf(ctx.newsubscriptions));
                    }
                });
            }
        }
        catch (Exception e) {ctx.logError(e);}
    }

    /**
     * Same scheme as setSubscriptionIcon, for the messages counter.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setMessagesIcon()
    {
        // Failures are logged.
        try
        {
            // Does nothing before the options menu exists.
            if (MENU != null) {
                // Logs the count.
                ctx.logIfDebug(String.valueOf(ctx.newmessages));

                // The count Button inside the messages action view.
                Button b = (Button) MENU.findItem(R.id.action_messages).getActionView().findViewById(R.id.msg_count);
                //only show the count when more than zero
                if (ctx.newmessages > 0)
                    b.setText(String.valueOf(ctx.newmessages));
                else b.setText("");

                //compat to older api's
                if (BycGlobal.SDK < 16) {
                    // Zero shows the normal icon.
                    if (ctx.newmessages == 0) {
                        //reset icon since back at count of 0
                        b.setBackgroundDrawable(getDrawableSDK(R.drawable.ic_action_message));
                    } else {
                        //change icon color to indicate update
                        b.setBackgroundDrawable(getDrawableSDK(R.drawable.ic_action_messages_new));
                    }
                } else {
                    // Same choice on API 16 and later.
                    if (ctx.newmessages == 0) {
                        //reset icon since back at count of 0
                        b.setBackground(getDrawableSDK(R.drawable.ic_action_message));
                    } else {
                        //change icon color to indicate update
                        b.setBackground(getDrawableSDK(R.drawable.ic_action_messages_new));
                    }
                }

                // The listener is replaced on each call.
                b.setOnClickListener(new View.OnClickListener() {
                    // Tapping opens messages.
                    @Override
                    public void onClick(View v) {
                        // Same page in both modes.
                        loadUrl("http://www.renvotra.com/messages?app=Android");
                        // The label carries the count.
                        trackClick("Menu", "Messages", String.valueOf(ctx.newmessages));
                    }
                });
            }
        }
        catch (Exception e) {ctx.logError(e);}
    }

    /**
     * Loads a drawable with the api appropriate method
     * @param resId drawable resource
     * @return Drawable
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private Drawable getDrawableSDK(int resId)
    {
        // Stays null if loading fails, and a null background clears the button's background.
        Drawable drawable = null;
        // Errors are ignored.
        try {
            // Below API 22 the deprecated one-argument call is used.
            if (BycGlobal.SDK < 22) {
                //noinspection deprecation
                drawable = getResources().getDrawable(resId);
            } else {
                // API 22 and later resolve the drawable against this activity's theme.
                drawable = getResources().getDrawable(resId, this.getTheme());
            }
        }
        catch (Exception ignored) {}

        // May be null.
        return drawable;
    }

    /**
     * Set alarm for reminders
     */
    public void notifyEnable() {
        // Logs.
        ctx.logIfDebug();
        // ctx.setupAlarm schedules the alarm; called from onStop while notifications are on.
        ctx.setupAlarm();
    }

     /**
     * Cancel alarm and clear notifications
     */
    public void notifyDisable() {
        // Logs.
        ctx.logIfDebug();

        // An intent equal to this one with request code 0 is what cancel matches against.
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        // getBroadcast with flags 0 looks up or makes a matching PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);

        // AlarmManager from the system.
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Cancels any alarm with a matching PendingIntent.
        manager.cancel(pendingIntent);

        // NotificationManager from the system.
        NotificationManager nmMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears every notification this app has posted.
        nmMgr.cancelAll();
    }
    //endregion

    //region Dialogs

    /**
     * Asks user if they want reminders for unopened messages
     */
    private void dialogAudibleAlert() {

        // ctx.notify is already true when this runs; the dialog only sets audibleReminder.
        // Dismissing it leaves audibleReminder unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Dialog title.
        builder.setTitle("Message Reminders");
        // Question shown.
        builder.setMessage("Would you like reminders when you have unopened messages? Default is one alert.");

        // Set up the buttons
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            // Yes turns audible reminders on.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read elsewhere through ctx.
                ctx.audibleReminder = true;
                // Confirms.
                myToast("Android Notifications Enabled");
            }

        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            // No turns audible reminders off.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stored on ctx.
                ctx.audibleReminder = false;
                // Confirms.
                myToast("Android Notifications Enabled");
            }

        });

        // Builds the dialog.
        AlertDialog alert = builder.create();
        // Shown right away.
        alert.show();
    }

    /**
     * Shows the app version from BycGlobal.version and opens the about article.
     */
    private void about()
    {
        // Short toast.
        myToast("App Version " + BycGlobal.version + " by Jordan Pike");
        // Loads the article.
        loadUrl("http://www.renvotra.com/a/byc-android-app");
    }

    /**
     * Disable advertising and hide adview
     */
    private void hideAds()
    {
        // Reached from onAdClosed; with showAds false, loadAds does nothing for the rest of this
        // activity instance.
        showAds = false;
        // Recorded as an ad click.
        trackClick("Ad", "Clicked", "");
        // Hides the banner.
        ADVIEW.setVisibility(View.GONE);
        // Releases it.
        ADVIEW.destroy();
    }

    /**
     * Uses the application instance as the toast context, so it does not hold on to this activity.
     */
    private void myToast(String msg)
    {
        // Short duration.
        Toast toast = Toast.makeText(BycGlobal.getInstance(), msg, Toast.LENGTH_SHORT);
        // Centered vertically.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        // Shown.
        toast.show();
    }

    /**
     * Long toast at the top, 20 px down.
     */
    private void myToastTop(String msg)
    {
        // Long duration.
        Toast toast = Toast.makeText(BycGlobal.getInstance(), msg, Toast.LENGTH_LONG);
        // 20 px from the top.
        toast.setGravity(Gravity.TOP, 0, 20);
        // Shown.
        toast.show();
    }

    /**
     * Long toast at the bottom, with a y offset of -20.
     */
    private void myToastBottom(String msg)
    {
        // Long duration.
        Toast toast = Toast.makeText(BycGlobal.getInstance(), msg, Toast.LENGTH_LONG);
        // Bottom gravity.
        toast.setGravity(Gravity.BOTTOM, 0, -20);
        // Shown.
        toast.show();
    }
    //endregion


    //region Keyboard

    protected void hideSoftKey() {
        // Hides the keyboard attached to the search box's window.
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        // Flags 0 means no special hide flags.
        imm.hideSoftInputFromWindow(EDITTEXT.getWindowToken(), 0);
    }

    /**
     * toggleSoftInput flips the keyboard's state rather than only opening it.
     */
    protected void showSoftKey() {
        // Gets the input service.
        InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Forced show when hidden; when shown and not implicit, the toggle hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    //endregion


    //region General Functions

    //Load URL's into webview, hiding the loading image and search box first
    private void loadUrl(String url) {

        //Hide loading image
        hideLoadingImage();

        //If they clicked searchmode, reset to viewing screen
        if (EDITTEXT.isShown()) EDITTEXT.setVisibility(View.GONE);

        //Same url as shown, refresh instead
        if (currentUrl.equals(url)) refresh();
        else WEBVIEW.loadUrl(url);
    }

    /**
     * Reload ads if orientation changes
     * @param newConfig new config has new orientation
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs when the activity handles a configuration change itself instead of being recreated.
        super.onConfigurationChanged(newConfig);

        // Both orientations rebuild the smart banner for the new width; other values leave the ad
        // alone.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Allows loadAds to rebuild.
            adNeedsLoaded = true;
            // Rebuilds for landscape.
            loadAds();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Allows loadAds to rebuild.
            adNeedsLoaded = true;
            // Rebuilds for portrait.
            loadAds();
        }
    }

    //region ContextMenu for WebView
    /**
     * Long press options for links and images
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu from what was pressed in the WebView.
        super.onCreateContextMenu(menu, v, menuInfo);

        // Hit test of the last touch.
        WebView.HitTestResult result = WEBVIEW.getHitTestResult();
        // The link or image URL is kept on ctx for onContextItemSelected, which runs later.
        ctx.path = result.getExtra();

        // Items are matched later by title, not id, so titles here must match the prefixes checked
        // in onContextItemSelected. Titles starting with '*' act on the current page, not the
        // pressed link.
        if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.ANCHOR_TYPE) {
            // Group 0.
            menu.add(0, v.getId(), 0, "Open");
            // Group 1.
            menu.add(1, v.getId(), 0, "Open Link in Browser");
            // Group 2.
            menu.add(2, v.getId(), 0, "Copy Link");
            // Group 3.
            menu.add(3, v.getId(), 0, "Share Link");
            // Page refresh.
            menu.add(4, v.getId(), 0, "*Refresh Page");
            // Copies the page URL.
            menu.add(5, v.getId(), 0, "*Copy Page Url");
            // Shares the page URL.
            menu.add(6, v.getId(), 0, "*Share Page Url");
        } else if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            // Image items; other hit types get an empty menu.
            menu.add(1, v.getId(), 0, "View Image Full Screen");
            // Copies the image URL.
            menu.add(2, v.getId(), 0, "Copy Image Url");
            // Downloads the image.
            menu.add(3, v.getId(), 0, "Download Image");
            // Page refresh.
            menu.add(4, v.getId(), 0, "*Refresh Page");
            // Copies the page URL.
            menu.add(5, v.getId(), 0, "*Copy Page Url");
            // Shares the page URL.
            menu.add(6, v.getId(), 0, "*Share Page Url");
        }
    }

    /**
     * Dispatches on the item title against the titles set in onCreateContextMenu.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Any title not listed returns false.
        boolean consumed = true;

        // Logs the pressed URL.
        ctx.logIfDebug(ctx.path);

        // "Open" is an exact match, so it is checked before the "Open Link" prefix.
        if (item.getTitle().toString().equals("Open")) {
            if (("." + Uri.parse(ctx.path).getHost()).endsWith(".renvotra.com")) loadUrl(ctx.path);
            else openInBrowser(ctx.path);
            // Recorded under Context.
            trackClick("Context", "Open", ctx.path);
        } else if (item.getTitle().toString().startsWith("Open Link")) {
            //user wants to open the link in the default browser
            try { openInBrowser(ctx.path); }
            catch (Exception e) {ctx.logError(e);}
            // Recorded as OpenBrowser.
            trackClick("Context", "OpenBrowser", ctx.path);
        } else if (item.getTitle().toString().startsWith("View")) {
            //for images, this works to view them full screen
            try {
                // SecondActivity gets the image URL as the "url" extra.
                Intent intent = new Intent(this, SecondActivity.class);
                // Extra read by SecondActivity.
                intent.putExtra("url", ctx.path);
                // Starts it.
                startActivity(intent);
                // Recorded only when the start succeeds.
                trackClick("Context", "View", ctx.path);
            }
            catch (Exception e) {ctx.logError(e);}
        } else if (item.getTitle().toString().startsWith("Copy")) {
            //add url to clipboard
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // "Copy" without '*' copies the link or image URL.
            ClipData clip = ClipData.newPlainText("Copied", ctx.path);
            // Replaces the clipboard.
            clipboard.setPrimaryClip(clip);
            // Recorded.
            trackClick("Context", "Copy", ctx.path);
        } else if (item.getTitle().toString().startsWith("Download")) {
            // Errors are logged.
            try {
                // Download is done by ctx.
                ctx.downloadFile();
                // Recorded after the call returns.
                trackClick("Context", "Download", ctx.path);
            }
            catch (Exception e) {ctx.logError(e);}
        } else if (item.getTitle().toString().startsWith("*Copy")) {
            //add page url to clipboard
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // "*Copy" copies the current page URL instead.
            ClipData clip = ClipData.newPlainText("Copied", currentUrl);
            // Replaces the clipboard.
            clipboard.setPrimaryClip(clip);
            // Recorded.
            trackClick("Context", "CopyPage", currentUrl);
        } else if (item.getTitle().toString().startsWith("*Refresh")) {
            //reload the current page
            refresh();
            // Recorded with action Open and the page URL.
            trackClick("Context", "Open", currentUrl);
        } else if (item.getTitle().toString().startsWith("Share")) {
            //Allow user to share this link with others
            share("Checkout this BYC link!" , ctx.path);
            // "Share" without '*' shares the pressed link.
            trackClick("Context", "Share", ctx.path);
        } else if (item.getTitle().toString().startsWith("*Share")) {
            //Allow user to share this page with others
            share("Checkout this page:" , currentUrl);
            // "*Share" shares the current page.
            trackClick("Context", "SharePage", currentUrl);
        } else {
            // Unknown title.
            consumed = false;
        }
        // False lets the system handle it.
        return consumed;
    }
    //endregion

    /**
     * Refresh the page using a JavaScript
     */
    private void refresh()
    {
        // The reload runs through JavaScript with reload(true), not WEBVIEW.reload.
        runJavaScript(javaScriptReload);
    }
    //endregion

    /**
     * Enable notifications and the boot receiver
     */
    private void enableNotifyAtBoot() {
        // The flag is set before the receiver is enabled.
        ctx.notify = true;
        // ActionReceiver is the component switched.
        ComponentName receiver = new ComponentName(ctx, ActionReceiver.class);
        // PackageManager from this activity.
        PackageManager pm = getPackageManager();

        // The enabled state is stored by the system; DONT_KILL_APP keeps the app's process running
        // while it changes.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Disable notifications and the boot receiver
     */
    private void disableNotifyAtBoot() {
        // Mirrors enableNotifyAtBoot.
        ctx.notify = false;

        // Same component.
        ComponentName receiver = new ComponentName(ctx, ActionReceiver.class);
        // Same manager.
        PackageManager pm = getPackageManager();

        // Disables the receiver without killing the app.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Tries to open links in default browser.
     * @param url String url to pass to the intent
     */
    private void openInBrowser(String url)
    {
        // If starting from ctx throws, the catch retries from this activity.
        try
        {
            // Plain VIEW with the URL.
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
            // When no app handles the plain intent, a second try adds the text/html type.
            if (intent.resolveActivity(getPackageManager()) == null) intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "text/html");

            // Started from ctx, not from the activity.
            ctx.startActivity(intent);
        }
        catch (Exception e) {
            // Logs the first failure.
            ctx.logError(e);
            //try again from this activity
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception e2) { ctx.logError(e2); }
        }
    }

    /**
     * Makes an empty .jpg in the public Pictures directory and records its file: URI in photoPath.
     */
    private File createImageFile() throws IOException {
        // Cleared first, so a failed create leaves photoPath null and onActivityResult sends no
        // photo.
        photoPath = null;

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile adds random digits after the prefix, so names stay unique.
        String imageFileName = "IMG_" + timeStamp + "_";
        // Public Pictures directory on external storage.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Throws IOException on failure, which the caller catches.
        File imageFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // The file: prefix lets onActivityResult pass it to Uri.parse.
        photoPath = "file:" + imageFile.getAbsolutePath();
        // Logs the path.
        ctx.logIfDebug(photoPath);

        // The caller passes this file to the camera.
        return imageFile;
    }

    /**
     * Allow users to share BYC urls with others
     * @param subject text for email subject line
     * @param url string url to share
     */
    private void share(String subject, String url)
    {
        // Plain-text send with the URL as body and the subject as the subject.
        Intent share = new Intent(Intent.ACTION_SEND);
        // Text share.
        share.setType("text/plain");
        // The share target is cleared when the task is reset.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Subject.
        share.putExtra(Intent.EXTRA_SUBJECT , subject);
        // URL as text.
        share.putExtra(Intent.EXTRA_TEXT, url);
        // A chooser is always shown.
        startActivity(Intent.createChooser(share, "Share link:"));
    }

    /**
     * Track user interaction in analytics
     */
    private void trackClick(String category, String action, String label)
    {
        // Sends one analytics event; callers pass "" when there is no label.
        ctx.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    /**
     * Get all menu counter updates from the page and set the action bar title.
     */
    private void updateMenus()
    {
        // API 19 and later read values through evaluateJavascript callbacks; earlier versions go
        // through the bridge.
        if (BycGlobal.SDK>=19) updateMenu();
        else updateMenu_compat();

        //Set titles
        try
        {
            // "Exit" on the home page matches onNavigateUp finishing there; ACTIONBAR may be null
            // before the options menu exists, which is caught.
            if (currentUrl.equals("http://www.renvotra.com/")) ACTIONBAR.setTitle("Exit");
            else ACTIONBAR.setTitle("BYC Home");
        }
        catch (Exception e) {ctx.logError(e);}
    }

    /**
     * Hide loading view
     */
    private void hideLoadingImage()
    {
        // Hides the loading image.
        IMAGEVIEW.setVisibility(View.GONE);
        // Hides the loading text.
        TEXTVIEW.setVisibility(View.GONE);
    }

    /**
     * Serve known site files from raw resources instead of the network
     */
    private WebResourceResponse interceptor(String url) {
        // Only an exact URL in the list below is served from raw resources; any other URL returns
        // null and the WebView fetches it from the network.
        byte[] buf = null;

        // An IOException is logged.
        try {
            // Set by one branch.
            final InputStream is;
            // Each branch maps one exact URL string to one raw resource.
            if (url.equals("http://www.renvotra.com/css/1643653900/mobile.css")) is = getResources().openRawResource(R.raw.mobile);
            else if (url.equals("http://www.renvotra.com/mini/2227853073/commoncss_0.css")) is = getResources().openRawResource(R.raw.commoncss0);
            else if (url.equals("http://www.renvotra.com/js/4005530968/mobile/main.js")) is = getResources().openRawResource(R.raw.main);
            else if (url.equals("http://ajax.googleapis.com/ajax/libs/jquery/1.8.3/jquery.min.js")) is = getResources().openRawResource(R.raw.jquerymin);
            else if (url.equals("http://www.renvotra.com/custom/huddle/renvotra/img/favicon.v1439561468.ico")) is = getResources().openRawResource(R.raw.faviconv1439561468);
            else if (url.equals("http://www.renvotra.com/js/2002596214/pkg/logged-out.js")) is = getResources().openRawResource(R.raw.loggedout);
            else if (url.equals("http://www.renvotra.com/mini/2698325750/commonjs.js")) is = getResources().openRawResource(R.raw.commonjs);
            else if (url.equals("http://www.renvotra.com/mini/2158016584/wikijs.js")) is = getResources().openRawResource(R.raw.wikijs);
            else if (url.equals("http://www.renvotra.com/mini/872872759/finalbundle.js")) is = getResources().openRawResource(R.raw.finalbundle);
            else if (url.equals("http://www.renvotra.com/js/mobile/vendor/modernizr.custom.js")) is = getResources().openRawResource(R.raw.modernizrcustom);
            else if (url.equals("http://www.renvotra.com/css/assets/header_bg_tile_2x.png")) is = getResources().openRawResource(R.raw.headerbgtile2x);
            else if (url.equals("http://www.renvotra.com/mini/1074912748/commoncss2_0.css")) is = getResources().openRawResource(R.raw.commoncss20);
            else if (url.equals("http://www.renvotra.com/custom/huddle/renvotra/img/menubg.png")) is = getResources().openRawResource(R.raw.menubg);
            else if (url.equals("http://www.renvotra.com/img/loading.gif")) is = getResources().openRawResource(R.raw.loading);
            else if (url.equals("http://www.renvotra.com/img/aBox-loading.gif")) is = getResources().openRawResource(R.raw.aboxloading);
            else if (url.equals("http://www.renvotra.com/custom/huddle/renvotra/img/page_bg_tile.v1436344434.png")) is = getResources().openRawResource(R.raw.pagebgtilev1436344434);
            else if (url.equals("http://www.renvotra.com/custom/huddle/renvotra/img/vertical_tile_sprite.v1436344434.png")) is = getResources().openRawResource(R.raw.verticaltilespritev1436344434);
            else return null;

            // Buffer sized by available().
            buf = new byte[is.available()];
            // Reads into the buffer.
            is.read(buf);
            // Closes the resource.
            is.close();
        } catch (IOException e) {ctx.logError(e);}

        // MIME type is guessed from the file name, so a .png URL gives image/png; UTF-8 is
        // declared for every file.
        return new WebResourceResponse(URLConnection.guessContentTypeFromName(url), "UTF-8", new ByteArrayInputStream(buf));
    }
    //endregion

    /**
     * Our webview client, overriding some methods
     */
    @SuppressLint("DefaultLocale")
    private class mWebViewClient extends WebViewClient {

        /**
         * Older string variant; both variants go through interceptor.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Logs each requested URL.
            ctx.logFrameIfDebug(url);
            // Null means load from the network.
            return interceptor(url);
        }

        /**
         * API 21 and later variant with a request object.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The request URL as a string for matching.
            final String url = request.getUrl().toString();
            // Logs.
            ctx.logFrameIfDebug(url);
            // Same lookup.
            return interceptor(url);
        }

        /**
         * Sends video urls to an external player, opens external links in the browser and loads site links in the webview.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // True means the app handled the URL and the WebView does not load it.
            boolean overrideLoad = true;
            // Logs the URL.
            ctx.logIfDebug(url);

            //Get url extension, lower case so any capitalization matches
            String s = url.substring(url.length() - 3);
            // Lowercased so "clip.MP4" gives "mp4". A query string after the extension changes
            // these last three characters, so such URLs are not treated as media.
            s = s.toLowerCase(Locale.US);

            // mp4, avi or mp3 go to an outside player.
            if (s.equals("mp4") || s.equals("avi") || s.equals("mp3")) {
                // Read by playVideo.
                videoUrl = url;
                // Starts the viewer.
                playVideo();
            } else {
                // Host is null for URLs without one.
                String host = Uri.parse(url).getHost();
                // Same "." prefix check as the context menu: the site host and its subdomains stay
                // in the WebView.
                if (host != null && ("." + host).endsWith(".renvotra.com")) {
                    //Log out
                    if (url.contains("logoutref")) logout();
                    // False lets the WebView load the site link.
                    overrideLoad = false;
                } else {
                    // Other hosts open in the browser.
                    openInBrowser(url);
                }
            }

            //loading only when the webview takes the link, not when another app does
            isLoadingUrl = !overrideLoad;
            // The WebView loads the URL only when this is false.
            return overrideLoad;
        }

        /**
         * Show the progress bar while the page loads
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                //Progress Loading Bar
                PROGRESSBAR.setVisibility(View.VISIBLE);
        }

        /**
         * Gets called when the page has finished loading.
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            // Loading is over.
            isLoadingUrl = false;
            // loadUrl, sharing and the home check now use this URL.
            currentUrl = url;

            //Progress Loading Bar
            PROGRESSBAR.setVisibility(View.GONE);

            //Move on to display the page
            hideLoadingImage();

            //Skip the client switching redirect page
            if (!currentUrl.contains("set_client")) refreshMenu();

            //unpack values displayed in ui-pane and update menu
            updateMenus();
        }

        /**
         * Stop loading indicators on errors
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Clears the indicators so Back no longer stops a load.
            PROGRESSBAR.setVisibility(View.GONE);
            // Loading over.
            isLoadingUrl = false;

            // Hides the loading overlay.
            hideLoadingImage();
        }

        /**
         * This callback can fire for any resource the page requests, not only the main page.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Hides the progress bar.
            PROGRESSBAR.setVisibility(View.GONE);
            // Loading over.
            isLoadingUrl = false;

            // Hides the loading overlay.
            hideLoadingImage();
        }

    }

    /**
     * Bridge reached from page JavaScript as "Android". Its methods run off the UI thread, so ctx
     * and menu updates are posted with runOnUiThread.
     */
    public class jsAndroid {
        /**
         * Stored by the constructor; the methods use the outer activity.
         */
        Context mContext;

        /**
         * Built once in webViewSetup.
         */
        jsAndroid(Context c) {
            // Keeps the context.
            mContext = c;
        }

        /**
         * Lets the page open the options menu.
         */
        @JavascriptInterface
        public void showMenu() {
            // Opens the activity's options menu.
            openOptionsMenu();
        }

        /**
         * Same digit parsing as updateMenu: "12 new" becomes 12, and a reply with no digits leaves
         * 0.
         */
        @JavascriptInterface
        public void getSubs(String s) {
            // Stays 0 on failure.
            int count = 0;
            // Errors are logged.
            try {
                // Logs the raw value.
                ctx.logIfDebug(s);
                // Keeps only digits.
                if (!TextUtils.isEmpty(s)) count = Integer.parseInt(s.replaceAll("[\\D]", ""));
            } catch (Exception e) {
                // Logs.
                ctx.logError(e);
            }

            // A final copy for the Runnable.
            final int finalCount = count;
            // Updates ctx and the icon on the UI thread.
            runOnUiThread(new Runnable() {
                // Posted to the UI thread.
                @Override
                public void run() {
                    // Stored on ctx.
                    ctx.newsubscriptions = finalCount;
                    // Redraws the icon.
                    setSubscriptionIcon();
                }
            });
        }

        /**
         * Message count with the same parsing as getSubs.
         */
        @JavascriptInterface
        public void getMsg(String s) {
            // Stays 0 on failure.
            int count = 0;

            // Errors are logged.
            try {
                // Logs the raw value.
                ctx.logIfDebug(s);
                // Keeps only digits.
                if (!TextUtils.isEmpty(s)) count = Integer.parseInt(s.replaceAll("[\\D]", ""));
            } catch (Exception e) {
                // Logs.
                ctx.logError(e);
            }

            // Final copy for the Runnable.
            final int finalCount = count;
            // Posted to the UI thread.
            runOnUiThread(new Runnable() {
                // Runs on the UI thread.
                @Override
                public void run() {
                    // Stored on ctx.
                    ctx.newmessages = finalCount;
                    // Redraws the icon.
                    setMessagesIcon();
                }
            });
        }

        /**
         * Receives "href~name" from the compat script, or 0 when it was not found.
         */
        @JavascriptInterface
        public void getUser(String s) {
            // Parse errors are logged and ctx is left unchanged.
            try {
                // Logs the raw value.
                ctx.logIfDebug(s);
                // Strings without '~', including "0", are ignored.
                if (!TextUtils.isEmpty(s) && !s.equals("0") && s.contains("~")) {
                    // href before '~', name after it.
                    String[] result = s.split("~");
                    // Removes any quotes.
                    if (result[0].contains("\"")) //return "/url/"
                        result[0] = result[0].replace("\"", "");
                    // Final copy for the Runnable.
                    final String uinfo = result[0];
                    // Removes any quotes.
                    if (result[1].contains("\"")) //return "username"
                        result[1] = result[1].replace("\"", "");
                    // Final copy for the Runnable.
                    final String uname = result[1];

                    // ctx and the menu are updated on the UI thread.
                    runOnUiThread(new Runnable() {
                        // Runs on the UI thread.
                        @Override
                        public void run() {
                            // The site root is added to the path.
                            ctx.userurl = "http://www.renvotra.com" + uinfo;
                            // Stored on ctx.
                            ctx.username = uname;

                            //double check username is visible
                            MENU_USER.setVisible(true);
                            // MENU_USER is null while paused; the exception is then thrown on the
                            // UI thread, outside this method's catch.
                            MENU_USER.setTitle(ctx.username);
                        }
                    });
                }
            } catch (Exception e) {
                // Logs parse errors.
                ctx.logError(e);
            }
        }

    }
}
