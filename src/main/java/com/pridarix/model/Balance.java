package com.pridarix.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The account's call minutes (GET /amount/record): what is left in all, and used/total of this
 * month's plan minutes and of the recharged and gifted minutes.
 */
public class Balance implements Serializable {
    private final int remainMinutes;
    private final int monthUsed, monthTotal;
    private final int rechargeUsed, rechargeTotal;

    public Balance(JSONObject json) {
        remainMinutes = json.optInt("remain");
        monthUsed = json.optInt("month_used");
        monthTotal = json.optInt("month_total");
        rechargeUsed = json.optInt("recharge_used");
        rechargeTotal = json.optInt("recharge_total");
    }

    public int getRemainMinutes() {
        return remainMinutes;
    }

    public int getMonthUsed() {
        return monthUsed;
    }

    public int getMonthTotal() {
        return monthTotal;
    }

    public int getPlanRemaining() {
        return monthTotal - monthUsed;
    }

    public int getRechargeUsed() {
        return rechargeUsed;
    }

    public int getRechargeTotal() {
        return rechargeTotal;
    }

    public int getRechargeRemaining() {
        return rechargeTotal - rechargeUsed;
    }
}
