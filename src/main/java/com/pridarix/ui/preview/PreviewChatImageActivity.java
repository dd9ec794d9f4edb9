/*
 * Shows chat images full screen in a swipeable pager, one fragment per URL, starting at a chosen
 * page. launch packs the URL array and start position into the intent. onCreate reads them back
 * and binds the adapter to the ViewPager held inside the overscroll wrapper.
 */
package com.pridarix.ui.preview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.ui.view.OverscrollHackyViewPager;

public class PreviewChatImageActivity extends BaseActivity {
    private OverscrollHackyViewPager imagePager;
    private ViewPager viewPager;
    private PreviewPagerAdapter pagerAdapter;

    /**
     * The extra keys used here must match the ones read in onCreate.
     */
    public static void launch(Context context, int showPosition, String[] imageUrls) {
        Intent intent = new Intent(context, PreviewChatImageActivity.class);
        intent.putExtra("com.pridarix.ui.preview.PreviewChatImageActivity.EXTRA_IMAGE_URLS", imageUrls);
        intent.putExtra("com.pridarix.ui.preview.PreviewChatImageActivity.EXTRA_SHOW_POSITION", showPosition);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_preview_chat_image);

        Intent intent = getIntent();
        // Without an intent the layout stays up with no pager content.
        if (null == intent) return;
        String[] imageUrls = intent.getStringArrayExtra("com.pridarix.ui.preview.PreviewChatImageActivity.EXTRA_IMAGE_URLS");
        // -1 is the default when no position was passed; the check below skips it, so the pager
        // stays on page 0.
        int position = intent.getIntExtra("com.pridarix.ui.preview.PreviewChatImageActivity.EXTRA_SHOW_POSITION", -1);
        imagePager = findViewById(R.id.preview_scroll);
        pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager(), imageUrls);

        viewPager = imagePager.getOverscrollView();
        viewPager.setAdapter(pagerAdapter);
        // The margin is in pixels and leaves a gap between neighbouring images while swiping.
        viewPager.setPageMargin(8);
        if (position >= 0) {
            // Passing false jumps straight to the page with no scroll animation.
            viewPager.setCurrentItem(position, false);
        }
    }

    /**
     * FragmentStatePagerAdapter keeps only the fragments of nearby pages alive and saves the state
     * of the rest, so getItem is called again for a page that was dropped.
     */
    private class PreviewPagerAdapter extends FragmentStatePagerAdapter {
        private String[] urls;

        PreviewPagerAdapter(FragmentManager fm, String[] urls) {
            super(fm);
            this.urls = urls;
        }

        @Override
        public int getCount() {
            return urls.length;
        }

        @Override
        public Fragment getItem(int position) {
            return PreviewImageFragment.newInstance(urls[position]);
        }
    }

}
