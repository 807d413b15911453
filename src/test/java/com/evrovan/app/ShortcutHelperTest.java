/*
 * Checks that ShortcutHelper sends no launcher install broadcast while shortcuts are disabled, and
 * exactly one across two calls once they are enabled. It also checks that the installed shortcut
 * opens SplashActivity with key.from set to 101.
 */
package com.evrovan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.evrovan.ttnews.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Launchers take the install broadcast up to API 25 only, so the test runs as such a system. */
    @Test
    public void theSplashShortcutIsInstalledOnceWhenAllowed() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is overwritten by reflection so the helper takes its pre-API-26 broadcast path,
        // and the finally block puts the real value back for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            AppConfig.shortcutEnabled = false;
            ShortcutHelper.ensureShortcut(app);
            assertTrue(installs().isEmpty());

            AppConfig.shortcutEnabled = true;
            ShortcutHelper.ensureShortcut(app);
            // A repeated call must not add a second broadcast.
            ShortcutHelper.ensureShortcut(app);
            List<Intent> installs = installs();
            assertEquals(1, installs.size());
            // EXTRA_SHORTCUT_INTENT holds the intent that the shortcut launches when tapped.
            Intent target = installs.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            assertEquals(SplashActivity.class.getName(), target.getComponent().getClassName());
            assertEquals(101, target.getIntExtra("key.from", 0));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            AppConfig.shortcutEnabled = true;
        }
    }

    /**
     * Keeps, from every broadcast the application has sent, only those with the launcher's install
     * action.
     */
    private List<Intent> installs() {
        List<Intent> installs = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                installs.add(intent);
            }
        }
        return installs;
    }
}
