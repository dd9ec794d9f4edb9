/*
 * Shows four guide images in a ViewPager, and the last page calls back into onLastClick. In normal
 * mode the back key is ignored. The last click then stores a per-version flag in the "guide"
 * preferences and opens the main tabs or the login screen, depending on whether the session is
 * valid. With the read-only extra set, back works and the last click only closes the guide.
 */
package com.pridarix.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.fragment.ImageFragment;
import com.obvora.model.conference.SessionManager;

import app.logging.SystemUtils;

public class GuideActivity extends BaseActivity implements ImageFragment.OnLastClickListener {
    /**
     * Set from the EXTRA_READ_ONLY extra; it stays false when the extra or the intent is absent.
     */
    private boolean readOnly = false;

    @Override
    public void onLastClick() {
        if (this.readOnly) {
            finish();
            return;
        }
        // Remember that the guide was shown for this app version
        int versionCode = SystemUtils.getVersionCode(this.activity);
        SharedPreferences sharedPreferences = getSharedPreferences("guide", 0);
        // The key is the version code as text. For example, version code 42 stores "42" as true,
        // so a different version code has no flag yet.
        sharedPreferences.edit().putBoolean("" + versionCode, true).apply();
        if (SessionManager.getInstance().isValid()) {
            MainTabActivity.start(this.activity);
        } else {
            LoginActivity.start(this.activity);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Outside read-only mode back does nothing, so the guide can only be left from its last
        // page.
        if (this.readOnly) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        ((ViewPager) findViewById(R.id.view_pager)).setAdapter(new GuidePagerAdapter(getSupportFragmentManager()));
        Intent intent = getIntent();
        if (intent != null) {
            this.readOnly = intent.getBooleanExtra("EXTRA_READ_ONLY", false);
        }
    }

    private class GuidePagerAdapter extends FragmentPagerAdapter {
        private Fragment[] pages;

        public GuidePagerAdapter(FragmentManager fm) {
            super(fm);
            Fragment[] fragments = new Fragment[4];
            fragments[0] = ImageFragment.newInstance(R.drawable.view_guide_1, false);
            fragments[1] = ImageFragment.newInstance(R.drawable.view_guide_2, false);
            fragments[2] = ImageFragment.newInstance(R.drawable.view_guide_3, false);
            // Only the fourth page is created with true; the other three pass false.
            fragments[3] = ImageFragment.newInstance(R.drawable.view_guide_4, true);
            this.pages = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.pages[position];
        }

        @Override
        public int getCount() {
            // Must match the length of pages, or getItem would index past the array.
            return 4;
        }
    }
}
