/*
 * Shows one shared-file page as an image in a preview. It has the same load and retry handling as
 * the zoomable page fragment but takes no zoom flag and always forwards zoom changes. newInstance
 * puts only the page in the arguments, onCreate reads it back, and onCreateView builds the views,
 * listeners and a fixed-size image target once. The base class then calls bindPageInfo, whose
 * callbacks switch the progress bar and retry button and request zoom reports.
 */
package com.pridarix.ui.conference.fragment.viewer;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.pridarix.R;
import com.pridarix.ui.view.CircleProgressBar;
import com.obvora.model.sharing.SharingFilePageInfo;
import app.logging.LogUtils;

public class PreviewFilePageInfoFragment extends AbsPageInfoFragment {
    private PhotoView photoView;
    private CircleProgressBar progressBar;
    private Button retryButton;

    /**
     * The page is stored in the arguments so it survives fragment re-creation. onCreate reads it
     * back under this same key.
     */
    public static Fragment newInstance(SharingFilePageInfo pageInfo) {
        Fragment f = new PreviewFilePageInfoFragment();

        Bundle data = new Bundle();
        data.putSerializable("KEY_SHARING_FILE_PAGE_INFO", pageInfo);
        f.setArguments(data);

        return f;
    }

    @Override
    protected void bindPageInfo(SharingFilePageInfo pageInfo) {
        // Must run only after onCreateView, because the image target and both status views come
        // from there.
        ImageLoader.getInstance().displayImage(pageInfo.getImageUrl(), imageAware, displayOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                //加载前
                progressBar.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                //加载取消
                progressBar.setVisibility(View.GONE);
                // A cancelled load shows the retry button just as a failed one does.
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setText(R.string.txt_load_failure_retry_it);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                //加载结束
                progressBar.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);

                // Forwarded to the activity only while the page is user-visible.
                requestZoom(photoView);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                progressBar.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setText(R.string.txt_load_failure_retry_it);

                // Logs the failure type with the page URL. The screen looks the same for every
                // type.
                switch (failReason.getType()) {
                    case IO_ERROR: {
                        LogUtils.logDebug(tag, "文件I/O错误:" + PreviewFilePageInfoFragment.this.pageInfo.getImageUrl());
                        break;
                    }
                    case DECODING_ERROR: {
                        LogUtils.logDebug(tag, "解码错误:" + PreviewFilePageInfoFragment.this.pageInfo.getImageUrl());
                        break;
                    }
                    case NETWORK_DENIED: {
                        LogUtils.logDebug(tag, "网络延迟:" + PreviewFilePageInfoFragment.this.pageInfo.getImageUrl());
                        break;
                    }
                    case OUT_OF_MEMORY: {
                        LogUtils.logDebug(tag, "内存不足:" + PreviewFilePageInfoFragment.this.pageInfo.getImageUrl());
                        break;
                    }
                    case UNKNOWN: {
                        LogUtils.logDebug(tag, "原因不明:" + PreviewFilePageInfoFragment.this.pageInfo.getImageUrl());
                        break;
                    }
                }


            }

        }, new com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                //加载中
                progressBar.setProgress(current, total);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.retry_button: {
                // Retries only when checkNetwork() returns true. Otherwise the button stays as it
                // is.
                if(checkNetwork() == true) {
                    bindPageInfo(pageInfo);
                    // Hidden at once, and onLoadingStarted hides it again when the new load
                    // begins.
                    retryButton.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments exist only when the fragment comes from newInstance. Otherwise data is null
        // and the read throws.
        Bundle data = getArguments();
        pageInfo = (SharingFilePageInfo) data.getSerializable("KEY_SHARING_FILE_PAGE_INFO");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and listeners are built on the first call only, and later calls reuse the kept
        // rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_viewer_layout, container, false);

            photoView = (PhotoView) rootView.findViewById(R.id.zoom_photo_view);
            // Registered in every case, so every change to the image matrix, from scaling or
            // moving, is reported through requestZoom.
            photoView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
                @Override
                public void onMatrixChanged(RectF rect) {
                    requestZoom(photoView);
                }
            });

            progressBar = (CircleProgressBar) rootView.findViewById(R.id.progress_circle_bar);

            TextView percentView = (TextView) rootView.findViewById(R.id.percent_textview);

            retryButton = (Button) rootView.findViewById(R.id.retry_button);
            retryButton.setOnClickListener(this);

            // Both a root click and a tap on the PhotoView go to notifyPageTapped.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyPageTapped();
                }
            });
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    notifyPageTapped();
                }
            });

            // The fixed 1200 by 1200 target keeps the decode size independent of whether the view
            // has been laid out yet.
            imageAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(photoView) {
                @Override
                public int getWidth() {
                    return 1200;
                }

                @Override
                public int getHeight() {
                    return 1200;
                }
            };
        }

        // The container will add this view, and a view that still has a parent cannot be added
        // again, so it is detached from any earlier parent first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return (rootView);
    }

}
