// Stand-in for OnLoadMoreListener of the open-source LRecyclerView library (com.github.jdsjlzx): told when the list is scrolled to its last item.
package com.github.jdsjlzx.interfaces;

public interface OnLoadMoreListener {
    void onLoadMore();
}
