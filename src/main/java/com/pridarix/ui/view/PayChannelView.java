/*
 * Inflates the payment-channel panel and wires its two buttons to click listeners supplied by the
 * host. The WeChat pay button is enabled only when WeChatShare reports the app as installed. The
 * check runs once in the constructor, so installing or removing the app later does not change the
 * button until a new view is built.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import f.g.share.WeChatShare;

import com.pridarix.R;

public class PayChannelView extends LinearLayout {

    private Button weixinPayButton;
    private Button qqOnlineButton;

    public PayChannelView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.pay_channel_view, this);
        weixinPayButton = (Button) findViewById(R.id.weixin_pay_button);
        qqOnlineButton = (Button) findViewById(R.id.qq_online_button);
        WeChatShare weixinApi = new WeChatShare("YOUR_WEIXIN_APP_ID", context);
        if (weixinApi.isInstalled()) {
            weixinPayButton.setEnabled(true);
        } else {
            weixinPayButton.setEnabled(false);
        }
    }

    public void setQqOnlineListener(OnClickListener listener) {
        qqOnlineButton.setOnClickListener(listener);
    }

    public void setWeiXinPayListener(OnClickListener listener) {
        weixinPayButton.setOnClickListener(listener);
    }

}
