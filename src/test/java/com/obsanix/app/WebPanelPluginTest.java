/*
 * Drives the VybaWeb plugin through Page's call bridge under Robolectric and checks the native
 * WebView panel it places beside the page's WebView. The single test is one ordered sequence in
 * which each step relies on the state left by the one before: open creates the panel and loads the
 * URL, setRect moves it, hide and show toggle it, and close removes it, while show's ready flag
 * reports whether a panel exists.
 */
package com.obsanix.app;

import static com.obsanix.app.Page.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebPanelPluginTest {

    /**
     * Fakes a user-clicked main-frame GET so the panel's WebViewClient can be asked directly
     * whether it would load a URL.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * At xhdpi the density is 2, so dp values from the calls double in pixels: x 10 becomes 20 and
     * h 50 becomes 100.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void panelOpensOverTheRectAndIsShownHiddenAndClosed() throws Exception {
        Page page = Page.start();
        ViewGroup root = (ViewGroup) page.webView.getParent();
        // Before any open there is no panel, so show reports ready as false.
        assertFalse(data(page.call("VybaWeb", "show", "{}")).getBoolean("ready"));

        data(page.call("VybaWeb", "open", "{\"url\":\"https://example.org/\",\"x\":10,\"y\":20,\"w\":100,\"h\":50}"));
        // Relies on open adding the panel as the newest child of the page WebView's parent.
        WebView panel = (WebView) root.getChildAt(root.getChildCount() - 1);
        assertTrue(panel != page.webView);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("https://example.org/", shadowOf(panel).getLastLoadedUrl());
        assertEquals(20f, panel.getX(), 0f);
        assertEquals(40f, panel.getY(), 0f);
        assertEquals(200, panel.getLayoutParams().width);
        assertEquals(100, panel.getLayoutParams().height);

        // Only http(s) navigates in the panel.
        assertTrue(shadowOf(panel).getWebViewClient().shouldOverrideUrlLoading(panel, link("intent://x#Intent;end")));
        assertFalse(shadowOf(panel).getWebViewClient().shouldOverrideUrlLoading(panel, link("http://example.org/a")));
        // Open refuses the file URL, so the same panel keeps its earlier page.
        data(page.call("VybaWeb", "open", "{\"url\":\"file:///data/secret\"}"));
        assertEquals("https://example.org/", shadowOf(panel).getLastLoadedUrl());

        // Only x and h are checked here: 5 and 8 scale to 10 and 16 pixels.
        data(page.call("VybaWeb", "setRect", "{\"x\":5,\"y\":6,\"w\":7,\"h\":8}"));
        assertEquals(10f, panel.getX(), 0f);
        assertEquals(16, panel.getLayoutParams().height);

        data(page.call("VybaWeb", "hide", "{}"));
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(data(page.call("VybaWeb", "show", "{}")).getBoolean("ready"));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Right after a single load, back is expected to report went as false.
        assertFalse(data(page.call("VybaWeb", "back", "{}")).getBoolean("went"));

        data(page.call("VybaWeb", "close", "{}"));
        assertNull(panel.getParent());
        assertFalse(data(page.call("VybaWeb", "show", "{}")).getBoolean("ready"));
    }
}
