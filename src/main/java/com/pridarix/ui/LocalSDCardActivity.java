/*
 * Browses device storage from LocalFileBrowser's root, lets the user select files through
 * LocalFileAdapter, and queues the selected files for upload. Tapping a directory descends into
 * it, and back climbs to the parent until the root is reached. Every directory change goes through
 * browseDirectory, which refreshes the list, the path label and the upload button. Upload runs in
 * an AsyncTask that collects absolute paths off the main thread and hands them, with the user id,
 * to UploadService.startUpload behind a progress dialog. The screen then closes.
 */
package com.pridarix.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.LocalFileAdapter;
import com.pridarix.model.LocalFile;
import com.pridarix.model.LocalFileBrowser;
import com.pridarix.service.UploadService;

import com.obvora.model.conference.SessionManager;

import java.io.File;
import java.util.ArrayList;

public class LocalSDCardActivity extends BaseActivity {
    private LocalFileAdapter fileAdapter;
    private LocalFileBrowser fileModel;
    private TextView pathView;
    private Button uploadButton;
    private boolean hasSelection = false;
    /**
     * For a file click only the button is refreshed; the adapter tracks which files are selected.
     */
    private LocalFileAdapter.OnFileClickListener listener = new LocalFileAdapter.OnFileClickListener() {
        @Override
        public void onFileClick(LocalFile file, int position) {
            if (file.isDirectory()) {
                LocalSDCardActivity.this.browseDirectory(file.getAbsolutePath());
            } else {
                LocalSDCardActivity.this.updateUploadButton();
            }
        }
    };

    public static void start(Context context) {
        context.startActivity(new Intent(context, LocalSDCardActivity.class));
    }

    private void updateUploadButton() {
        boolean z = true;
        // Example: three selected files give the label 上传(3) and an enabled button; zero gives 上传
        // and a disabled one.
        int selected = this.fileAdapter.getSelectedCount();
        if (this.fileAdapter.getSelectedCount() <= 0) {
            z = false;
        }
        this.hasSelection = z;
        this.uploadButton.setText(this.hasSelection ? "上传(" + selected + ")" : "上传");
        this.uploadButton.setEnabled(this.hasSelection);
    }

    public LocalSDCardActivity() {
        LocalFileBrowser localFileBrowser = new LocalFileBrowser();
        this.fileModel = localFileBrowser;
        // The adapter is created later in onCreate, so browseDirectory must not run before that.
        this.fileAdapter = null;
    }

    protected void browseDirectory(String pathname) {
        ArrayList<LocalFile> files = this.fileModel.loadDirectory(pathname);
        this.fileAdapter.setFiles(files);
        this.fileAdapter.notifyDataSetChanged();
        // String.replace swaps every occurrence of the root path for the SD卡 label. For example,
        // root /r with current /r/docs shows SD卡/docs.
        this.pathView.setText(this.fileModel.getCurrentPath()
                .replace(this.fileModel.getRootPath(), "SD卡"));
        // Recomputed after each directory change so the label matches the adapter's selection
        // count.
        updateUploadButton();
    }

    @Override
    public void onBackPressed() {
        // At the root, back leaves the screen; anywhere else it shows the parent directory.
        if (this.fileModel.isAtRoot()) {
            finish();
            return;
        }
        String parent = new File(this.fileModel.getCurrentPath()).getParent();
        browseDirectory(parent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_sdcard);
        setTitle2("选择文件");
        this.pathView = (TextView) findViewById(R.id.txt_file_path);
        this.uploadButton = (Button) findViewById(R.id.btn_upload);
        this.uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without network no task is started and nothing is queued.
                if (!LocalSDCardActivity.this.checkNetwork()) {
                    return;
                }

                new AsyncTask<Void, Void, Void>() {
                    private ProgressDialog progressDialog;

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Runs on a background thread; each selected file contributes its absolute
                        // path, in adapter order.
                        ArrayList<LocalFile> files = LocalSDCardActivity.this.fileAdapter.getSelectedFiles();
                        int count = files.size();
                        String[] paths = new String[count];
                        for (int i = 0; i < count; i++) {
                            paths[i] = files.get(i).getAbsolutePath();
                        }

                        UploadService.startUpload(LocalSDCardActivity.this.activity, paths, SessionManager.getInstance().getUser().getUserId());
                        return null;
                    }

                    @Override
                    protected void onPreExecute() {
                        this.progressDialog.setMessage("正在加入上传队列……");
                        this.progressDialog.show();

                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Closes the screen after startUpload has returned.
                        this.progressDialog.dismiss();
                        LocalSDCardActivity.this.finish();
                    }

                    {
                        // This instance initializer runs when the task is constructed on the UI
                        // thread, so the dialog exists before onPreExecute uses it.
                        this.progressDialog = new ProgressDialog(LocalSDCardActivity.this.activity);
                    }
                }.execute(new Void[0]);
            }
        });
        ListView lvFiles = (ListView) findViewById(R.id.lv_files);

        this.fileAdapter = new LocalFileAdapter(this.activity);
        this.fileAdapter.setListener(this.listener);
        lvFiles.setAdapter(this.fileAdapter);

        // Runs last, after the adapter and the path label exist, since browseDirectory uses both.
        browseDirectory(this.fileModel.getRootPath());
    }
}
