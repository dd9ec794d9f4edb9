/*
 * Parses a plan from JSON with day, month and year unit values, a minimum and maximum member
 * count, and a list of PstnRate entries from the "pstn" array. Each rate's getPrice picks its
 * discounted price when positive and its original price otherwise.
 */
package com.pridarix.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PstnPlan {
    public final int dayUnit, monthUnit, yearUnit;
    public final int minMembers, maxMembers;
    public final ArrayList<PstnRate> pstnRates;

    public PstnPlan(JSONObject object)
    {
        // 6 is only the initial capacity, and more entries simply grow the list.
        pstnRates = new ArrayList<>(6);
        dayUnit = object.optInt("unitForDay");
        monthUnit = object.optInt("unitForMonth");
        yearUnit = object.optInt("unitForYear");
        minMembers = object.optInt("minMembers");
        maxMembers = object.optInt("maxMembers");

        JSONArray array = object.optJSONArray("pstn");
        // The null check makes a missing "pstn" array yield an empty list instead of throwing.
        for (int i = 0; array != null && i < array.length(); ++i)
            pstnRates.add(new PstnRate(i, array.optJSONObject(i)));
    }

    public class PstnRate
    {
        public final String name;
        public final int originalPrice, minutes, afterDiscount;

        public PstnRate(int position, JSONObject object)
        {
            name = object.optString("name");
            originalPrice = object.optInt("original_price");
            minutes = object.optInt("minutes");
            afterDiscount = object.optInt("after_discount");
        }

        public int getPrice()
        {
            // For example, original 100 and discount 80 gives 80, while a discount of 0 or below
            // falls back to 100.
            return afterDiscount > 0 ? afterDiscount : originalPrice;
        }
    }
}
