/*
 * Cloud-disk tab: a ViewPager with documents and images pages under a TabLayout, an upload menu
 * offering the photo picker or the SD card browser, and a progress strip driven by UploadService
 * broadcasts. The broadcast receiver is registered once from onActivityCreated and unregistered in
 * onDestroy. Photos chosen in the picker return through onActivityResult, and their paths go to
 * UploadService.startUpload with the current user id. The receiver shows the strip while a file
 * uploads, hides it when the whole upload completes, and toasts per-file failures.
 */
package com.pridarix.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pridarix.BaseTabFragment;
import com.pridarix.R;
import com.pridarix.adapter.contact.SimpleContactsFragmentPagerAdapter;
import com.pridarix.f.PagerItem;
import com.pridarix.service.UploadService;
import com.pridarix.ui.LocalSDCardActivity;
import com.pridarix.ui.UploadFileQueueActivity;
import com.multi.imageselector.MultiImageSelectorActivity;
import com.obvora.d.a.a.SessionManager;

import java.util.ArrayList;

/**
 * 云盘Tab: 文档和图片列表
 */
public class TabYunNetdiskFragment extends BaseTabFragment implements View.OnClickListener {

    /**
     * Request code given to the image picker; onActivityResult matches on it.
     */
    private final int photoRequestCode = 0x100;
    private View uploadLayout;

    private TextView uploadFileNameView;
    private TextView uploadPercentView;

    /**
     * Menu item ids for the upload popup; the click listener tells the two entries apart by these
     * ids.
     */
    private final int localAlbumMenuId = 0x01;
    private final int sdCardMenuId = 0x02;

    /**
     * Both page fragments are created when this tab fragment is constructed, and the cached pager
     * reuses them.
     */
    private PagerItem[] pages = {
            new PagerItem("文档", YunDiskTypeFragment.newInstance(257)),
            new PagerItem("图片", YunDiskTypeFragment.newInstance(513))
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The receiver compares the same five action strings, so any action added here needs a
        // branch there.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pridarix.service.UploadService.ACTION_COMPLETE_UPLOAD");
        filter.addAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_UPLOADING");
        filter.addAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_COMPLETE");
        filter.addAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_FAILURE");
        filter.addAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_CANCEL");
        // The flag stops a second registration when onActivityCreated runs again for this
        // instance.
        if (!receiverRegistered) {
            getActivity().registerReceiver(uploadReceiver, filter);
            receiverRegistered = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored without any message.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case photoRequestCode:
                    // The picker returns its chosen paths under "select_result"; a missing or
                    // empty list shows a failure toast instead of uploading.
                    ArrayList<String> paths = data.getStringArrayListExtra("select_result");
                    if (paths != null && paths.size() > 0) {
                        String[] array = paths.toArray(new String[0]);
                        UploadService.startUpload(getActivity(), array, SessionManager.getInstance().getAccount().getUserId());
                    } else {
                        showToast("获取照片失败");
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The upload history button and the progress strip both open the upload queue for the
            // current user.
            case R.id.upload_hisotry_btn:
            case R.id.upload_layout:
                UploadFileQueueActivity.start(getActivity(), SessionManager.getInstance().getAccount().getUserId());
                break;
            case R.id.upload_choice_btn:
                // The popup is rebuilt on every click and anchored to the button that was tapped.
                PopupMenu menu = new PopupMenu(getActivity(), v);
                menu.getMenu().add(Menu.NONE, localAlbumMenuId, Menu.NONE, "本地相册");
                menu.getMenu().add(Menu.NONE, sdCardMenuId, Menu.NONE, "SD存储卡");

                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == localAlbumMenuId) {
                            // The fragment is passed as the result target, so the picker's result
                            // comes back to this onActivityResult.
                            MultiImageSelectorActivity.a(getActivity(), TabYunNetdiskFragment.this, photoRequestCode);
                        } else if (item.getItemId() == sdCardMenuId) {
                            LocalSDCardActivity.start(getActivity());
                        }

                        // Returning false reports the click as not consumed.
                        return false;
                    }
                });
                menu.show();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_tab_yunnetdisk, container, false);

            uploadLayout = contentView.findViewById(R.id.upload_layout);
            uploadLayout.setOnClickListener(this);

            uploadFileNameView = (TextView)contentView.findViewById(R.id.upload_filename_textview);
            uploadPercentView = (TextView)contentView.findViewById(R.id.upload_precent_textview);

            contentView.findViewById(R.id.upload_hisotry_btn).setOnClickListener(this);
            contentView.findViewById(R.id.upload_choice_btn).setOnClickListener(this);

            // The child fragment manager nests the page fragments inside this fragment.
            SimpleContactsFragmentPagerAdapter adapter = new SimpleContactsFragmentPagerAdapter(getChildFragmentManager(), pages);
            ViewPager pager = (ViewPager)contentView.findViewById(R.id.netdisk_viewpager);
            pager.setAdapter(adapter);

            TabLayout layout = (TabLayout)contentView.findViewById(R.id.netdisk_tablayout);
            layout.setupWithViewPager(pager);
            layout.setTabMode(TabLayout.MODE_FIXED);
        }

        // Detach the cached view from its previous parent before returning it.
        ViewGroup parent = (ViewGroup)contentView.getParent();
        if (parent != null)
            parent.removeView(contentView);

        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getActivity().unregisterReceiver(uploadReceiver);
    }

    private boolean receiverRegistered = false;

    /**
     * Runs on the main thread, so the views can be updated directly; it relies on onCreateView
     * having already set them.
     */
    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Completion of the whole upload hides the progress strip.
            if ("com.pridarix.service.UploadService.ACTION_COMPLETE_UPLOAD".equals(action)) {
                uploadLayout.setVisibility(View.GONE);
            } else if ("com.pridarix.service.UploadService.ACTION_ONE_FILE_UPLOADING".equals(action)) {
                long transfer = intent.getLongExtra("EXTRA_TRANSFER", 0L);
                // A missing total defaults to 1. The percentage uses float maths and is then
                // truncated: 512 of 2048 bytes gives 0.25 × 100, shown as "25%".
                long total = intent.getLongExtra("EXTRA_TOTAL", 1L);
                String fileName = intent.getStringExtra("EXTRA_FILE_NAME");

                uploadLayout.setVisibility(View.VISIBLE);
                uploadFileNameView.setText(fileName);
                uploadPercentView.setText((int)(transfer * 1.0F / total * 100) + "%");
            } else if ("com.pridarix.service.UploadService.ACTION_ONE_FILE_COMPLETE".equals(action)) {

            } else if ("com.pridarix.service.UploadService.ACTION_ONE_FILE_FAILURE".equals(action)) {
                // A per-file failure only shows a toast; the progress strip keeps its last state.
                String fileName = intent.getStringExtra("EXTRA_FILE_NAME");

                showToast(fileName + " 上传失败");
            } else if ("com.pridarix.service.UploadService.ACTION_ONE_FILE_CANCEL".equals(action)) {

            }
        }
    };
}
