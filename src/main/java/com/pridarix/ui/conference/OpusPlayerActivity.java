/*
 * Lists the recordings passed in through the launch intent, plays the one that is tapped, and
 * saves the player's gain setting between sessions. A long press or the multi-select button
 * switches the list into selection mode. There the player is hidden, rows toggle a check, and the
 * download button sends each checked recording to the system DownloadManager.
 * MultiSelectController holds the mode flag and keeps the title bar, the "check all" box and the
 * selected count in step with the adapter's checks.
 */
package com.pridarix.ui.conference;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.OpusAdapter;
import com.pridarix.ui.view.OpusPlayerView;
import com.obvora.model.OpusRecord;
import app.notify.CrashLogger;

import java.util.ArrayList;

/**
 *	录音
 */
public class OpusPlayerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the gain slider value under "key_gain" so the value is kept between launches.
     */
    private SharedPreferences preferences;

    /**
     * 录音界面
     */
    private ListView opusListView;
    private OpusPlayerView playerView;
    private OpusAdapter opusAdapter;
    private TextView selectCountText;
    private View standardTitleLayout, selectTitleLayout, bottomDownloadLayout;
    private CheckBox checkAllBox;
    private ArrayList<OpusRecord> opusRecords = new ArrayList<OpusRecord>();
    private MultiSelectController selectionController = new MultiSelectController();

	/**
	 * go to OpusPlayerActivity activity
	 */
	public static void start(Context context, ArrayList<OpusRecord> opusRecords) {
		Intent i = new Intent(context, OpusPlayerActivity.class);
        // The list is passed as a Serializable extra, and onCreate reads it back under the same
        // key.
        i.putExtra("extra_opus_record", opusRecords);
		context.startActivity(i);
	}

	/**
	 * Queues one download into the app's external files directory under the remote name, over
	 * Wi-Fi or mobile data, with a notification that stays after it finishes. Returns false when
	 * any step throws, after logging the error and showing a storage toast.
	 */
	private boolean enqueueDownload(String downloadUrl, String remoteName) {
		boolean ret = false;
		try {
			DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			request.setDestinationInExternalFilesDir(activity, null, remoteName);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			dm.enqueue(request);
			ret = true;
		} catch (Exception e) {
			CrashLogger.logException(e);
			showToast("手机存储器无法存储");
		}
		return ret;
	}

	private void downloadSelected() {
		ArrayList<OpusRecord> records = opusAdapter.getSelectedRecords();
		if (records.size() == 0) {
			showToast("请选择录音文件");
		} else {
			// Stops at the first failure, so the toast appears once. With three selected and the
			// second failing, only the first is queued.
			for (int i = 0; i < records.size(); i++) {
				if (!enqueueDownload(records.get(i).getUrl(), records.get(i).getFileName())) {
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
        int vid = v.getId();
        if(vid == R.id.mutli_select_btn) {
            selectionController.enterSelectionMode();
        } else if(vid == R.id.cancel_select_btn) {
            selectionController.exitSelectionMode();
        } else if (vid == R.id.download_button) {
			downloadSelected();
            // Leaving selection mode also clears every check, so the next selection starts empty.
            selectionController.exitSelectionMode();
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opus_player);
		setTitle3(R.string.title_activity_opus);

		preferences = getSharedPreferences("opus_configure.io", MODE_PRIVATE);
		playerView = (OpusPlayerView) findViewById(R.id.opus_player_view);

        opusListView = (ListView) findViewById(R.id.opus_record_lists);
        standardTitleLayout = findViewById(R.id.standard_title_layout);
        findViewById(R.id.mutli_select_btn).setOnClickListener(this);
        selectTitleLayout = findViewById(R.id.select_title_layout);
        selectCountText = (TextView) findViewById(R.id.select_count_txtview);
        findViewById(R.id.cancel_select_btn).setOnClickListener(this);
        bottomDownloadLayout = findViewById(R.id.bottom_download_layout);
        checkAllBox = (CheckBox) findViewById(R.id.check_all_checkbox);
        findViewById(R.id.download_button).setOnClickListener(this);

        checkAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAllBox.isChecked()) {
                    selectionController.selectAll();
                } else {
                    selectionController.deselectAll();
                }
            }
        });

        Intent iii = getIntent();

        if (iii != null) {
            try {
                // A missing or unreadable extra leaves a null or the old list. The null case is
                // replaced below with an empty list, so the adapter always gets a list.
                opusRecords = (ArrayList<OpusRecord>) iii.getSerializableExtra("extra_opus_record");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (opusRecords == null) {
                opusRecords = new ArrayList<OpusRecord>();
            }
        }

        opusAdapter = new OpusAdapter(activity, opusRecords);
        opusListView.setAdapter(opusAdapter);
        opusListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OpusRecord record = (OpusRecord) opusAdapter.getItem(position);
                // In selection mode a tap flips the row's check and nothing plays. Otherwise the
                // tapped record is loaded into the player and its row is marked as playing.
                if (selectionController.isSelectionMode()) {
                    if (opusAdapter.isChecked(position)) {
                        selectionController.setItemChecked(position, false);
                    } else {
                        selectionController.setItemChecked(position, true);
                    }
                } else {
                    playerView.setOpusFile(record);
                    opusAdapter.setPlayingPosition(position);
                }
            }
        });
        opusListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The long press is consumed by returning true, so it does not also count as a
                // tap. Once in selection mode, long clicks are turned off on the list.
                if (!selectionController.isSelectionMode()) {
                    selectionController.enterSelectionMode();
                }
                return true;
            }
        });

		playerView.setOnChangeGainListener(new OpusPlayerView.OnGainChangeListener() {
			@Override
			public void onGainChanged(int progress) {
				preferences.edit().putInt("key_gain", progress).apply();
			}
		});

		// Starts at 5 on first launch. Each change is saved with apply, so the next launch
		// restores the last value.
		int progress = preferences.getInt("key_gain", 5);
		playerView.setGainProgress(progress);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		playerView.release();
	}

    private class MultiSelectController {
        private boolean selectionMode = false;

        /**
         * Keeps the "check all" box and the count label in step after one row changes. With four
         * rows and three checked, checking the fourth ticks the box and shows "已选择4项".
         */
        public void setItemChecked(int position, boolean checked) {
            opusAdapter.setChecked(position, checked);
            checkAllBox.setChecked(opusAdapter.isAllChecked());
            int selectedCount = opusAdapter.getCheckedCount();
            selectCountText.setText(String.format("已选择%d项", selectedCount));
        }

        public boolean isSelectionMode() {
            return selectionMode;
        }

        public void selectAll() {
            opusAdapter.checkAll();
            int selectedCount = opusAdapter.getCheckedCount();
            selectCountText.setText(String.format("已选择%d项", selectedCount));
            checkAllBox.setChecked(opusAdapter.isAllChecked());
        }

        public void deselectAll() {
            opusAdapter.uncheckAll();
            checkAllBox.setChecked(opusAdapter.isAllChecked());
            selectCountText.setText("已选择0项");
        }

        /**
         * Hides the player and normal title, and shows the selection title and download bar.
         */
        public void enterSelectionMode() {
            selectionMode = true;
            standardTitleLayout.setVisibility(View.GONE);
            selectTitleLayout.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.GONE);
            bottomDownloadLayout.setVisibility(View.VISIBLE);
            opusAdapter.setCheckMode(true);
            opusListView.setLongClickable(false);
        }

        public void exitSelectionMode() {
            selectionMode = false;
            standardTitleLayout.setVisibility(View.VISIBLE);
            selectTitleLayout.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);
            bottomDownloadLayout.setVisibility(View.GONE);
            opusAdapter.setCheckMode(false);
            opusListView.setLongClickable(true);
            // Clearing the checks last resets the count label and the "check all" box for the next
            // time selection mode is entered.
            deselectAll();
        }
    }
}
