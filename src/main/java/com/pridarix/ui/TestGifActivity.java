/*
 * Displays test.gif from the Download folder of external storage in a GifImageView, or shows a
 * short toast when that file does not exist.
 */
package com.pridarix.ui;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pridarix.R;

import java.io.File;

import pl.droidsonroids.gif.GifImageView;

public class TestGifActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_gif);
		
		GifImageView image = (GifImageView) findViewById(R.id.gif_image);
		File file = new File(Environment.getExternalStorageDirectory() + "/Download/test.gif");
		if (file.exists()) {
			image.setImageURI(Uri.fromFile(file));
		} else {
			Toast.makeText(this, "图片没有", Toast.LENGTH_SHORT).show();
		}
	}
}
