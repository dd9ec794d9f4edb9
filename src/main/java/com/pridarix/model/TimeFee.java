/*
 * Holds a time string and an integer fee parsed from JSON.
 */
package com.pridarix.model;

import org.json.JSONObject;

public class TimeFee
{
    private String time;
    private int fee;
    
    public TimeFee(JSONObject object)
    {
        time = object.optString("time");
        // Integer division by 100 drops the remainder, e.g. 1250 becomes 12 and 99 becomes 0.
        fee = object.optInt("fee") / 100;
    }
    
    public int getFee()
    {
        return fee;
    }
    
    public String getTime()
    {
        return time;
    }
}
