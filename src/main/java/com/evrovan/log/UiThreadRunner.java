/*
 * Defers work to the main thread in two hops: first a view post, then a post to a main-looper
 * Handler, so the task runs on a later main-loop pass after the view's queue. The Fragment variant
 * checks at both hops that the fragment still has an activity.
 */
package com.evrovan.log;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evrovan.app.SogouApplication;

/**
 * UI线程工具类，方便在各种情况下调用 view.post()操作
 */
public class UiThreadRunner {

    /**
     * 通过view.post在UI线程运行任务
     * @param view   视图容器
     * @param runnable 需要在UI线程执行的任务
     */
    @UiThread
    public static void postToViewUiThread(View view, final Runnable runnable) {
        // If the view is not attached yet, view.post holds the task until it is; the handler post
        // then queues it again behind anything already waiting on the main looper.
        final Handler handler = new Handler(SogouApplication.getInstance().getMainLooper());
        view.post(new Runnable() {
            @Override
            public void run() {
                handler.post(runnable);
            }
        });
    }

    /**
     * 在Activity Ui的生命周期内运行某段代码
     * @param activity  activity的上下文
     * @param runnable  activity的runable
     */
    @UiThread
    public static void runOnActivityUi(final Activity activity, final Runnable runnable) {
        // The decor view ties the first hop to the activity's window; the task runs on the main
        // looper one turn later.
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                Handler mainHandler = new Handler(activity.getMainLooper());
                mainHandler.post(runnable);
            }
        });
    }

    /**
     * 在Fragmentui的生命周期内运行某段代码， 可以保证Ui不为空
     * @param fg        Fragment的实例
     * @param runnable  fragment正常生命周期内的Runnable
     */
    @UiThread
    public static void runOnFragmentUi(final Fragment fg, final Runnable runnable) {
        fg.getActivity().getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The fragment may detach between posting and running, so a null activity drops
                // the task; the check is repeated before the final run for the same reason.
                if(fg.getActivity() == null) return;
                Handler mainHandler = new Handler(fg.getActivity().getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fg.getActivity() == null) return;
                        runnable.run();
                    }
                });
            }
        });
    }
}
