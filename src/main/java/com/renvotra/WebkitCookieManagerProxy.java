/*
 * Connects java.net cookie handling to the WebView's cookie jar. put copies each Set-Cookie
 * response value into the WebKit CookieManager under the request URL. get returns that manager's
 * cookie string for a URL as a single Cookie request header. Neither overridden method uses the
 * store or policy passed to the superclass.
 */
package com.renvotra;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A java.net.CookieManager that keeps its cookies in the WebView's android.webkit.CookieManager,
 * so HttpURLConnection requests send the WebView's login cookies and what a server sets lands
 * back in the WebView.
 */
public class WebkitCookieManagerProxy extends java.net.CookieManager {
    private final android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();

    public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
        super(store, cookiePolicy);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        if (uri == null || responseHeaders == null) return;
        String url = uri.toString();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            // Header names are matched without regard to case. The null key that HttpURLConnection
            // uses for the status line is skipped.
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
            for (String cookie : header.getValue()) {
                webkitCookieManager.setCookie(url, cookie);
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        if (uri == null || requestHeaders == null) throw new IllegalArgumentException("Argument is null");
        String cookies = webkitCookieManager.getCookie(uri.toString());
        // When the WebView holds no cookie for this URL, an empty map is returned and no Cookie
        // header is added.
        if (cookies == null) return Collections.emptyMap();
        return Collections.singletonMap("Cookie", Collections.singletonList(cookies));
    }
}
