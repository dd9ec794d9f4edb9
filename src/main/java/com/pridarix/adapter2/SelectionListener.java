/*
 * Callback for a chosen entry, given its user id, name and icon URL.
 */
package com.pridarix.adapter2;

public interface SelectionListener {

    void onSelected(String userId, String name, String iconUrl);
}
