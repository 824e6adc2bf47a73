/*
 * Shows one image full-screen. onCreate wraps the url extra in a minimal HTML page loaded into a
 * WebView and finishes at once when no url is given. Long-pressing the image offers Download and
 * Close. Each option sends an analytics event through the shared BycGlobal tracker and finishes
 * the activity. Download calls BycGlobal.downloadFile, which fetches BycGlobal's path field rather
 * than currentUrl. The lifecycle callbacks only log in debug mode, and onDestroy also clears the
 * WebView cache.
 */
package com.renvotra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;

public class SecondActivity extends Activity {
    BycGlobal ctx;
    protected WebView WEBVIEW;
    /**
     * URL of the displayed image, used as the label of the menu analytics events.
     */
    String currentUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
        ctx = BycGlobal.getInstance();
        WEBVIEW = (WebView)findViewById(R.id.webView);
        WEBVIEW.setBackgroundColor(Color.BLACK);
        WebSettings settings = WEBVIEW.getSettings();
        // No caching, so each opening fetches the image again.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setGeolocationEnabled(false);
        settings.setDomStorageEnabled(true);
        WEBVIEW.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        WEBVIEW.setWebViewClient(new mWebViewClient());
        registerForContextMenu(WEBVIEW);
        // The url is HTML-escaped before it replaces $imgUrl because it sits inside a quoted src
        // attribute.
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\", maximum-scale=1></head><body><img src=\"$imgUrl\" style=\"text-align: center;\" /></body></html>";
        Bundle bundle = getIntent().getExtras();
        if (bundle.getString("url") != null) {
            String url = bundle.getString("url");
            currentUrl = url;
            ctx.logIfDebug(url);
            html = html.replace("$imgUrl", TextUtils.htmlEncode(url));
            // With a null base URL the page has no origin of its own, and the image loads from its
            // absolute src.
            WEBVIEW.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } else {
            this.finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ctx.logIfDebug("SecondActivity");
    }

    @Override
    public void onResume() {
        super.onResume();
        ctx.logIfDebug("SecondActivity");
    }

    @Override
    public void onStart() {
        super.onStart();
        ctx.logIfDebug("SecondActivity");
    }

    @Override
    public void onStop() {
        super.onStop();
        ctx.logIfDebug("SecondActivity");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ctx.logIfDebug("SecondActivity");
        // Passing true also removes the cached files on disk.
        WEBVIEW.clearCache(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        WebView.HitTestResult result = WEBVIEW.getHitTestResult();
        // Items are added only when the long press hits an image or a linked image, so elsewhere
        // the menu stays empty.
        if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ||
                result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
            menu.add(0, v.getId(), 0, "Download");
            menu.add(1, v.getId(), 0, "Close");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are told apart by title prefix, because both use the view's id as their item id.
        if (item.getTitle().toString().startsWith("Download")) {
            try {
                ctx.logIfDebug(currentUrl);
                ctx.downloadFile();
                this.finish();
            } catch (Exception e) {
                ctx.logError(e);
            }
            ctx.tracker.send(new HitBuilders.EventBuilder().setCategory("Context-Image").setAction("Download").setLabel(currentUrl).build());
            return true;
        } else if (item.getTitle().toString().startsWith("Close")) {
            ctx.tracker.send(new HitBuilders.EventBuilder().setCategory("Context-Image").setAction("Close").setLabel(currentUrl).build());
            this.finish();
        }
        // Close finishes the activity but still falls through to false, as does any unknown item.
        return false;
    }

    @SuppressLint("DefaultLocale")
    private class mWebViewClient extends WebViewClient {

        /**
         * Defers to the default behaviour, so the WebView loads links itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * Returns the current time in milliseconds followed by .jpg, so a time of 12345 gives
         * 12345.jpg. The argument is not used.
         */
        public String getFileName(String filename) {
            return System.currentTimeMillis() + ".jpg";
        }

    }
}
