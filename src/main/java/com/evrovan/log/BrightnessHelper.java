/*
 * Applies a window brightness taken from preferences. In follow-system mode it copies the system
 * brightness, but only when the one-time flag is set; otherwise it uses the app's own saved level.
 * Both paths map the 0 to 255 scale onto the window's 0 to 1 fraction.
 */
package com.evrovan.log;

import android.content.Context;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.evrovan.app.SogouPreferences;

public class BrightnessHelper {
    public static void applyScreenBrightness(Context context, Window window) {
        SogouPreferences pref = SogouPreferences.getInstance();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (pref.getBoolean("follow_system_bright", true)) {
            boolean b = pref.getBoolean("set_bright_this_time", false);
            if (!b) {
                return;
            }
            try {
                float brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                // brightness is a float, so this divides in floating point: a system value of 128
                // gives about 0.502.
                layoutParams.screenBrightness = brightness / 255;
                window.setAttributes(layoutParams);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            int savedLight = pref.getInt("applight", 0);
            // 0 is the default and means no saved level, so the window's brightness is left as it
            // is; 255.0f keeps the division from truncating to 0.
            if (savedLight != 0) {
                layoutParams.screenBrightness = savedLight / 255.0f;
                window.setAttributes(layoutParams);
            }
        }

    }
}
