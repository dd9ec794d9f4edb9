/*
 * Conference screen base that adds an AirPlay mirroring service and the conference argument on top
 * of the permission handling. onCreate binds AirPlayService, the connection fills airPlayService
 * once bound, and onDestroy unbinds it. startAirPlay opens the device picker. The picker's
 * listener records whether devices exist and calls onAirPlayFound when one resolves. mirrorView
 * starts capture only when the service is bound and devices are present. Launchers build extras
 * with createArgumentBundle, and readArgumentFromIntent reads the same key back.
 */
package com.pridarix.ui.conference;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.pridarix.model.ConferenceArgument;
import com.obvora.event.IConferenceEventBus;
import com.obvora.model.conference2.SharingCallback;
import com.obvora.model.call.VoipCallSession;
import com.fenlanix.apl.service.AirPlayService;

import f.g.a.callback.ServiceStateListener;
import app.logging.LogUtils;

import java.io.Serializable;

import javax.jmdns.ServiceInfo;

/**
 * 会议基类
 */
public abstract class BaseConferenceRoomActivity extends AbstractPermissionActivity implements IConferenceEventBus, SharingCallback {

    protected AirPlayService airPlayService;
    protected VoipCallSession conferenceInfo;
    protected ConferenceArgument argument;

    private ServiceConnection airPlayConnection;
    /**
     * Set by the picker listener from the device-availability state. It is false until the picker
     * reports devices.
     */
    private boolean airPlayReady = false;

    /**
     * Uses the same extra key that readArgumentFromIntent reads, so bundles built here can be read
     * back there.
     */
    protected static Bundle createArgumentBundle(ConferenceArgument argument) {
        Bundle argBundle = new Bundle();
        argBundle.putSerializable("key_conference_argument", argument);
        return argBundle;
    }


    /**注销AirPlay*/
    protected void stopAirPlay() {
        if (null != airPlayService) {
            airPlayService.dismissDeviceDialog();
        }
    }

    /**启动屏幕镜像*/
    protected void mirrorView(View view) {
        // All three conditions must hold. Calls made before the service binds, or before any
        // device is reported, do nothing.
        if (null != airPlayService && airPlayReady && null != view) {
            airPlayService.startCapture(view);
        }
    }

    /**启动AirPlay*/
    protected void startAirPlay() {
        if (null != airPlayService) {
            airPlayService.showDevicePicker(activity, airPlayCallback);
        }
    }

    /**
     * 读取会议参数
     * @return true - 读取成功; false - 读取失败
     */
    protected boolean readArgumentFromIntent() {
        // Finishes the activity on failure, so callers should stop their setup when this returns
        // false.
        Intent baseIntent = getIntent();
        if (null == baseIntent) {
            LogUtils.logError(tag, "Error:conference start failure!");
            finish();
            return false;
        } else {
            Serializable obj = baseIntent.getSerializableExtra("key_conference_argument");
            // 会议参数缺失或类型不符时结束页面
            if (!(obj instanceof ConferenceArgument)) {
                LogUtils.logError(tag, "Error:argument is null");
                finish();
                return false;
            }
            argument = (ConferenceArgument) obj;
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent airPlayIntent = new Intent(activity, AirPlayService.class);
        airPlayConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Binding completes asynchronously, so airPlayService stays null for a while after
                // onCreate; every user checks for null first.
                airPlayService = ((AirPlayService.LocalBinder)service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                airPlayService = null;
            }
        };

        bindService(airPlayIntent, airPlayConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (null != airPlayConnection) {
            // Pairs with the bindService call in onCreate.
            unbindService(airPlayConnection);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != airPlayService) {
            // Drops any connected AirPlay device whenever the screen is no longer visible.
            airPlayService.disconnectDevice();
        }
    }

    /**
     * AirPlay Service listener
     */
    private ServiceStateListener airPlayCallback = new ServiceStateListener() {
        @Override
        public void onServiceResolved(ServiceInfo serviceInfo) {
            onAirPlayFound();
        }

        @Override
        public void onStateChanged(boolean hasAirPlayDevices) {
            // This value gates mirrorView through airPlayReady.
            airPlayReady = hasAirPlayDevices;
        }
    };

    /**
     * Found AirPlay device callback.
     */
    protected abstract void onAirPlayFound();

}
