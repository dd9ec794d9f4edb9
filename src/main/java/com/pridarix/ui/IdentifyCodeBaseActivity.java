/*
 * Base for code-entry screens that adds TextWatcher; both phone checks delegate to
 * Validator.isMobileNumber.
 */
package com.pridarix.ui;

import android.text.TextWatcher;

import com.pridarix.BaseActivity;

import app.logging.Validator;

public abstract class IdentifyCodeBaseActivity extends BaseActivity implements TextWatcher {
    public static boolean isValidPhone(String phone) {
        return Validator.isMobileNumber(phone);
    }

    protected boolean isValidInput(String text) {
        return Validator.isMobileNumber(text);
    }
}
