/*
 * Lets the user crop an image file to a 4:3 box and writes the crop to a second file, then reports
 * RESULT_OK or RESULT_CANCELED to the caller. Both start methods put the input and output paths
 * under the extras that onCreate reads. The done button stays disabled unless both paths are
 * non-empty, so its click handler can rely on outputPath being set.
 */
package com.pridarix.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.ui.view.CropImageView;
import com.pridarix.util.ImageUtil;

import java.io.File;

public class ConferenceRoomCoverChangeActivity extends BaseActivity {

    private String outputPath;
    private CropImageView cropView;
    private long lastClickTime;

    /** Lets one click through per second, so a double tap saves the crop once. */
    private boolean isClickAllowed() {
        long now = android.os.SystemClock.elapsedRealtime();
        // A zero lastClickTime means nothing has been clicked yet, so the first tap always passes.
        if (lastClickTime != 0 && now - lastClickTime < 1000) return false;
        lastClickTime = now;
        return true;
    }

    /**
     * The result comes back to the fragment's onActivityResult because the fragment starts the
     * activity; the activity argument only supplies the Context for the intent.
     */
    public static void startForFragment(Activity activity, Fragment fragment, String input, String output, int requestCode) {
        Intent intent = new Intent(activity, ConferenceRoomCoverChangeActivity.class);
        intent.putExtra("file_path_key", input);
        intent.putExtra("out_put_key", output);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void startForActivity(Activity activity, String input, String output, int requestCode) {
        Intent intent = new Intent(activity, ConferenceRoomCoverChangeActivity.class);
        intent.putExtra("file_path_key", input);
        intent.putExtra("out_put_key", output);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reports a cancel so the caller can tell a back press from a saved crop.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentView(R.layout.activity_roomcover_change);

        cropView = (CropImageView) findViewById(R.id.crop_image_view);

        // back button
        findViewById(R.id.title_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View completeBtn = findViewById(R.id.title_right_button);
        completeBtn.setEnabled(false);
        completeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClickAllowed()) return;

                Bitmap bitmap = cropView.getCropImage();
                // Saves at quality 100 to the caller's output path; the result intent carries no
                // data, so the caller reads the crop from the file it named.
                ImageUtil.saveBitmap(new File(outputPath), bitmap, 100);

                setResult(RESULT_OK);
                finish();
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            Point point = new Point();
            getWindowManager().getDefaultDisplay().getSize(point);
            // The crop box is 60% of the screen width wide and three quarters of that high: on a
            // 1080-pixel-wide display that is 648 by 486.
            int limitSize = (int) (point.x * 0.6);
            int width = limitSize;
            int height = limitSize * 3 / 4;
            String inputPath = intent.getStringExtra("file_path_key");
            outputPath = intent.getStringExtra("out_put_key");
            // If either path is empty the image is not loaded and the done button stays disabled,
            // so the user can only leave by going back.
            if (!TextUtils.isEmpty(inputPath) && !TextUtils.isEmpty(outputPath)) {
                cropView.loadImage(inputPath, width, height);
                completeBtn.setEnabled(true);
            }
        } else {
            finish();
        }
    }
}
