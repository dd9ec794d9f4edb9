/*
 * Checks internet reachability on request. startDetectNetwork starts the service with
 * ACTION_DETECT_NETWORK, and onHandleIntent runs on IntentService's worker thread. sendPingResult
 * then opens a TCP socket to a fixed host on port 80 and broadcasts ACTION_PING, with the boolean
 * under "param_detect_result", which is the action and key PingReceiver reads.
 */
package com.pridarix.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import app.logging.LogUtils;

import java.io.IOException;
import java.net.Socket;

@SuppressWarnings("all")
public class PingInternetService extends IntentService {

    public PingInternetService() {
        // The class name becomes the worker thread's name. logTag is static, so it is already set
        // when this super call runs.
        super(logTag);
    }

    private static final String logTag = PingInternetService.class.getSimpleName();

    private static final String ACTION_DETECT_NETWORK = "com.pridarix.service.ACTION_DETECT_NETWORK";
    private static final String PARAM_DETECT_RESULT = "param_detect_result";
    public static final String ACTION_PING = "com.pridarix.service.PING";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_DETECT_NETWORK.equals(action)) {
            sendPingResult();
        }
    }

    private void sendPingResult() {
        Intent intent = new Intent();
        intent.setAction(ACTION_PING);
        intent.putExtra(PARAM_DETECT_RESULT, checkSocketConnection("www.baidu.com", 80));
        sendBroadcast(intent);
    }

    /**
     * 检测手机上网是否通畅
     *
     * @param ip   IP地址
     * @param port 端口号
     * @return true：表示通畅，false：不通畅
     */
    private boolean checkSocketConnection(String ip, int port) {
        // Success only means the host name resolved and a TCP connect succeeded; no data is sent
        // and the socket is closed at once. Any exception, including an unknown host, counts as
        // unreachable.
        Socket client = null;
        boolean result = false;
        try {
            LogUtils.logDebug(logTag, "Socket ip:" + ip + " port:" + port);
            client = new Socket(ip, port); // 与服务器建立连接
            LogUtils.logDebug(logTag, "Socket create success! " + client.toString());
            result = true;
        } catch (Exception e) {
            LogUtils.logDebug(logTag, "Warn: Socket create failure!");
            result = false;
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    LogUtils.logDebug(logTag, "Error: Socket client close failure!");
                }
            }
        }
        return result;
    }

    /**
     * 开始一个异步任务动作检测网络状态
     *
     * @param context 上下文
     */
    public static void startDetectNetwork(Context context) {
        Intent intent = new Intent(context, PingInternetService.class);
        intent.setAction(ACTION_DETECT_NETWORK);
        context.startService(intent);
    }
}
