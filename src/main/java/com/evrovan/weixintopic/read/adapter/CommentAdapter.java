/*
 * Keeps its rows in the order header, comments, then one footer, built from server comment
 * entities or from a comment the user just posted. setComments rebuilds that layout from scratch,
 * appendComments inserts new comments just before the footer, and addComment puts a new comment
 * right after the header. The inherited footer helpers find the footer at the end of this list.
 * onCreateViewHolder maps each view type to its layout and holder.
 */
package com.evrovan.weixintopic.read.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrovan.share.LoginHelper;
import com.evrovan.share.ShareInfo;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.read.entity.CommentEntity;
import com.evrovan.weixintopic.read.entity.CommentRecord;
import com.taltevel.common.util.ListUtil;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends AbsCommentAdapter {

    private Context context;
    private LoadMoreListener loadMoreListener;

    public CommentAdapter(Context context, LoadMoreListener loadMoreListener) {
        this.context = context;
        this.loadMoreListener = loadMoreListener;
    }

    private List<BaseItem> items;


    @Override
    public LoadMoreListener getLoadMoreListener() {
        return loadMoreListener;
    }


    @Override
    protected List<BaseItem> getItems() {
        return items;
    }

    public boolean isEmpty() {
        return ListUtil.isEmpty(items);
    }

    public boolean isLoadingMoreType(int viewType) {
        return viewType == VIEW_LOAD_MORE;
    }

    /**
     * Does nothing unless isWeixinLogin is true and user info is present, so the nickname and
     * avatar come from the logged-in user.
     */
    public void addComment(long commentId, String content, long topicId) {
        ShareInfo userInfo = LoginHelper.getInstance().getUserInfo();
        if (LoginHelper.getInstance().isWeixinLogin() && userInfo != null) {
            //评论用户昵称
            String nickName = userInfo.getNickname();
            //评论用户头像
            String avatar = userInfo.getAvatar();

            // The local record takes the device's current time as its publish time and shows
            // before any server refresh.
            CommentRecord record = new CommentRecord(commentId, System.currentTimeMillis(),
                    content, nickName, avatar, topicId);

            // With no rows yet, builds a header, the new comment and a footer already in the
            // all-loaded state rather than the loading state.
            if (ListUtil.isEmpty(items)) {//如果初始数据是空的
                items = new ArrayList<>();
                items.add(new HeaderItem(context.getString(R.string.comment_new_comment)));
                items.add(new CommentItem(record));
                items.add(new LoadingMoreItem(STATE_ALL_LOADING));
                notifyDataSetChanged();
            } else {//如果初始数据不为空
                // Otherwise the comment goes to index 1, directly under the header, which relies
                // on index 0 always holding the header.
                items.add(1, new CommentItem(record));
                notifyItemInserted(1);
            }

        }

    }


    /**
     * With no rows yet this behaves exactly like setComments, header and footer included.
     */
    public void appendComments(List<CommentEntity> comments) {
        if (ListUtil.isEmpty(items)) {
            setComments(comments);
        } else {
            List<BaseItem> temps = new ArrayList<>(comments.size());
            for (CommentEntity comment : comments) {
                CommentRecord record = new CommentRecord(comment.getId(), comment.publishDate,
                        comment.content.toString(), comment.getUserName(), comment.userIcon, comment.likeNum,
                        comment.hasDoLike, comment.topicId);
                temps.add(new CommentItem(record));
            }
            // Inserts before the last item, which is the footer. For example, a header, 10
            // comments and a footer make 12 items, so new comments start at index 11 and the
            // footer moves to the end.
            int insertPosition = items.size() - 1;
            items.addAll(insertPosition, temps);
            notifyItemRangeInserted(insertPosition, comments.size());
        }
    }

    public void setComments(List<CommentEntity> comments) {
        // Reuses the existing list object when there is one, so getItems keeps returning the same
        // list.
        if (ListUtil.isNotEmpty(items)) items.clear();
        if (items == null) items = new ArrayList<>();
        items.add(new HeaderItem(context.getString(R.string.comment_new_comment)));
        CommentRecord record;
        for (CommentEntity comment : comments) {
            record = new CommentRecord(comment.getId(), comment.publishDate,
                    comment.content.toString(), comment.getUserName(), comment.userIcon, comment.likeNum,
                    comment.hasDoLike, comment.topicId);
            items.add(new CommentItem(record));
        }
        // A new footer starts in the loading state, ready for the next page.
        items.add(new LoadingMoreItem());
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        switch (viewType) {
            case VIEW_HEADER:
                holder = new HeaderHolder(inflateView(parent, R.layout.weixinread_item_relative_header));
                break;
            case VIEW_COMMENT:
                holder = new CommentHolder(inflateView(parent, R.layout.weixinread_item_comment));
                break;
            case VIEW_LOAD_MORE:
                holder = new LoadingMoreHolder(inflateView(parent, R.layout.view_load_more));
                break;
            // Unknown view types fall back to a comment row.
            default:
                holder = new CommentHolder(inflateView(parent, R.layout.weixinread_item_comment));

        }
        return holder;
    }

    private View inflateView(ViewGroup parent, @LayoutRes int layoutId) {
        // With a null parent, the layout root's layout params are not applied against the
        // RecyclerView.
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, null);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // bindItem casts the item inside the holder, so the view type reported for a position must
        // match the holder created for it.
        holder.bindItem(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

}
