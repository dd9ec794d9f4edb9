/*
 * Holds what the conference tests share: the server and its conference records as static fields, a
 * demo login, reading the live room's argument from an intent, and scheduling a conference through
 * the app's own session manager.
 */
package com.pridarix.conferences;

import static com.pridarix.ServerTestSupport.*;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.obvora.model.ItemArray;
import com.obvora.model.conference.SessionManager;
import com.pridarix.model.ConferenceArgument;

import app.net.callback.SessionAwareCallback;

import org.json.JSONObject;

import stubserver.Account;
import stubserver.Conferences;
import stubserver.StubServer;

/** What the conference tests share besides ServerTestSupport: the server's conferences, the live room's argument, scheduling. */
final class ConferenceTestSupport {
    static final StubServer server = StubServer.shared();
    /**
     * Both are created once and reused by every test that imports them statically.
     */
    static final Conferences conferences = Conferences.of(server);

    private ConferenceTestSupport() {
    }

    static void loginDemo() {
        login(demo(), StubServer.DEMO_PASSWORD);
    }

    /** The conference the live room was asked to open (ConferenceMainTabActivity.launchConference's extras). */
    static ConferenceArgument argumentOf(Intent liveRoom) {
        // A missing extra fails here with a message rather than with a later NullPointerException.
        ConferenceArgument argument = (ConferenceArgument) liveRoom.getSerializableExtra("key_conference_argument");
        assertNotNull("no conference argument", argument);
        return argument;
    }

    /** A scheduled conference an hour from now, made through the app's call (createScheduledConference). */
    static Conferences.Conference schedule(String subject, Account... invitees) {
        ItemArray members = new ItemArray();
        // Each invitee becomes a dial-in request by user id.
        for (Account a : invitees) members.put(new com.obvora.model.DialinRequest(a.userId, false));
        // A one-slot array lets the asynchronous callback hand back the id: null means no answer
        // yet, empty means the call failed.
        final String[] id = new String[1];
        // Start is in seconds: now plus 3600 is one hour ahead, and 1800 is the length passed with
        // it.
        long start = System.currentTimeMillis() / 1000 + 3600;
        SessionManager.getInstance().createScheduledConference(subject, subject, start, 1800, "", false, members,
                null, null, new SessionAwareCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // The id is read from confdoc.data.id of the response; if parsing
                            // fails, an empty id is stored so the wait below still ends.
                            id[0] = new JSONObject(result).getJSONObject("confdoc").getJSONObject("data").getString("id");
                        } catch (Exception e) {
                            id[0] = "";
                        }
                    }

                    @Override
                    public void onApiError(int code, int subCode, String message) {
                        id[0] = "";
                    }

                    @Override
                    public void onSessionExpired(int code, int subCode, String message) {
                        id[0] = "";
                    }
                });
        // Every callback path sets id[0], so the wait ends on any answer; a failed call leaves an
        // empty id for the lookup and assertNotNull below.
        waitFor("the scheduled conference", () -> id[0] != null);
        Conferences.Conference c = conferences.get(id[0]);
        assertNotNull("not created", c);
        return c;
    }
}
