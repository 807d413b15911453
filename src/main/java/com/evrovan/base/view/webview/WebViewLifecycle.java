package com.evrovan.base.view.webview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Passes the host's lifecycle on to a web view; each call accepts null.
 */
public class WebViewLifecycle {

    public static void resume(WebView webView) {
        if (webView != null) {
            webView.onResume();
        }
    }

    public static void pause(WebView webView) {
        if (webView != null) {
            webView.onPause();
        }
    }

    /** Detaches the web view from its parent and destroys it. */
    public static void destroy(WebView webView) {
        if (webView == null) {
            return;
        }
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.stopLoading();
        webView.destroy();
    }

    /**
     * The visible top of the page, scaled to width × height; null while the view has no size.
     */
    public static Bitmap captureBitmap(WebView webView, int width, int height) {
        if (webView == null || webView.getWidth() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float scale = (float) width / webView.getWidth();
        canvas.scale(scale, scale);
        canvas.translate(-webView.getScrollX(), -webView.getScrollY());
        webView.draw(canvas);
        return bitmap;
    }
}
