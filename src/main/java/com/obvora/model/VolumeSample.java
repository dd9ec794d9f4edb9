/*
 * One volume reading with a key and label, stamped with its creation time, which SampleQueue uses
 * for ordering and expiry.
 */
package com.obvora.model;

public class VolumeSample {
    private String key;
    private String label;
    private long timestamp = 0;
    private double volume;

    public VolumeSample(String uuid, String key, String label, int amplitude){
        this.key = key;
        this.label = label;
        // Decibels relative to amplitude 1: 100 gives 40.0, 1 gives 0.0, and 0 gives negative
        // infinity.
        volume = 20 * Math.log10(amplitude);
        timestamp = System.currentTimeMillis();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getVolume() {
        return volume;
    }

    public String getLabel(){
        return label;
    }

    public String getKey(){
        return key;
    }
}
