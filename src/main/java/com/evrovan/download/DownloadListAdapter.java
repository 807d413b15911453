/*
 * Binds each download row to a title, a status line and a check box. The delete-mode selection is
 * kept as a set of row ids, not in the views. Rows are recycled, so bindView rebuilds each box
 * from selectedIds, and every change of a box, including those from selectAll, is reported to the
 * listener. getSelectStateMap walks the current cursor to pair each row with its state, and
 * deleteSelectedFromList hands the selected ids to DownloadManager.
 */
package com.evrovan.download;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.evrovan.ttnews.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Rows of DownloadManager.queryAllDownloading (translated columns): name and state, and a check box in
 * delete mode. The cursor is requeried whenever the downloads change, so progress shows as it comes.
 */
public class DownloadListAdapter extends CursorAdapter {
    private final DownloadItemSelectionListener listener;
    private final DownloadManager downloadManager;
    /**
     * Survives rebinding and requeries; an id stays here even after its row leaves the cursor,
     * until the set is cleared.
     */
    private final Set<Long> selectedIds = new HashSet<Long>();
    private boolean deleteMode;

    @SuppressWarnings("deprecation")
    public DownloadListAdapter(Context context, Cursor cursor, DownloadItemSelectionListener listener,
                               DownloadManager downloadManager) {
        super(context, cursor);
        this.listener = listener;
        this.downloadManager = downloadManager;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.download_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        ((TextView) view.findViewById(R.id.download_title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        ((TextView) view.findViewById(R.id.download_status)).setText(statusText(context, cursor));
        CheckBox box = (CheckBox) view.findViewById(R.id.download_cb);
        // The old listener is removed first: the view may be a recycled row of another id, and
        // setChecked would otherwise report that id as changed.
        box.setOnCheckedChangeListener(null);
        box.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
        box.setChecked(selectedIds.contains(id));
        box.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedIds.add(id);
            } else {
                selectedIds.remove(id);
            }
            listener.onDownloadItemSelectionChanged(id, isChecked);
        });
    }

    private String statusText(Context context, Cursor cursor) {
        long total = cursor.getLong(cursor.getColumnIndexOrThrow("total_size"));
        // Status 4, 8 and 16 show as paused, complete with the size, and failed; any other status
        // shows a percentage of total_size computed from bytes_so_far.
        switch (cursor.getInt(cursor.getColumnIndexOrThrow("status"))) {
            case 4:
                return context.getString(R.string.download_notification_download_paused);
            case 8:
                return context.getString(R.string.download_notification_download_complete) + " "
                        + Formatter.formatFileSize(context, total);
            case 16:
                return context.getString(R.string.download_notification_download_failed);
            default:
                return context.getString(R.string.activity_downloading_and_done_downloading) + " "
                        + DownloadStatus.computePercent(total, cursor.getLong(cursor.getColumnIndexOrThrow("bytes_so_far"))) + "%";
        }
    }

    /**
     * Only stores the flag; rows show or hide their box when they are next bound.
     */
    public void setDeleteMode(boolean isDeleteMode) {
        deleteMode = isDeleteMode;
    }

    /** Selects or clears every row and tells the listener of each. */
    public void selectAll(boolean isSelect) {
        // Cleared first, so deselecting also drops ids no longer in the cursor; the listener hears
        // about every row even when its state does not change.
        selectedIds.clear();
        for (Long id : getSelectStateMap().keySet()) {
            if (isSelect) {
                selectedIds.add(id);
            }
            listener.onDownloadItemSelectionChanged(id, isSelect);
        }
        notifyDataSetChanged();
    }

    /** Every row's id and whether it is selected. */
    public HashMap<Long, Boolean> getSelectStateMap() {
        HashMap<Long, Boolean> map = new HashMap<Long, Boolean>();
        Cursor cursor = getCursor();
        // An empty or missing cursor gives an empty map; the walk leaves the cursor past its last
        // row.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                map.put(id, selectedIds.contains(id));
            } while (cursor.moveToNext());
        }
        return map;
    }

    /** Removes the selected downloads' records; their files stay. */
    public void deleteSelectedFromList() {
        for (Long id : selectedIds) {
            downloadManager.removeDownloadById(id);
        }
        // The listener is not told about these removals.
        selectedIds.clear();
    }
}
