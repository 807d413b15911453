/*
 * Broadcast receiver for the "test" action that picks a debug behaviour from the int extra "type".
 * The behaviours are: playing the animation demo, marking red dots and posting a comment event,
 * blocking for 50 seconds, or throwing a NullPointerException. Nothing is received until register
 * is called.
 */
package com.evrovan.app.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evrovan.app.SogouPreferences;
import com.evrovan.weixintopic.read.comment.event.CommentEvent;

import org.greenrobot.eventbus.EventBus;

public class TestReceiver extends BroadcastReceiver {
    private static final int TYPE_TAB = 1;
    private static final int TYPE_OPEN_SEC_PAGE = 2;

    private static final int TYPE_NINE_CRASH = 3;
    private static final int TYPE_SHOW_RED_DOT = 4;

    private static final int TYPE_CRASH = 10;
    private static final int TYPE_ANR = 11;

    public void register(Context context){
        try {
            // Broadcasts are delivered only from senders holding this package's
            // ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION". The null handler makes onReceive run on
            // the main thread. Any registration exception is printed and swallowed.
            context.registerReceiver(this, new IntentFilter("test"),
                    context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }

    public TestReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as 0 and falls to default. Types 1 and 2 are matched but do
        // nothing.
        int type = intent.getIntExtra("type",0);
        switch (type) {
            case TYPE_TAB:
                break;
            case TYPE_OPEN_SEC_PAGE:
                break;
            case TYPE_NINE_CRASH:
                DualAnimationDemo animationDemo = new DualAnimationDemo();
                animationDemo.play();
                break;
            case TYPE_SHOW_RED_DOT: {
                // Saves the shown state first, then notifies EventBus subscribers with a
                // CommentEvent.
                SogouPreferences.getInstance().markRedDotsShown();
                EventBus.getDefault().post(new CommentEvent(4, null));
            }
            break;
            case TYPE_ANR: {
                try {
                    // Sleeping here blocks the main thread for 50 seconds, far past the time the
                    // system allows a receiver, so the app is reported as not responding.
                    Thread.sleep(50000);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            break;
            case TYPE_CRASH: {
                String a = null;
                // Calling length on null throws a NullPointerException that nothing here catches,
                // so the process crashes on the main thread.
                a.length();
            }
            break;

            default:
                break;
        }
    }
}
