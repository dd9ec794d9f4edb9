/*
 * Edits a list of pre-meeting files that is passed in and returned as an Intent extra. onCreate
 * copies the incoming list into selectedFiles, which backs the ListView adapter. The add button
 * opens the cloud-disk picker with the names already chosen, and the picker's JSON result is
 * appended to the same list. Row delete buttons remove entries by position. Pressing back returns
 * the current list with RESULT_OK under the same extra key used for input.
 */
package com.pridarix.ui.conference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.LocalFileBrowser;
import com.pridarix.model.SharingFileWanted;
import com.pridarix.ui.YunNetDiskForConvenceActivity;
import com.pridarix.util.ImageLoader;

import app.logging.ViewUtils;
import app.notify.CrashLogger;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 会前资料
 */
public class ConfReservationFilesActivity extends BaseActivity {

    private FileAdapter fileAdapter;

    /**
     * The one list shared by the adapter, picker results and the back-press result. Changes to it
     * are followed by notifyDataSetChanged.
     */
    private final ArrayList<SharingFileWanted> selectedFiles = new ArrayList<SharingFileWanted>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 256 is the code the add button passes to YunNetDiskForConvenceActivity.start.
        if (Activity.RESULT_OK == resultCode && 256 == requestCode) {
            if (null == data) {
                return;
            }

            String jsonArray = data.getStringExtra("KEY_RESULT_DATA");
            try {
                JSONArray filesJsonArray = new JSONArray(jsonArray);
                // Each JSON object becomes one SharingFileWanted added after the existing entries.
                // If parsing fails partway, objects read before the failure stay in the list.
                for (int i = 0; i < filesJsonArray.length(); i++) {
                    selectedFiles.add(SharingFileWanted.fromJsonType1(filesJsonArray.getJSONObject(i)));
                }
            } catch (JSONException e) {
                CrashLogger.logException(e);
            }
            // Runs even after a parse error, so any entries added before it are shown.
            fileAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();

        // The list goes back even when unchanged, and the result code is RESULT_OK on every back
        // press. The caller reads it with the same key used for input.
        result.putExtra("com.pridarix.ui.conference.ConfReservationFilesActivity.EXTRA_SHARE_FILE_WANTED", selectedFiles);

        setResult(Activity.RESULT_OK, result);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pridarix_conf_files);

        setTitle2("会前资料");

        Intent intent = getIntent();
        if (null == intent) {
            finish();
            return;
        }

        Serializable serializable = intent.getSerializableExtra("com.pridarix.ui.conference.ConfReservationFilesActivity.EXTRA_SHARE_FILE_WANTED");
        // Anything other than an ArrayList leaves the list empty.
        if (null != serializable && serializable instanceof ArrayList) {
            //noinspection unchecked
            selectedFiles.addAll((ArrayList<SharingFileWanted>)serializable);
        }

        ListView listView = (ListView)findViewById(R.id.lst_files);
        fileAdapter = new FileAdapter(activity, selectedFiles);
        listView.setAdapter(fileAdapter);

        View btnAdd = findViewById(R.id.add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The names of the current files are passed to the picker together with request
                // code 256.
                ArrayList<String> fileNames = new ArrayList<String>(selectedFiles.size());
                for (SharingFileWanted f: selectedFiles) {
                    fileNames.add(f.getName());
                }

                YunNetDiskForConvenceActivity.start(activity, fileNames.toArray(new String[fileNames.size()]), 256);
            }
        });

    }

    /** 资料项适配器 */
    private class FileAdapter extends ListBaseAdapter<SharingFileWanted> {
        public FileAdapter(Context context, ArrayList<SharingFileWanted> dataList) {
            super(context, dataList);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.pridarix_conf_reservation_files_item, parent, false);
            }

            View btnDel = ViewUtils.findViewCached(convertView, R.id.del);
            TextView txtPageCount = (TextView)ViewUtils.findViewCached(convertView, R.id.page_count);
            TextView txtName = (TextView)ViewUtils.findViewCached(convertView, R.id.name);
            ImageView imgView = (ImageView)ViewUtils.findViewCached(convertView, R.id.ic_type);

            // The listener is set again on every bind because rows are recycled, and the captured
            // position must belong to the row now shown. A tap removes that index and refreshes
            // the list. The page count below is shown as the count followed by 页, so 12 becomes
            // 12页.
            btnDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedFiles.remove(position);
                    notifyDataSetChanged();
                }
            });

            // 设置图标
            imgView.setImageResource(LocalFileBrowser.getIconRes(LocalFileBrowser.getExtension(selectedFiles.get(position).getName())));
            // 设置文件名称
            txtName.setText(selectedFiles.get(position).getName());
            // 设置资料页数
            txtPageCount.setText(selectedFiles.get(position).getCount()+"页");

            return convertView;
        }
    }

}
