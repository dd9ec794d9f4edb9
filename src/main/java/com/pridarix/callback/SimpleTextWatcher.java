package com.pridarix.callback;

import android.text.TextWatcher;

/**
 * Empty beforeTextChanged and onTextChanged, so subclasses only write afterTextChanged.
 */
public abstract class SimpleTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
