/*
 * Lists the pre-meeting files shared to a conference in a pull-to-refresh list and opens a
 * net-disk screen for adding more. Files are fetched through SessionManager.getSharings on every
 * onResume and on every swipe refresh. A loading flag drops overlapping requests, and the flag and
 * the spinner are reset on both success and failure. A response with code 304 keeps the current
 * list; otherwise its data array replaces the adapter's items.
 */
package com.pridarix.ui.conference;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.ui.YunNetDiskForConferenceRoomActivity;
import com.pridarix.util.ImageLoader;
import com.obvora.model.conference.SessionManager;
import com.obvora.model.sharing.SharingFile;

import app.notify.CrashLogger;
import app.net.callback.DefaultFailureCallback;
import app.logging.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceReservationFileActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Shows each shared file with its thumbnail, name and page count.
     */
    private class FileAdapter extends ListBaseAdapter<SharingFile> {

        public FileAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and a new row is inflated only when none is given.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_reservation_file, parent, false);
            }

            ViewUtils.findViewCached(convertView, R.id.fl_thumbnail_container);
            TextView tvPageCount = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_page_count);
            TextView tvName = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_name);
            ImageView ivThumb = (ImageView) ViewUtils.findViewCached(convertView, R.id.iv_thumbnail);

            SharingFile item = (SharingFile) getItem(position);
            ImageLoader.loadImage(null, item.getFileThumbnail(), ivThumb);
            tvName.setText(item.getFileName());
            // Page count is shown with a unit suffix appended.
            tvPageCount.setText(item.getFilePages() + "页");

            return convertView;
        }

        /**
         * Collects file names in list order and returns an empty list when the adapter holds no
         * items.
         */
        public ArrayList<String> getFileNames() {
            int count = getCount();
            ArrayList<String> fileNames = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                SharingFile file = (SharingFile) getItem(i);
                fileNames.add(file.getFileName());
            }
            return fileNames;
        }
    }

    private String conferenceId;
    private SwipeRefreshLayout refreshLayout;

    private FileAdapter adapter;
    /**
     * True while a fetch is in flight, so a refresh and an onResume cannot start two requests at
     * once.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_reservation_file);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        setTitle2("会前资料");
        // The conference id scopes both the file fetch and the upload screen.
        conferenceId = intent.getStringExtra("com.pridarix.ui.conference.ConferenceReservationFileActivity.EXTRA_CONFERENCE_ID");

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        // The same color passed four times gives a single-color spinner.
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_red_light,
                android.R.color.holo_red_light,
                android.R.color.holo_red_light);
        refreshLayout.setOnRefreshListener(this);

        ListView listView = (ListView) findViewById(R.id.lv_reservation_files);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        listView.setAdapter(adapter = new FileAdapter(activity));

        // Opens the net-disk screen with request code 256 and the names already listed.
        findViewById(R.id.fl_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 进入到网盘界面
                YunNetDiskForConferenceRoomActivity.start(activity, conferenceId,
                        adapter.getFileNames(), 256);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen becomes visible, including on return from the upload
        // screen.
        loadFiles();
    }

    @Override
    public void onRefresh() {
        loadFiles();
    }

    private void loadFiles() {
        if (loading) {
            return;
        }

        loading = true;

        SessionManager.getInstance().getSharings(conferenceId, 0, new DefaultFailureCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONObject root = new JSONObject(json);
                    // 304: the list is unchanged
                    if (root.optInt("code") != 304) {
                        ArrayList<SharingFile> feeds = new ArrayList<>();
                        // A missing data array throws JSONException, which is logged below and
                        // leaves the list as it was.
                        JSONArray data = root.getJSONArray("data");
                        for (int i = 0, size = data.length(); i < size; i++) {
                            // Each entry is built from its index and its JSON object.
                            feeds.add(SharingFile.fromJson(i, data.optJSONObject(i)));
                        }

                        // The fetched list replaces the old one instead of being merged into it.
                        adapter.replaceItems(feeds);
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    CrashLogger.logException(e);
                }

                // Reset after the try/catch so a parse error still clears the flag and stops the
                // spinner.
                loading = false;
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int code, int subcode, String message) {
                // On failure only the flag and the spinner are reset; the shown list is kept.
                loading = false;
                refreshLayout.setRefreshing(false);
            }
        });
    }
}
