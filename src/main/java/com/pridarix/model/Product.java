/*
 * Holds one product read from JSON, with a checked flag that starts false and changes only through
 * setChecked.
 */
package com.pridarix.model;

import org.json.JSONObject;

public class Product {
    private String extra;
    private String gift;
    private String goods;
    private String name;
    private int price;
    private boolean checked;

    public Product(JSONObject json) {
        goods = json.optString("goods");
        name = json.optString("name");
        gift = json.optString("gift");
        extra = json.optString("extra");
        // A missing price reads as 0.
        price = json.optInt("price");
    }

    public String getExtra() {
        return extra;
    }

    public String getGift() {
        return gift;
    }

    public String getGoods() {
        return goods;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean c) {
        checked = c;
    }
}
