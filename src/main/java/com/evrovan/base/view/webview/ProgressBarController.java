package com.evrovan.base.view.webview;

import android.app.Activity;
import android.view.View;

/**
 * A page-load bar: the progress view (full width inside its container) is scaled from the left
 * to the progress, 0..10000; at 10000 the container hides and the listener hears of the end.
 * The views are looked up when used, so the controller may be made before they exist.
 */
public class ProgressBarController {

    public static final int MAX_PROGRESS = 10000;

    public interface ProgressListener {
        void onProgressEnd();

        void onFirstFrameShow(String url);
    }

    private final Activity activity;
    private final int progressViewId;
    private final int containerId;
    private ProgressListener listener;

    public ProgressBarController(Activity activity, int progressViewId, int containerId) {
        this.activity = activity;
        this.progressViewId = progressViewId;
        this.containerId = containerId;
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    /** Shows an empty bar, ready for the first page. */
    public void init() {
        setProgress(0);
    }

    public void setProgress(int progress) {
        if (progress >= MAX_PROGRESS) {
            finish();
            return;
        }
        View container = activity.findViewById(containerId);
        View bar = activity.findViewById(progressViewId);
        if (container == null || bar == null) {
            return;
        }
        container.setVisibility(View.VISIBLE);
        bar.setPivotX(0);
        bar.setScaleX((float) Math.max(progress, 0) / MAX_PROGRESS);
    }

    public void finish() {
        View container = activity.findViewById(containerId);
        if (container != null) {
            container.setVisibility(View.GONE);
        }
        if (listener != null) {
            listener.onProgressEnd();
        }
    }
}
