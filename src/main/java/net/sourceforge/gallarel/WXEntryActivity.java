/*
 * Shows a screen of share buttons and receives WeChat SDK callbacks for the activity's incoming
 * intents. onCreate builds a QQ helper and a WeChat helper, hands the starting intent to the
 * WeChat helper with this activity as event handler, and wires four buttons to click listeners.
 * onNewIntent repeats that handling for a reused instance, onActivityResult forwards results to
 * the QQ helper, and onResp turns the response code into a toast.
 */
package net.sourceforge.gallarel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.fenlanix.b.QqApiHelper;
import com.fenlanix.b.WxApiHelper;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	private final String shareTitle = "云聊，语音会议";
	private final String shareContent = "我每天都在使用云聊开会,方便快捷,首次注册还赠送50元呢!";
	private final String appLinkUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.pridarix&g_f=991653";
	private final String iconUrl = "http://pp.myapp.com/ma_icon/0/icon_12116346_1448279671/128";
	public static void launch(Context context) {
		context.startActivity(new Intent(context, WXEntryActivity.class));
	}

	/**
	 * Both helpers are assigned only in onCreate, which the lifecycle runs before onNewIntent and
	 * onActivityResult use them.
	 */
	WxApiHelper wxApi ;
	QqApiHelper qqApi ;




	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed on without checking the request code.
		qqApi.handleActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_main);
		setActionBarTitle(R.color.mtrl_btn_bg_color_selector);


		qqApi = new QqApiHelper("YOUR_QQ_APP_ID", getApplicationContext());
		wxApi = new WxApiHelper("YOUR_WX_APP_ID", this);
		// Passing this as the IWXAPIEventHandler makes the helper call back onReq or onResp for
		// the launching intent.
		wxApi.handleIntent(getIntent(), this);


		findViewById(R.id.qqShare).setOnClickListener(new QqShareClickListener(this));
		findViewById(R.id.wechatShare).setOnClickListener(new WxShareClickListener(this));
		findViewById(R.id.circleOfFriends).setOnClickListener(new WxTimelineClickListener(this));
		findViewById(R.id.shareMore).setOnClickListener(new ShareMoreClickListener(this));


	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps later getIntent calls on the newest intent rather than
		// the launch one.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.w(TAG, "onResp: " + req);
		// With only a default branch, each request type is logged and nothing else.
		switch (req.getType()) {
			default:
				break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.w(TAG, "onResp: " + resp);
		String result;

		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				// Success maps to an empty string, so a toast is still shown with no text.
				result = "";
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				result = "取消";
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				result = "授权拒绝";
				break;
			// Any code not matched above, such as a send failure, shows the unknown-error text.
			default:
				result = "未知错误";
				break;
		}

		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
	}
}
