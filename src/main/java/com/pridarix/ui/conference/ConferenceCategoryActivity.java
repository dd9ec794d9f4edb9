/*
 * Lists the conferences of one category, passed in as JSON text in an intent extra and parsed into
 * a CategoryModel. onStart loads the first page through ConferenceListLoader. Stopping a scroll at
 * the top of the list asks for more while the category total exceeds what the adapter holds. The
 * loading flag is shared by loadData and loadMore, so only one request runs at a time. Tapping a
 * row opens the detail screen for a result, and result code 3 refreshes that one conference in
 * place.
 */
package com.pridarix.ui.conference;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.ConferenceListAdapter;
import com.pridarix.model.CategoryLoader;
import com.pridarix.model.CategoryModel;
import com.pridarix.model.ConferenceListLoader;

import org.json.JSONException;

import com.obvora.log.Logger;

public class ConferenceCategoryActivity extends BaseActivity {

    private CategoryModel category;
    private TextView emptyView;
    private ListView listView;
    private View loadingView;
    private ConferenceListAdapter adapter;
    private ConferenceListLoader conferenceList;
    /**
     * Request code for the detail screen, matched in onActivityResult.
     */
    private final int detailRequestCode = 0x0102;
    /**
     * Set while either loadData or loadMore has a request in flight; both return early while it is
     * true.
     */
    private boolean loading = false;
    private boolean loaded = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data is ignored, whatever its result code.
        if (null != data) {
            switch (requestCode) {
                case detailRequestCode:
                    switch (resultCode) {
                        // Only result code 3 is handled: the loader refreshes the conference with
                        // the returned id, and the adapter is given the loader's list again.
                        case 3:
                            String id = data.getStringExtra("extra_conference_id");
                            if (!TextUtils.isEmpty(id)) {
                                conferenceList.updateConference(id);
                                adapter.setConferences(conferenceList.getConferences());
                            }
                            break;
                    }
                    break;
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_category);
        Intent intent = getIntent();

        // categoryText stays null if the extra is absent. A JSONException from parsing logs the
        // error and closes the screen before any views are set up.
        String categoryText = "";
        if (null != intent) {
            categoryText = intent.getStringExtra("com.pridarix.ui.conference.EXTRA_CONFERENCE_CATEGORY");
        }
        try {
            category = new CategoryModel(categoryText);
        } catch (JSONException e) {
            Logger.logException(e);
            finish();
            return;
        }
        this.setTitleText(category.getTitle());

        emptyView = (TextView) findViewById(R.id.empty_view);
        listView = (ListView) findViewById(R.id.conferences_listview);
        // The header holds the load-more progress bar, hidden until loadMore runs. It is added as
        // non-selectable and takes list position 0.
        View header = LayoutInflater.from(context).inflate(R.layout.header_loading_layout, null);
        loadingView = header.findViewById(R.id.loading_progressbar);
        loadingView.setVisibility(View.GONE);
        listView.addHeaderView(header, null, false);

        adapter = new ConferenceListAdapter(context);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);

        listView.setOnScrollListener(new ScrollListener());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header shifts positions by one: tapping the first conference (list position
                // 1) reads adapter item 0.
                CategoryLoader detilItem = (CategoryLoader) adapter.getItem(position - 1);
                ConferenceDetailActivity2.startForResult(context, detilItem.getConference().getId(),detailRequestCode);

            }
        });

        conferenceList = new ConferenceListLoader(context);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs every time the screen becomes visible, including on return from the detail screen;
        // the loading guard drops calls made while a load is running.
        loadData();
    }

    private void loadData() {
        if (loading) {
            return;
        }

        loading = true;
        // Removes any retry listener left by an earlier failure, so taps during loading do
        // nothing.
        emptyView.setOnClickListener(null);
        emptyView.setText("正在加载数据...");
        emptyView.setVisibility(View.VISIBLE);

        conferenceList.load(category, new ConferenceListLoader.Callback() {
            @Override
            public void onSuccess() {
                adapter.setConferences(conferenceList.getConferences());
                // Positions the list near its end. Further pages are requested by scrolling back
                // up to the top, as ScrollListener checks.
                listView.setSelection(adapter.getCount() - 1);

                loading = false;
                loaded = true;
                emptyView.setText("");
                emptyView.setVisibility(View.GONE);

            }

            @Override
            public void onFailure(int errorCode, int errorSubCode, String desc) {
                showToast(desc);

                loading = false;
                // Failure turns the empty view into a retry button that calls loadData again.
                loaded = true;
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText("加载失败，请点击重试");
                emptyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadData();
                    }
                });
            }
        });
    }

    private void loadMore() {
        if (loading) {
            return;
        }

        loading = true;
        // The header progress bar is shown for the request and hidden again on success and on
        // failure.
        loadingView.setVisibility(View.VISIBLE);

        conferenceList.loadMore(category, new ConferenceListLoader.Callback() {
            @Override
            public void onSuccess() {
                adapter.setConferences(conferenceList.getConferences());

                loading = false;
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int errorCode, int errorSubCode, String desc) {
                showToast(desc);

                loading = false;
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    private class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // Fires when a scroll comes to rest with list position 0 (the header) visible,
                    // no load running, and the category total differing from the adapter count. A
                    // total of 50 with 20 loaded calls loadMore; with 50 loaded it only logs.
                    if (view.getFirstVisiblePosition() == 0 && !loading && category.getTotalCount() != adapter.getCount()) {// 已经滚到顶部
                        loadMore();
                    } else {
                        Logger.error(tag, "没有更多数据 FirstVisiblePosition:" + view.getFirstVisiblePosition() + " total:" + category.getTotalCount() + " real:" + adapter.getCount());
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }
}
