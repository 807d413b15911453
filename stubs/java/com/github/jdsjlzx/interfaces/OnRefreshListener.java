// Stand-in for OnRefreshListener of the open-source LRecyclerView library (com.github.jdsjlzx): told when a pull refresh starts.
package com.github.jdsjlzx.interfaces;

public interface OnRefreshListener {
    void onRefresh();
}
