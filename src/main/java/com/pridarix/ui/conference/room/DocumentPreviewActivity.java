/*
 * Shows the pages of a shared document as swipeable images and lets the user download the whole
 * file. onCreate picks the page-list request by whether a session id was passed: a non-empty one
 * uses the conference-share endpoint, otherwise the document id is used. pageInfoCallback turns
 * the JSON reply into image URLs and hands them to DocumentPageAdapter, which builds one
 * PhotoLoadingView per page. The download button builds the file URL from the document id and
 * queues it with the system DownloadManager, sending SessionManager's document cookie as a request
 * header.
 */
package com.pridarix.ui.conference.room;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.ui.view.HackyViewPager;
import com.pridarix.ui.view.PhotoLoadingView;
import com.obvora.model.conference.SessionManager;
import com.obvora.model.sharing.SharingFilePageInfo;

import app.logging.LogUtils;
import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

public class DocumentPreviewActivity extends BaseActivity {
    private static final String EXTRA_DOC_ID = "com.pridarix.ui.conference.room.DocumentPreviewActivity.EXTRA_DOC_ID";
    private static final String EXTRA_SESSION_ID = "com.pridarix.ui.conference.room.DocumentPreviewActivity.EXTRA_SESSION_ID";
    private static final String EXTRA_FILE_NAME = "com.pridarix.ui.conference.room.DocumentPreviewActivity.EXTRA_FILE_NAME";

    /**
     * Created in onCreate before any page request is made, so pageInfoCallback always has an
     * adapter to hand results to.
     */
    private DocumentPageAdapter pagerAdapter;
    private String docId;
    private String sessionId;
    private String fileName;

    public static void start(Context context, String docId, String sessionId, String fileName) {
        Intent intent = new Intent(context, DocumentPreviewActivity.class);
        intent.putExtra(EXTRA_DOC_ID, docId);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_SESSION_ID, sessionId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_preview);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        HackyViewPager viewPager = (HackyViewPager)findViewById(R.id.doc_preview_pager);
        viewPager.setAdapter(pagerAdapter = new DocumentPageAdapter());
        // Gap between neighbouring pages, in pixels as ViewPager takes it.
        viewPager.setPageMargin(8);

        View downloadButton = findViewById(R.id.doc_preview_download);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadDocument();
            }
        });

        docId = intent.getStringExtra(EXTRA_DOC_ID);
        sessionId = intent.getStringExtra(EXTRA_SESSION_ID);
        fileName = intent.getStringExtra(EXTRA_FILE_NAME);

        // An empty or missing session id means a plain document fetched by docId; otherwise the
        // pages are fetched by sessionId and docId is not used for the page list.
        if (TextUtils.isEmpty(sessionId)) {
            SessionManager.getInstance().getDocumentPages(docId, pageInfoCallback);
        } else {
            SessionManager.getInstance().getConfshareDocumentPages(sessionId, pageInfoCallback);
        }
    }

    private void downloadDocument() {
        // The download always uses docId, whichever id was used for the page list, and saves under
        // the file name passed at launch.
        downloadFile(SessionManager.getInstance().getDocumentUrl(docId), fileName);
    }

    /**
     * A field initializer, so the callback exists before onCreate runs even though it is declared
     * after it.
     */
    private SessionAwareCallback pageInfoCallback = new SessionAwareCallback() {
        // Maps each element of a JSON array to its page image URL. If the text is not a JSON array
        // the result is an empty array; if a later element fails to parse, the array keeps its
        // full length and the slots from the failure on stay null.
        private String[] parsePageNames(String s) {
            String[] pages = new String[0];
            try {
                JSONArray array = new JSONArray(s);
                int pageSize = array.length();
                pages = new String[pageSize];
                for (int i = 0; i < pageSize; i++) {
                    pages[i] = new SharingFilePageInfo(array.getJSONObject(i)).getImageUrl();
                }
            } catch (JSONException e) {
                CrashLogger.logException(e);
            }

            return pages;
        }

        @Override
        public void onSuccess(String s) {
            // Replaces the pager's whole page list with the parsed URLs.
            pagerAdapter.setPageUrls(parsePageNames(s));
        }

        @Override
        public void onApiError(int resultCode, int msgResId, String message) {

        }

        @Override
        public void onSessionExpired(int resultCode, int msgResId, String message) {

        }
    };

    /**
     * Queues a download into a documents folder under external storage. Any exception while
     * setting up the request, such as unavailable storage, is logged and shown as a toast instead
     * of crashing the screen.
     */
    private void downloadFile(String url, String fileName) {
        LogUtils.logInfo(tag, "download " + fileName + "  url: " + url);
        try {
            DownloadManager service = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.addRequestHeader("Cookie", SessionManager.getInstance().getDocumentCookie());
            // Either mobile data or Wi-Fi may carry the download.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            String storagePath = Environment.getExternalStorageDirectory().toString();
            request.setDestinationUri(createDownloadUri(new File(storagePath + "/huixiang/documents"), fileName));
            // The MIME type is chosen by suffix; matching is case-sensitive, so "A.PDF" gets none,
            // and any unlisted suffix leaves the type unset. Testing ".ppt" before ".pptx" is
            // harmless, because "x.pptx" does not end with ".ppt".
            if (fileName.endsWith(".pdf")) {
                request.setMimeType("application/pdf");
            } else if (fileName.endsWith(".ppt")) {
                request.setMimeType("application/vnd.ms-powerpoint");
            } else if (fileName.endsWith(".pptx")) {
                request.setMimeType("application/vnd.openxmlformats-officedocument.presentationml.presentation");
            } else if (fileName.endsWith(".doc")) {
                request.setMimeType("application/msword");
            } else if (fileName.endsWith(".docx")) {
                request.setMimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            } else if (fileName.endsWith(".xls")) {
                request.setMimeType("application/vnd.ms-excel");
            } else if (fileName.endsWith(".xlsx")) {
                request.setMimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            } else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
                request.setMimeType("image/jpeg");
            } else if (fileName.endsWith(".gif")) {
                request.setMimeType("image/gif");
            } else if (fileName.endsWith(".png")) {
                request.setMimeType("image/png");
            } else if (fileName.endsWith(".bmp")){
                request.setMimeType("image/bmp");
            } else if (fileName.endsWith(".webp")) {
                request.setMimeType("image/webp");
            }

            // The notification shows while the download runs and stays after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            service.enqueue(request);
            showToastMessage("开始下载...");
        } catch (Exception e) {
            CrashLogger.logException(e);
            showToastMessage("手机存储器无法存储");
        }
    }

    /**
     * Creates the folder if needed and deletes any file already at the target name, so a repeat
     * download is written to that same path; returns a file Uri for the download request.
     */
    protected Uri createDownloadUri(File folder, String fileName) {
        if (!folder.exists()) {
            folder.mkdirs();
        }

        File outputFile = new File(folder, fileName);
        if (outputFile.exists()) {
            outputFile.delete();
        }

        return Uri.fromFile(outputFile);
    }

    private class DocumentPageAdapter extends PagerAdapter {
        /**
         * Starts empty, so the pager shows no pages until the page list arrives.
         */
        private String[] pageUrls = new String[0];

        // number of pages
        @Override
        public int getCount() {
            return pageUrls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the very view it added, so identity is the match the pager
            // needs.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The value is a page image URL produced by parsePageNames.
            String fileName = pageUrls[position];
            PhotoLoadingView photoView =  new PhotoLoadingView(activity, fileName);
            container.addView(photoView);
            return photoView;
        }

        // removes the page view from the pager
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, so the cast always holds.
            container.removeView((View)object);
        }

        public void setPageUrls(String[] pageUrls) {
            this.pageUrls = pageUrls;
            // tells the pager that the pages changed
            notifyDataSetChanged();
        }
    }
}
