/*
 * Pairs a tab title with its fragment, both set once in the constructor and only read afterward.
 */
package com.pridarix.model;

import androidx.fragment.app.Fragment;

public class TabItem {
    private String title;
    private Fragment fragment;

    public TabItem(String title, Fragment fragment) {
        this.title = title;
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public String getTitle() {
        return title;
    }
}
