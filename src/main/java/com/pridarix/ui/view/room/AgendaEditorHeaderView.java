/*
 * Header of an agenda editor with an editable title, a speaker avatar and name, and two rows whose
 * clicks go to caller-supplied listeners. The one- and two-argument constructors chain to the
 * three-argument one, which inflates the layout and binds every view. The public methods only read
 * or write those bound views.
 */
package com.pridarix.ui.view.room;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.util.ImageLoader;

public class AgendaEditorHeaderView extends LinearLayout {
    private EditText titleEditor;
    private ImageView speakerAvatar;
    private TextView speakerName;
    private View selectFileView, selectSpeakerView;

    public AgendaEditorHeaderView(Context context) {
        this(context, null);
    }

    public AgendaEditorHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AgendaEditorHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The two-argument inflate with this as root attaches the layout to this view, so the
        // findViewById calls that follow resolve inside it.
        LayoutInflater.from(context).inflate(R.layout.agenda_editor_header, this);
        titleEditor = findViewById(R.id.etAgendaTitle);
        speakerAvatar = findViewById(R.id.ivUserFace);
        speakerName = findViewById(R.id.tvName);
        selectFileView = findViewById(R.id.layout2);
        selectSpeakerView = findViewById(R.id.layout3);
    }

    /**
     * Watchers accumulate: each call adds another listener, and listeners added earlier stay
     * attached.
     */
    public void addTitleWatcher(TextWatcher watcher) {
        titleEditor.addTextChangedListener(watcher);
    }

    /**
     * Returns a String copy of the editor's current text, so later edits do not change a value
     * already returned.
     */
    public String getTitle() {
        return titleEditor.getText().toString();
    }

    /**
     * setText runs any watchers added through addTitleWatcher, so setting the title in code
     * reaches them just as typing does.
     */
    public void setTitle(String title) {
        titleEditor.setText(title);
    }

    public void setOnSelectFileListener(OnClickListener l) {
        selectFileView.setOnClickListener(l);
    }

    public void setOnSelectSpeakerListener(OnClickListener l) {
        selectSpeakerView.setOnClickListener(l);
    }

    /**
     * Unlike the cover views, the avatar is loaded without a default drawable. The name is set
     * directly, so a null userName leaves an empty label.
     */
    public void setSpeaker(String avatarUrl, String userName) {
        ImageLoader.loadImage(avatarUrl, speakerAvatar);
        speakerName.setText(userName);
    }
}
