/*
 * Speaker picker built on ConferenceResultSpecialGuestActivity. start opens it for a result and
 * passes the conference and owner ids under the parent's extra keys. onGuestSelected returns the
 * chosen Guest under EXTRA_RESULT_USER with RESULT_OK and closes the screen, and the agenda editor
 * reads that result in onActivityResult.
 */
package com.pridarix.ui.conference.room;

import android.app.Activity;
import android.content.Intent;

import com.pridarix.model.Guest;

public class ConferenceAgendaSpeakerChoiceActivity extends ConferenceResultSpecialGuestActivity{
    public static final String EXTRA_RESULT_USER = "com.pridarix.ui.conference.room.ConferenceAgendaSpeakerChoiceActivity.EXTRA_RESULT_GUSET";

    /**
     * requestCode is handed back to the caller's onActivityResult; the agenda editor uses 256.
     */
    public static void start(Activity activity, String conferenceId, String ownerId, int requestCode) {
        Intent intent = new Intent(activity, ConferenceAgendaSpeakerChoiceActivity.class);
        intent.putExtra("com.pridarix.ui.conference.room.ConferenceResultSpecialGuestActivity.EXTRA_CONFERENCE_ID", conferenceId);
        intent.putExtra("com.pridarix.ui.conference.room.ConferenceResultSpecialGuestActivity.EXTRA_OWNER_ID", ownerId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onGuestSelected(Guest guest) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_RESULT_USER, guest);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
