/*
 * Full-screen viewer for one avatar image. Both starters pass the URL and differ only in the
 * extra_show_avatar flag. A non-empty URL is always loaded through ImageLoader. The flag matters
 * only when the URL is empty: true shows the generic avatar drawable, false shows the contact
 * placeholder.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.pridarix.R;
import com.pridarix.util.ImageLoader;

public class AvatarActivity extends AppCompatActivity {

    public static void startAvatar(Context context, String avatarUrl) {
        Intent intent = new Intent(context, AvatarActivity.class);
        intent.putExtra("extra_avatar_url", avatarUrl);
        intent.putExtra("extra_show_avatar", true);
        context.startActivity(intent);
    }

    public static void startPlaceholder(Context context, String avatarUrl) {
        Intent intent = new Intent(context, AvatarActivity.class);
        intent.putExtra("extra_avatar_url", avatarUrl);
        intent.putExtra("extra_show_avatar", false);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar);

        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String avatarUrl = intent.getStringExtra("extra_avatar_url");
        // Defaults to false, so an intent without the flag shows the contact placeholder when
        // there is no URL.
        boolean showAvatar = intent.getBooleanExtra("extra_show_avatar", false);

        ImageView avatarView = findViewById(R.id.iv_avatar);
        if (!TextUtils.isEmpty(avatarUrl)) {
            ImageLoader.loadImage(avatarUrl, avatarView);
        } else {
            int drawableId = showAvatar ? R.drawable.ic_avatar_context : R.drawable.ic_contact_palcehold_128px;
            avatarView.setImageResource(drawableId);
        }
    }
}
