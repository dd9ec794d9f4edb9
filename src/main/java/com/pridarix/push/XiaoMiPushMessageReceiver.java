/*
 * Handles Xiaomi push events for the app. The command-result and notification-arrival callbacks
 * only log. A notification click whose JSON content has type 2 and a non-empty confid opens the
 * conference detail screen in a new task. A pass-through message starts the VoIP service with the
 * stored SIP account and then hands the raw content to ExtraTaskIntentService. A register result
 * forwards the registration id to the callback of the service PushCenter holds under "xiaomi".
 */
package com.pridarix.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pridarix.service.ExtraTaskIntentService;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.conference.ConferenceDetailActivity2;
import com.fenlanix.voip.model.SipAccount;
import com.fenlanix.voip.model.VoIPServiceWrapper;
import com.fenlanix.voip.util.AccountStore;
import app.logging.LogUtils;
import com.fenlanix.push_library.core.PushCenter;
import com.fenlanix.push_library.platform.mipush.XiaomiPushManager;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.json.JSONObject;

public class XiaoMiPushMessageReceiver extends PushMessageReceiver {
	
	private String TAG = XiaoMiPushMessageReceiver.class.getSimpleName();

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		// The argument list may be null or shorter than two, so each argument is read only when
		// its index exists and is otherwise null.
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);

		LogUtils.logDebug(TAG, "onCommandResult command:" + command + ", cmdArg1:" + cmdArg1 + ", cmdArg2:" + cmdArg2);
	}

	@Override
	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
		String messageString = message.getContent();
		String topic = null;
		String alias = null;

		// Topic takes precedence: alias is recorded only when the topic is empty, so at most one
		// of the two is non-null in the log line.
		if (!TextUtils.isEmpty(message.getTopic())) {
			topic = message.getTopic();
		} else if (!TextUtils.isEmpty(message.getAlias())) {
			alias = message.getAlias();
		}

		LogUtils.logDebug(TAG, "--> onNotificationMessageArrived message:" + messageString + ", topic:" + topic + ", alias:" + alias);
	}

	@Override
	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
		String messageString = message.getContent();
		String topic = message.getTopic();
		String alias = message.getAlias();

		LogUtils.logDebug(TAG, "--> onNotificationMessageClicked message:" + messageString + ", topic:" + topic + ", alias:" + alias);
		String confId = null;
		String browseUrl = null;

		try {
			JSONObject jsonObject = new JSONObject(messageString);
			confId = jsonObject.optString("confid");
			browseUrl = jsonObject.optString("url");

            // A missing type defaults to -1, so untyped messages do nothing; content that is not
            // valid JSON throws and is only logged by the catch below.
            int type = jsonObject.optInt("type", -1);
			if (2 == type) {
                if (TextUtils.isEmpty(confId)) {
                    LogUtils.logError(TAG, "not match data");
                } else {
                    ConferenceDetailActivity2.startWithNewTask(context, confId);
                }
			}

		} catch (Exception e) {
			LogUtils.logException(e);
		}
	}

	@Override
	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
		String messageString = message.getContent();
		String topic = null;
		String alias = null;

		if (!TextUtils.isEmpty(message.getTopic())) {
			topic = message.getTopic();
		} else if (!TextUtils.isEmpty(message.getAlias())) {
			alias = message.getAlias();
		}

		LogUtils.logDebug(TAG, "--> onReceivePassThroughMessage message:" + messageString + ", topic:" + topic
				+ ", alias:" + alias + ", " + this.toString());

		// Without a stored SIP account the service is not started and the message content is
		// dropped after logging.
		SipAccount account = AccountStore.loadAccount(context);
		if (account == null) {
			LogUtils.logError(TAG, "account is null");
			return;
		}

		VoIPServiceWrapper launcher = new VoIPServiceWrapper(context);
		// Starts the VoIP service for the loaded account, passing an intent for MainTabActivity,
		// before the message content is handed to ExtraTaskIntentService.
		launcher.startService(new Intent(context, MainTabActivity.class), account, false);

		ExtraTaskIntentService.startPushCallback(context, messageString);
	}

	@Override
	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
		LogUtils.logDebug(TAG, "onReceiveRegisterResult command:" + command + ", cmdArg1:" + cmdArg1 + ", cmdArg2:" + cmdArg2);

		// The registration id goes to PushCenter through the Xiaomi service's callback, as the other vendors' receivers do.
		XiaomiPushManager mgr = (XiaomiPushManager) PushCenter.getInstance().getService("xiaomi");
		// Only a register command triggers the forward, with cmdArg1 taken as the registration id;
		// a missing Xiaomi service or callback skips it silently. The cast assumes PushCenter maps
		// "xiaomi" to a XiaomiPushManager.
		if (MiPushClient.COMMAND_REGISTER.equals(command) && mgr != null && mgr.getCallback() != null) {
			mgr.getCallback().onRegistered(context, mgr.getName(), cmdArg1);
		}
	}
}
