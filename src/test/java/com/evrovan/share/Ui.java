package com.evrovan.share;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.util.concurrent.Callable;

/** What the share and sign-in tests do as a user: tap, wait for the answer. */
final class Ui {

    static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an item of the share sheet, later than ClickGuard's 1.8 s after the last tap it let through. */
    static void tapShareItem(ShareDialog sheet, String type) throws InterruptedException {
        Thread.sleep(1900);
        tap(sheet.getWindow().getDecorView().findViewWithTag(type));
    }

    /** Runs the main looper until the condition holds (work off the main thread, the stand-in server), at most 10 s. */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
