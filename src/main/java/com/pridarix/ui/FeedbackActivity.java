/*
 * Lets the user write and submit feedback and lists earlier feedback replies. The draft text is
 * kept in FeedbackRepo: it is restored in onCreate and saved in onStop. History is loaded on every
 * onStart and again after a successful submit, guarded by the loading flag. The first submit that
 * passes the network and empty-text checks also starts a log upload task once per activity
 * instance.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.notify.CrashLogger;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.QuestionListAdapter;
import com.pridarix.callback.SimpleTextWatcher;
import com.pridarix.model.FeedbackRepo;
import com.pridarix.model.LogUploadTask;
import com.pridarix.model.RateReply;
import com.pridarix.ui.widget.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {
  private QuestionListAdapter adapter;

  /**
   * True while a history request is pending. It is cleared in the callback whether or not the
   * request succeeded.
   */
  private boolean loading = false;
  /**
   * Ensures LogUploadTask runs at most once for this activity instance.
   */
  private boolean syncStarted = false;

  private TextView emptyView;
  private EditText inputEditText;
  private TextView counterView;
  private Button submitButton;

  private FeedbackRepo repository;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.feedback_activity);
    setTitle3(R.string.user_feedback);

    repository = new FeedbackRepo(activity);

    submitButton = findViewById(R.id.btn_summit);
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String content = inputEditText.getText().toString();
        submitFeedback(content);
      }
    });

    inputEditText = findViewById(R.id.edit_content);
    // This watcher is added before the draft is restored, so setText on the restored draft also
    // sets the submit button's enabled state.
    inputEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        submitButton.setEnabled(s.length() > 0);
      }
    });

    inputEditText.setText(repository.getContent());

    // Puts the cursor at the end of the restored draft.
    inputEditText.setSelection(inputEditText.length());
    inputEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        int length = s.length();
        updateCounter(length);
      }
    });

    counterView = findViewById(R.id.tv_answer_num);
    updateCounter(inputEditText.getText().length());

    emptyView = findViewById(R.id.tv_no_quest_list);
    emptyView.setVisibility(View.INVISIBLE);

    ListView listView = findViewById(R.id.list_view);
    adapter = new QuestionListAdapter(activity);
    listView.setAdapter(adapter);
  }

  @Override
  protected void onStart() {
    super.onStart();
    loadHistory();
  }

  @Override
  protected void onStop() {
    super.onStop();
    repository.saveContent(inputEditText.getText().toString());
  }

  private void loadHistory() {
    // A second call while a request is still running is dropped rather than queued.
    if (loading) {
      return;
    }

    loading = true;
    repository.loadHistory(new FeedbackRepo.FeedbackCallback() {
      @Override
      public void onResult(boolean success, String response) {
        loading = false;
        if (!success) {
          return;
        }

        try {
          ArrayList<RateReply> replies = new ArrayList<>();
          JSONArray array = new JSONArray(response);
          for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            replies.add(new RateReply(json));
          }

          // 将结果数据倒转
          Collections.reverse(replies);
          adapter.replaceItems(replies);

          // An empty reply array shows the empty-list text.
          emptyView.setVisibility(replies.size() <= 0 ? View.VISIBLE : View.INVISIBLE);
        } catch (Exception e) {
          CrashLogger.logException(e);
        }
      }
    });
  }

  private void updateCounter(int len) {
    // Shows the remaining characters out of 400, e.g. 25 typed characters give "375/400".
    counterView.setText(String.format("%d/%d", (400 - len), 400));
  }

  private void submitFeedback(String content) {
    if (!checkNetwork()) {
      return;
    }

    if (TextUtils.isEmpty(content)) {
      showToast("内容不可为空");
      return;
    }

    final LoadingDialog dlg = new LoadingDialog(activity);
    dlg.show();

    repository.sendFeedback(content, new FeedbackRepo.FeedbackCallback() {
      @Override
      public void onResult(boolean success, String message) {
        // The dialog is dismissed first so it closes on both success and failure.
        dlg.dismiss();
        if (success) {
          showToast("感谢您的意见与建议");
          // Clearing the text fires both watchers, which disables submit and resets the counter to
          // "400/400".
          inputEditText.setText("");

          // 重新加载反馈历史
          loadHistory();
        } else {
          showToast(message);
        }
      }
    });

    // Runs right after the send request starts, without waiting for its result.
    if (!syncStarted) {
      syncStarted = true;
      new LogUploadTask(activity, false).execute();
    }
  }

  public static void launch(Context activity) {
    Intent intent = new Intent(activity, FeedbackActivity.class);
    activity.startActivity(intent);
  }
}
