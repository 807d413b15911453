/*
 * Shows the user's saved news favorites as a paged list. On creation it syncs favorites from the
 * server once, tracked by a preference flag, then loads the first page from FavoriteNewsDao on an
 * AsyncTask. Scrolling to the end loads the next page, using the adapter's current count as the
 * offset. A long press opens a dialog to read or delete the item, and a delete updates the
 * database, the adapter and the title count. A broadcast receiver, alive for the activity's
 * lifetime, reloads the list when a favorite is added elsewhere or drops one entry when it is
 * removed.
 */
package com.evrovan.weixintopic.fav;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.app.SogouPreferences;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.base.BaseActivity;
import com.evrovan.base.view.SogouImageButton;
import com.evrovan.base.view.dlg.LongClickDialog;
import com.evrovan.base.view.dlg.LongClickItem;
import com.evrovan.pingback.PingBackProviders;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryActivity;
import com.evrovan.weixintopic.NewsActionReporter;
import com.evrovan.weixintopic.read.PicNewsReadActivity;
import com.evrovan.weixintopic.read.TTNewsFirstReadActivity;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.evrovan.weixintopic.read.view.LoadMoreFooter;
import com.evrovan.weixintopic.read.view.LoadingView;
import com.taltevel.common.net.http.request.ResponseCallback;
import com.taltevel.common.net.http.request.Response;

import java.util.ArrayList;
import java.util.List;

public class WeixinNewsFavoriteActivity extends BaseActivity {

    /**
     * Action, extra keys and operation codes of the refresh broadcast handled by
     * mRefreshDataReceiver. A broadcast without KEY_OPERATE is treated as OPERATE_FAVOR.
     */
    public static final String ACTION_REFRESH_FAVOR_DATA = "action.refresh.favor.data";
    public static final String KEY_ENTITY = "key.entity";
    public static final String KEY_OPERATE = "key.action";
    public static final int OPERATE_FAVOR = 1;
    public static final int OPERATE_UNFAVOR = 2;

    /**
     * Item ids of the long-press dialog, matched in onLongClickItem.
     */
    private static final int ID_OPEN = 0;
    private static final int ID_DELETE = 1;

    private ListView mNewsFavList = null;
    private View mEmptyView = null;
    private Button mBtGo2NewsList = null;
    private LoadingView mLoadingView = null;
    /**
     * Total saved favorites as counted by FavoriteNewsDao, refreshed in refreshTitle. It is
     * compared with the adapter count to decide whether more pages remain.
     */
    private int mFavorNewsCount = 0;

    private WeixinNewsFavoriteListAdapter mFavListAdapter = null;

    private LoadMoreFooter mLoadingMoreFooterView;

    /**
     * Links reported removed by child activities, gathered across results so the returned intent
     * carries all of them, not only the latest batch.
     */
    private ArrayList<String> removeList = new ArrayList<String>();

    public static void openFavoriteActivity(BaseActivity activity) {
        if (activity == null) {
            return;
        }
        activity.startActivityWithDefaultAnim(new Intent(activity, WeixinNewsFavoriteActivity.class));
    }

    public static void startActivityForResultWithDefaultAnim(BaseActivity activity, int requestCode) {
        if (activity == null) {
            return;
        }
        activity.startActivityForResultWithDefaultAnim(new Intent(activity, WeixinNewsFavoriteActivity.class),
                requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weixin_news_favorite_list);

        init();

        // The flag is set only after a successful server load, so a failed load is tried again on
        // the next open. The database is read in both branches.
        if (!SogouPreferences.getInstance().getBoolean("flag_load_wechat_news_favor_list", false)) {
            loadDataFromServer();
        } else {
            startLoadDataFromDB();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REFRESH_FAVOR_DATA);
        // Unregistered in onDestroy, so the receiver lives exactly as long as the activity.
        registerReceiver(mRefreshDataReceiver, filter);

        setGestureCloseOn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRefreshDataReceiver != null) {
            unregisterReceiver(mRefreshDataReceiver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 with RESULT_OK is handled. The returned links are added to
        // removeList, and the full list, with the fragment index, becomes this activity's result.
        if (requestCode == 1
                && resultCode == Activity.RESULT_OK) {
            ArrayList<String> tmpArray = data.getExtras().getStringArrayList("intent_news_link");
            removeList.addAll(tmpArray);
            Intent intent = new Intent();
            intent.putStringArrayListExtra("intent_news_link", removeList);
            saveFragmentIndexToIntent(intent);
            setResult(Activity.RESULT_OK, intent);
        }
    }

    @Override
    protected boolean onBackKeyDown() {
        finishWith2RightAnim();
        return true;
    }

    private void init() {
        // Must run before the footer check below, because it sets mFavorNewsCount.
        refreshTitle();
        SogouImageButton backButton = (SogouImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith2RightAnim();
            }
        });

        mNewsFavList = (ListView) findViewById(R.id.weixin_news_favorite_list);
        mEmptyView = findViewById(R.id.fav_list_empty_view);
        mBtGo2NewsList = (Button) findViewById(R.id.bt_go_wechat_list);
        mBtGo2NewsList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WeixinNewsFavoriteActivity.this, EntryActivity.class);
                intent.putExtra(EntryActivity.KEY_TAB_JUMP, EntryActivity.TAB_HOME);
                startActivity(intent);
            }
        });

        // The footer is created only when more than 8 favorites exist at creation. With 8 or
        // fewer, mLoadingMoreFooterView stays null, and every later use checks for that.
        if (mFavorNewsCount > 8) {
            mLoadingMoreFooterView = new LoadMoreFooter(this, mNewsFavList);
            mLoadingMoreFooterView.showLoading();
            mLoadingMoreFooterView.setFooterClickable(false);
        }

        mFavListAdapter = new WeixinNewsFavoriteListAdapter(this);
        mNewsFavList.setAdapter(mFavListAdapter);

        mFavListAdapter.setOnFavoriteNewsItemLongClickListener(new WeixinNewsFavoriteListAdapter.OnFavoriteNewsItemLongClickListener() {

            @Override
            public boolean onItemLongClick(FavoriteNewsItem item, int position) {
                // Negative positions return false, so the long press is not consumed.
                if (position <= -1) {
                    return false;
                }

                // Kept for the dialog callback, which re-checks it against the adapter count
                // because the list can shrink while the dialog is open.
                currListId = position;
                mLongClickdialog.show();
                return true;
            }
        });

        mNewsFavList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mFavListAdapter == null) {
                    return;
                }
                // Once the adapter holds every counted favorite, the footer is hidden and no page
                // is requested. For example, with 20 favorites and 20 loaded items, scrolling does
                // nothing.
                if (mFavListAdapter.getCount() >= mFavorNewsCount && mLoadingMoreFooterView != null) {
                    mLoadingMoreFooterView.setShowing(false);
                } else if (scrollState == SCROLL_STATE_IDLE) {
                    // A page is requested only when scrolling stops with the last visible position
                    // equal to the adapter count, one past the last adapter item. That count
                    // becomes the offset of the next page.
                    if (view.getLastVisiblePosition() == mFavListAdapter.getCount()) {
                        if (mLoadingMoreFooterView != null) {
                            mLoadingMoreFooterView.setShowing(true);
                        }
                        loadMoreDataFromDB(mFavListAdapter.getCount());
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });

        initItemLongClickDialog();

        // The loading view stays visible and the empty view hidden until updateData receives the
        // first result.
        mLoadingView = (LoadingView) findViewById(R.id.loading_view);
        mEmptyView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
    }

    private void refreshTitle() {
        TextView titleTV = (TextView) findViewById(R.id.title_tv);
        String title = getString(R.string.weixin_news_favorite_title);
        // Re-read from the database on every call, so the title follows adds and deletes.
        mFavorNewsCount = FavoriteNewsDao.countSavedLinks(this);
        titleTV.setText(title + "(" + mFavorNewsCount + ")");
    }

    private void loadDataFromServer() {
        PingBackProviders.getWeixinTopic().loadFavoriteNews(this,
                new ResponseCallback<Boolean>() {

                    @Override
                    public void onResponse(Response<Boolean> response) {
                        if (response.isSuccess()) {
                            SogouPreferences.getInstance().setBoolean("flag_load_wechat_news_favor_list", true);
                        }
                        // Runs whether or not the server call succeeded, so locally stored
                        // favorites are still shown on failure.
                        startLoadDataFromDB();
                    }
                });
    }

    private void startLoadDataFromDB() {
        loadDataFromDBByOffset(0);
    }

    private void loadMoreDataFromDB(int offset) {
        loadDataFromDBByOffset(offset);
    }

    /**
     * The query runs on the AsyncTask's background thread, and the result is applied on the main
     * thread through onPostExecute. Offset 0 requests the first page.
     */
    private void loadDataFromDBByOffset(final int offset) {
        AsyncTask<Void, Void, List<FavoriteNewsItem>> task =
                new AsyncTask<Void, Void, List<FavoriteNewsItem>>() {

                    @Override
                    protected List<FavoriteNewsItem> doInBackground(Void... voids) {
                        return loadInBackground(voids);
                    }

                    @Override
                    protected void onPostExecute(List<FavoriteNewsItem> result) {
                        showResult(result);
                    }

                    protected List<FavoriteNewsItem> loadInBackground(Void... params) {
                        return FavoriteNewsDao.queryPage(
                                WeixinNewsFavoriteActivity.this, offset);
                    }

                    protected void showResult(final List<FavoriteNewsItem> list) {
                        updateData(list);
                    }

                };

        task.execute();
    }

    private void updateData(final List<FavoriteNewsItem> newsItems) {
        mLoadingView.setVisibility(View.GONE);
        // A null or empty page hides the list, shows the empty view and passes null to the
        // adapter.
        if (newsItems != null && newsItems.size() > 0) {
            mNewsFavList.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);

            mFavListAdapter.setData(newsItems);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
            mNewsFavList.setVisibility(View.GONE);
            mFavListAdapter.setData(null);
        }

        refreshTitle();
    }

    private void deleteData(FavoriteNewsItem item) {
        // The favorite is removed from the database by its link before the adapter is updated.
        FavoriteNewsDao.removeFavorite(this, item.link);

        deleteDataFromAdpater(item);
    }

    private void deleteDataFromAdpater(FavoriteNewsItem newsItem) {
        mFavListAdapter.deleteData(newsItem);
        // Only the empty view is switched on here; the list's visibility is left unchanged.
        if (mFavListAdapter.getCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        }

        refreshTitle();
    }

    private LongClickDialog mLongClickdialog;
    /**
     * Position of the long-pressed item, stored as a long and cast to int when read.
     */
    private long currListId;

    private void initItemLongClickDialog() {
        ArrayList<LongClickItem> itemList = new ArrayList<LongClickItem>();
        itemList.add(new LongClickItem(ID_OPEN, getString(R.string.start_read)));
        itemList.add(new LongClickItem(ID_DELETE, getString(R.string.delete_favor_news)));

        mLongClickdialog = new LongClickDialog(this, itemList);
        mLongClickdialog.setLongClickItemListener(new LongClickDialog.OnLongClickItemListener() {

            @Override
            public void onLongClickItem(int item, Object data) {
                // A stale position, for example after the list was reset by a broadcast, returns
                // early and leaves the dialog open.
                if (mFavListAdapter == null ||
                        mFavListAdapter.getCount() == 0 ||
                        (int) currListId >= mFavListAdapter.getCount()) {
                    return;
                }

                FavoriteNewsItem currentItem = mFavListAdapter.getItem((int) currListId);
                switch (item) {
                    case ID_OPEN:
                        LogUploader.sendLog("6", "6");
                        // picture-set articles open in the picture reader
                        switch (currentItem.layoutType) {
                            // Layout types 6, 7, 8 and 100 go to PicNewsReadActivity with argument
                            // 3. Every other type falls to the default branch.
                            case 6:
                            case 7:
                            case 8:
                            case 100:
                                PicNewsReadActivity.gotoPicNewsReadActivity(WeixinNewsFavoriteActivity.this, currentItem, 3);
                                break;
                            default:
                                TTNewsFirstReadActivity.gotoActivity(WeixinNewsFavoriteActivity.this, currentItem, TTNewsFirstReadActivity.FROM_FAVORITE);
                                break;
                        }
                        break;
                    case ID_DELETE:
                        LogUploader.sendLog("6", "7");
                        // The item is deleted before the toast and the unfavorite report, so the
                        // report still gets the item after it leaves the adapter.
                        deleteData(currentItem);
                        Toast.makeText(WeixinNewsFavoriteActivity.this, R.string.delete_succeed, Toast.LENGTH_LONG).show();
                        NewsActionReporter.reportUnfavorite(WeixinNewsFavoriteActivity.this, currentItem);
                        break;
                }

                // Reached after either action; only the early return above skips dismissing the
                // dialog.
                mLongClickdialog.dismiss();
            }
        });
    }

    private BroadcastReceiver mRefreshDataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignores any intent whose action is empty or differs from ACTION_REFRESH_FAVOR_DATA.
            if (TextUtils.isEmpty(action) || !ACTION_REFRESH_FAVOR_DATA.equals(action)) {
                return;
            }

            int key = intent.getIntExtra(KEY_OPERATE, OPERATE_FAVOR);
            switch (key) {
                case OPERATE_FAVOR:
                    if (mFavListAdapter != null) {
                        // A new favorite clears the adapter and reloads from offset 0, and shows
                        // the footer again if it exists.
                        mFavListAdapter.resetData();
                    }
                    startLoadDataFromDB();
                    if (mLoadingMoreFooterView != null) {
                        mLoadingMoreFooterView.setShowing(true);
                    }
                    break;
                case OPERATE_UNFAVOR:
                    NewsEntity entity = (NewsEntity) intent.getSerializableExtra(KEY_ENTITY);
                    if (entity != null) {
                        // A placeholder carrying only the link is handed to the adapter. Unlike
                        // deleteData, the database is not touched here.
                        FavoriteNewsItem tmpItem = new FavoriteNewsItem();
                        tmpItem.link = entity.link;
                        deleteDataFromAdpater(tmpItem);
                    }
                    break;
            }
        }
    };

}
