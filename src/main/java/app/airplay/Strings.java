/*
 * Re-exports three string ids from the generated R class as package-level constants for the dialog
 * code.
 */
package app.airplay;

/** The string resources AirPlayDialog uses. */
final class Strings {
    static final int cur_wifi = com.pridarix.R.string.cur_wifi;
    static final int device_offline = com.pridarix.R.string.device_offline;
    static final int device_online = com.pridarix.R.string.device_online;

    private Strings() {
    }
}
