/*
 * Shows a swipeable set of PictureEntity items passed through the intent, starting at a requested
 * page, with a save button that downloads the current picture through the system DownloadManager.
 * onCreate copies the parcelable array into the adapter and chooses the start page; each page is a
 * PhotoLoadingView built from the entity's name field. Saving turns the entity's thumbnail into a
 * document URL, sends the session cookie, and writes into a documents folder on external storage
 * under the entity's url field as file name, replacing an existing file of that name.
 */
package com.pridarix.ui.conference.room;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.model.PictureEntity;
import com.pridarix.ui.view.HackyViewPager;
import com.pridarix.ui.view.PhotoLoadingView;
import com.obvora.model.conference.SessionManager;

import app.notify.CrashLogger;
import app.logging.LogUtils;

import java.io.File;

public class PicturePreviewActivity extends BaseActivity {
    private static final String EXTRA_URLS = "com.pridarix.ui.conference.room.ConfRoomAttachmentPreviewActivity.EXTRA_URLS";
    private static final String EXTRA_SHOW_INDEX = "com.pridarix.ui.conference.room.ConfRoomAttachmentPreviewActivity.EXTRA_SHOW_INDEX";

    private HackyViewPager pager;
    private PicturePagerAdapter adapter;

    /**
     * Starts with an empty array, so getCount is 0 before setEntities; each page view is its own
     * key object, added on instantiate and removed on destroy.
     */
    private class PicturePagerAdapter extends PagerAdapter {
        private PictureEntity[] entities = new PictureEntity[0];

        @Override
        public int getCount() {
            return entities.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String url = entities[position].name;
            PhotoLoadingView photoView = new PhotoLoadingView(activity, url);
            container.addView(photoView);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public PictureEntity getEntity(int position) {
            return entities[position];
        }

        /**
         * Replaces the array by reference and notifies the pager to rebuild its pages.
         */
        public void setEntities(PictureEntity[] entities) {
            this.entities = entities;
            notifyDataSetChanged();
        }
    }

    /**
     * Creates the folder when missing and deletes any file already at the target name, so the
     * download does not meet an existing file; returns the file URI form that setDestinationUri
     * takes.
     */
    protected Uri getDownloadUri(File parent, String filename) {
        if (!parent.exists()) {
            parent.mkdirs();
        }
        File outputFile = new File(parent, filename);
        if (outputFile.exists()) {
            outputFile.delete();
        }
        return Uri.fromFile(outputFile);
    }

    /**
     * Enqueues a download allowed on mobile or Wi-Fi, with the session's document cookie as a
     * header and a notification on completion. The MIME type is picked by file suffix in order;
     * for example report.pptx fails the .ppt test and matches .pptx, and an unknown suffix sets no
     * type. Any exception is logged and reported with a failure toast.
     */
    private void downloadFile(String path, String filename) {
        LogUtils.logInfo(tag, "download " + filename + "  " + "url: " + path);
        try {
            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(path));
            request.addRequestHeader("Cookie", SessionManager.getInstance().getDocumentCookie());
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            String sdcard = Environment.getExternalStorageDirectory().toString();
            File folder = new File(sdcard + "/huixiang/documents");

            if (filename.endsWith(".pdf")) {
                request.setMimeType("application/pdf");
            } else if (filename.endsWith(".ppt")) {
                request.setMimeType("application/vnd.ms-powerpoint");
            } else if (filename.endsWith(".pptx")) {
                request.setMimeType("application/vnd.openxmlformats-officedocument.presentationml.presentation");
            } else if (filename.endsWith(".doc")) {
                request.setMimeType("application/msword");
            } else if (filename.endsWith(".docx")) {
                request.setMimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            } else if (filename.endsWith(".xls")) {
                request.setMimeType("application/vnd.ms-excel");
            } else if (filename.endsWith(".xlsx")) {
                request.setMimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            } else if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
                request.setMimeType("image/jpeg");
            } else if (filename.endsWith(".gif")) {
                request.setMimeType("image/gif");
            } else if (filename.endsWith(".png")) {
                request.setMimeType("image/png");
            } else if (filename.endsWith(".bmp")) {
                request.setMimeType("image/bmp");
            } else if (filename.endsWith(".webp")) {
                request.setMimeType("image/webp");
            }
            request.setDestinationUri(getDownloadUri(folder, filename));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            downloadManager.enqueue(request);
            showToastMessage("开始下载...");
        } catch (Exception e) {
            CrashLogger.logException(e);
            showToastMessage("手机存储器无法存储");
        }
    }

    /**
     * Uses the pager's current page: the entity's thumbnail gives the download URL and its url
     * field gives the file name.
     */
    private void downloadCurrentPicture() {
        PictureEntity entity = adapter.getEntity(pager.getCurrentItem());
        downloadFile(
                SessionManager.getInstance().getDocumentUrl(entity.thumbnail), entity.url);
    }

    /**
     * The array is stored as parcelables; onCreate reads it back as Parcelable[] and casts each
     * element.
     */
    public static void start(Context context, PictureEntity[] images, int index) {
        Intent intent = new Intent(context, PicturePreviewActivity.class);
        intent.putExtra(EXTRA_URLS, images);
        intent.putExtra(EXTRA_SHOW_INDEX, index);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conf_room_image_preview);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        pager = (HackyViewPager) findViewById(R.id.picture_pager);
        adapter = new PicturePagerAdapter();
        pager.setAdapter(adapter);
        // The gap between pages, in pixels.
        pager.setPageMargin(8);

        findViewById(R.id.picture_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadCurrentPicture();
            }
        });

        // Each element is cast on its own because the extra comes back as a Parcelable array.
        Parcelable[] parcelableArray = intent.getParcelableArrayExtra(EXTRA_URLS);
        PictureEntity[] images = new PictureEntity[parcelableArray.length];
        for (int i = 0; i < parcelableArray.length; i++) {
            images[i] = (PictureEntity) parcelableArray[i];
        }
        // An empty array shows an error toast and closes the screen.
        if (images.length == 0) {
            showToastMessage("参数错误");
            finish();
        } else {
            adapter.setEntities(images);
            int index = intent.getIntExtra(EXTRA_SHOW_INDEX, 0);
            // An index of -1 or past the end falls back to the first page, so index 5 with 3
            // images shows page 0; the jump is not animated.
            if (index == -1 || index >= images.length) {
                index = 0;
            }
            pager.setCurrentItem(index, false);
        }
    }
}
