/*
 * Read-only view of a conference covering identity, controller and owner, lock, moderation,
 * recording, live-stream and music state, and the agenda and video lists; ConferenceDetail
 * implements it and BaseConferenceSession returns it.
 */
package com.obvora.model.conference2;

import com.obvora.model.Agenda;
import com.obvora.model.MusicInfo;
import com.obvora.model.VideoInfo;

import java.util.ArrayList;

public interface ConferenceInfo {
    String getDisplaying();

    String getController();

    String getSubject();

    boolean isModerated();

    String getSipUri();

    boolean isLiveStream();

    MusicInfo getBgm();

    String getOwner();

    int getState();

    boolean isLocked();

    boolean isBgmEnabled();

    boolean isRunning();

    boolean isRecordingEnabled();

    long getOpenTime();

    ArrayList<Agenda> getAgendas();

    ArrayList<VideoInfo> getVideoInfos();
}
