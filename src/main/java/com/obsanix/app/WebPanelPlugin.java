package com.obsanix.app;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * An in-app web panel: a native WebView child view placed over a rect of the app, so the main
 * web view keeps running behind it and hide() reveals it again instantly.
 */
@CapacitorPlugin(name = "VybaWeb")
public class WebPanelPlugin extends Plugin {

  /**
   * Created lazily by ensure() and cleared by close() and handleOnDestroy(). The plugin methods
   * touch it only inside runOnUiThread.
   */
  private WebView panel;

  @SuppressLint("SetJavaScriptEnabled")
  private WebView ensure() {
    if (panel != null) return panel;
    // Added as a sibling of the bridge web view, so place() offsets by that view's left and top.
    ViewGroup root = (ViewGroup) getBridge().getWebView().getParent();
    WebView wv = new WebView(getContext());
    WebSettings s = wv.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setUseWideViewPort(true);
    s.setLoadWithOverviewMode(true);
    s.setSupportZoom(true);
    s.setBuiltInZoomControls(true);
    s.setDisplayZoomControls(false);
    s.setMediaPlaybackRequiresUserGesture(true);
    wv.setBackgroundColor(Color.WHITE);
    wv.setWebChromeClient(new WebChromeClient());
    wv.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        // Only http(s) navigates inside the panel; other schemes are blocked.
        String scheme = r.getUrl().getScheme();
        // Returning true cancels the navigation, so links with other schemes do nothing.
        return !("http".equals(scheme) || "https".equals(scheme));
      }
    });
    // Starts hidden at 1×1 until place() sets the requested size.
    wv.setVisibility(View.GONE);
    root.addView(wv, new ViewGroup.LayoutParams(1, 1));
    panel = wv;
    return wv;
  }

  /** Place the panel over the given rect. JS passes CSS px; convert to device px and offset by
   *  where the bridge web view itself is. */
  private void place(WebView wv, PluginCall call) {
    View host = getBridge().getWebView();
    // For example, at density 2.75 a CSS x of 10 becomes round(27.5) = 28 device px, plus the
    // host's left edge.
    int x = px(call.getDouble("x", 0d)) + host.getLeft();
    int y = px(call.getDouble("y", 0d)) + host.getTop();
    // Size defaults to 300 CSS px and is clamped to at least 1 px.
    int w = Math.max(1, px(call.getDouble("w", 300d)));
    int h = Math.max(1, px(call.getDouble("h", 300d)));
    ViewGroup.LayoutParams lp = wv.getLayoutParams();
    lp.width = w;
    lp.height = h;
    wv.setLayoutParams(lp);
    wv.setX(x);
    wv.setY(y);
    // Raises the panel above the bridge web view among its siblings.
    wv.bringToFront();
  }

  private int px(Double css) {
    float scale = getContext().getResources().getDisplayMetrics().density;
    // A null value maps to 0.
    return (int) Math.round((css == null ? 0d : css) * scale);
  }

  /** Load the URL (http/https only) and show the panel over the given rect. */
  @PluginMethod
  public void open(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      WebView wv = ensure();
      place(wv, call);
      String url = call.getString("url");
      // Other URLs are ignored, and the panel still shows whatever it last loaded.
      if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
        wv.loadUrl(url);
      }
      wv.setVisibility(View.VISIBLE);
      call.resolve();
    });
  }

  /** Show the panel at the given rect without touching its contents. Resolves { ready }. */
  @PluginMethod
  public void show(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // show() never creates the panel, so ready stays false until open() has run.
      if (panel != null) { place(panel, call); panel.setVisibility(View.VISIBLE); }
      JSObject out = new JSObject(); out.put("ready", panel != null); call.resolve(out);
    });
  }

  /** Move/resize the panel. */
  @PluginMethod
  public void setRect(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (panel != null) place(panel, call);
      call.resolve();
    });
  }

  /** Hide without destroying — the site keeps its session. */
  @PluginMethod
  public void hide(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (panel != null) panel.setVisibility(View.GONE);
      call.resolve();
    });
  }

  /** Fully discard the panel. */
  @PluginMethod
  public void close(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (panel != null) {
        ViewGroup parent = (ViewGroup) panel.getParent();
        if (parent != null) parent.removeView(panel);
        // The panel is removed from its parent before destroy().
        panel.destroy();
        panel = null;
      }
      call.resolve();
    });
  }

  @PluginMethod
  public void back(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // went is false when there is no panel or no back history.
      boolean went = panel != null && panel.canGoBack();
      if (went) panel.goBack();
      JSObject out = new JSObject(); out.put("went", went); call.resolve(out);
    });
  }

  @Override
  protected void handleOnDestroy() {
    // The plugin is being destroyed, so the WebView is destroyed and dropped with it.
    if (panel != null) { panel.destroy(); panel = null; }
  }
}
