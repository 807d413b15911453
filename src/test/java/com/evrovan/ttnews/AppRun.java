package com.evrovan.ttnews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.app.SogouPreferences;
import com.evrovan.base.db.DbManager;
import com.evrovan.ttnews.entry.ChannelLoaderHolder;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** What the launch and home-feed tests do as the host and the user: start the app, wait, find and tap. */
public final class AppRun {

    private AppRun() {
    }

    /** The server on, the singletons that hold an earlier test's database, preferences or loader state dropped. */
    public static void fresh() throws Exception {
        StandInServer.start();
        ReflectionHelpers.setStaticField(DbManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SogouPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(SogouPreferences.class, "prefs", null);
        ReflectionHelpers.setStaticField(ChannelLoaderHolder.class, "instance", null);
    }

    /** Taps the launcher icon and follows the screens started until one starts nothing more; that one is answered. */
    public static Activity launch() throws Exception {
        Activity activity = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        return follow(activity);
    }

    /** Opens what the activity started, if anything, and so on. */
    public static Activity follow(Activity activity) throws Exception {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        return activity;
    }

    /** Runs the main looper along with the clock until the condition holds (answers from the server come on other threads), at most 20 s. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The shown view whose text is the given one, or null. */
    public static TextView text(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
