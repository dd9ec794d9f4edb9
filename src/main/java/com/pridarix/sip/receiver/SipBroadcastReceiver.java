/*
 * Reacts to VoIP client events delivered through the base receiver's callbacks. An incoming invite
 * becomes either a full-screen ring activity or a notification. A heartbeat timeout restores the
 * main screen and any interrupted conference. A forced unregistration starts the force-offline
 * flow. The only things it reads are the process list and the activity stack, and nothing is kept
 * between events.
 */
package com.pridarix.sip.receiver;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pridarix.ActivityStack;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.service.ForceOfflineService;
import com.pridarix.sip.CallNotifier;
import com.pridarix.sip.CallRingActivity;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.fenlanix.voip.receiver.VoIPClientEventBroadcastReceiver;

import app.logging.LogUtils;

import java.util.List;

public class SipBroadcastReceiver extends VoIPClientEventBroadcastReceiver {
    private final String TAG = SipBroadcastReceiver.class.getSimpleName();

    @Override
    protected void onInvite(Context context, int sesId, String ipId, String fromNumber, String fromName, boolean isVideo) {
        // From Android O on, a backgrounded app shows a notification carrying the ring activity's
        // intent instead of starting that activity. Below O the activity is launched directly
        // whatever the foreground state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isAppForeground(context)) {
                CallRingActivity.launch(context, sesId, ipId, fromNumber, fromName, isVideo);
            } else {
                // The notifier and the intent are built from the application context rather than
                // the receiver's context.
                CallNotifier notifier = new CallNotifier(context.getApplicationContext());
                Intent intent = CallRingActivity.createIntent(context.getApplicationContext(), sesId, ipId, fromNumber, fromName, isVideo);
                notifier.showNotification(intent, sesId, fromNumber, fromName, isVideo);
            }
        } else {
            CallRingActivity.launch(context, sesId, ipId, fromNumber, fromName, isVideo);
        }
    }

    protected void onUnknownEvent(Context context) {
    }

    @Override
    protected void onHeartbeatTimeout(Context context) {
        Log.w(TAG, "onVoIPClientKeepAlive: timeout");

        // Restarts the main tab screen in a new task when the stack reports it gone, so the app
        // has a root screen before a conference is relaunched below.
        if (!ActivityStack.isActivityAlive(MainTabActivity.class)) {
            MainTabActivity.startNewTask(context);
        }

        Activity mainActivity = ActivityStack.getActivity(MainTabActivity.class);

        // A conference is relaunched only when its screen is not alive but a running argument is
        // still stored. It launches from the main activity found on the stack, falling back to the
        // receiver context when getActivity returns null.
        if (!ActivityStack.isActivityAlive(ConferenceMainTabActivity.class)) {
            ConferenceArgument conferenceArgument = ConferenceMainTabActivity.getRunningArgument(context);
            if (conferenceArgument != null) {
                LogUtils.logInfo(TAG, "onVoIPClientKeepAlive: " + conferenceArgument);
                ConferenceMainTabActivity.launchConference(mainActivity == null ? context : mainActivity, conferenceArgument);
            }
        }
    }

    @Override
    protected void onUnregistered(Context context, int isOn, boolean isForceOffline) {
        // Only a forced offline starts the force-offline login flow; other unregistrations do
        // nothing here.
        if (isForceOffline) {
            ForceOfflineService.startForceOfflineForLogin(context);
        }
    }

    /**
     * Returns true only when some running process has this package's name and foreground
     * importance. A null process list counts as background, which sends invites on O and above
     * down the notification path.
     */
    private boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

        if (processes == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo runningAppProcess : processes) {
            if (runningAppProcess.processName.equals(context.getPackageName())
                    && runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }
}
