// Stand-in for the app's backend (the real one cannot be had), written only from the app's own calls
// (ConferenceApi, SessionManager, ApiClient/ApiCallback, app.net.callback.*, the models that parse replies).
package stubserver;

/**
 * App updates for the about screen: the package files of published releases.
 * /update-android/version_{channel}.json (AccountApi) names a release's url; ApkDownloadTask then
 * fetches that url, which must end in ".apk".
 */
public class SettingsApi {
    private final State state;

    SettingsApi(StubServer server) {
        this.state = server.state();
    }

    void register(Router r) {
        r.get("/update-android/{file}", this::apk);
    }

    /**
     * Publishes a release for a channel with its package: the version file then names it, and its url
     * serves these bytes.
     */
    public static void publish(StubServer server, String channel, int versionCode, String name, String info, byte[] apk) {
        State state = server.state();
        String path = "/update-android/" + name.replaceAll("[^.A-Za-z0-9_-]", "_") + ".apk";
        synchronized (state) {
            state.files.put(path, new State.Stored(name + ".apk", "application/vnd.android.package-archive", null, apk));
            state.publishRelease(channel, versionCode, name, info, server.baseUrl() + path);
        }
        state.log("release " + name + " (" + versionCode + ") published for channel " + channel);
    }

    private Reply apk(Req req) {
        State.Stored f = state.files.get(req.path);
        if (f == null || !req.path.endsWith(".apk")) throw ApiError.status(404, "not found");
        return new Reply(200, f.contentType, f.data);
    }
}
