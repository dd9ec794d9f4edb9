package com.pridarix.ui.conference.fragment.viewer;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.d.a.b.d_2;
import com.free.photoview.library.PhotoView;
import com.free.photoview.library.c_2;
import com.pridarix.R;
import com.pridarix.ui.view.CircleProgressBar;
import com.obvora.model.sharing.FilePageInfo;
import com.obvora.util.Logger;

/**
 * Shows one page image with a progress ring and a retry button. Double-tap zoom can be turned off
 * through newInstance.
 */
public class FilePageInfoFragment extends AbsPageInfoFragment {
    private PhotoView photoView;
    private CircleProgressBar progressBar;
    private Button retryButton;
    private boolean zoomable = true;

    //@pageInfo 文件信息
    //@isZoom 是否允许双击屏幕放大
    public static Fragment newInstance(FilePageInfo pageInfo, boolean isZoom) {
        Fragment f = new FilePageInfoFragment();

        Bundle data = new Bundle();
        // These keys must match the ones read back in onCreate.
        data.putSerializable("key_sharing_file_page_info", pageInfo);
        data.putBoolean("key_zoomable", isZoom);
        f.setArguments(data);

        return f;
    }

    @Override
    protected void bindPageInfo(FilePageInfo pageInfo) {
        // The callbacks touch progressBar and retryButton and pass imageAware, all of which are
        // assigned in onCreateView. This must therefore run only after the view exists.
        d_2.a().a(pageInfo.getImageUrl(), imageAware, displayOptions, new com.d.a.b.f.a_2() {

            @Override
            public void a(String imageUri, View view) {
                //加载前
                progressBar.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
            }

            @Override
            public void b(String imageUri, View view) {
                //加载取消
                progressBar.setVisibility(View.GONE);
                // A cancelled load is shown like a failure so the user can start it again.
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setText(R.string.txt_load_failure_retry_it);
            }

            @Override
            public void a(String imageUri, View view, Bitmap loadedImage) {
                //加载结束
                progressBar.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);

                // Reaches the host only if this page is currently visible to the user.
                requestZoom(photoView);
            }

            @Override
            public void a(String imageUri, View view, com.d.a.b.a.b_2 failReason) {
                progressBar.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setText(R.string.txt_load_failure_retry_it);

                // The failure is only logged. The name comes from the fragment's field, not the
                // parameter, and a reason not listed here logs nothing.
                switch (failReason.a()) {
                    case IO_ERROR: {
                        Logger.log(tag, "文件I/O错误:" + FilePageInfoFragment.this.pageInfo.getName());
                        break;
                    }
                    case DECODING_ERROR: {
                        Logger.log(tag, "解码错误:" + FilePageInfoFragment.this.pageInfo.getName());
                        break;
                    }
                    case NETWORK_DENIED: {
                        Logger.log(tag, "网络延迟:" + FilePageInfoFragment.this.pageInfo.getName());
                        break;
                    }
                    case OUT_OF_MEMORY: {
                        Logger.log(tag, "内存不足:" + FilePageInfoFragment.this.pageInfo.getName());
                        break;
                    }
                    case UNKNOWN: {
                        Logger.log(tag, "原因不明:" + FilePageInfoFragment.this.pageInfo.getName());
                        break;
                    }
                }


            }

        }, new com.d.a.b.f.b_2() {
            @Override
            public void a(String imageUri, View view, int current, int total) {
                //加载中
                progressBar.updateProgress(current, total);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.retry_button: {
                // Without network the click does nothing and the button stays visible for another
                // try.
                if(isNetworkAvailable() == true) {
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

        Bundle data = getArguments();
        // The values are read from the arguments, which the fragment keeps when it is recreated.
        pageInfo = (FilePageInfo) data.getSerializable("key_sharing_file_page_info");
        zoomable = data.getBoolean("key_zoomable");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and then reused, so the setup below runs only on the first
        // call.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_viewer_layout, container, false);

            //设置文件双击是否有效
            photoView = (PhotoView) contentView.findViewById(R.id.zoom_photo_view);
            photoView.setZoomable(zoomable);
            // Matrix changes reach requestZoom only when zooming is allowed.
            if (zoomable == true) {
                photoView.setOnMatrixChangeListener(new c_2.c() {
                    @Override
                    public void a(RectF rect) {
                        requestZoom(photoView);
                    }
                });
            }

            progressBar = (CircleProgressBar) contentView.findViewById(R.id.progress_circle_bar);

            TextView percentView = (TextView) contentView.findViewById(R.id.percent_textview);

            retryButton = (Button) contentView.findViewById(R.id.retry_button);
            retryButton.setOnClickListener(this);

            // Taps on the container and taps on the PhotoView each reach notifyPageTapped through
            // their own listener.
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyPageTapped();
                }
            });

            photoView.setOnViewTapListener(new c_2.e() {
                @Override
                public void a(View view, float x, float y) {
                    notifyPageTapped();
                }
            });

            // Both overrides return the fixed value 1200 whatever the view's size.
            imageAware = new com.d.a.b.e.b_2(photoView) {
                @Override
                public int a() {
                    return 1200;
                }

                @Override
                public int b() {
                    return 1200;
                }
            };
        }

        // A reused view may still be attached to its old parent. Adding a view that already has a
        // parent throws IllegalStateException, so it is detached first.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (parent != null) {
            parent.removeView(contentView);
        }

        return (contentView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
