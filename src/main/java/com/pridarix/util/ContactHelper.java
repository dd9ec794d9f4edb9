package com.pridarix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.pridarix.R;

/**
 * The "contact us" actions of the plan screens: a QQ chat with customer service, or the service
 * hotline in the dialer (ACTION_DIAL places no call, so no permission is needed).
 */
public class ContactHelper {

    public static void openQq(Context context) {
        String uri = "mqqwpa://im/chat?chat_type=wpa&uin=" + context.getString(R.string.service_qq);
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            // Only the QQ app handles this scheme.
            Toast.makeText(context, "请先安装QQ", Toast.LENGTH_SHORT).show();
        }
    }

    public static void callHotline(Context context) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + context.getString(R.string.service_hotline)));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.service_hotline), Toast.LENGTH_LONG).show();
        }
    }
}
