/*
 * Inflates the agenda-add layout and turns taps on its text view into calls to a listener that the
 * host supplies. The inner handler reads the field at click time, so the listener can be set or
 * replaced after construction, and taps that arrive while it is null are dropped.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.pridarix.R;

public class AddAgendaView extends LinearLayout {

    private OnClickListener addAgendaListener;

    public AddAgendaView(Context context) {
        super(context);
        
        LayoutInflater.from(context).inflate(R.layout.reservation_agenda_add, this);
        View agendaAddView = findViewById(R.id.agendaTextView);
        agendaAddView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addAgendaListener != null) {
                    addAgendaListener.onClick(v);
                }
            }
        });
    }

    public void setAddAgendaListener(OnClickListener addAgendaListener) {
        this.addAgendaListener = addAgendaListener;
    }
}
