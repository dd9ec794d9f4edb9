/*
 * Adds one abstract loadData method that each concrete subclass must implement.
 */
package com.pridarix;

public abstract class LoadableFragment extends BaseFragment {
    public abstract void loadData();
}
