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
 * Same page view as FilePageInfoFragment, except zoom is never disabled and matrix changes are
 * always reported.
 */
public class PreviewFilePageInfoFragment extends AbsPageInfoFragment {
    private PhotoView photoView;
    private CircleProgressBar progressBar;
    private Button retryButton;

    public static Fragment newInstance(FilePageInfo pageInfo) {
        Fragment f = new PreviewFilePageInfoFragment();

        Bundle data = new Bundle();
        // This key is upper case, unlike the one in FilePageInfoFragment. It must match the key
        // read in onCreate of this class.
        data.putSerializable("KEY_SHARING_FILE_PAGE_INFO", pageInfo);
        f.setArguments(data);

        return f;
    }

    @Override
    protected void bindPageInfo(FilePageInfo pageInfo) {
        // The callbacks use progressBar, retryButton and imageAware, all set in onCreateView, so
        // binding must wait until the view exists.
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
                // A cancelled load is treated like a failure so the retry button appears.
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setText(R.string.txt_load_failure_retry_it);
            }

            @Override
            public void a(String imageUri, View view, Bitmap loadedImage) {
                //加载结束
                progressBar.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);

                // Reaches the host only while this page is visible to the user.
                requestZoom(photoView);
            }

            @Override
            public void a(String imageUri, View view, com.d.a.b.a.b_2 failReason) {
                progressBar.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setText(R.string.txt_load_failure_retry_it);

                // The failure is only logged, using the fragment's own pageInfo. Reasons not
                // listed here log nothing.
                switch (failReason.a()) {
                    case IO_ERROR: {
                        Logger.log(tag, "文件I/O错误:" + PreviewFilePageInfoFragment.this.pageInfo.getName());
                        break;
                    }
                    case DECODING_ERROR: {
                        Logger.log(tag, "解码错误:" + PreviewFilePageInfoFragment.this.pageInfo.getName());
                        break;
                    }
                    case NETWORK_DENIED: {
                        Logger.log(tag, "网络延迟:" + PreviewFilePageInfoFragment.this.pageInfo.getName());
                        break;
                    }
                    case OUT_OF_MEMORY: {
                        Logger.log(tag, "内存不足:" + PreviewFilePageInfoFragment.this.pageInfo.getName());
                        break;
                    }
                    case UNKNOWN: {
                        Logger.log(tag, "原因不明:" + PreviewFilePageInfoFragment.this.pageInfo.getName());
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
                // With no network the click is ignored and the button stays visible.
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
        pageInfo = (FilePageInfo) data.getSerializable("KEY_SHARING_FILE_PAGE_INFO");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once and reused, so the listeners below are attached only on the first call.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_viewer_layout, container, false);

            photoView = (PhotoView) contentView.findViewById(R.id.zoom_photo_view);
            // Registered unconditionally, unlike FilePageInfoFragment, where it depends on
            // zoomable.
            photoView.setOnMatrixChangeListener(new c_2.c() {
                @Override
                public void a(RectF rect) {
                    requestZoom(photoView);
                }
            });

            progressBar = (CircleProgressBar) contentView.findViewById(R.id.progress_circle_bar);

            TextView percentView = (TextView) contentView.findViewById(R.id.percent_textview);

            retryButton = (Button) contentView.findViewById(R.id.retry_button);
            retryButton.setOnClickListener(this);

            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyPageTapped();
                }
            });
            // The PhotoView has its own tap listener next to the container's, so taps on the image
            // also reach the host.
            photoView.setOnViewTapListener(new c_2.e() {
                @Override
                public void a(View view, float x, float y) {
                    notifyPageTapped();
                }
            });

            // Both overrides return the same fixed 1200.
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

        // A reused view can still have its previous parent. It must be removed before returning,
        // or adding it again throws IllegalStateException.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (parent != null) {
            parent.removeView(contentView);
        }

        return (contentView);
    }

}
