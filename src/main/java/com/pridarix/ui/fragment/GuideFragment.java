/*
 * Shows one onboarding page image from a drawable resource and, on the page flagged as last, a
 * button that reports a click to the host activity. The resource id and the last-page flag travel
 * through the arguments bundle, under keys written in newInstance and read back in onCreate, so
 * the two must stay identical. The view is built once and reused, and it is detached from any
 * previous parent on each onCreateView.
 */
package com.pridarix.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.pridarix.BaseFragment;
import com.pridarix.R;

public class GuideFragment extends BaseFragment {
    private int resId = 0;
    private boolean lastPage = false;
    private DisplayImageOptions imageOptions;

    public static GuideFragment newInstance(int resId, boolean last) {
        GuideFragment fragment = new GuideFragment();
        Bundle args = new Bundle();
        args.putInt("resId", resId);
        args.putBoolean("lastKey", last);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Bitmaps are cached in memory only, decoded as RGB_565 (2 bytes per pixel instead of 4 for
     * ARGB_8888) and scaled exactly to the view.
     */
    public GuideFragment() {
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        this.resId = args.getInt("resId");
        this.lastPage = args.getBoolean("lastKey");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_guide, container, false);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.guide_imageview);
            ImageLoader.getInstance().displayImage("drawable://" + resId, imageView, imageOptions);

            View tryBtn = rootView.findViewById(R.id.try_now_button);
            if (this.lastPage) {
                tryBtn.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.try_now_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Activities that do not implement OnTryNowListener ignore the click.
                        if (getActivity() instanceof OnTryNowListener) {
                            ((OnTryNowListener) getActivity()).onTryNowClick();
                        }
                    }
                });
            } else {
                tryBtn.setVisibility(View.GONE);
            }
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null)
            parent.removeView(rootView);

        return rootView;
    }

    /**
     * Implemented by the host activity so it is told when the last page's button is pressed.
     */
    public interface OnTryNowListener {
        void onTryNowClick();
    }
}
