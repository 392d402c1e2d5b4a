/*
 * Base for endless lists: it puts a hidden progress footer under the list and calls the subclass's
 * loadNextPage when the list is scrolled to its end. Subclasses call onStartLoading before each
 * request and onFinishLoading with the item count after it. Those calls keep a page counter, a
 * busy flag and an end-of-data flag that together gate further loads, and reset clears all three
 * for a fresh list.
 */
package com.torronex.amenapp.custom;

import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.torronex.amenapp.utils.Const;

/**
 * Paged list: asks for the next page (loadNextPage) when the list is scrolled to its end.
 */
public abstract class PagingFragment extends CustomFragment {
    protected ListView list;
    protected BaseAdapter adapter;
    protected View footer;
    protected int page = 0;
    private boolean loading = false, morePages = true;

    protected abstract void loadNextPage();

    protected void initPagingList(ListView list, BaseAdapter adapter) {
        this.list = list;
        this.adapter = adapter;
        if (footer != null) list.removeFooterView(footer);
        footer = new ProgressBar(parent);
        footer.setVisibility(View.GONE);
        list.addFooterView(footer, null, false);
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // page > 0 leaves the first page to the subclass. For example, first 14 plus 7
                // visible reaches total 21 (20 rows and the footer), so the next page loads.
                if (!loading && morePages && page > 0 && first + visible >= total) loadNextPage();
            }
        });
    }

    protected void reset() {
        page = 0;
        loading = false;
        morePages = true;
    }

    protected void onStartLoading() {
        loading = true;
        if (page > 0) footer.setVisibility(View.VISIBLE);
    }

    protected void onFinishLoading(int count) {
        onFinishLoading(count, Const.PAGE_SIZE_20);
    }

    protected void onFinishLoading(int count, int pageSize) {
        loading = false;
        if (count > 0) page++;
        // With page size 20, 13 items raise page and end paging, while 0 items end paging without
        // raising page.
        if (count < pageSize) morePages = false;
        if (footer != null) footer.setVisibility(View.GONE);
    }
}
