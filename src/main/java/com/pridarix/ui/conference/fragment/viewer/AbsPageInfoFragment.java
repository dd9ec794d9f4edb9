/*
 * Base for fragments that show one page of a shared file as an image and report zooms and taps to
 * the hosting activity. Subclasses fill pageInfo before the view exists, and onViewCreated then
 * hands it to bindPageInfo. Zoom reports go through only after setUserVisibleHint has marked the
 * page visible. onDestroy cancels any display still pending for imageAware.
 */
package com.pridarix.ui.conference.fragment.viewer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pridarix.BaseFragment;
import com.obvora.model.sharing.SharingFilePageInfo;
import app.logging.LogUtils;

public abstract class AbsPageInfoFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Stays false until setUserVisibleHint(true) is called, so requestZoom drops zoom reports from
     * pages that are not shown.
     */
    protected boolean userVisible = false;
    protected SharingFilePageInfo pageInfo;
    /**
     * Subclasses create this when they build their view, and onDestroy uses it to cancel a load
     * that is still running.
     */
    protected com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAware = null;

    protected void requestZoom(View v) {
        try {
            if (userVisible && v != null && getActivity() instanceof ZoomListener) {
                ((ZoomListener) getActivity()).onZoom(v);
            }
        } catch (Exception e) {
            LogUtils.logException(e);
        }
    }

    protected abstract void bindPageInfo(SharingFilePageInfo pageInfo);

    //通知文档被单击
    protected void notifyPageTapped() {
        try {
            if (getActivity() instanceof TapListener) {
                ((TapListener) getActivity()).onTap();
            }
        } catch (Exception e) {
            LogUtils.logException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (imageAware != null) {
            ImageLoader.getInstance().cancelDisplayTask(imageAware);
        }
    }

    //当视图创建
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A subclass's onCreate sets pageInfo, and onCreate runs before this, so the bind starts
        // once the views exist. A null page binds nothing.
        if (pageInfo != null) {

            bindPageInfo(pageInfo);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        userVisible = isVisibleToUser;
    }

    //页面加载完成或缩放变化时通知
    public interface ZoomListener {
        void onZoom(View v);
    }

    //当单击文档时候
    public interface TapListener {
        void onTap();
    }

    /**
     * Shared by every page: images are cached in memory and on disk, scaled EXACTLY, decoded as
     * RGB_565 at 2 bytes per pixel, rotated by their Exif data and faded in over 50 ms.
     */
    protected static final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(50))
            .build();   //创建默认配置
}
