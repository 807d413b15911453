/*
 * Shows the in-progress downloads from DownloadManager in a cursor-backed list. It also shows a
 * summary row counting downloaded pictures, which opens DownloadedImageListActivity. refreshViews
 * recounts both sources and toggles the empty view and the delete-mode button; it runs on resume,
 * on the ACTION_REFRESH_DOWNLOAD_LIST broadcast and after successful deletions. Delete mode,
 * entered from the clear button, swaps in a bottom bar whose select-all checkbox and delete button
 * mirror the adapter's selection map, kept in sync through the adapter's selection callback. A
 * long press offers to open the file, remove its record, or remove both the record and the file.
 */
package com.evrovan.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.base.BaseActivity;
import com.evrovan.base.view.dlg.CustomAlertDialog;
import com.evrovan.base.view.dlg.DialogCallback;
import com.evrovan.base.view.dlg.LongClickDialog;
import com.evrovan.base.view.dlg.LongClickItem;
import com.evrovan.log.FileOpener;
import com.evrovan.log.Logger;
import com.evrovan.ttnews.R;
import com.taltevel.common.util.FileUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DownloadListActivity extends BaseActivity implements DownloadItemSelectionListener {

	public static final String KEY_SHOW_TAG = "key.show.tag";
	public static final String TAG_DOWNLOADED_LIST = "downloadedlist";
	public static final String TAG_DOWNLOADING_LIST = "downloadinglist";
	public static final String ACTION_REFRESH_DOWNLOAD_LIST = "com.evrovan.ttnews.action.REFRESH_DOWNLOAD_LIST";
	public static final String FROM_BEGIN_DOWNLOAD = "from_begin_download";
    public static final String DOWNLOAD_URL = "download_url";
    

	private View mEmptyView;
	private DownloadListAdapter mDownloadListAdapter;
	private ListView mDownloadListView;
	private RelativeLayout mImageCategoryLayout;
	private TextView mDownloadedImageCountsTv;
	private boolean isDeleteMode;
	private Cursor mDownloadCursor;
	private Cursor mDownloadedImagesCursor = null;
	private View downloadDeleteLl;
	private Button deleteModeBtn;
	private Button deleteBtn;
	private CheckBox deleteSelectAll;
	private DownloadManager mDownloadManager;
	/**
	 * Ids of the long-press dialog entries, matched in the listener's switch.
	 */
	private static final int ID_OPEN = 0;
	private static final int ID_DELETE = 1;
	private static final int ID_SHIEFT_DELETE = 2;
	private LongClickDialog mLongClickdialog;
	/**
	 * Row id of the last long-pressed item, narrowed to int and used to look up the item when a
	 * dialog entry is chosen.
	 */
	private int currListId;
	private CompoundButton.OnCheckedChangeListener checkedChangeListener;

	/**
	 * Only read when saving instance state and only written when restoring it; the per-row
	 * selection shown in the list lives in the adapter's map.
	 */
	private Set<Long> mSelectedItemIds = new HashSet<Long>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_download_list);

		View backBtn = findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishWithDefaultAnim();
			}
		});
		// initViews runs first because the adapter below is attached to the list view it finds.
		initViews();

		try {
			mDownloadManager = DownloadManager.getInstance(getApplicationContext());

			// The adapter keeps this cursor for the activity's life; it is closed in onDestroy.
			mDownloadCursor = mDownloadManager.queryAllDownloading();
			mDownloadListAdapter = new DownloadListAdapter(this, mDownloadCursor, this,
					mDownloadManager);
			mDownloadListView.setAdapter(mDownloadListAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_REFRESH_DOWNLOAD_LIST);
		// Registered here and unregistered in onDestroy; the broadcast triggers refreshViews.
		registerReceiver(mUpdateDataReceiver, filter);

	}

	@Override
	protected boolean onBackKeyDown() {
		finishWithDefaultAnim();
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLongArray("selection", getSelectionAsArray());
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		mSelectedItemIds.clear();
		// Reads the array that onSaveInstanceState wrote under the same key.
		for (long id : inState.getLongArray("selection")) {
			mSelectedItemIds.add(id);
		}
		refreshViews();
	}

	private BroadcastReceiver mUpdateDataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)) {
				if (action.equals(ACTION_REFRESH_DOWNLOAD_LIST)) {
					refreshViews();
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		Logger.logDebug("DownloadedListActivity -> onResume().");
		// Redraws the rows from the adapter's cursor before recounting both sources.
		if (mDownloadListAdapter != null) {
			mDownloadListAdapter.notifyDataSetChanged();
		}
		refreshViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mUpdateDataReceiver != null) {
			unregisterReceiver(mUpdateDataReceiver);
		}

		// Close failures are ignored so teardown continues.
		try {
			if (mDownloadedImagesCursor != null) {
				mDownloadedImagesCursor.close();
				mDownloadedImagesCursor = null;
			}
			if (mDownloadCursor != null) {
				mDownloadCursor.close();
				mDownloadCursor = null;
			}
		} catch (Exception e) {

		}
	}

	private void refreshViews() {
		// This cursor is used only for its count and is closed at once; the adapter's own cursor
		// is left untouched.
		Cursor downloadCursor = mDownloadManager.queryAllDownloading();
		int count = downloadCursor == null ? 0 : downloadCursor.getCount();
		if (downloadCursor != null) {
			downloadCursor.close();
		}
		Logger.logDebug("walrus count " + count);
		if (count > 0) {
			mEmptyView.setVisibility(View.GONE);
			deleteModeBtn.setEnabled(true);
			deleteModeBtn.setClickable(true);
			deleteModeBtn.setTextColor(getResources().getColor(R.color.generic_text_normal));
		} else {
			mEmptyView.setVisibility(View.VISIBLE);
			// With nothing downloading, delete mode ends, select-all is unchecked, and the clear
			// button is disabled and greyed.
			setDeleteMode(false);
			deleteSelectAll.setChecked(false);
			deleteModeBtn.setEnabled(false);
			deleteModeBtn.setClickable(false);
			deleteModeBtn.setTextColor(getResources().getColor(R.color.bottom_btn_unclick));
		}
		// The previous pictures cursor is closed before it is replaced; the new one stays open in
		// the field until the next refresh or onDestroy.
		if (mDownloadedImagesCursor != null) {
			mDownloadedImagesCursor.close();
		}
		mDownloadedImagesCursor = mDownloadManager.queryDownloadedPics();
		int picturesCount = mDownloadManager.countExistingFiles(mDownloadedImagesCursor);
		Logger.logDebug("walrus picturesCount " + picturesCount);
		if (picturesCount > 0) {
			mImageCategoryLayout.setVisibility(View.VISIBLE);
			String str1 = getString(R.string.activity_download_done_gong);
			String str2 = getString(R.string.activity_download_done_zhang);
			mDownloadedImageCountsTv.setText(str1 + picturesCount + str2);
		} else {
			mImageCategoryLayout.setVisibility(View.GONE);
		}
		// Overrides the visibility set above: the empty view shows only when both counts are zero,
		// so 0 downloading with 3 pictures hides it.
		mEmptyView.setVisibility((picturesCount == 0) && (count == 0) ? View.VISIBLE
				: View.GONE);
	}

	private void initViews() {
		mEmptyView = findViewById(R.id.empty);
		mDownloadedImageCountsTv = (TextView) findViewById(R.id.downloaded_image_size);

		// 初始化删除相关按钮
		initDeleteViews();

		mImageCategoryLayout = (RelativeLayout) findViewById(R.id.image_layout);
		mImageCategoryLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(DownloadListActivity.this,
						DownloadedImageListActivity.class);

				startActivityWithDefaultAnim(intent);
			}
		});

		mDownloadListView = (ListView) findViewById(R.id.download_done_list);

		mDownloadListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows with a negative id get no dialog, and returning false leaves the long click
				// unconsumed.
				if (id <= -1) {
					return false;
				}
				currListId = (int) id;
				mLongClickdialog.show();
				return true;
			}

		});
		initItemLongClickDialog();
	}

	private long[] getSelectionAsArray() {
		// The array is sized to the set, so the iterator yields exactly one element per slot.
		final long[] array = new long[this.mSelectedItemIds.size()];
		final Iterator<Long> iterator = this.mSelectedItemIds.iterator();
		for (int i = 0; i < array.length; i++) {
			array[i] = iterator.next();
		}
		return array;
	}

	@SuppressWarnings("deprecation")
	private void initDeleteViews() {
		downloadDeleteLl = findViewById(R.id.download_delete_ll);
		View cancelBtn = findViewById(R.id.download_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setDeleteMode(false);
			}
		});
		deleteSelectAll = (CheckBox) findViewById(R.id.download_selecte_all);

		checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Forwards the checkbox state to every row; refreshBottomBar detaches this
				// listener while it sets the box itself.
				mDownloadListAdapter.selectAll(isChecked);
			}
		};
		deleteSelectAll.setOnCheckedChangeListener(checkedChangeListener);

		deleteBtn = (Button) findViewById(R.id.download_delete_btn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CustomAlertDialog dialog = new CustomAlertDialog(DownloadListActivity.this);
				dialog.setMessage(R.string.clear_file_msg);
				dialog.setTitle(R.string.clear_file_title);
				dialog.setCanceledOnTouchOutside(true);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// Only confirming deletes anything: the adapter removes the selected rows, delete
				// mode ends, and the counts are recomputed.
				dialog.setDialogCallback(new DialogCallback() {
					@Override
					public void onConfirm() {
						mDownloadListAdapter.deleteSelectedFromList();
						setDeleteMode(false);
						Toast.makeText(getApplicationContext(), getString(R.string.delete_succeed),
								Toast.LENGTH_SHORT).show();
						refreshViews();
					}
				});
				dialog.show();
			}
		});
		deleteModeBtn = (Button) findViewById(R.id.download_clear);
		deleteModeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setDeleteMode(true);
				// Delete mode starts with no row selected.
				mDownloadListAdapter.selectAll(false);// 全选框应该是不选中
			}
		});
	}

	private void setDeleteMode(boolean isDeleteMode) {
		if (isDeleteMode) {
			deleteModeBtn.setVisibility(View.INVISIBLE);
			downloadDeleteLl.setVisibility(View.VISIBLE);
			// Syncs the select-all box and the delete button with the adapter's current selection
			// on entry.
			refreshBottomBar();
		} else {
			deleteModeBtn.setVisibility(View.VISIBLE);
			downloadDeleteLl.setVisibility(View.INVISIBLE);
		}
		// Visibility is set on every call, but the adapter is told and redrawn only when the mode
		// actually changes.
		if (this.isDeleteMode != isDeleteMode) {
			this.isDeleteMode = isDeleteMode;
			mDownloadListAdapter.setDeleteMode(this.isDeleteMode);
			mDownloadListAdapter.notifyDataSetChanged();
		}
	}

	private void refreshBottomBar() {
		HashMap<Long, Boolean> map = mDownloadListAdapter.getSelectStateMap();
		// Select-all starts true only for a non-empty map; a null or empty map leaves it false and
		// nothing-selected true, which disables the delete button.
		boolean isSelecteAll = map != null && map.size() > 0;
		boolean isNothingSelecte = true;
		if (map != null && map.size() > 0) {
			Iterator<Long> iterator = map.keySet().iterator();
			// The scan stops once both flags are false: for {1: true, 2: false} the first entry
			// clears isNothingSelecte, the second clears isSelecteAll, and the loop ends.
			while (iterator.hasNext() && (isSelecteAll || isNothingSelecte)) {
				boolean isSelected = map.get(iterator.next());
				if (!isSelected) {
					isSelecteAll = false;
				} else {
					isNothingSelecte = false;
				}
			}
		}
		if (isSelecteAll) {
			// The listener is removed while the box is set in code, so setChecked does not call
			// selectAll and overwrite the per-row choices.
			deleteSelectAll.setOnCheckedChangeListener(null);
			deleteSelectAll.setChecked(true);
			deleteSelectAll.setOnCheckedChangeListener(checkedChangeListener);
		} else {
			deleteSelectAll.setOnCheckedChangeListener(null);
			deleteSelectAll.setChecked(false);
			deleteSelectAll.setOnCheckedChangeListener(checkedChangeListener);
		}
		if (isNothingSelecte) {
			deleteBtn.setClickable(false);
			deleteBtn.setTextColor(getResources().getColor(R.color.bottom_btn_unclick));
		} else {
			deleteBtn.setClickable(true);
			deleteBtn.setTextColor(getResources().getColor(R.color.generic_text_normal));
		}
	}

	private void initItemLongClickDialog() {
		ArrayList<LongClickItem> items = new ArrayList<LongClickItem>();
		items.add(new LongClickItem(ID_OPEN, getString(R.string.open)));
		items.add(new LongClickItem(ID_DELETE, getString(R.string.delete)));
		items.add(new LongClickItem(ID_SHIEFT_DELETE, getString(R.string.delete_complete)));
		mLongClickdialog = new LongClickDialog(this, items);
		mLongClickdialog.setLongClickItemListener(new LongClickDialog.OnLongClickItemListener() {

			@Override
			public void onLongClickItem(int id, Object object) {
				// The item is fetched by the stored row id when an entry is picked; if it no
				// longer exists, the dialog stays open and nothing happens.
				final DownloadItem downloadItem = mDownloadManager.getDownloadById(currListId);
				if (downloadItem == null)
					return;

				switch (id) {
				case ID_OPEN:
					openFile(downloadItem);
					mLongClickdialog.dismiss();
					break;
				case ID_DELETE:
					try {
						// Removes only the download record; the file on disk is kept.
						mDownloadManager.removeDownloadById(downloadItem.getId());
						mDownloadListAdapter.notifyDataSetChanged();
						mLongClickdialog.dismiss();

						Toast.makeText(DownloadListActivity.this,
								getString(R.string.delete_succeed), Toast.LENGTH_SHORT).show();
						refreshViews();
					} catch (Exception e) {
						e.printStackTrace();
						// If removal throws, the dialog is not dismissed and the toast names the
						// file between the two string resources.
						Toast.makeText(
								DownloadListActivity.this,
								getString(R.string.file) + downloadItem.getFileName()
										+ getString(R.string.delete_failed), Toast.LENGTH_SHORT)
								.show();
					}
					break;
				case ID_SHIEFT_DELETE:
					try {
						mDownloadManager.removeDownloadById(downloadItem.getId());
						mDownloadListAdapter.notifyDataSetChanged();
						// Unlike ID_DELETE, this also deletes the file at the item's path, after
						// the record is removed.
						FileUtils2.deleteFile(downloadItem.getFilePath());
						mLongClickdialog.dismiss();
						Toast.makeText(DownloadListActivity.this,
								getString(R.string.delete_succeed), Toast.LENGTH_SHORT).show();
						refreshViews();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(
								DownloadListActivity.this,
								getString(R.string.file) + downloadItem.getFileName()
										+ getString(R.string.delete_failed), Toast.LENGTH_SHORT)
								.show();
					}
					break;

				default:
					break;
				}

			}

		});

	}

	private void openFile(DownloadItem downloadItem) {
		Logger.logDebug("DownloadedListActivity -> openFile location : " + downloadItem.getFilePath());
		FileOpener.openFile(getApplicationContext(), downloadItem.getFilePath());
	}

	@Override
	public void onDownloadItemSelectionChanged(long itemId, boolean isSelected) {
		// Ignores which item changed and recomputes the whole bar from the adapter's map.
		refreshBottomBar();
	}
}
