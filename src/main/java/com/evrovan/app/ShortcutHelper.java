/*
 * Puts an app shortcut on the home screen once, using the launcher's install and uninstall
 * shortcut broadcasts, and checks for an existing one by querying the launcher's favorites content
 * provider. ensureShortcut is the entry point. When the feature is enabled and the device isn't
 * marked unsupported, it removes any old shortcut and installs a new one if the query finds none
 * with the app name. It then stores a preference flag so later calls return early.
 */
package com.evrovan.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evrovan.ttnews.R;
import com.evrovan.ttnews.SplashActivity;
import com.taltevel.common.util.DensityUtil;

import java.util.List;

public class ShortcutHelper {

    /**
     * Acts only when AppConfig.shortcutEnabled is set.
     */
    public static void ensureShortcut(Context context){
        if(AppConfig.shortcutEnabled){
            addShortcutOnce(context);
        }
    }
    private static void addShortcutOnce(Context context) {
        if(DensityUtil.isShortcutUnsupported()){
            return;
        }
        SogouPreferences prefernces = SogouPreferences.getInstance();
        boolean setup = prefernces.getBoolean("pref_setup_ttnews_shortcut", false);
        if(setup){
            // 已经添加过了
            return;
        }

        // 先移除原来的快捷方式
        removeShortcut(context, R.string.appName, SplashActivity.class);

        // hasShortcut returns false when the provider can't be queried, and in that case an
        // install is attempted.
        if(!hasShortcut(context, R.string.appName)){
            installShortcut(context, SplashActivity.class, R.string.appName, R.drawable.applogo);
        }

        // The flag is set whether or not a shortcut was installed, so a skipped or failed install
        // is not retried.
        prefernces.setBoolean("pref_setup_ttnews_shortcut",true);
    }
    

    public static void installShortcut(Context context, Class launchClass, int nameResource, int iconResource) {
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        
        String appName = context.getString(nameResource);
        
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
        
    	// 快捷方式的图标
        Parcelable icon = Intent.ShortcutIconResource.fromContext(context, iconResource);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

        // 不允许重复
        shortcutIntent.putExtra("duplicate", false);

        Intent intent = new Intent();
        intent.setClassName(context, launchClass.getName());
        // Only the app name shortcut gets the MAIN action, LAUNCHER category, a key.from extra of
        // 101 and the task flags; for any other name the intent only names the target class.
        if (nameResource == R.string.appName) {
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("key.from", 101);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }

        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        
        context.sendBroadcast(shortcutIntent);
    }

    public static void removeShortcut(Context context, int nameResource, Class launchClass) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(context, launchClass.getName());

        Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        // The removal intent carries only ACTION_MAIN and the class, without the category, extras
        // and flags that installShortcut adds for the app name.
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
    
        String appName = context.getString(nameResource);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
        context.sendBroadcast(shortcut);
    }

    public static boolean hasShortcut(Context context, int nameResource) {
        boolean isInstall = false;
        String uriStr;
        int sdkVersion = getSdkVersion();
        
        // A provider guarded by the launcher READ_SETTINGS permission supplies the authority; if
        // none is found, the SDK level picks a fixed one, launcher.settings below 8 and
        // launcher2.settings from 8 up.
        String authority = findLauncherAuthority(context, "com.android.launcher.permission.READ_SETTINGS");
        if(TextUtils.isEmpty(authority)) {
	        if (sdkVersion < 8) {
	            uriStr = "com.android.launcher.settings";
	        } else {
	        	uriStr = "com.android.launcher2.settings";
	        }

        } else {
        	uriStr = authority;
        }
        uriStr = "content://" + uriStr + "/favorites?notify=true";
        
        Uri CONTENT_URI = Uri.parse(uriStr);
        Cursor cursor = null;
        try {
            // Any row whose title equals the app name counts as installed; a query that throws
            // leaves the result false.
            cursor = context.getContentResolver().query(CONTENT_URI, null, "title=?", new String[] { context.getString(nameResource) }, null);
            if (cursor != null && cursor.moveToFirst()) {
                isInstall = true;
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isInstall;
    }
    
    static String findLauncherAuthority(Context context, String permission) {
        if(permission == null) {
            return null;
        }

        String authority = null;
        try {
            List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);

            if(packageInfos != null) {
            	// Packages are scanned in the order PackageManager returns them, and the first
            	// provider whose read or write permission equals the given one wins; null comes
            	// back when none matches or the lookup throws.
            	outter : for(PackageInfo packageInfo : packageInfos) {
                    ProviderInfo[] providers = packageInfo.providers;
                    if(providers != null) {
                        for(ProviderInfo provider : providers) {
                            if(permission.equals(provider.readPermission)) {
                                authority = provider.authority;
                                break outter;
                            }
                            if(permission.equals(provider.writePermission)) {
                                authority = provider.authority;
                                break outter;
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
        }

        return authority;
    }
    
    private static int getSdkVersion() {
    	return Build.VERSION.SDK_INT;
    }
}
