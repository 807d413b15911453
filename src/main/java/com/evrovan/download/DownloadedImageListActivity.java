/*
 * Shows downloaded pictures from DownloadManager in a grid, and lets the user open them or delete
 * them one at a time or in bulk. The activity builds an inner adapter that decodes thumbnails on
 * demand into the static mBitmapDataCacheList, where index i always belongs to adapter position i.
 * getView, item selection and releaseAll trim that cache. A long press picks one of three actions
 * for a single picture. Delete mode shows checkboxes, a select-all box and a confirm dialog, and
 * the adapter calls back through DownloadItemSelectionListener whenever a box changes. Deletions
 * broadcast a refresh action, and onResume leaves delete mode and reloads the list.
 */
package com.evrovan.download;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.base.BaseActivity;
import com.evrovan.base.view.dlg.CustomAlertDialog;
import com.evrovan.base.view.dlg.DialogCallback;
import com.evrovan.base.view.dlg.LongClickDialog;
import com.evrovan.base.view.dlg.LongClickItem;
import com.evrovan.log.Logger;
import com.evrovan.log.ViewUtils;
import com.evrovan.ttnews.R;
import com.taltevel.common.util.DensityUtil;
import com.taltevel.common.util.FileUtils2;
import com.taltevel.common.util.ListUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class DownloadedImageListActivity extends BaseActivity implements DownloadItemSelectionListener {

    /**
     * Assigned in onCreate, so it holds the most recently created instance of this screen.
     */
    public static DownloadedImageListActivity instance = null;
    private GridView mImageGridView;
    private DownloadedImageListAdapter mDownloadedImageListAdapter;
    private DownloadManager mDownloadManager;
    /**
     * Grid position of the last long-pressed item, set before the dialog opens and read by the
     * dialog's item handler.
     */
    private int curIndex;
    private LongClickDialog mLongClickdialog;
    /**
     * Ids of the three long-press dialog entries, matched in the switch of the dialog's listener.
     */
    private static final int ID_OPEN = 0;
    private static final int ID_DELETE = 1;
    private static final int ID_SHIEFT_DELETE = 2;
    private View downloadDeleteLl;
    private CheckBox deleteSelectAll;
    private Button deleteModeBtn;
    private Button deleteBtn;
    /**
     * Kept in a field so refreshBottomBar can detach it and reattach it around programmatic
     * setChecked calls.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    // 当前选中的位置
    private int mCurrentSelectPosition;

    /**
     * Static, so it outlives a single activity instance. Slot i holds the thumbnail for adapter
     * position i, or null when it is not decoded or has been released. getBitmap grows and fills
     * it, the release methods null out or drop entries, and any change that shifts positions
     * clears it.
     */
    static ArrayList<Bitmap> mBitmapDataCacheList = new ArrayList<Bitmap>();

    /**
     * Callers that are BaseActivity get the default transition animation; any other Activity gets
     * a plain startActivity.
     */
    public static void startAct(Activity activity) {
        Intent intent = new Intent(activity, DownloadedImageListActivity.class);
        if (activity instanceof BaseActivity) {
            ((BaseActivity)activity).startActivityWithDefaultAnim(intent);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded_image_list);
        instance = this;
        // The manager must exist before initViews, because the adapter is built with it;
        // loadImageData comes after initViews because it needs the adapter and the delete-mode
        // button.
        mDownloadManager = DownloadManager.getInstance(getApplicationContext());
        initViews();
        loadImageData();
        setGestureCloseOn();
    }

    private void initViews() {
        ((TextView)findViewById(R.id.title_tv)).setText(R.string.download_done_pic);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithDefaultAnim();
            }
        });

        // The delete-bar listeners only reach mImageGridView and the adapter when they fire, and
        // by then both have been assigned below.
        initDeleteViews();
        mImageGridView = (GridView) findViewById(R.id.gridList);
        mDownloadedImageListAdapter = new DownloadedImageListAdapter(this, this, mDownloadManager);
        mImageGridView.setAdapter(mDownloadedImageListAdapter);
        // Returning true consumes the long press. The dialog is created a few lines later, which
        // works because this listener only touches it when a press happens.
        mImageGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                curIndex = position;
                mLongClickdialog.show();
                return true;
            }
        });
        initItemLongClickDialog();
        // Records the selected position that releaseAll centres on, and trims thumbnails far from
        // the visible range.
        mImageGridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mCurrentSelectPosition = position;
                releaseBitmap();
            }
        });
    }

    private void initItemLongClickDialog() {
        ArrayList<LongClickItem> mLongClickItems = new ArrayList<LongClickItem>();
        mLongClickItems.add(new LongClickItem(ID_OPEN, getString(R.string.open)));
        mLongClickItems.add(new LongClickItem(ID_DELETE, getString(R.string.delete)));
        mLongClickItems.add(new LongClickItem(ID_SHIEFT_DELETE, getString(R.string.delete_complete)));
        mLongClickdialog = new LongClickDialog(this, mLongClickItems);
        mLongClickdialog.setLongClickItemListener(new LongClickDialog.OnLongClickItemListener() {
            @Override
            public void onLongClickItem(int id, Object itemObj) {
                // Read before any deletion, so the item's id, path and name stay available after
                // deleteDownloadItem drops it from the list.
                DownloadItem item = mDownloadedImageListAdapter.getItem(curIndex);
                switch (id) {
                    case ID_OPEN:
                        openImage(curIndex);
                        break;
                    // Removes the entry from the grid and from the manager but leaves the picture
                    // file on disk.
                    case ID_DELETE:
                        mDownloadedImageListAdapter.deleteDownloadItem(curIndex);
                        refreshBottomBar();
                        mDownloadManager.removeDownloadById(item.getId());
                        // Lets any registered receiver reload its download list.
                        sendBroadcast(new Intent("com.evrovan.ttnews.action.REFRESH_DOWNLOAD_LIST"));
                        String removeHint = getString(R.string.activity_download_image_browser_remove_from_file_list);
                        Toast.makeText(DownloadedImageListActivity.this, getString(R.string.file) + item.getFileName()
                                + removeHint, Toast.LENGTH_SHORT).show();
                        break;
                    // Does everything ID_DELETE does, and also deletes the file and its
                    // media-store row.
                    case ID_SHIEFT_DELETE:
                        mDownloadedImageListAdapter.deleteDownloadItem(curIndex);
                        refreshBottomBar();
                        mDownloadManager.removeDownloadById(item.getId());
                        deleteLocalImageFile(item.getFilePath());
                        sendBroadcast(new Intent("com.evrovan.ttnews.action.REFRESH_DOWNLOAD_LIST"));
                        removeHint = getString(R.string.activity_download_image_browser_delete_clean);
                        Toast.makeText(DownloadedImageListActivity.this, getString(R.string.file) + item.getFileName()
                                + removeHint, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
                // Reached for every id, including unknown ones, so the dialog always closes after
                // a pick.
                mLongClickdialog.dismiss();
            }
        });
    }

    /**
     * Finds the media-store image row whose DATA column equals path, deletes that row through its
     * content URI, and then deletes the file through FileUtils2. Any exception is swallowed, so if
     * the query or the row delete throws, the file deletion after it does not run.
     */
    private void deleteLocalImageFile(String path) {
        try {
            Cursor cursor = null;
            ContentResolver contentResolver = getContentResolver();
            cursor = MediaStore.Images.Media.query(contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=?",
                    new String[] {path}, null);
            // Only the first matching row is removed; an empty cursor skips straight to the file
            // deletion.
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                contentResolver.delete(deleteUri, null, null);
            }
            cursor.close();
            FileUtils2.deleteFile(path);
        } catch (Exception e) {
        }
    }

    /**
     * An empty result replaces the adapter's current list too, so the grid empties once its last
     * picture is removed elsewhere.
     */
    private void loadImageData() {
        // An empty result replaces the adapter's list too (see the method comment). Only a null
        // result from the manager leaves the grid as it was.
        List<DownloadItem> itemLists = mDownloadManager.getAllDownloadedPicData();
        if (mDownloadedImageListAdapter != null) {
            mDownloadedImageListAdapter.setDownloadedDataLists(itemLists);
            mDownloadedImageListAdapter.notifyDataSetChanged();
        }
        // Greys out or enables the clear button according to the new item count.
        refreshDeleteModeBtn();
    }

    /**
     * Last mode pushed to the adapter. setDeleteMode compares against it so the adapter is only
     * told, and redrawn, when the mode actually flips.
     */
    private boolean isDeleteMode;

    private void initDeleteViews() {
        downloadDeleteLl = findViewById(R.id.download_delete_ll);
        findViewById(R.id.download_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDeleteMode(false);
            }
        });
        deleteSelectAll = (CheckBox)findViewById(R.id.download_selecte_all);

        // Checking or unchecking the box selects or clears every item and makes sure delete mode
        // is on. The setChecked calls below set the state the box already has.
        checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mDownloadedImageListAdapter.selectAll(isChecked);
                // setDeleteMode ends in refreshBottomBar, which re-syncs this box and the delete
                // button with the item flags just changed.
                setDeleteMode(true);
                if (isChecked) {
                    buttonView.setChecked(true);
                } else {
                    buttonView.setChecked(false);
                }
            }

        };
        deleteSelectAll.setOnCheckedChangeListener(checkedChangeListener);

        deleteBtn = (Button)findViewById(R.id.download_delete_btn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bulk delete only runs from onConfirm; cancelling or touching outside does
                // nothing.
                final CustomAlertDialog dialog = new CustomAlertDialog(DownloadedImageListActivity.this);
                dialog.setMessage(R.string.clear_pic_msg);
                dialog.setTitle(R.string.clear_pic_title);
                dialog.setCanceledOnTouchOutside(true);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setDialogCallback(new DialogCallback() {
                    @Override
                    public void onConfirm() {
                        // Drops the selected items from the manager and the grid without deleting
                        // their files. Leaving delete mode afterwards hides the bar and refreshes
                        // the buttons.
                        mDownloadedImageListAdapter.deleteSelected();
                        setDeleteMode(false);
                        sendBroadcast(new Intent("com.evrovan.ttnews.action.REFRESH_DOWNLOAD_LIST"));
                        Toast.makeText(getApplicationContext(), getString(R.string.delete_succeed), Toast.LENGTH_SHORT)
                                .show();
                    }
                });
                dialog.show();
            }
        });

        deleteModeBtn = (Button)findViewById(R.id.download_clear);
        deleteModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete mode always starts with nothing selected, so refreshBottomBar leaves the
                // delete button disabled until a box is ticked.
                mDownloadedImageListAdapter.selectAll(false);
                setDeleteMode(true);
            }
        });
    }

    /**
     * Visibility and clickability are applied on every call, even when the mode is unchanged, and
     * the bottom bar is refreshed every time. INVISIBLE keeps the space of the hidden view in the
     * layout.
     */
    private void setDeleteMode(boolean isDeleteMode) {
        if (isDeleteMode) {
            deleteModeBtn.setVisibility(View.INVISIBLE);
            downloadDeleteLl.setVisibility(View.VISIBLE);
            mImageGridView.setClickable(false);
            mImageGridView.setLongClickable(false);
        } else {
            deleteModeBtn.setVisibility(View.VISIBLE);
            downloadDeleteLl.setVisibility(View.INVISIBLE);
            mImageGridView.setClickable(true);
            mImageGridView.setLongClickable(true);
        }
        // The adapter gets the new mode and redraws only when the mode changes, so repeated
        // setDeleteMode(true) calls from checkbox toggles cost no full redraw.
        if (this.isDeleteMode != isDeleteMode) {
            this.isDeleteMode = isDeleteMode;
            mDownloadedImageListAdapter.setDeleteMode(isDeleteMode);
            mDownloadedImageListAdapter.notifyDataSetChanged();
        }
        refreshBottomBar();
    }

    /**
     * Makes two passes over the items. The all-selected pass is vacuously true for an empty list,
     * hence the size guard. Example: with 3 items and 1 selected, the select-all box is unchecked
     * and the delete button is enabled; with 0 items, the box is unchecked and the button is
     * disabled.
     */
    private void refreshBottomBar() {
        List<DownloadItem> data = mDownloadedImageListAdapter.getDownloadedPicLists();
        boolean isAllSelected = true;
        for (DownloadItem item : data) {
            if (!item.isSelected()) {
                isAllSelected = false;
                break;
            }
        }
        if (isAllSelected && data.size() > 0) {
            // The listener is detached so this programmatic change does not call selectAll and
            // re-enter setDeleteMode.
            deleteSelectAll.setOnCheckedChangeListener(null);
            deleteSelectAll.setChecked(true);
            deleteSelectAll.setOnCheckedChangeListener(checkedChangeListener);
        } else {
            deleteSelectAll.setOnCheckedChangeListener(null);
            deleteSelectAll.setChecked(false);
            deleteSelectAll.setOnCheckedChangeListener(checkedChangeListener);
        }

        boolean isNoneSelected = true;
        for (DownloadItem item : data) {
            if (item.isSelected()) {
                isNoneSelected = false;
                break;
            }
        }
        // With nothing selected, the delete button stops taking clicks and shows the unclickable
        // colour.
        if (isNoneSelected) {
            deleteBtn.setClickable(false);
            deleteBtn.setTextColor(getResources().getColor(R.color.bottom_btn_unclick));
        } else {
            deleteBtn.setClickable(true);
            deleteBtn.setTextColor(getResources().getColor(R.color.generic_text_normal));
        }
        refreshDeleteModeBtn();
    }

    /**
     * The id and new state are ignored: any checkbox toggle keeps delete mode on and refreshes the
     * bottom bar.
     */
    @Override
    public void onDownloadItemSelectionChanged(long id, boolean isSelect) {
        setDeleteMode(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The clear button is usable only while the grid has at least one item.
     */
    private void refreshDeleteModeBtn() {
        if (mDownloadedImageListAdapter.getCount() != 0) {
            deleteModeBtn.setClickable(true);
            deleteModeBtn.setTextColor(getResources().getColor(R.color.generic_text_normal));
        } else {
            deleteModeBtn.setClickable(false);
            deleteModeBtn.setTextColor(getResources().getColor(R.color.bottom_btn_unclick));
        }
    }

    /**
     * Holds the item list and the delete-mode flag, binds grid cells, and shares the static
     * thumbnail cache with the activity's release methods.
     */
    public class DownloadedImageListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<DownloadItem> mDownloadedPicLists = new ArrayList<DownloadItem>();
        private Context mContext;
        private boolean mIsDeleteMode;
        private DownloadItemSelectionListener mDownloadItemSelectListener;
        private DownloadManager mDownloadManager;

        /**
         * The listener receives checkbox changes; the manager is used by deleteSelected to remove
         * entries.
         */
        public DownloadedImageListAdapter(Context context, DownloadItemSelectionListener listener,
                DownloadManager downloadManager) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mDownloadItemSelectListener = listener;
            mDownloadManager = downloadManager;
        }

        /**
         * A null list is ignored and the current list stays; an empty one replaces it. A load
         * while the current list is empty adopts the list as given. Later loads copy the selected
         * flag by id onto the new items and clear the thumbnail cache, since positions may have
         * shifted.
         */
        public void setDownloadedDataLists(List<DownloadItem> dataLists) {
            Logger.logDebug("DownloadedImageListAdapter -> setDownloadedDataLists.");
            // Null is ignored, as the method comment says.
            if (dataLists == null) {
                return;
            } else if (mDownloadedPicLists.size() == 0) {
                // The caller's list object itself is adopted, so later removals in
                // deleteDownloadItem act on that same object.
                mDownloadedPicLists = dataLists;
            } else {
                // Compares every old item with every new one by id and copies only a true selected
                // flag. A new item that arrives already selected stays selected.
                for (DownloadItem lastItem : mDownloadedPicLists) {
                    for (DownloadItem newItem : dataLists) {
                        if (lastItem.getId() == newItem.getId()) {
                            if (lastItem.isSelected()) {
                                newItem.setSelected(true);
                            }
                        }
                    }
                }
                // 数据更换，删除原来的缓存
                mBitmapDataCacheList.clear();
                // The old list object is emptied before the field switches to the new one.
                mDownloadedPicLists.clear();
                mDownloadedPicLists = dataLists;
            }
        }

        public void setDeleteMode(boolean isDeleteMode) {
            mIsDeleteMode = isDeleteMode;
        }

        /**
         * Sets the same flag on every item, then redraws so the checkboxes reflect it.
         */
        public void selectAll(boolean isSelect) {
            if (isSelect) {
                for (DownloadItem item : mDownloadedPicLists) {
                    item.setSelected(true);
                }
            } else {
                for (DownloadItem item : mDownloadedPicLists) {
                    item.setSelected(false);
                }
            }
            notifyDataSetChanged();
        }

        public List<DownloadItem> getDownloadedPicLists() {
            return mDownloadedPicLists;
        }

        /**
         * Rebuilds the list from the unselected items and removes each selected one from the
         * manager. The cache is cleared because surviving items move to new positions.
         */
        public void deleteSelected() {
            List<DownloadItem> newLists = new ArrayList<DownloadItem>();
            for (DownloadItem item : mDownloadedPicLists) {
                if (item.isSelected()) {
                    mDownloadManager.removeDownloadById(item.getId());
                } else {
                    newLists.add(item);
                }
            }
            mDownloadedPicLists = newLists;
            // 删除后，删除原有的缓存
            mBitmapDataCacheList.clear();
            notifyDataSetChanged();
        }

        /**
         * Removes by position, and out-of-range positions are ignored. The cache entry at the same
         * index goes too, so later thumbnails shift with their items. Example: removing position 2
         * of five cached items moves item 3 and its thumbnail to slot 2.
         */
        public void deleteDownloadItem(int deleteId) {
            if (ListUtil.isNotEmpty(mDownloadedPicLists) && deleteId >= 0 && deleteId < mDownloadedPicLists.size()) {
                mDownloadedPicLists.remove(deleteId);
            }
            if (mBitmapDataCacheList != null && deleteId >= 0 && deleteId < mBitmapDataCacheList.size()) {
                mBitmapDataCacheList.remove(deleteId);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDownloadedPicLists.size();
        }

        @Override
        public DownloadItem getItem(int position) {
            return mDownloadedPicLists.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id; the download id is not used here.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each bind first trims cached thumbnails far outside the visible range.
            releaseBitmap();
            View view = convertView;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.activity_downloaded_image_list_item, parent, false);
            }
            final DownloadItem item = mDownloadedPicLists.get(position);
            final CheckBox box = (CheckBox)view.findViewById(R.id.download_cb);
            final ImageView imageView = (ImageView)view.findViewById(R.id.imageview);
            if (mIsDeleteMode) {
                view.setClickable(false);
                view.setLongClickable(false);
                imageView.setLongClickable(false);
                box.setVisibility(View.VISIBLE);
                // The recycled view's old listener, which is bound to another item, is removed
                // before setChecked, so restoring the state does not flip that other item.
                box.setOnCheckedChangeListener(null);
                box.setChecked(item.isSelected());
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        item.setSelected(isChecked);
                        mDownloadItemSelectListener.onDownloadItemSelectionChanged(item.getId(), isChecked);
                    }
                });
            } else {
                box.setVisibility(View.GONE);
                view.setClickable(true);
                view.setLongClickable(true);
                imageView.setLongClickable(true);
            }
            // When getBitmap returns null, a recycled view keeps showing its previous image.
            Bitmap bp = getBitmap(position);
            if (bp != null) {
                imageView.setImageBitmap(bp);
            }

            ViewUtils.setPressedOnTouch(imageView, new View[]{view.findViewById(R.id.click)});
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In delete mode a tap on the picture toggles the checkbox, and performClick
                    // fires the listener set above.
                    if (mIsDeleteMode) {
                        box.performClick();
                    } else {
                        openImage(position);
                    }
                }
            });
            return view;
        }

        /**
         * Returns the cached thumbnail when the slot holds one. Otherwise it decodes the file with
         * a sample size chosen from the file's length, crops the result to a fixed-size thumbnail
         * and caches it. Any failure falls back to a bundled drawable.
         */
        private Bitmap getBitmap(int position) {
            Bitmap bp = null;
            try {
                if (mBitmapDataCacheList.size() > position) {
                    bp = mBitmapDataCacheList.get(position);
                }
                if (bp == null) {
                    File file = new File(mDownloadedPicLists.get(position).getFilePath());
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 stores 2 bytes per pixel, half of what ARGB_8888 needs.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inPurgeable = true;
                    // Thresholds are in bytes. Example: a 2 MB file is decoded at a tenth of its
                    // width and height, a 500 KB file at a fifth, and a 50 KB file at half.
                    if (file.length() > 1024 * 1024) { // 大于1M用10分之一
                        options.inSampleSize = 10;
                    } else if (file.length() > 1024 * 100) { // 大于100K用5分之一
                        options.inSampleSize = 5;
                    } else {
                        options.inSampleSize = 2; // 用2分之一
                    }
                    options.inInputShareable = true;
                    BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                    Bitmap decoded;
                    try {
                        decoded = BitmapFactory.decodeStream(in, null, options);
                    } finally {
                        // The stream is closed in finally, even when decoding throws.
                        in.close();
                    }
                    // The width is cut to a third of the screen less 24 pixels, with the cast
                    // applied before the integer division. Example: a 1080-pixel screen gives
                    // (1080 - 24) / 3 = 352 wide by 100 high.
                    bp = ThumbnailUtils.extractThumbnail(
                            decoded, (int)(DensityUtil.getScreenWidth() - 24f) / 3, 100);
                    // Stored at its own position, the entries before it filled with null.
                    while (mBitmapDataCacheList.size() <= position) {
                        mBitmapDataCacheList.add(null);
                    }
                    mBitmapDataCacheList.set(position, bp);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The fallback thumbnail is not cached, so the next bind of this position tries
                // the file again.
                bp = ThumbnailUtils.extractThumbnail(
                        BitmapFactory.decodeResource(mContext.getResources(), R.drawable.images), 100, 120);
            }
            return bp;
        }
    }

    /**
     * 释放掉可见范围之外的图片
     */
    private void releaseBitmap() {
        // Keeps thumbnails from 10 before the first visible position to 12 past the last one and
        // releases the rest. Example: with positions 20 to 31 visible, slots 10 to 42 stay, slots
        // 0 to 9 are released, and so is every slot from 43 up.
        int failPosition = mImageGridView.getFirstVisiblePosition();
        failPosition -= 10;
        int endPosition = mImageGridView.getLastVisiblePosition();
        endPosition += 12;

        int i = 0;
        // When fewer than 10 positions lie above the screen, failPosition is zero or negative and
        // nothing is released at the top.
        while (i < failPosition && i < mBitmapDataCacheList.size()) {
            Bitmap bp = mBitmapDataCacheList.get(i);
            if (bp != null) {
                // Emptied, not removed, so that entry i stays with item i.
                mBitmapDataCacheList.set(i, null);
                // The slot is nulled before recycling, so getBitmap decodes the picture afresh
                // instead of drawing a recycled bitmap.
                bp.recycle();
                System.gc();
            }
            i++;
        }

        while (endPosition < mBitmapDataCacheList.size()) {
            Bitmap bp = mBitmapDataCacheList.get(endPosition);
            if (bp != null) {
                mBitmapDataCacheList.set(endPosition, null);
                bp.recycle();
                System.gc();
            }
            endPosition++;
        }
        freeBitmapFromIndex(endPosition);
    }

    /**
     * Recycles each non-null entry after beginIndex and removes it from the list rather than
     * nulling it.
     */
    private void freeBitmapFromIndex(int beginIndex) {
        int i = beginIndex + 1;
        while (i < mBitmapDataCacheList.size()) {
            Bitmap bp = mBitmapDataCacheList.get(i);
            if (bp != null) {
                mBitmapDataCacheList.remove(i);
                bp.recycle();
                System.gc();
            }
            i++;
        }
    }

    /**
     * Recycles the not-yet-recycled thumbnails from 10 before to 16 after mCurrentSelectPosition,
     * then empties the whole cache. Example: with position 5, indexes -5 to 21 are visited and the
     * negative ones are skipped.
     */
    public void releaseAll() {
        int failPosition = mCurrentSelectPosition - 10;
        int endPosition = mCurrentSelectPosition + 17;
        for (int i = failPosition; i < endPosition; i++) {
            if (mBitmapDataCacheList != null && i >= 0 && i < mBitmapDataCacheList.size()) {
                Bitmap bp = mBitmapDataCacheList.get(i);
                if (bp != null && !bp.isRecycled()) {
                    bp.recycle();
                }
            }
        }

        if (mBitmapDataCacheList != null) {
            mBitmapDataCacheList.clear();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Delete mode is always left on return, then the list is reloaded so changes made
        // elsewhere appear.
        setDeleteMode(false);
        loadImageData();
    }

    @Override
    protected boolean onBackKeyDown() {
        // Closes with the default animation; returning true reports the key as handled.
        finishWithDefaultAnim();
        return true;
    }

    public List<DownloadItem> getDownloadedPicLists() {
        // Returns the adapter's live list, not a copy.
        return mDownloadedImageListAdapter.getDownloadedPicLists();
    }

    /**
     * Checks the file still exists and otherwise shows a hint. Only the grid position travels in
     * the intent, under key.position.
     */
    public void openImage(int position) {
        File file = new File(mDownloadedImageListAdapter.getDownloadedPicLists().get(position).getFilePath());
        if (!file.exists()) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.activity_download_image_browser_open_failed_hint), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, DownloadedImageBrowserActivity.class);
            intent.putExtra("key.position", position);
            startActivityWithDefaultAnim(intent);
        }
    }
}
