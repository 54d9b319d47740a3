/*
 * Pull-to-refresh layout that also loads more rows when its ListView is scrolled to the end. It
 * adopts the first ListView child, gives it a footer text and calls the load-more listener from
 * the list's scroll callback. isLoading blocks repeat requests, showLoadingInfo shows the loading
 * text, and noMoreData stops loading and shows the end text. After each load the caller must call
 * setLoading(false) or setNoMoreData(true), because loadMore only fires while isLoading is false.
 */
package com.pribera.app.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、滑到底部加载更多的列表布局，包裹一个 ListView
 */
public class SwipeRefreshListView extends SwipeRefreshLayout {
    private ListView mListView;
    private TextView mFooterText;//列表底部提示
    private OnLoadMoreListener mOnLoadMoreListener;
    private boolean isLoading = false;//正在加载更多
    private boolean showLoadingInfo = false;//显示“正在加载...”
    private boolean noMoreData = false;//没有更多数据

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public SwipeRefreshListView(Context context) {
        super(context);
    }

    public SwipeRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Every ViewGroup addView overload ends in this one, so a ListView added from XML or from
        // code is caught here. Only the first is adopted.
        if (mListView == null && child instanceof ListView) {
            initListView((ListView) child);
        }
    }

    private void initListView(ListView listView) {
        mListView = listView;
        LinearLayout footer = new LinearLayout(getContext());
        footer.setGravity(Gravity.CENTER);
        mFooterText = new TextView(getContext());
        // 12 dp converted to pixels, e.g. 36 px at density 3.0.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        mFooterText.setPadding(0, padding, 0, padding);
        footer.addView(mFooterText);
        mListView.addFooterView(footer, null, false);
        updateFooter();

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Header and footer rows count in totalItemCount, and requiring more rows than
                // these keeps an empty list from loading. Example: 0 data rows and 1 footer give a
                // total of 1 and fixedCount 1, so nothing loads.
                int fixedCount = mListView.getHeaderViewsCount() + mListView.getFooterViewsCount();
                //滑到最后一条时加载更多
                if (totalItemCount > fixedCount && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadMore();
                }
            }
        });
    }

    private void loadMore() {
        // onScroll fires repeatedly while the end is visible, so a running refresh, a pending load
        // or the end of data each suppress the request.
        if (mOnLoadMoreListener != null && !isRefreshing() && !isLoading && !noMoreData) {
            setLoading(true);
            mOnLoadMoreListener.onLoadMore();
        }
    }

    private void updateFooter() {
        if (mFooterText == null) {
            return;
        }
        if (showLoadingInfo) {
            mFooterText.setText("正在加载...");
            mFooterText.setVisibility(View.VISIBLE);
        } else if (noMoreData) {
            mFooterText.setText("没有更多数据了");
            mFooterText.setVisibility(View.VISIBLE);
        } else {
            mFooterText.setVisibility(View.GONE);
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
        showLoadingInfo = loading;
        updateFooter();
    }

    public boolean getIsLoading() {
        return isLoading;
    }

    public void setLoadingInfo(boolean show) {
        showLoadingInfo = show;
        updateFooter();
    }

    public void setNoMoreData(boolean noMore) {
        noMoreData = noMore;
        // Reaching the end also clears the loading state, so the footer switches from the loading
        // text to the end text.
        if (noMore) {
            isLoading = false;
            showLoadingInfo = false;
        }
        updateFooter();
    }
}
