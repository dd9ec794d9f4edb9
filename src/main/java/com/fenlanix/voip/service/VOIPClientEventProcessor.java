/*
 * Handles registration and incoming-call events and turns them into ordered broadcasts carrying
 * the service's package as category. An invite is rejected with 486 while a regular phone call is
 * active and ignored unless the line reports status 2. Otherwise it is broadcast and rejected with
 * 500 if the line is still at status 2 six seconds later. Losing registration schedules a
 * re-register after 2000 ms, but when causes 4 and 5 have been counted three times, the broadcast
 * asks for logout instead.
 */
package com.fenlanix.voip.service;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.fenlanix.voip.ISipClientSipEvent;
import com.fenlanix.voip.util.CallStateChecker;

import app.logging.LogUtils;

@SuppressLint("WrongConstant")
public class VOIPClientEventProcessor implements ISipClientSipEvent {
    private final String TAG = VOIPClientEventProcessor.class.getSimpleName();
    private VOIPService service;
    private SipClientRemoteStub remoteStub;
    /**
     * Counts unregistrations with cause 4 or 5 since the last successful registration.
     */
    private int unregisterCount = 0;

    VOIPClientEventProcessor(VOIPService service, SipClientRemoteStub remoteStub) {
        this.remoteStub = remoteStub;
        this.service = service;
    }

    @Override
    public void onInvite(final int callIndex, String callerUri, String callerId, String callerName, int media) {
        LogUtils.logDebug(TAG, "Rx --> onVoIPClientInvite ==> index:" + callIndex + " + " + callerUri + " + " + callerId + " + " + callerName);

        if (CallStateChecker.isInCall(this.service)) {
            LogUtils.logDebug(TAG, "warn:current PSTN working");
            // The caller is rejected through the stub with 486 and no broadcast is sent.
            this.remoteStub.sendMessage(callIndex, 486, "PSTN InUse");
            return;
        }

        int status = remoteStub.getLineStatus(callIndex);
        if (status != 2) {
            LogUtils.logWarning(TAG, "warn:current call not alerting");
            return;
        }

        Intent intent = new Intent();
        intent.setAction("com.fenlanix.voip.model.intentfilter.ACTION_SIP_EVENT_ON_INVITE");
        // Lets receivers in a stopped app still get the broadcast.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(0x01000000);
        }

        intent.putExtra("EXTRA_INDEX", callIndex);
        intent.putExtra("EXTRA_ON_INVITE_STRING_CALLER_ID", callerId);
        intent.putExtra("EXTRA_ON_INVITE_STRING_CALLER_URI", callerUri);
        intent.putExtra("EXTRA_ON_INVITE_STRING_CALLER_NAME", callerName);
        intent.putExtra("EXTRA_ON_INVITE_STRING_VIDEO", media);
        intent.addCategory(service.getPackageName());
        // The category and the package both limit delivery to the service's own package.
        intent.setPackage(service.getPackageName());

        this.service.sendOrderedBroadcast(intent, null);
        // A new Handler on the main looper for each invite, so the delayed check runs on the main
        // thread.
        Handler handler = new Handler(service.getMainLooper());

        // 6秒后仍在振铃则以超时拒绝
        handler.postDelayed(new Runnable(){
            public void run(){
                if (callIndex < 0) {
                    return;
                }

                // The status is re-read at fire time; a call answered or ended in the meantime no
                // longer reports 2 and is left alone.
                int status = remoteStub.getLineStatus(callIndex);
                if (status == 2) {
                    remoteStub.sendMessage(callIndex, 500, "Timeout");
                } else {
                    LogUtils.logDebug(TAG, "onInviteTimeout do nothing");
                }
            }
        }, 6 * 1000);
    }

    @Override
    public void onRegistered() {
        LogUtils.logDebug(TAG, "Rx --> onRegistered");

        // 登录成功后，强制重置unregisterCount变量
        unregisterCount = 0;

        // Pairs with the startSipRegister call that onUnRegistered makes for each loss not ending
        // in logout.
        service.stopSipRegister();

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(0x01000000);
        }

        intent.setAction("com.fenlanix.voip.model.intentfilter.ACTION_SIP_EVENT_REGISTERED");
        intent.addCategory(this.service.getPackageName());

        this.service.sendOrderedBroadcast(intent, null);
    }

    @Override
    public void onUnRegistered(int cause) {
        LogUtils.logWarning(TAG,"Rx --> onUnRegistered " + cause);

        // Other causes are not counted but still trigger a re-register. Example: causes 4, 5, 4
        // give counts 1, 2, 3, so the first two schedule a re-register in 2000 ms and the third
        // adds the logout extra instead. Only a count of exactly 3 does this; a further counted
        // cause makes it 4, and re-registering resumes.
        if (4 == cause || 5 == cause) {
            unregisterCount++;
        }
        Intent intent = new Intent();
        if (unregisterCount == 3) {
            LogUtils.logWarning(TAG,"unregister evt 被invoke了三次，需要重新登录");
            intent.putExtra("EXTRA_ON_UNREGISTERED_EXECUTE_LOGOUT", true);
        } else {
            this.service.startSipRegister(2000);
        }

        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(0x01000000);
        }
        intent.setAction("com.fenlanix.voip.model.intentfilter.ACTION_SIP_EVENT_UNREGISTERED");
        intent.putExtra("EXTRA_ON_UNREGISTERED_CAUSE", cause);
        intent.addCategory(this.service.getPackageName());

        this.service.sendOrderedBroadcast(intent, null);
    }

    @Override
    public void onMessage(String from, String toUri, String message, int type) {
    }
}
