/*
 * Metadata of a recorded audio file, parsed by fromJson. fromJson also formats the size, time and
 * duration once, so the getters just return ready strings.
 */
package com.obvora.model;

import java.io.Serializable;

import org.json.JSONObject;

import app.logging.DateUtils;
import app.logging.FileUtils;

public class OpusRecord implements Serializable{
    private int duration;
    private long size;
    private long time;
    private String url;
    private String sizeString;
    private String timeString;
    private String durationString;

    private OpusRecord(){}

    /**
     * Integer division, e.g. a duration of 65999 gives 65.
     */
    public int getDurationSeconds(){
        return this.duration / 1000;
    }
    public long getTime(){
        return this.time;
    }
    public String getUrl(){
        return url;
    }
    /** The last part of the url, e.g. "20170301_1.opus": the name a download is saved under. */
    public String getFileName(){
        return url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
    }
    public String getSizeString(){
        return sizeString;
    }
    public String getTimeString(){
        return timeString;
    }
    public String getDurationString(){
        return durationString;
    }

    /**
     * time is multiplied by 1000 before formatting as HH:mm:ss, and duration is divided by 1000
     * before the clock format, e.g. a duration of 65000 is formatted as 65 seconds. Missing keys
     * give an empty url and zeros.
     */
    public static OpusRecord fromJson(JSONObject json){
        OpusRecord opusRecord = new OpusRecord();
        opusRecord.url = json.optString("url");
        opusRecord.duration = json.optInt("duration");
        opusRecord.size = json.optLong("size");
        opusRecord.time = json.optLong("time");
        opusRecord.sizeString = FileUtils.formatFileSize(opusRecord.size);
        opusRecord.timeString = DateUtils.normalizeDateString(opusRecord.time * 1000, "HH:mm:ss");
        opusRecord.durationString = DateUtils.formatDurationClock(opusRecord.duration / 1000, false);
        return opusRecord;
    }
}
