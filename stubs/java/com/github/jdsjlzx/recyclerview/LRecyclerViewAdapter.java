// Stand-in for LRecyclerViewAdapter of the open-source LRecyclerView library (com.github.jdsjlzx): wraps an adapter with the refresh header, header views and a footer.
package com.github.jdsjlzx.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Places an optional refresh header and any added header views before the inner adapter's rows,
 * and an optional footer after them. Positions and view types are mapped between the two adapters.
 * The fixed rows get holders built around the stored views. The inner adapter's change notices are
 * passed on, shifted by the header count.
 */
public class LRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Far above the inner adapter's own view types.
    private static final int TYPE_REFRESH_HEADER = 10000;
    private static final int TYPE_FOOTER_VIEW = 10001;
    private static final int TYPE_HEADER_BASE = 10002;

    private final RecyclerView.Adapter mInnerAdapter;
    private final ArrayList<View> mHeaderViews = new ArrayList<>();
    private View mRefreshHeader;
    private View mFooterView;

    public LRecyclerViewAdapter(RecyclerView.Adapter innerAdapter) {
        mInnerAdapter = innerAdapter;
        // The inner adapter's changes reach the list at their shifted positions.
        innerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int start, int count, Object payload) {
                notifyItemRangeChanged(start + getHeaderCount(), count, payload);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                notifyItemRangeInserted(start + getHeaderCount(), count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notifyItemRangeRemoved(start + getHeaderCount(), count);
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                notifyItemMoved(from + getHeaderCount(), to + getHeaderCount());
            }
        });
    }

    public RecyclerView.Adapter getInnerAdapter() {
        return mInnerAdapter;
    }

    void setRefreshHeader(View refreshHeader) {
        mRefreshHeader = refreshHeader;
        notifyDataSetChanged();
    }

    public void addHeaderView(View view) {
        mHeaderViews.add(view);
        notifyDataSetChanged();
    }

    /** Removes the first header view. */
    public void removeHeaderView() {
        if (!mHeaderViews.isEmpty()) {
            mHeaderViews.remove(0);
            notifyDataSetChanged();
        }
    }

    public void addFooterView(View footer) {
        mFooterView = footer;
        notifyDataSetChanged();
    }

    public View getFooterView() {
        return mFooterView;
    }

    private int getHeaderCount() {
        return (mRefreshHeader == null ? 0 : 1) + mHeaderViews.size();
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + mInnerAdapter.getItemCount() + (mFooterView == null ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        int refresh = mRefreshHeader == null ? 0 : 1;
        if (position < refresh) {
            return TYPE_REFRESH_HEADER;
        }
        if (position < getHeaderCount()) {
            return TYPE_HEADER_BASE + position - refresh;
        }
        int inner = position - getHeaderCount();
        return inner < mInnerAdapter.getItemCount() ? mInnerAdapter.getItemViewType(inner) : TYPE_FOOTER_VIEW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View fixed = viewType == TYPE_REFRESH_HEADER ? mRefreshHeader
                : viewType == TYPE_FOOTER_VIEW ? mFooterView
                : viewType >= TYPE_HEADER_BASE ? mHeaderViews.get(viewType - TYPE_HEADER_BASE) : null;
        if (fixed == null) {
            return mInnerAdapter.onCreateViewHolder(parent, viewType);
        }
        return new RecyclerView.ViewHolder(fixed) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, new ArrayList<Object>());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        int inner = position - getHeaderCount();
        if (inner >= 0 && inner < mInnerAdapter.getItemCount()) {
            mInnerAdapter.onBindViewHolder(holder, inner, payloads);
        }
    }
}
