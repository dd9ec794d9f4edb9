/*
 * Menu screen that sends each tapped item to its own screen: the FAQ page, the feedback form, or
 * one of three permission guides. Only the ids bound in onCreate reach onClick, and any other id
 * does nothing.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pridarix.BaseActivity;
import com.pridarix.R;

public class FeedbackFAQActivity extends BaseActivity implements View.OnClickListener {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.feedback_faq_activity);
    setTitle3(R.string.user_feedback_faq);

    // The activity itself is the listener for all five items; onClick tells them apart by view id.
    findViewById(R.id.item_faq).setOnClickListener(this);
    findViewById(R.id.item_feedback).setOnClickListener(this);

    findViewById(R.id.item_permission_self_start).setOnClickListener(this);
    findViewById(R.id.item_permission_contacts).setOnClickListener(this);
    findViewById(R.id.item_permission_record).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    switch (id) {
      case R.id.item_feedback:
        FeedbackActivity.launch(activity);
        break;

      case R.id.item_faq:
        FAQActivity.launch(activity);
        break;

      case R.id.item_permission_contacts:
        PermissionContactsActivity.start(activity);
        break;

      case R.id.item_permission_record:
        PermissionRecordActivity.start(activity);
        break;

      case R.id.item_permission_self_start:
        PermissionSelfStartActivity.start(activity);
        break;

      default:
        break;
    }
  }

  public static void launch(Context activity) {
    Intent intent = new Intent(activity, FeedbackFAQActivity.class);
    activity.startActivity(intent);
  }
}
