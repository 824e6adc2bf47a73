/*
 * Tests what the main activity and the image viewer do with what the page hands them: long presses
 * on links and images, full-screen images, file inputs and full-screen video. Each test launches
 * the activity through MainActivityTest's helpers and drives it by calling its WebView clients and
 * menu callbacks directly. Robolectric's shadows then show what it started, copied, downloaded or
 * evaluated. The helpers below fake a long press by setting the WebView's hit test result and then
 * picking items from the menu the activity builds for it.
 */
package com.renvotra;

import static com.renvotra.MainActivityTest.app;
import static com.renvotra.MainActivityTest.client;
import static com.renvotra.MainActivityTest.launch;
import static com.renvotra.MainActivityTest.loaded;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** What the page hands the app: long presses, the image viewer, file inputs and fullscreen video. */
@RunWith(RobolectricTestRunner.class)
public class PageActionsTest {
    static final String PAGE = "http://www.renvotra.com/f/chickens.5/";
    static final String LINK = "http://www.renvotra.com/threads/silkies.9/";
    static final String IMAGE = "http://www.renvotra.com/attachments/hen.jpg";

    /** Long-presses what the WebView's hit test finds; the menu's titles in order. */
    static ContextMenu longPress(Activity a, WebView webView, int type, String extra) {
        // Sets what the WebView reports under the finger, so onCreateContextMenu sees the given
        // type and extra as it would after a real long press.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        // An internal platform menu class stands in for the menu the system would pass; the
        // activity fills it, and no menu info is given.
        ContextMenu menu = new ContextMenuBuilder(a);
        a.onCreateContextMenu(menu, webView, null);
        return menu;
    }

    /**
     * Titles come out in menu order, so the assertArrayEquals checks below test the order of the
     * items as well as their text.
     */
    static String[] titles(ContextMenu menu) {
        String[] titles = new String[menu.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = menu.getItem(i).getTitle().toString();
        return titles;
    }

    /**
     * Selects the first item whose title matches exactly and returns what onContextItemSelected
     * answers. A misspelt or missing title fails the test with an AssertionError instead of
     * passing silently.
     */
    static boolean pick(Activity a, ContextMenu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) return a.onContextItemSelected(item);
        }
        throw new AssertionError("no item " + title);
    }

    /**
     * Reads the text of the first item of the primary clip, which is where the copy items are
     * expected to put their URL.
     */
    static String clip() {
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Each call consumes the next started activity, so calls must follow the picks in order. The
     * share is expected to come wrapped in a chooser, and the wrapped send Intent is returned.
     */
    static Intent shared(MainActivity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Requests build up within a test, so the counts asserted below include every download picked
     * earlier in the same test.
     */
    static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void linkLongPressOpensCopiesSharesAndActsOnThePage() {
        MainActivity a = launch();
        // Finishing a page load gives the activity its current page URL, which the items starting
        // with * act on instead of the pressed link.
        client(a).onPageFinished(a.WEBVIEW, PAGE);
        ContextMenu menu = longPress(a, a.WEBVIEW, WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK);
        assertArrayEquals(new String[] {"Open", "Open Link in Browser", "Copy Link", "Share Link",
                "*Refresh Page", "*Copy Page Url", "*Share Page Url"}, titles(menu));

        assertTrue(pick(a, menu, "Open"));
        assertEquals(LINK, loaded(a));
        pick(a, menu, "Open Link in Browser");
        assertEquals(LINK, shadowOf(a).getNextStartedActivity().getDataString());
        pick(a, menu, "Copy Link");
        assertEquals(LINK, clip());
        pick(a, menu, "Share Link");
        Intent share = shared(a);
        assertEquals("Checkout this BYC link!", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(LINK, share.getStringExtra(Intent.EXTRA_TEXT));

        pick(a, menu, "*Refresh Page");
        // Refresh is checked as JavaScript evaluated in the WebView, not as a reload call.
        assertEquals(MainActivity.javaScriptReload, shadowOf(a.WEBVIEW).getLastEvaluatedJavascript());
        pick(a, menu, "*Copy Page Url");
        assertEquals(PAGE, clip());
        pick(a, menu, "*Share Page Url");
        share = shared(a);
        assertEquals("Checkout this page:", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(PAGE, share.getStringExtra(Intent.EXTRA_TEXT));

        // The host begins with the forum's domain but belongs to example.org, so a plain prefix
        // test on the host would wrongly keep it in the app. Open must hand it to the browser
        // rather than load it in the WebView.
        menu = longPress(a, a.WEBVIEW, WebView.HitTestResult.ANCHOR_TYPE, "https://renvotra.com.example.org/hens");
        pick(a, menu, "Open");
        assertEquals("another site's link opens in the browser", "https://renvotra.com.example.org/hens",
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void imageLongPressViewsCopiesAndDownloads() {
        MainActivity a = launch();
        ContextMenu menu = longPress(a, a.WEBVIEW, WebView.HitTestResult.IMAGE_TYPE, IMAGE);
        assertArrayEquals(new String[] {"View Image Full Screen", "Copy Image Url", "Download Image",
                "*Refresh Page", "*Copy Page Url", "*Share Page Url"}, titles(menu));

        pick(a, menu, "View Image Full Screen");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(IMAGE, view.getStringExtra("url"));
        pick(a, menu, "Copy Image Url");
        assertEquals(IMAGE, clip());

        pick(a, menu, "Download Image");
        assertEquals(1, downloads().getRequestCount());
        // Count minus one picks the newest request; here that is index 0.
        DownloadManager.Request request = downloads().getRequest(downloads().getRequestCount() - 1);
        assertEquals(Uri.parse(IMAGE), shadowOf(request).getUri());
        // The file is expected to be named download in the public Downloads folder, not the
        // hen.jpg that ends the URL.
        assertTrue(shadowOf(request).getDestination().getPath()
                .endsWith(Environment.DIRECTORY_DOWNLOADS + "/download"));
    }

    @Test
    public void imageViewerShowsTheImageAndDownloadsOrClosesOrClosesWithoutOne() {
        MainActivity a = launch();
        pick(a, longPress(a, a.WEBVIEW, WebView.HitTestResult.IMAGE_TYPE, IMAGE), "View Image Full Screen");
        Intent view = shadowOf(a).getNextStartedActivity();

        // Builds the viewer from the very Intent the main activity started, so the url extra
        // travels as it would on a device.
        SecondActivity viewer = Robolectric.buildActivity(SecondActivity.class, view).setup().get();
        // The viewer shows the image as HTML with an img tag, loaded through loadDataWithBaseURL.
        assertTrue(shadowOf(viewer.WEBVIEW).getLastLoadDataWithBaseURL().data.contains("<img src=\"" + IMAGE + "\""));
        ContextMenu menu = longPress(viewer, viewer.WEBVIEW, WebView.HitTestResult.IMAGE_TYPE, IMAGE);
        assertArrayEquals(new String[] {"Download", "Close"}, titles(menu));
        assertTrue(pick(viewer, menu, "Download"));
        assertEquals(1, downloads().getRequestCount());
        assertEquals(Uri.parse(IMAGE), shadowOf(downloads().getRequest(0)).getUri());
        // Downloading also closes the viewer and records an analytics event with action Download
        // and the image URL as label.
        assertTrue(viewer.isFinishing());
        assertTrue(MainActivityTest.lastHit(), MainActivityTest.lastHit().contains("&ea=Download")
                && MainActivityTest.lastHit().contains("&el=" + IMAGE));

        // A second viewer, because the first one is already finishing.
        viewer = Robolectric.buildActivity(SecondActivity.class, view).setup().get();
        pick(viewer, longPress(viewer, viewer.WEBVIEW, WebView.HitTestResult.IMAGE_TYPE, IMAGE), "Close");
        assertTrue(viewer.isFinishing());

        Intent none = new Intent(app(), SecondActivity.class).putExtra("url", (String) null);
        // With no url the viewer finishes during create, before the later lifecycle steps.
        assertTrue(Robolectric.buildActivity(SecondActivity.class, none).create().get().isFinishing());
    }

    /**
     * The device's media provider, as far as the platform asks it: for apps that target below R it
     * scans a file:// photo Uri handed to the camera and passes on the content:// Uri it answers.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Answers every call with the same content Uri, whatever the method and arguments.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void fileInputOffersGalleryAndCameraAndReturnsThePickedOrTakenImage() {
        // Registers the fake provider under the media authority so the platform's calls to the
        // media store reach it rather than failing.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        MainActivity a = launch();
        WebChromeClient chrome = shadowOf(a.WEBVIEW).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<Uri[]>();

        // answers::add acts as the page's callback; each round of the chooser appends one answer,
        // so rounds land at indexes 0, 1 and 2.
        assertTrue(chrome.onShowFileChooser(a.WEBVIEW, answers::add, null));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        Parcelable[] cameras = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // With no camera app installed, the camera Intent carries no output extra, meaning no
        // photo file was made for it.
        assertFalse("no camera app, no photo file", ((Intent) cameras[0]).hasExtra("output"));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // Cancelling still answers the page, with null.
        assertNull(answers.get(0));

        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture filter needs the default category for an implicit ACTION_IMAGE_CAPTURE
        // Intent to resolve to this activity.
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(camera, capture);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The Pictures folder must exist for the activity to create its photo file there.
        pictures.mkdirs();

        chrome.onShowFileChooser(a.WEBVIEW, answers::add, null);
        chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/7")));
        // A gallery pick comes back as the result's data Uri, handed on as the only element.
        assertEquals("content://media/external/images/7", answers.get(1)[0].toString());

        // Clearing the folder leaves the file created by this round as the only one, so index 0
        // below is that file.
        for (File earlier : pictures.listFiles()) earlier.delete();
        chrome.onShowFileChooser(a.WEBVIEW, answers::add, null);
        chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        cameras = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, cameras.length);
        File photo = pictures.listFiles()[0];
        assertTrue(photo.getName().endsWith(".jpg"));
        assertTrue(((Intent) cameras[0]).hasExtra("output"));
        // A result with no data is read as the camera's answer, so the page gets the photo file
        // that was prepared before the chooser opened.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals("the camera's new photo", photo.getAbsolutePath(), answers.get(2)[0].getPath());
    }

    @Test
    public void videoGoesFullscreenLockedAndComesBackOnHideErrorCompletionOrBack() {
        MainActivity a = launch();
        WebChromeClient chrome = shadowOf(a.WEBVIEW).getWebChromeClient();
        ViewGroup content = a.findViewById(android.R.id.content);
        // Rounds 0 to 3 leave fullscreen by hiding the custom view, a video error, video
        // completion and the back key. Fresh views are used each round, so no listener left over
        // from an earlier round counts.
        for (int way = 0; way < 4; way++) {
            FrameLayout fullscreen = new FrameLayout(a);
            VideoView video = new VideoView(a);
            fullscreen.addView(video);
            video.requestFocus();
            boolean[] hidden = {false};
            // The flag records whether the activity calls back to the page when fullscreen ends,
            // which every round requires.
            chrome.onShowCustomView(fullscreen, () -> hidden[0] = true);
            // The video view is expected inside a container that replaces the main layout as the
            // first child of the content view.
            assertSame(fullscreen, ((ViewGroup) content.getChildAt(0)).getChildAt(0));
            assertEquals(View.GONE, a.MAINLAYOUT.getVisibility());
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());

            if (way == 0) chrome.onHideCustomView();
            if (way == 1) shadowOf(video).getOnErrorListener().onError(null, 1, 0);
            if (way == 2) shadowOf(video).getOnCompletionListener().onCompletion(null);
            if (way == 3) a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(hidden[0]);
            assertSame(a.MAINLAYOUT, content.getChildAt(0));
            assertEquals(View.VISIBLE, a.MAINLAYOUT.getVisibility());
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
        }
        // Back during fullscreen only leaves the video; the activity itself stays open.
        assertFalse(a.isFinishing());
    }
}
