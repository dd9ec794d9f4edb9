package com.pridarix.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pridarix.R;

/**
 * Header of the enterprise price list: the form for the enterprise name and its business licence
 * number, inflated from view_price_header.
 */
public class PriceHeaderView extends LinearLayout {

    private EditText nameInput;
    private EditText licenceInput;

    public PriceHeaderView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.view_price_header, this);
        nameInput = (EditText) findViewById(R.id.enterprise_name_input);
        licenceInput = (EditText) findViewById(R.id.enterprise_licence_input);
    }

    /** The name as typed, trimmed. */
    public String getName() {
        return nameInput.getText().toString().trim();
    }

    /** The licence number as typed, trimmed. */
    public String getLicence() {
        return licenceInput.getText().toString().trim();
    }
}
