/*
 * Form for creating or editing one agenda item: a title, a speaker and a planned duration,
 * returned to the caller as an AdendaEntity. startCreate and startEdit launch it for a result with
 * action type 0 or 1. For type 1, onCreate fills the form from the passed entity; otherwise it
 * defaults to ten minutes and the logged-in user. The speaker can be replaced through the contact
 * picker (request 256) or cleared. submitAdenda checks the title and the duration in seconds, then
 * returns the entity and, when editing, its list position.
 */
package com.pridarix.ui.conference;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.model.AdendaEntity;
import com.pridarix.util.ImageLoader;
import com.obvora.model.UserInfo;
import com.obvora.model.conference.SessionManager;

import app.notify.CrashLogger;

/**
 * 议题编辑
 */
public class ConferenceAdendaEditorActivity extends BaseActivity implements View.OnClickListener {

    private EditText titleInput;
    private TextView nameView, hintView;
    /**
     * Speaker values copied into the result. They are null until a speaker is chosen or preloaded,
     * and become empty strings when the speaker is removed.
     */
    private String selectedName, selectedAvatar, selectedPhone;
    private EditText durationInput;
    /**
     * Duration choices in ascending length: index 0 is 5 minutes, 1 is 10, 2 is 15, 3 is 30, and 4
     * is the value the user types.
     */
    private RadioButton[] radioButtons = new RadioButton[5];
    private View speakerLayout;
    private ImageView avatarView;
    /**
     * Stays -1 for a new item. Only a non-negative value is sent back as the position extra.
     */
    private int adendaPosition = -1;
    private long remainingTime;


    /** 将秒数格式化为可读时长 */
    private String formatDuration(long duration) {
        // Whole hours are removed and the rest is formatted recursively, which shows only whole
        // minutes. For example, 3900 s gives 1小时5分钟, 3600 gives 1小时0分钟, and 3630 gives 1小时 because
        // 30 s is under a minute.
        if (duration >= 3600) {
            long hour = duration / 3600;
            return hour + "小时" + formatDuration(duration - hour * 3600);
        }

        if (duration >= 60) {
            long min = duration / 60;
            return min + "分钟";
        }

        if (0 == duration) {
            return "0分钟";
        }

        // From 1 to 59 seconds, and for negative values, the result is an empty string.
        return "";
    }

    private void submitAdenda() {
        String title = titleInput.getText().toString();

        if (TextUtils.isEmpty(title)) {
            showToastMessage("议题不可为空");
            return;
        }

        long duration = 0L;
        // Every button is scanned, and a later checked one overwrites an earlier value. onClick
        // normally leaves only one button checked.
        for (RadioButton btn: radioButtons) {
            if (btn.isChecked()) {
                switch (btn.getId()) {
                    case R.id.rb_duration_fifteen:
                        duration = 5 * 60;
                        break;
                    case R.id.rb_duration_half:
                        duration = 30 * 60;
                        break;
                    case R.id.rb_duration_ten:
                        duration = 10 * 60;
                        break;
                    case R.id.rb_duration_twenty:
                        duration = 15 * 60;
                        break;
                    case R.id.rb_duration_user_define:
                        String minStr = durationInput.getText().toString();
                        try {
                            // The custom entry is read as minutes, so 15 gives 900 seconds. Text
                            // that is not a number leaves duration at 0, and the check below
                            // rejects it.
                            duration = Integer.valueOf(minStr) * 60;
                        } catch (NumberFormatException e) {
                            CrashLogger.logException(e);
                        }
                        break;
                }
            }
        }

        // Also rejects the case where no button is checked, and custom values of zero or less.
        if (duration <= 0L) {
            showToastMessage("预计用时未设置");
            return;
        }

        AdendaEntity adendaEntity = new AdendaEntity(title,
                selectedName, selectedPhone, selectedAvatar, duration);
        Intent res = new Intent();
        res.putExtra("com.pridarix.ui.conference.ConferenceAdendaEditorActivity.EXTRA_ADENDA_ENTITY", adendaEntity);
        // Only edits carry a position; a result without this extra comes from startCreate.
        if (adendaPosition >= 0) {
            res.putExtra("com.pridarix.ui.conference.ConferenceAdendaEditorActivity.EXTRA_ADENDA_POSITION", adendaPosition);
        }
        setResult(Activity.RESULT_OK, res);
        finish();
    }

    /**
     * 编辑新的议题
     *
     * @param activity 活动实例
     * @param remainingTime 会议剩余时间，单位：秒
     * @param requestCode activity request code
     */
    public static void startCreate(Activity activity, long remainingTime, int requestCode) {
        Intent intent = new Intent(activity, ConferenceAdendaEditorActivity.class);
        // Type 0 selects the new-item branch in onCreate.
        intent.putExtra("com.pridarix.ui.conference.ConferenceAdendaEditorActivity.EXTRA_ADENDA_TYPE", 0);
        intent.putExtra("com.pridarix.ui.conference.ConferenceAdendaEditorActivity.EXTRA_TIME_REMAINING", remainingTime);
        activity.startActivityForResult(intent, requestCode);
    }

    /** 编辑已有的议题 */
    public static void startEdit(Activity activity, long remainingTime, int requestCode, int position, AdendaEntity adendaEntity) {
        Intent intent = new Intent(activity, ConferenceAdendaEditorActivity.class);
        intent.putExtra("com.pridarix.ui.conference.ConferenceAdendaEditorActivity.EXTRA_ADENDA_ENTITY", adendaEntity);
        intent.putExtra("com.pridarix.ui.conference.ConferenceAdendaEditorActivity.EXTRA_ADENDA_POSITION", position);
        intent.putExtra("com.pridarix.ui.conference.ConferenceAdendaEditorActivity.EXTRA_TIME_REMAINING", remainingTime);
        // Type 1, together with a non-null entity, selects the edit branch in onCreate.
        intent.putExtra("com.pridarix.ui.conference.ConferenceAdendaEditorActivity.EXTRA_ADENDA_TYPE", 1);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 联系人选择器回调
        if (Activity.RESULT_OK == resultCode && 256 == requestCode) {
            // 256 is the request code the select button passes to
            // ContactSingleSelectorActivity.start. The picked contact replaces the speaker, and
            // the speaker row is shown again.
            speakerLayout.setVisibility(View.VISIBLE);
            selectedName = data.getStringExtra("com.pridarix.ui.conference.ContactSingleSelectorActivity.EXTRA_NAME");
            selectedPhone = data.getStringExtra("com.pridarix.ui.conference.ContactSingleSelectorActivity.EXTRA_PHONE");
            selectedAvatar = data.getStringExtra("com.pridarix.ui.conference.ContactSingleSelectorActivity.EXTRA_AVATAR");
            nameView.setText(selectedName);
            ImageLoader.loadAvatar(selectedAvatar, avatarView);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rb_duration_user_define:
            case R.id.rb_duration_fifteen:
            case R.id.rb_duration_half:
            case R.id.rb_duration_ten:
            case R.id.rb_duration_twenty:
                // The buttons are kept exclusive by hand: every button other than the tapped one
                // is unchecked.
                for (RadioButton btn: radioButtons) {
                    if (!v.equals(btn)) {
                        btn.setChecked(false);
                    }
                }
                break;

            case R.id.btn_ok:
                submitAdenda();
                break;

            case R.id.btn_cancel:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;

            case R.id.btn_select:
                ContactSingleSelectorActivity.start(activity, 256);
                break;

            case R.id.btn_speaker_del:
                speakerLayout.setVisibility(View.GONE);
                // Cleared to empty strings, so an item submitted after this carries an empty
                // speaker.
                selectedName = "";
                selectedAvatar = "";
                selectedPhone = "";
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pridarix_conference_adenda_editor);

        Intent intent = getIntent();
        if (null == intent) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        titleInput = (EditText) findViewById(R.id.et_title);
        findViewById(R.id.btn_select).setOnClickListener(this);

        radioButtons[0] = (RadioButton) findViewById(R.id.rb_duration_fifteen);
        radioButtons[1] = (RadioButton) findViewById(R.id.rb_duration_ten);
        radioButtons[2] = (RadioButton) findViewById(R.id.rb_duration_twenty);
        radioButtons[3] = (RadioButton) findViewById(R.id.rb_duration_half);
        radioButtons[4] = (RadioButton) findViewById(R.id.rb_duration_user_define);
        radioButtons[4].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                durationInput.setVisibility(isChecked ? View.VISIBLE: View.INVISIBLE);
            }
        });
        // All choices start unchecked, and the branches below check the one that applies.
        for (RadioButton btn: radioButtons) {
            btn.setOnClickListener(this);
            btn.setChecked(false);
        }

        durationInput = (EditText) findViewById(R.id.et_duration);
        durationInput.setVisibility(View.INVISIBLE);

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);

        hintView = (TextView) findViewById(R.id.tv_duration_hint);

        speakerLayout = findViewById(R.id.layout_speaker);

        avatarView = (ImageView) findViewById(R.id.iv_avatar);
        nameView = (TextView) findViewById(R.id.tv_name);
        findViewById(R.id.btn_speaker_del).setOnClickListener(this);

        remainingTime = intent.getLongExtra("com.pridarix.ui.conference.ConferenceAdendaEditorActivity.EXTRA_TIME_REMAINING", 0L);
        // remainingTime is in seconds, so 5400 shows as 1小时30分钟 in the hint.
        hintView.setText(String.format("提示：可安排时长剩余%s", formatDuration(remainingTime)));

        int actionType = intent.getIntExtra("com.pridarix.ui.conference.ConferenceAdendaEditorActivity.EXTRA_ADENDA_TYPE", 0);
        AdendaEntity adendaEntity = intent.getParcelableExtra("com.pridarix.ui.conference.ConferenceAdendaEditorActivity.EXTRA_ADENDA_ENTITY");
        if (actionType == 1 && null != adendaEntity) {
            // A missing position defaults to -1, which submitAdenda treats as no position.
            adendaPosition = intent.getIntExtra("com.pridarix.ui.conference.ConferenceAdendaEditorActivity.EXTRA_ADENDA_POSITION", -1);

            // 编辑已有项
            setTitle2("编辑议程");

            titleInput.setText(adendaEntity.title);
            // With no speaker name the row is hidden and the speaker fields stay null.
            if (TextUtils.isEmpty(adendaEntity.name)) {
                speakerLayout.setVisibility(View.GONE);
            } else {
                speakerLayout.setVisibility(View.VISIBLE);
                selectedName = adendaEntity.name;
                selectedPhone = adendaEntity.phone;
                selectedAvatar = adendaEntity.avatar;

                nameView.setText(selectedName);
                ImageLoader.loadAvatar(selectedAvatar, avatarView);
            }


            // A duration equal to a preset checks that preset. Any other value selects the custom
            // button with whole minutes, so 1250 s shows as 20.
            if (adendaEntity.duration == 5 * 60) {
                radioButtons[0].setChecked(true);
            } else if (adendaEntity.duration == 10 * 60) {
                radioButtons[1].setChecked(true);
            } else if (adendaEntity.duration == 15 * 60) {
                radioButtons[2].setChecked(true);
            } else if (adendaEntity.duration == 30 * 60) {
                radioButtons[3].setChecked(true);
            } else {
                radioButtons[4].setChecked(true);
                durationInput.setText(String.valueOf(adendaEntity.duration / 60));
            }
        } else {
            // 创建新项
            setTitle2("新建议程");

            // Index 1 is the 10-minute choice.
            radioButtons[1].setChecked(true);

            // 当前用户信息
            UserInfo userInfo = SessionManager.getInstance().getUser();
            // The current session user becomes the default speaker for a new item.
            selectedName = userInfo.getNickname();
            selectedPhone = userInfo.getMobile();
            selectedAvatar = userInfo.getAvatarUrl();
            nameView.setText(selectedName);
            ImageLoader.loadAvatar(selectedAvatar, avatarView);

            speakerLayout.setVisibility(View.VISIBLE);
        }

    }

}
