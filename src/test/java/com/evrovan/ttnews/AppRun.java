package com.evrovan.ttnews;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.app.SogouPreferences;
import com.evrovan.base.db.DbManager;
import com.evrovan.ttnews.entry.ChannelLoaderHolder;
import com.evrovan.ttnews.entry.EntryActivity;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.read.cache.ChannelCacheManager;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.net.http.request.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** What the tests do as the host and the user: start the app, install a package, place the device, wait, find and tap. */
public final class AppRun {

    private AppRun() {
    }

    /**
     * The server (re)started with its data as loaded, and a new install and process: see {@link #restart()}. An
     * earlier test's requests still on the way are ended first, and what they wrote into this app's cache goes.
     */
    public static void fresh() throws Exception {
        Dispatcher calls = ReflectionHelpers.<OkHttpClient>getStaticField(HttpRequest.class, "CLIENT").dispatcher();
        calls.cancelAll();
        for (long end = System.currentTimeMillis() + 10000; calls.runningCallsCount() > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        for (File file : RuntimeEnvironment.getApplication().getCacheDir().listFiles()) {
            file.delete();
        }
        StandInServer.stop();
        StandInServer.start();
        restart();
    }

    /** What a new process of the app starts without: the singletons holding an earlier database, preferences, loader or channel state, and the screens it started. */
    public static void restart() {
        ChannelCacheManager.getInstance().saveCache(new ArrayList<ChannelEntity>());
        ReflectionHelpers.<HashMap<?, ?>>getField(ChannelCacheManager.getInstance(), "channelData").clear();
        ReflectionHelpers.<LruCache<?, ?>>getStaticField(ImageLoader.class, "memoryCache").evictAll();
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(StartPageActivity.StartPageAd.class, "lastSig", null);
        ReflectionHelpers.setStaticField(DbManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SogouPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(SogouPreferences.class, "prefs", null);
        ReflectionHelpers.setStaticField(ChannelLoaderHolder.class, "instance", null);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens the earlier process still started are not this one's
        }
    }

    /** Taps the launcher icon and opens each screen started, as the system does, until the main screen shows. */
    public static EntryActivity launch() throws Exception {
        Activity activity = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        while (!(activity instanceof EntryActivity)) {
            Intent next = next(activity);
            activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
        }
        return (EntryActivity) activity;
    }

    /** The package installed on the device, as the platforms' apps are. */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** What the device knows of where it is (Beijing), as the location service would tell it. */
    public static void locate() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9);
        here.setLongitude(116.4);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /** Launches the app and waits until the home feed shows its first article. */
    public static EntryActivity launchToFeed() throws Exception {
        EntryActivity entry = launch();
        runUntil(() -> text(entry.getWindow().getDecorView(), "新一代量子计算原型机亮相") != null);
        return entry;
    }

    /** The next activity the given one starts, waited for. */
    public static Intent next(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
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

    /** {@link #runUntil}, with the services the app starts run too (the host only records them). */
    public static void runServicesUntil(BooleanSupplier done) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        runUntil(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                Robolectric.buildService(ReflectionHelpers.loadClass(AppRun.class.getClassLoader(), i.getComponent().getClassName())
                        .asSubclass(Service.class), i).create().startCommand(0, 1);
            }
            return done.getAsBoolean();
        });
    }

    /** Taps the view, or the nearest parent that takes taps. */
    public static void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Taps the nearest parent that takes taps of the shown text, and runs the main looper a little. */
    public static void tapText(View root, String text) {
        TextView view = text(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on screen");
        }
        tap(view);
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
    }

    /** Each row's shown, non-empty texts joined by "|", as the adapter binds them. */
    public static List<String> rows(RecyclerView list, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            StringBuilder texts = new StringBuilder();
            collect(holder.itemView, texts);
            rows.add(texts.substring(Math.min(1, texts.length())));
        }
        return rows;
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.append('|').append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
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
