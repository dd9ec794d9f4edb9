/*
 * Shows the details of a colleague passed in through the "extra_contact" intent extra and loads a
 * fuller registered-user record to go with it. onCreate fills the basic fields from the colleague,
 * renders the cached detail JSON through onContactLoaded, then calls fetchContactDetail.
 * onContactLoaded parses that JSON into user and saves it only when isFetched is true. The
 * not-found and load-failed paths set up the same layout as a successful parse: the info block is
 * hidden for the current user, and only the add button is visible.
 */
package com.pridarix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.notify.CrashLogger;

import com.pridarix.R;
import com.pridarix.model.contact.ContactColleague;
import com.pridarix.model.contact.RegisteredUser;
import com.pridarix.util.ImageLoader;

import org.json.JSONObject;

public class EnterpriseContactDetailActivity extends AbstractContactDetailActivity {
  /**
   * Null until onContactLoaded parses a record; onClick checks it before use.
   */
  private RegisteredUser user;
  /**
   * Set in onCreate before any other method runs; every callback dereferences it without a null
   * check.
   */
  private ContactColleague colleague;

  private View infoView;
  private Button actionButton;
  private Button chatButton;
  private Button callButton;
  private Button addButton;

  private TextView nameView;
  private TextView nicknameView;

  @Override
  protected void onContactLoaded(String detailJson, boolean isFetched) {
    // An empty string or null, whether cached or fetched, is handled as "not found".
    if (TextUtils.isEmpty(detailJson)) {
      onContactNotFound();
      return;
    }

    try {
      JSONObject json = new JSONObject(detailJson);
      user = RegisteredUser.fromJson(json);
      if (user == null) {
        onContactNotFound();
        return;
      }

      // When the colleague's phone belongs to the current user, the info block is removed (GONE)
      // rather than just hidden.
      boolean isSelf = isCurrentUser(colleague.getPhone());
      infoView.setVisibility(isSelf ? View.GONE : View.VISIBLE);

      nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_state_3, 0, 0, 0);
      nicknameView.setText("昵称:" + user.nickname);

      // Gives a parsed record the same button layout as the not-found and failure paths.
      resetButtons();

      // The cached load from onCreate passes false, so data just read from storage is not written
      // back.
      if (isFetched) {
        saveContactDetail(colleague.getPhone(), detailJson);
      }

    } catch (Exception e) {
      // Any JSON or view error falls back to the not-found layout instead of leaving the screen
      // half updated.
      CrashLogger.logException(e);
      onContactNotFound();
    }
  }

  @Override
  protected void onContactNotFound() {
    infoView.setVisibility(isCurrentUser(colleague.getPhone()) ? View.GONE : View.VISIBLE);

    actionButton.setVisibility(View.GONE);
    chatButton.setVisibility(View.GONE);
    callButton.setVisibility(View.GONE);
    addButton.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onContactLoadFailed() {
    infoView.setVisibility(isCurrentUser(colleague.getPhone()) ? View.GONE : View.VISIBLE);

    actionButton.setVisibility(View.GONE);
    chatButton.setVisibility(View.GONE);
    callButton.setVisibility(View.GONE);
    addButton.setVisibility(View.VISIBLE);
  }

  protected void resetButtons() {
    actionButton.setVisibility(View.GONE);
    chatButton.setVisibility(View.GONE);
    callButton.setVisibility(View.GONE);
    addButton.setVisibility(View.VISIBLE);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();

    switch (id) {
      case R.id.btn_send_message:
        if (user != null) {
          showInProgressHint(user.userId);
        }
        break;

      case R.id.layout_send_sms:
        sendSms(colleague.getPhone());
        break;

      case R.id.btn_call_voice:
        showInProgressToast();
        break;

      case R.id.btn_start_video_call:
        showCallConfirm(colleague.getName(), colleague.getPhone());
        break;

      default:
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.enterprise_contact_detail);
    setTitle3(R.string.card_detail_title);

    Intent intent = getIntent();
    Object obj = (intent == null ? null : intent.getSerializableExtra("extra_contact"));
    // A missing extra or one of the wrong type closes the screen before colleague is assigned.
    // This is what lets the rest of the class treat colleague as non-null.
    if (obj == null || !(obj instanceof ContactColleague)) {
      finish();
      return;
    }

    colleague = (ContactColleague) obj;

    ImageView avatarView = findViewById(R.id.iv_logo);

    nameView = findViewById(R.id.tv_name);
    nicknameView = findViewById(R.id.tv_nickname);

    TextView userIdView = findViewById(R.id.tv_phone);
    TextView departmentDataView = findViewById(R.id.tv_department);
    TextView titleView = findViewById(R.id.tv_post);
    TextView emailView = findViewById(R.id.tv_email);

    actionButton = findViewById(R.id.layout_send_sms);
    actionButton.setOnClickListener(this);

    chatButton = findViewById(R.id.btn_send_message);
    chatButton.setOnClickListener(this);

    callButton = findViewById(R.id.btn_call_voice);
    callButton.setOnClickListener(this);

    addButton = findViewById(R.id.btn_start_video_call);
    addButton.setOnClickListener(this);

    infoView = findViewById(R.id.layout_info_fields);
    // Starts INVISIBLE so it keeps its space. onContactLoaded or the not-found path later switches
    // it to GONE or VISIBLE.
    infoView.setVisibility(View.INVISIBLE);

    String name = colleague.getName();
    final String num = colleague.getPhone();
    String avatar = colleague.getAvatarUrl();
    String department = colleague.getDepartment();
    String title = colleague.getJob();
    String email = colleague.getMail();

    ImageLoader.load(avatar, avatarView);

    nameView.setText(name);
    userIdView.setText(num);
    // Empty or null department, job and mail values show a fixed placeholder text instead of a
    // blank.
    departmentDataView.setText(TextUtils.isEmpty(department) ? "未填写" : department);
    titleView.setText(TextUtils.isEmpty(title) ? "未填写" : title);
    emailView.setText(TextUtils.isEmpty(email) ? "未填写" : email);

    // The cached detail is rendered synchronously with isFetched false before the fetch is
    // started, so the screen has content immediately.
    String detailJson = loadContactDetail(num);
    onContactLoaded(detailJson, false);

    fetchContactDetail(num);
  }
}
