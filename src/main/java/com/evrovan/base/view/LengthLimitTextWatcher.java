package com.evrovan.base.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a text within a length limit: an edit that would pass it is undone and reported as over
 * the limit; any other edit is reported as under it. Length is counted by calculateLength.
 */
public class LengthLimitTextWatcher implements TextWatcher {

    public interface LimitListener {
        void onOverLimit();

        void onUnderLimit();
    }

    private final int maxLength;
    private final LimitListener listener;
    private int changeStart;
    private int changeCount;
    private CharSequence replacedText = "";
    private boolean restoring;

    public LengthLimitTextWatcher(EditText editText, int maxLength, LimitListener listener) {
        this.maxLength = maxLength;
        this.listener = listener;
    }

    /**
     * A character outside ASCII counts one, an ASCII character half, rounded up: "ab中" is 2.
     */
    public static int calculateLength(CharSequence text) {
        int halves = 0;
        for (int i = 0; i < text.length(); i++) {
            halves += text.charAt(i) < 128 ? 1 : 2;
        }
        return (halves + 1) / 2;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        replacedText = s.subSequence(start, start + count);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        changeStart = start;
        changeCount = count;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!restoring && calculateLength(s) > maxLength && changeCount > 0) {
            // The restore runs this watcher again, which reports the restored text first.
            restoring = true;
            s.replace(changeStart, changeStart + changeCount, replacedText);
            restoring = false;
            listener.onOverLimit();
        } else {
            listener.onUnderLimit();
        }
    }
}
