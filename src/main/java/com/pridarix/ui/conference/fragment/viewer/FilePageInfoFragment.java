/*
 * Shows one shared-file page as an image that can be zoomed, with a circular progress bar while it
 * loads and a retry button when loading fails or is cancelled. newInstance stores the page and a
 * zoom flag in the arguments, and onCreate reads them back. onCreateView builds the views and a
 * 1200 by 1200 image target once, and the base class then calls bindPageInfo to start the load.
 * Load callbacks switch the progress bar and retry button and forward zoom and tap events to the
 * activity.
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

public class FilePageInfoFragment extends AbsPageInfoFragment {
    private PhotoView photoView;
    private CircleProgressBar progressBar;
    private Button retryButton;
    private boolean zoomable = true;

    //@pageInfo 文件信息
    //@isZoom 是否允许双击屏幕放大
    public static Fragment newInstance(SharingFilePageInfo pageInfo, boolean isZoom) {
        Fragment f = new FilePageInfoFragment();

        Bundle data = new Bundle();
        data.putSerializable("key_sharing_file_page_info", pageInfo);
        data.putBoolean("key_zoomable", isZoom);
        f.setArguments(data);

        return f;
    }

    @Override
    protected void bindPageInfo(SharingFilePageInfo pageInfo) {
        // Needs imageAware, progressBar and retryButton from onCreateView, so it must run only
        // after the view is built. Each callback updates the two status views, and completion also
        // requests a zoom so the host hears of the page once it has an image.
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
                // Cancelled and failed loads both leave the retry button showing, so the user can
                // start the load again.
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setText(R.string.txt_load_failure_retry_it);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                //加载结束
                progressBar.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);

                // requestZoom drops this unless the page is user-visible.
                requestZoom(photoView);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                progressBar.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setText(R.string.txt_load_failure_retry_it);

                // Only logs the cause and URL. The screen looks the same whatever the reason.
                switch (failReason.getType()) {
                    case IO_ERROR: {
                        LogUtils.logDebug(tag, "文件I/O错误:" + FilePageInfoFragment.this.pageInfo.getImageUrl());
                        break;
                    }
                    case DECODING_ERROR: {
                        LogUtils.logDebug(tag, "解码错误:" + FilePageInfoFragment.this.pageInfo.getImageUrl());
                        break;
                    }
                    case NETWORK_DENIED: {
                        LogUtils.logDebug(tag, "网络延迟:" + FilePageInfoFragment.this.pageInfo.getImageUrl());
                        break;
                    }
                    case OUT_OF_MEMORY: {
                        LogUtils.logDebug(tag, "内存不足:" + FilePageInfoFragment.this.pageInfo.getImageUrl());
                        break;
                    }
                    case UNKNOWN: {
                        LogUtils.logDebug(tag, "原因不明:" + FilePageInfoFragment.this.pageInfo.getImageUrl());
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
                // Without a network the click does nothing and the retry button stays visible.
                if(checkNetwork() == true) {
                    // Rebinding starts a new load. Hiding the button here covers the gap before
                    // onLoadingStarted hides it as well.
                    bindPageInfo(pageInfo);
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
        // and the next read throws.
        Bundle data = getArguments();
        pageInfo = (SharingFilePageInfo) data.getSerializable("key_sharing_file_page_info");
        // A missing key reads as false.
        zoomable = data.getBoolean("key_zoomable");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept when the view is re-created, so the views, listeners and image target
        // are built only the first time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_viewer_layout, container, false);

            //设置文件双击是否有效
            photoView = (PhotoView) rootView.findViewById(R.id.zoom_photo_view);
            // When zoomable is false no matrix listener is added, so the host hears of zoom only
            // once, when the image finishes loading.
            photoView.setZoomable(zoomable);
            if (zoomable == true) {
                photoView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
                    @Override
                    public void onMatrixChanged(RectF rect) {
                        requestZoom(photoView);
                    }
                });
            }

            progressBar = (CircleProgressBar) rootView.findViewById(R.id.progress_circle_bar);

            TextView percentView = (TextView) rootView.findViewById(R.id.percent_textview);

            retryButton = (Button) rootView.findViewById(R.id.retry_button);
            retryButton.setOnClickListener(this);

            // Root clicks and PhotoView taps both end in notifyPageTapped, so the host sees a tap
            // that arrives by either route.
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

            // The fixed 1200 by 1200 size makes the loader decode against that target rather than
            // the view's measured size, which can still be zero before layout.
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

        // A kept rootView may still sit in the previous container. Android will not add a view
        // that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return (rootView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
