// Stand-in for Platform of the share SDK: one share and sign-in target; runs the share's optional background preparation, then the share, and reports to its PlatformActionListener.
package com.evrovan.sharelib.core;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.HashMap;

public abstract class Platform {

    public interface OnPrepareCompletedListener {
        void onPrepareStart();

        void onPrepareCompleted(Throwable t);
    }

    /** The platform's registration at its vendor. */
    public static class Settings {
        // This app configures no platform keys.
        public String getAppKey() {
            return "";
        }
    }

    private final Settings mSettings = new Settings();
    private PlatformActionListener mListener;

    public abstract String getName();

    public abstract boolean isClientValid(Activity activity);

    public abstract void login(Activity activity, ILoginCallback callback);

    protected abstract void doShare(Activity activity, ShareParams params);

    public boolean supportShare() {
        return true;
    }

    public boolean supportLogin() {
        return true;
    }

    protected boolean needPrepareShare(ShareParams params) {
        return false;
    }

    protected void doPrepareShareInBackground(ShareParams params) {
    }

    public Settings getSettings() {
        return mSettings;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    public void triggerOnSelected(int action) {
        if (mListener != null) {
            mListener.onSelected(this, action);
        }
    }

    protected void triggerOnComplete(int action, HashMap<String, Object> res) {
        if (mListener != null) {
            mListener.onComplete(this, action, res);
        }
    }

    protected void triggerOnError(int action, int errorCode, String message) {
        if (mListener != null) {
            mListener.onError(this, action, errorCode, message);
        }
    }

    /** A share that needs preparing is prepared off the main thread first; it goes ahead only if that succeeded. */
    public void share(final Activity activity, final ShareParams params, final OnPrepareCompletedListener listener) {
        if (!needPrepareShare(params)) {
            doShare(activity, params);
            return;
        }
        listener.onPrepareStart();
        new AsyncTask<Void, Void, Throwable>() {
            @Override
            protected Throwable doInBackground(Void... args) {
                try {
                    doPrepareShareInBackground(params);
                    return null;
                } catch (Throwable t) {
                    return t;
                }
            }

            @Override
            protected void onPostExecute(Throwable t) {
                listener.onPrepareCompleted(t);
                if (t == null) {
                    doShare(activity, params);
                }
            }
        }.execute();
    }
}
