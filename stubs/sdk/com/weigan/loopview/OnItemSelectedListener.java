// Stand-in for the weigan LoopView wheel picker (com.weigan:loopview, not served): only the members the app calls.
package com.weigan.loopview;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
