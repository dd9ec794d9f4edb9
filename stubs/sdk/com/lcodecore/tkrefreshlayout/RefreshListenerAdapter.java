// Stand-in for lcodecore's TwinklingRefreshLayout (com.lcodecore:tkrefreshlayout, not served): only the members the app calls.
package com.lcodecore.tkrefreshlayout;

/** What a TwinklingRefreshLayout tells its owner: pulled down to refresh, pulled up to load more. */
public abstract class RefreshListenerAdapter {
    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
    }
}
