/*
 * Lets the user crop the image at one file path and writes the cropped bitmap to a second path.
 * Both paths come in as extras set by startForResult. On success it reports RESULT_OK with no data
 * intent, so the caller reads the output file itself.
 */
package com.pridarix.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.ui.view.CropImageView;
import com.pridarix.util.ImageUtil;

import java.io.File;

public class CropActivity extends BaseActivity {
    private CropImageView cropImageView;
    private static final String IMAGE_PATH_KEY = "file_path_key";
    private static final String OUT_PUT_KEY = "out_put_key";
    private String outputPath;
    private View confirmButton;

    public static void startForResult(Activity activity,
                                      String imagePath, String outPath, int request) {
        Intent intent = new Intent(activity, CropActivity.class);
        intent.putExtra(IMAGE_PATH_KEY, imagePath);
        intent.putExtra(OUT_PUT_KEY, outPath);
        activity.startActivityForResult(intent, request);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back button takes the same path as the system back key.
                onBackPressed();
            }
        });
        confirmButton = findViewById(R.id.save_button);
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When checkNetwork returns false, nothing is saved and the screen stays open.
                if (!checkNetwork()) {
                    return;
                }
                Bitmap bmp = cropImageView.getCropImage();
                File file = new File(outputPath);
                // Writes the cropped bitmap to the output path with quality 100.
                ImageUtil.saveBitmap(file, bmp, 100);
                setResult(RESULT_OK);
                finish();
            }
        });
        Intent intent = getIntent();
        if (intent != null) {
            final String filePath = intent.getStringExtra(IMAGE_PATH_KEY);
            outputPath = intent.getStringExtra(OUT_PUT_KEY);
            // Confirm stays disabled unless both paths are present
            if (!TextUtils.isEmpty(filePath) &&
                    !TextUtils.isEmpty(outputPath)) {
                cropImageView.loadImage(filePath, 240, 240);
                confirmButton.setEnabled(true);
            }
        } else {
            // Without a launch intent there are no paths to work with, so the screen closes.
            finish();
        }
    }
}
