/*
 * Holds the state shared by receiver uploads: the session id, the resolved service, a transition
 * name and an optional error callback. Subclasses read these protected fields directly in execute,
 * and none of them is checked here.
 */
package f.g.a.upload;

import f.g.a.callback.ErrorCallback;

import javax.jmdns.ServiceInfo;

/**
 * base class of upload requests
 */
public abstract class UploadRequest extends UploadTask {
    protected String sessionId;
    protected ServiceInfo serviceInfo;
    protected String transition;
    protected ErrorCallback callback;

    public UploadRequest(final String sessionId, final ServiceInfo serviceInfo, final String transition, final ErrorCallback callback) {
        this.sessionId = sessionId;
        this.serviceInfo = serviceInfo;
        this.transition = transition;
        this.callback = callback;
    }
}
