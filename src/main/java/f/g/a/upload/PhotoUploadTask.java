/*
 * Uploads a photo's bytes to the receiver with an HTTP PUT to /photo. The session id, the
 * transition name and a newly built asset key travel in headers. execute runs synchronously and
 * reports through the optional callback: 200 leads to onSuccess, another status to onFailure, and
 * an exception to onError. isValid lets a caller check the inputs beforehand; execute does not
 * call it itself.
 */
package f.g.a.upload;

import android.text.TextUtils;

import app.util.key.KeyUtils;

import f.g.a.callback.ErrorCallback;

import java.io.BufferedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.jmdns.ServiceInfo;

/**
 * uploads a photo to the receiver
 */
public class PhotoUploadTask extends UploadRequest {

    private byte[] photoData;

    public PhotoUploadTask(final byte[] photoData, final String sessionId, final ServiceInfo serviceInfo, final String transition,
                           final ErrorCallback callback) {
        super(sessionId, serviceInfo, transition, callback);
        // Only the array reference is stored, so changes the caller makes to the array before
        // execute appear in the upload.
        this.photoData = photoData;
    }

    @Override
    public void execute() {
        try {
            URL url = new URL(serviceInfo.getURL() + "/photo");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("PUT");
            // The declared length is the exact byte count: a 3000-byte array gives "3000". A null
            // array throws here, and the exception reaches onError.
            connection.setRequestProperty("Content-Length", "" + photoData.length);
            // KeyUtils builds the asset key from the current time in milliseconds, so each call
            // supplies it with a new input.
            connection.setRequestProperty("X-Apple-AssetKey", KeyUtils.createKey("" + System.currentTimeMillis()));
            connection.setRequestProperty("X-Apple-Session-ID", sessionId);
            connection.setRequestProperty("X-Apple-Transition", transition);
            connection.setRequestProperty("User-Agent", "MediaControl/1.0");
            // set the content
            BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
            // The body has to be written and closed before getResponseCode, which completes the
            // request and waits for the reply.
            outputStream.write(photoData);
            outputStream.close();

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

    /**
     * Returns false for null or empty data, a null or empty session id, or a missing service. The
     * transition is not checked.
     */
    public boolean isValid() {
        return photoData != null && photoData.length != 0 && !TextUtils.isEmpty(sessionId) && serviceInfo != null;
    }
}
