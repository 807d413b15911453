/*
 * Builds a title-less dialog holding a vertical column of text rows, one per item in list order,
 * each padded 16dp with 16sp text. A tap passes the row's id and the dialog's data to the
 * listener, which is read at tap time, so it may be set after construction; with none set, taps do
 * nothing. showLongClickMenuDialog sets the data and a listener that dismisses, then forwards to
 * the activity.
 */
package com.evrovan.base.view.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The menu of a long press: one row per item. A tap reports the item's id with the dialog's data;
 * the listener closes the dialog when it is done.
 */
public class LongClickDialog extends Dialog {

    public interface OnLongClickItemListener {
        void onLongClickItem(int id, Object data);
    }

    private OnLongClickItemListener listener;
    /**
     * Opaque payload handed back with every tap; only showLongClickMenuDialog sets it here,
     * otherwise null.
     */
    private Object data;

    public LongClickDialog(Context context, List<LongClickItem> items) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // 16dp converted to pixels for this screen, e.g. 32 px at density 2.0; the cast truncates.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        // The final item lets each row's listener keep its own id.
        for (final LongClickItem item : items) {
            TextView row = new TextView(context);
            row.setText(item.text);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onLongClickItem(item.id, data);
                    }
                }
            });
            list.addView(row, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        setContentView(list);
    }

    /** Shows the items for an activity that listens itself; a tap closes the dialog first. */
    public static <A extends Activity & OnLongClickItemListener> void showLongClickMenuDialog(
            final A activity, List<LongClickItem> items, Object data) {
        final LongClickDialog dialog = new LongClickDialog(activity, items);
        dialog.data = data;
        dialog.setLongClickItemListener(new OnLongClickItemListener() {
            @Override
            public void onLongClickItem(int id, Object data) {
                // Closed first so the activity's handler runs with the menu gone.
                dialog.dismiss();
                activity.onLongClickItem(id, data);
            }
        });
        dialog.show();
    }

    public void setLongClickItemListener(OnLongClickItemListener listener) {
        this.listener = listener;
    }
}
