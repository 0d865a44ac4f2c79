/*
 * Robolectric shadow for WebView, used through the tests' @Config. Both load methods fire the
 * client's page callbacks, then record the load through the superclass, so later checks of the
 * last loaded data or URL still work.
 */
package com.ralterex.android.sdk;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView playing the page engine: each page loaded into it starts and finishes on
 * the main looper, at 100% progress. With pagesLoad false, pages never load.
 */
@Implements(WebView.class)
public class LoadedWebViewShadow extends ShadowWebView {

    /**
     * Static, so it persists from test to test; the banner tests set it back to true in tearDown.
     */
    public static boolean pagesLoad = true;

    @Implementation
    protected int getProgress() {
        return pagesLoad ? 100 : 0;
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
                                       String encoding, String historyUrl) {
        if (pagesLoad) {
            performSuccessfulPageLoadClientCallbacks();
        }
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    protected void loadUrl(String url) {
        if (pagesLoad) {
            performSuccessfulPageLoadClientCallbacks();
        }
        super.loadUrl(url);
    }
}
