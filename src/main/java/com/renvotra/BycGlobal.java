/*
 * Application singleton that holds the app's shared state and helpers: session fields mirrored to
 * a private SharedPreferences file, a lazily built Google Analytics tracker that also wraps the
 * default uncaught-exception handler, network checks, a repeating notification alarm, a cache
 * directory that prefers external storage, and a DownloadManager download. onCreate stores the
 * object in a static field so activities reach it through getInstance, then fills SDK, version and
 * build, and only then creates the tracker. Callers must not use instance or tracker before
 * onCreate has run. Preference fields move between memory and storage only when getPrefs, setPrefs
 * or clearPrefs is called.
 */
package com.renvotra;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

public class BycGlobal extends Application {
    /**
     * Eight of these session fields (loggedOn through audibleReminder, excluding notifyTime) are
     * copied to and from the "BYC" preference file by getPrefs and setPrefs under upper-case keys.
     */
    boolean loggedOn;
    boolean isRunning;
    int newsubscriptions;
    int newmessages;
    String username;
    String userurl;
    boolean notify;
    /**
     * Base polling interval in minutes. setupAlarm doubles it on a non-Wi-Fi network, and
     * setNewAlarm turns it into milliseconds. It is not persisted.
     */
    int notifyTime;
    boolean audibleReminder;
    /**
     * URL that downloadFile passes to DownloadManager. It is read when the call happens, so it has
     * to hold the target before downloadFile runs.
     */
    String path;
    /**
     * Filled from Build.VERSION.SDK_INT in onCreate, and 0 before that.
     */
    static int SDK;
    static String version = "";
    static int build = 0;
    /**
     * Gates every debug log and toast, the analytics dry run and the shortened polling interval.
     * onCreate sets it to false again.
     */
    static boolean debug = false;
    /**
     * Both are assigned in onCreate. cookieSyncManager is only created below API 21 and stays null
     * otherwise.
     */
    static CookieManager cookieManager;
    static CookieSyncManager cookieSyncManager;
    static String TAG = "BYC";
    static final int NOTIFY_SUBSCRIPTIONS_ID = 1111;
    static final int NOTIFY_MESSAGES_ID = 2222;
    /**
     * Assigned in onCreate, so getInstance returns null before the Application has been created.
     */
    static BycGlobal instance;
    public Tracker tracker;
    /**
     * Error page HTML that carries a %currentUrl% placeholder as the target of its retry link.
     */
    static final String CONNECTION_ERROR = "<p>&nbsp;<br /></p><center><h1 style=\"font-family:optima;color:red;\">Internet connection not found...</h1><h2>Check your network status.</h2><p>&nbsp;<br /><a href=\"%currentUrl%\">RETRY</a></p></center>";
    /**
     * d_homeUrl differs from homeUrl only in passing c=d instead of c=m.
     */
    static final String d_homeUrl = "http://www.henhouse-forum.example/set_client?c=d&u=/&app=Android";
    static final String homeUrl = "http://www.henhouse-forum.example/set_client?c=m&u=/&app=Android";
    static final String forumsUrl = "http://www.henhouse-forum.example/f?app=Android";
    static final String unanswered = "http://www.henhouse-forum.example/forum/newposts/filter/unanswered";
    static final String learningUrl = "http://www.henhouse-forum.example/a?app=Android";
    static final String newpostsUrl = "http://www.henhouse-forum.example/forum/newposts?app=Android";
    static final String messagesUrl = "http://www.henhouse-forum.example/messages?app=Android";
    static final String subscriptionsUrl = "http://www.henhouse-forum.example/users/subscriptions?app=Android";
    static final String d_subscriptionsUrl = "http://www.henhouse-forum.example/users/subscriptions/index/view/activity?app=Android";
    /**
     * Ends with an empty search= parameter, so the query text has to be appended to it.
     */
    static final String searchUrl = "http://www.henhouse-forum.example/newsearch?app=Android&search=";
    static final String loginUrl = "https://www.henhouse-forum.example/login?app=Android";

    /**
     * Runs before onCreate and sets in-memory defaults that getPrefs may later overwrite.
     * notifyTime's 35 minutes is the only default that no preference key replaces.
     */
    public BycGlobal() {
        username = "";
        userurl = "";
        notify = false;
        notifyTime = 35;
        path = "";
        loggedOn = false;
        isRunning = false;
        newsubscriptions = 0;
        newmessages = 0;
        audibleReminder = false;
    }

    /**
     * Creates the tracker on the first call and returns the same one afterwards. Because it is
     * synchronized, two threads cannot both see null, build two trackers and wrap the exception
     * handler twice.
     */
    synchronized public Tracker getDefaultTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // In dry-run mode, hits are built but not sent.
            if (debug) {
                analytics.setDryRun(true);
            }
            tracker = analytics.newTracker(getString(R.string.trackingId));
            tracker.enableAutoActivityTracking(true);
            tracker.setAppName(getString(R.string.app_name));
            // Uses the version string that onCreate reads just before it calls this method. Any
            // earlier call would record "".
            tracker.setAppVersion(version);
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableExceptionReporting(true);
            // A session ends after 300 seconds without hits.
            tracker.setSessionTimeout(300);
            // ExceptionReporter chains to the handler that was installed before it, so a crash is
            // reported and then still reaches the previous handler.
            Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(tracker, Thread.getDefaultUncaughtExceptionHandler(), this);
            Thread.setDefaultUncaughtExceptionHandler(myHandler);
        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so that anything running later during startup can call getInstance.
        instance = this;
        debug = false;
        SDK = android.os.Build.VERSION.SDK_INT;
        // In debug mode the polling interval drops from 35 to 5 minutes.
        if (debug) {
            notifyTime = 5;
        }
        // A CookieSyncManager is created only below API 21. On 21 and above, CookieManager is used
        // alone.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            //noinspection deprecation
            cookieSyncManager = CookieSyncManager.createInstance(this);
        }
        cookieManager = CookieManager.getInstance();
        // If the package lookup throws, version stays "" and build stays 0, and startup continues.
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            build = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e(TAG, "About Version Error");
        }
        // Has to follow the version lookup, because the tracker records version as the app
        // version.
        tracker = getDefaultTracker();
    }

    /**
     * Matches build properties against known emulator patterns. The brand/device check and the
     * product check run only while result is still false, so the first match decides.
     */
    public boolean isRunningOnEmulator() {
        boolean result = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86");
        if (!result) result |= (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
        if (!result) result |= "google_sdk".equals(Build.PRODUCT);
        return result;
    }

    public static BycGlobal getInstance() {
        return instance;
    }

    /**
     * Reads the eight persisted fields, falling back to false, 0 or "" when a key is absent. An
     * exception is logged, and fields read before it keep their new values while the rest stay as
     * they were.
     */
    public void getPrefs() {
        try {
            SharedPreferences sharedPref = getSharedPreferences("BYC", Context.MODE_PRIVATE);
            loggedOn = sharedPref.getBoolean("LOGGEDON", false);
            if (BycGlobal.debug) {
                Log.d(TAG, "getPrefs-loggedOn=" + loggedOn);
            }
            isRunning = sharedPref.getBoolean("ISRUNNING", false);
            if (BycGlobal.debug) {
                Log.d(TAG, "getPrefs-isRunning=" + isRunning);
            }
            newsubscriptions = sharedPref.getInt("NEWSUBSCRIPTIONS", 0);
            if (BycGlobal.debug) {
                Log.d(TAG, "getPrefs-newsubscriptions=" + newsubscriptions);
            }
            newmessages = sharedPref.getInt("NEWMESSAGES", 0);
            if (BycGlobal.debug) {
                Log.d(TAG, "getPrefs-newmessages=" + newmessages);
            }
            username = sharedPref.getString("USERNAME", "");
            if (BycGlobal.debug) {
                Log.d(TAG, "getPrefs-Username=" + username);
            }
            userurl = sharedPref.getString("USERURL", "");
            if (BycGlobal.debug) {
                Log.d(TAG, "getPrefs-Userurl=" + userurl);
            }
            notify = sharedPref.getBoolean("NOTIFY_ENABLED", false);
            if (BycGlobal.debug) {
                Log.d(TAG, "getPrefs-Notify=" + notify);
            }
            audibleReminder = sharedPref.getBoolean("AUDIBLE_ENABLED", false);
            if (BycGlobal.debug) {
                Log.d(TAG, "getPrefs-Reminders=" + audibleReminder);
            }
        } catch (Exception e) {
            Log.e(TAG + " getPrefs", e.toString());
        }
    }

    /**
     * All eight values go into one editor, so storage changes only if commit is reached. An
     * exception before that leaves the stored values as they were.
     */
    public void setPrefs() {
        try {
            SharedPreferences sharedPref = getSharedPreferences("BYC", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("LOGGEDON", loggedOn);
            if (BycGlobal.debug) {
                Log.d(TAG, "setPrefs-loggedOn=" + loggedOn);
            }
            editor.putBoolean("ISRUNNING", isRunning);
            if (BycGlobal.debug) {
                Log.d(TAG, "setPrefs-isRunning=" + isRunning);
            }
            editor.putInt("NEWSUBSCRIPTIONS", newsubscriptions);
            if (BycGlobal.debug) {
                Log.d(TAG, "setPrefs-newSubscriptions=" + newsubscriptions);
            }
            editor.putInt("NEWMESSAGES", newmessages);
            if (BycGlobal.debug) {
                Log.d(TAG, "setPrefs-newMessages=" + newmessages);
            }
            editor.putString("USERNAME", username);
            if (BycGlobal.debug) {
                Log.d(TAG, "setPrefs-Username=" + username);
            }
            editor.putString("USERURL", userurl);
            if (BycGlobal.debug) {
                Log.d(TAG, "setPrefs-Userurl=" + userurl);
            }
            editor.putBoolean("NOTIFY_ENABLED", notify);
            if (BycGlobal.debug) {
                Log.d(TAG, "setPrefs-Notify=" + notify);
            }
            editor.putBoolean("AUDIBLE_ENABLED", audibleReminder);
            if (BycGlobal.debug) {
                Log.d(TAG, "setPrefs-Reminders=" + audibleReminder);
            }
            //commit to storage
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG + " setPrefs", e.toString());
        }
    }

    /**
     * Empties the whole preference file, then resets the matching in-memory fields. loggedOn,
     * isRunning and notifyTime keep their in-memory values, so a later setPrefs writes the current
     * loggedOn and isRunning back.
     */
    public void clearPrefs() {
        try {
            if (debug) {
                Log.d(TAG + "-clearPrefs", "Resetting all preferences");
            }
            // Goes through the static instance, which is this same object once onCreate has run.
            BycGlobal.getInstance().getSharedPreferences("BYC", MODE_PRIVATE).edit().clear().commit();
            username = "";
            userurl = "";
            notify = false;
            audibleReminder = false;
            newsubscriptions = 0;
            newmessages = 0;
        } catch (Exception e) {
            Log.e(TAG + " clearPrefs", e.toString());
        }
    }

    /**
     * Logs the exception under a method name taken from the stack and sends it as a non-fatal
     * analytics hit. It relies on tracker having been set by onCreate.
     */
    public void logError(Exception e) {
        Log.e(TAG, getMethodName(3), e);
        tracker.send(new HitBuilders.ExceptionBuilder().setDescription(new StandardExceptionParser(this, null).getDescription(Thread.currentThread().getName(), e)).setFatal(false).build());
    }

    public void logIfDebug() {
        if (BycGlobal.debug) {
            Log.d(TAG, getMethodName(3));
        }
    }

    public void logFrameIfDebug(String data) {
        if (BycGlobal.debug) {
            Log.d("Intercept", getMethodName(3) + ": " + data);
        }
    }

    public void logIfDebug(String data) {
        if (BycGlobal.debug) {
            Log.d(TAG, getMethodName(3) + ": " + data);
        }
    }

    /**
     * Returns the method name of frame depth+1 in the current thread's trace. The logging helpers
     * call it directly with 3, so the name comes from a fixed position above them. An index past
     * the end of the trace is caught and logged, and null is returned, which then shows up as
     * "null" in the log text.
     */
    private static String getMethodName(final int depth) {
        try {
            final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            return ste[depth + 1].getMethodName();
        } catch (Exception e) {
            Log.e(TAG, "getMethodName: ", e);
        }
        return null;
    }

    /**
     * Returns true only when an active network exists and reports itself both available and
     * connected. Any exception gives false.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null &&
                    activeNetwork.isAvailable() &&
                    activeNetwork.isConnected();
        } catch (Exception e) {
            Log.e(TAG, "isNetworkAvailable: ", e);
        }
        return false;
    }

    /**
     * Applies the same test as isNetworkAvailable. Below API 14 it also requires the user's
     * background-data setting to allow use. From 14 on, a connected network is enough.
     */
    public boolean isNetworkAvailableBackground() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null &&
                    activeNetwork.isAvailable() &&
                    activeNetwork.isConnected()) {
                //noinspection deprecation
                return SDK < 14 ? cm.getBackgroundDataSetting(): true;
            }
        } catch (Exception e) {
            Log.e(TAG, "isNetworkAvailableBackground: ", e);
        }
        return false;
    }

    /**
     * True when the device reports any phone type other than PHONE_TYPE_NONE. Unlike the other
     * helpers, it catches no exceptions.
     */
    public boolean isPhone() {
        return ((TelephonyManager)this
                .getSystemService(Context.TELEPHONY_SERVICE))
                .getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    /**
     * Starts from notifyTime and doubles it when the active network is not Wi-Fi, so 35 minutes
     * becomes 70 on mobile data. With no active network, the base interval is kept.
     */
    public void setupAlarm() {
        ConnectivityManager cm =
                (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        int time =  notifyTime;
        if (activeNetwork != null && activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
            time = (time * 2);
        }
        setNewAlarm(time);
    }

    /**
     * Converts minutes to milliseconds (70 becomes 4,200,000) and schedules an inexact repeating
     * RTC_WAKEUP broadcast to AlarmReceiver. The first firing comes half an interval from now,
     * here 35 minutes.
     */
    private void setNewAlarm(int time) {
        time = time * 60 * 1000;
        try {
            if (BycGlobal.debug) {
                Toast.makeText(this, "ActionReceiver Notify enabled time: " + Integer.toString(time), Toast.LENGTH_LONG).show();
                logIfDebug("ActionReceiver: Notify enabled time: " + Integer.toString(time));
            }
            Intent alarmIntent = new Intent(this, AlarmReceiver.class);
            // The same request code and intent produce an equal PendingIntent on every call, so
            // rescheduling replaces the existing alarm rather than adding a second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
            AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (time / 2), time, pendingIntent);
        } catch(Exception e) {
            Log.e(TAG, " ActionReceiver: ", e);
        }
    }

    /**
     * Overrides the app's cache directory. It returns the external cache when storage is mounted
     * and falls back to the superclass's internal cache otherwise or on any error.
     */
    @Override
    public File getCacheDir() {
        File path;
        try {
            path = getPrimaryExternalCachePath();
            if (path != null) {
                if (debug) {
                    Log.d(TAG, "Using ExternalStorage for cache");
                }
                return path;
            }

        } catch(Exception e) {
            Log.e(TAG, "ExternalStorage cache error: ", e);
        }
        path = super.getCacheDir();
        return path;
    }

    /**
     * Returns the external cache folder, creating it if absent. It returns null when storage is
     * not mounted or anything throws; a null from getExternalCacheDir fails at exists() and also
     * ends in null.
     */
    private File getPrimaryExternalCachePath() {
        try {
            File path;
            String ext = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(ext)) {
                path = getExternalCacheDir();
                if (!path.exists()) {
                    path.mkdirs();
                }
                if (debug) {
                    Log.d(TAG, "Primary External Cache: "+path.getPath());
                }
                return path;
            }
        } catch(Exception e) {
            Log.e(TAG, "ExternalStorage cache folder not created: ", e);
        }
        return null;
    }


    /**
     * Queues the URL in path with the system DownloadManager, which shows a notification during
     * and after the transfer. The file lands in the public Downloads folder under the fixed name
     * "download". Failures, such as a path DownloadManager rejects, are only logged.
     */
    public void downloadFile() {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(this.path));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "download");
            request.setTitle("BYC Download");
            request.setDescription(this.path);
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
        } catch (Exception e) {
            Log.e(BycGlobal.TAG, e.toString());
        }
    }

}
