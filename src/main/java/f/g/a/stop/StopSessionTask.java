/*
 * Asks the receiver to end a session by sending an empty HTTP POST to the service's /stop path,
 * with the session id in a header, and reports the outcome through the optional callback. As a
 * Runnable it can be handed to a thread or executor, and run performs the whole request
 * synchronously on the calling thread. An HTTP 200 leads to onSuccess, any other status to
 * onFailure with the status and message, and any exception to onError. A null callback silences
 * all three.
 */
package f.g.a.stop;

import f.g.a.callback.ErrorCallback;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.jmdns.ServiceInfo;

/**
 * stops the session on the receiver
 */
public class StopSessionTask implements Runnable {

    private String sessionId;
    private ServiceInfo serviceInfo;
    private ErrorCallback callback;

    public StopSessionTask(final String sessionId, final ServiceInfo serviceInfo, ErrorCallback callback) {
        this.sessionId = sessionId;
        this.serviceInfo = serviceInfo;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            URL url = new URL(serviceInfo.getURL() + "/stop");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Connect and read each wait at most 5000 ms, so an unreachable receiver ends in an
            // exception that reaches onError.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            // The request has no body, so its length is declared as 0, and the session travels
            // only in the header below.
            connection.setRequestProperty("Content-Length", "0");
            connection.setRequestProperty("X-Apple-Session-ID", sessionId);
            connection.setRequestProperty("User-Agent", "MediaControl/1.0");
            // get the response code
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                if (callback != null) {
                    callback.onFailure(responseCode, connection.getResponseMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(e);
            }
        }
    }


}
