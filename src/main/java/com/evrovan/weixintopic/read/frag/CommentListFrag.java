/*
 * Shows the comment list for one source passed in the arguments, loading it page by page from the
 * comment service. Loads come from the first setup, from refresh and retry clicks, from the
 * adapter's load-more listener, from the list stopping on its loading row, and after a submitted
 * comment. Each one goes through loadDataFromNet, and one shared callback either replaces or
 * appends the rows. A loading flag lets only one request run at a time. Comments written locally
 * arrive through EventBus and are inserted at once. Their ids filter later server pages so they
 * are not listed twice.
 */
package com.evrovan.weixintopic.read.frag;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.android.internal.util.Predicate;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.StatsLogger;
import com.evrovan.base.BaseActivity;
import com.evrovan.base.BaseFragment;
import com.evrovan.event.LabeledRange;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.read.CommentListHost;
import com.evrovan.weixintopic.read.adapter.AbsCommentAdapter;
import com.evrovan.weixintopic.read.adapter.CommentAdapter;
import com.evrovan.weixintopic.read.comment.api.CommentServiceProvider;
import com.evrovan.weixintopic.read.controller.NetErrorController;
import com.evrovan.weixintopic.read.entity.CommentEntity;
import com.evrovan.weixintopic.read.entity.CommentList;
import com.evrovan.weixintopic.read.entity.SourceInfo;
import com.taltevel.common.net.http.request.Response;
import com.taltevel.common.net.http.request.ResponseCallback;
import com.taltevel.common.util.ListUtil;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.ToastUtil;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * <b>功能描述 : 评论列表页面 <br></b>
 */
public class CommentListFrag extends BaseFragment implements View.OnClickListener, NetErrorController.OnRefreshClickListener {
    /**
     * Sent as the page size. The callback also uses it to decide when every comment has been
     * fetched.
     */
    private static final int PAGE_SIZE = 10;
    public static final String TAG = "commenttag";

    /**
     * Set in onAttach to the same activity as commentAct. The host activity must be both a
     * BaseActivity and a CommentListHost, or the casts there throw ClassCastException.
     */
    private BaseActivity act;

    private RecyclerView listView;
    private CommentAdapter commentAdapter;
    /**
     * Public flag that onFooterClick checks before it loads. loadDataFromNet sets it to false when
     * the device is offline and rows are already shown.
     */
    public boolean isEnd;
    private CommentListHost commentAct;

    private View loadingBar;
    private NetErrorController netErrorController;

    public static final String KEY_IS_AFTER_COMMENT_SUCCESS = "isAfterCommentSuccess";
    private boolean isAfterCommentSuccess;

    private SourceInfo params;
    private String sid;

    /**
     * One-based number of the next page to request. It is reset to 1 on refresh and incremented
     * after each successful response. After page n arrives it holds n+1, which is why the
     * completion check uses mCommentPage - 1.
     */
    private int mCommentPage = 1;
    private View takeSofaBar;
    /**
     * Records whether the request in flight is a refresh (replace the rows) or a load-more
     * (append). It is stored before the request so the callback can read it.
     */
    private boolean isClickRefresh;
    private String title;

    /**
     * Ids of comments added locally from write-success events. Server pages are filtered against
     * them so those comments are not shown twice. The list is cleared after a successful refresh.
     */
    private List<Long> mInsertToHeadCommentIds = new LinkedList<>();
    /**
     * True from the start of a request until its callback runs. loadDataFromNet returns early
     * while it is set, so repeated scroll or click triggers are dropped.
     */
    private boolean mIsCommentLoading;
    /**
     * One callback instance serves every request. It reads isClickRefresh and mCommentPage when
     * the response arrives, not when the request is sent.
     */
    private final CommentLoadCallback callBack = new CommentLoadCallback();

    /**
     * <b>功能描述 : 创建CommentListFrag的新实例<br></b>
     *
     * @param info                 源信息
     * @param isAfterCommentSuccess 评论是否成功
     * @return CommentListFrag
     */
    public static CommentListFrag newInstance(SourceInfo info, boolean isAfterCommentSuccess) {
        Bundle bundle = new Bundle();
        // The key "params" must match the one onCreate reads.
        bundle.putSerializable("params", info);
        bundle.putBoolean(KEY_IS_AFTER_COMMENT_SUCCESS, isAfterCommentSuccess);
        CommentListFrag fragment = new CommentListFrag();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * <b>功能描述 : onAttach<br></b>
     *
     * @param activity Activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        commentAct = (CommentListHost) activity;
        act = (BaseActivity) activity;
    }

    /**
     * <b>功能描述 : onCreate<br></b>
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created here, before any view exists. Its load-more listener asks for the
        // next page in append mode.
        commentAdapter = new CommentAdapter(getActivity(), new AbsCommentAdapter.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadDataFromNet(false);
            }
        });
        Bundle intent = getArguments();
        isAfterCommentSuccess = intent.getBoolean(KEY_IS_AFTER_COMMENT_SUCCESS, false);

        // Removing the key from the argument Bundle means a fragment re-created from the same
        // arguments reads false here.
        intent.remove(KEY_IS_AFTER_COMMENT_SUCCESS);

        // The arguments must carry a SourceInfo. If they don't, the getSource call on the next
        // line throws a NullPointerException.
        params = (SourceInfo) intent.getSerializable("params");
        sid = params.getSource();
        title = params.getTitle();

        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * <b>功能描述 : 评论加载回调 <br></b>
     */
    class CommentLoadCallback implements ResponseCallback<CommentList> {

        /**
         * 功能描述 : onResponse <br>
         *
         * @param response Response<CommentList>
         */
        @Override
        public void onResponse(Response<CommentList> response) {
            // Returns before touching any view if the fragment has been detached.
            if (getActivity() == null) return;
            hideLoading();
            hideTakeSofa();
            hideNetError();
            // Cleared before the branches below, because appendComments may call loadDataFromNet
            // again, which would otherwise return at once.
            mIsCommentLoading = false;
            if (response.isSuccess()) {
                // A successful refresh replaces the whole list, so earlier local ids stop
                // filtering later pages.
                if (isClickRefresh) mInsertToHeadCommentIds.clear();
                // Advanced before appendComments so its completion check counts this page as
                // received.
                mCommentPage++;
                LogUploader.sendLog("39", "42");
                List<CommentEntity> comments = response.getBody().comments;
                // A page with comments returns here. An empty page means nothing is left, so the
                // footer shows all loaded, and the take-sofa prompt appears when the list holds no
                // rows.
                if (appendComments(response, comments)) return;
                commentAdapter.showAllLoaded();
                if (commentAdapter.isEmpty()) showTakeSofa();
            } else {
                // On failure the footer switches to its empty state. The full-page network error
                // appears only when there is nothing to show.
                commentAdapter.showEmpty();
                if (commentAdapter.isEmpty()) showNetError();

            }
        }


        @Nullable
        private  List<CommentEntity> filterNewComments(List<CommentEntity> comments){
            return ListUtil.filter(comments, new Predicate<CommentEntity>() {
                @Override
                public boolean apply(CommentEntity commentEntity) {
                    return !mInsertToHeadCommentIds.contains(commentEntity.getId());
                }
            });
        }

        // 返回值表示本页是否带有评论
        private boolean appendComments(Response<CommentList> response, List<CommentEntity> comments) {
            if (ListUtil.isNotEmpty(comments)) {
                comments = filterNewComments(comments);
                if (!ListUtil.isEmpty(comments)) {
                    // A refresh replaces the adapter's rows; a load-more appends to them.
                    if (isClickRefresh) {
                        commentAdapter.setComments(comments);
                    } else {
                        commentAdapter.appendComments(comments);
                    }
                    // All loaded once the pages asked for cover the total (page 1's hot comments
                    // are extra rows, so the rows are not counted). E.g. total 25 after page 3.
                    if (response.getBody().getAbstractInfo().getTotalCount() <= (mCommentPage - 1) * PAGE_SIZE) {//showEnd
                        commentAdapter.showAllLoaded();
                    }
                } else {// all duplicated,load next page
                    // Every comment on this page was already inserted locally, so the next page is
                    // requested straight away. mCommentPage has already advanced, and the request
                    // runs as a load-more, so its rows are appended.
                    loadDataFromNet(false);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * 功能描述 : 创建View  <br>
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.comment_list, container, false);
    }

    /**
     * <b>功能描述 : Activity Created <br></b>
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All views are looked up and wired here, before the loadDataFromNet call at the end,
        // because showLoading uses loadingBar and takeSofaBar.
        findViewById(R.id.back_second).setOnClickListener(this);
        findViewById(R.id.refresh_second).setOnClickListener(this);
        takeSofaBar = findViewById(R.id.takeSofaBar);
        takeSofaBar.setVisibility(View.GONE);
        loadingBar = findViewById(R.id.loadingBar);

        findViewById(R.id.btnTakeSofa).setOnClickListener(this);
        findViewById(R.id.bottomBar).setOnClickListener(this);

        listView = (RecyclerView) findViewById(R.id.lv_news);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Acts only when scrolling has stopped and the adapter has at least one item.
                if (newState != RecyclerView.SCROLL_STATE_IDLE || commentAdapter.getItemCount() <= 0)
                    return;
                LinearLayoutManager layoutManager = (LinearLayoutManager) listView.getLayoutManager();

                // Passes the view type of the last visible row, not its position. isLoadingMoreType
                // decides whether more should be loaded.
                int lastVisibleItem = commentAdapter.getItemViewType(layoutManager.findLastVisibleItemPosition());

                boolean shouldLoadMore = commentAdapter.isLoadingMoreType(lastVisibleItem);
                if (shouldLoadMore) loadDataFromNet(false);
            }
        });
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(commentAdapter);

        // Starts with both state views hidden, so only the loading state shows during the first
        // request.
        hideTakeSofa();
        hideNetError();

        // The first load runs as a refresh: it asks for page 1, replaces the rows and forces the
        // loading bar to show.
        loadDataFromNet(true);

    }

    /**
     * 功能描述 : 响应footer点击事件 <br>
     */

    private void onFooterClick() {
        if (!isEnd) loadDataFromNet(false);
    }

    /**
     * <b>功能描述 : 更新列表<br></b>
     *
     * @param list List<CommentEntity>
     */
    private void updateList(List<CommentEntity> list) {
        commentAdapter.setComments(list);
    }

    /**
     * <b>功能描述 : 隐藏加载<br></b>
     */
    private void hideLoading() {
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * <b>功能描述 : 显示加载<br></b>
     *
     * @param showLoadingBar 是否显示加载条
     */
    private void showLoading(boolean showLoadingBar) {
        // The full loading bar shows on a refresh or when the list is empty. A load-more over
        // existing rows shows only the adapter's loading footer.
        if (commentAdapter.isEmpty() || showLoadingBar)
            loadingBar.setVisibility(View.VISIBLE);
        commentAdapter.showLoadingMore();
        hideTakeSofa();
        hideNetError();
    }

    /**
     * <b>功能描述 : 显示网络异常<br></b>
     */
    void showNetError() {
        // The error view is inflated from its ViewStub only once and the controller is kept, so
        // later calls just toggle its visibility. If the view is not found, only loading and
        // take-sofa are hidden.
        if (netErrorController == null) {
            View root = findViewById(R.id.netErrorBar);
            if (root != null) {
                View viewStub = ((ViewStub) root).inflate();
                netErrorController = new NetErrorController(act, viewStub, this);
            }
        }
        if (netErrorController != null) netErrorController.setVisible(View.VISIBLE);
        hideLoading();
        hideTakeSofa();
    }

    /**
     * <b>功能描述 : 隐藏网络错误<br></b>
     */
    private void hideNetError() {
        if (netErrorController != null) netErrorController.setVisible(View.GONE);
    }

    /**
     * <b>功能描述 : 显示抢沙发<br></b>
     */
    void showTakeSofa() {
        // Empty-state prompt for writing the first comment. Showing it also logs a display event
        // through recordTakeSofaEvent.
        takeSofaBar.setVisibility(View.VISIBLE);
        hideLoading();
        hideNetError();
        recordTakeSofaEvent();
    }

    /**
     * <b>功能描述 : 隐藏抢沙发<br></b>
     */
    private void hideTakeSofa() {
        takeSofaBar.setVisibility(View.GONE);
    }

    private void loadDataFromNet(boolean isClickRefresh) {
        FragmentActivity fragmentActivity = getActivity();
        // Returns without doing anything when detached or while a request is already running.
        if(fragmentActivity == null || mIsCommentLoading) return;
        // Offline: a full-page error when the list is empty, otherwise an empty footer. Either way
        // a toast reports the failure.
        if (!NetworkUtil.isNetworkAvailable(fragmentActivity)) {
            if (commentAdapter.isEmpty()) {
                showNetError();
            } else {
                isEnd = false;
                commentAdapter.showEmpty();
            }
            toast(R.string.network_refresh_fail);
        } else {
            mIsCommentLoading = true;
            // Stored before the request so the shared callback later picks replace or append
            // correctly.
            this.isClickRefresh = isClickRefresh;
            showLoading(isClickRefresh);
            // A refresh restarts paging, so the request below asks for page 1.
            if (isClickRefresh) mCommentPage = 1;
            // load comments
            CommentServiceProvider.getService().loadComments(sid, mCommentPage, PAGE_SIZE, title,
                    params.getSubtitle(), callBack);
        }
    }

    private void toast(int stringId) {
        // Shows a toast only when the fragment is visible to the user.
        if (getUserVisibleHint()) {
            ToastUtil.show(act, stringId);
        }
    }

    /**
     * <b>功能描述 : onClick<br></b>
     *
     * @param v View
     */
    @Override
    public void onClick(View v) {
        // bottomBar and btnTakeSofa both open the comment writer with the same params; only the
        // stats label differs.
        switch (v.getId()) {
            case R.id.back_second:
                act.onBackPressed();
                break;
            case R.id.refresh_second:
                loadDataFromNet(true);
                break;
            case R.id.bottomBar:
                commentAct.getCyCommentController().startCommentWrite(params, false);
                StatsLogger.logWithExtra("4", "5", "commentpage_sendcomment_click");
                break;
            case R.id.btnTakeSofa:
                commentAct.getCyCommentController().startCommentWrite(params, false);
                StatsLogger.logWithExtra("4", "6", "commentpage_getfirst_click");
                break;
        }
    }

    /**
     * <b>功能描述 : onRefreshClick<br></b>
     */
    @Override
    public void onRefreshClick() {
        // Retry from the network error view runs as a full refresh.
        loadDataFromNet(true);
    }

    /**
     * <b>功能描述 : refreshCommentAfterSubmit<br></b>
     */
    public void refreshCommentAfterSubmit() {
        this.isAfterCommentSuccess = true;
        // If a request is already running, no extra refresh is started; only the flag is set.
        if (!mIsCommentLoading) loadDataFromNet(true);
    }

    /**
     * <b>功能描述 : onWriteCommentSuccess<br></b>
     *
     * @param event LabeledRange
     */
    @Subscribe
    public void onWriteCommentSuccess(LabeledRange event) {
        // Only events whose topicId equals this source's key apply. commentId is used as the comment id
        // and text as its text.
        long key = params.getKey();
        long topicId = event.topicId;
        if (topicId == key) {
            // The id is recorded before the row is added, so any later server page that contains
            // it skips it.
            mInsertToHeadCommentIds.add(event.commentId);
            // event.text must be non-null, because toString is called on it.
            commentAdapter.addComment(event.commentId, event.text.toString(), topicId);
            hideTakeSofa();
        }
    }

    /**
     * <b>功能描述 : onDestroy <br></b>
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * <b>功能描述 : 设置是否可见<br></b>
     *
     * @param isVisible 是否可见
     */
    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        // This method can run before the fragment is added, so isAdded keeps the events from being
        // logged then.
        if (isVisible && isAdded()) {
            StatsLogger.logWithExtra("4", "3", "commentpage_show");
            recordTakeSofaEvent();
        }
    }

    /**
     * <b>功能描述 : recordTakeSofaEvent <br></b>
     */
    private void recordTakeSofaEvent() {
        // Logs only when the fragment is visible, added, and the adapter is empty.
        if (getUserVisibleHint() && isAdded() && commentAdapter.isEmpty()) {
            StatsLogger.logWithExtra("4", "4", "commentpage_getfirst_show");
        }
    }

}
