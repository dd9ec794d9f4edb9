/*
 * Re-exports the dialog layout id and the list item layout id from the generated R class as
 * package constants.
 */
package app.airplay;

/** The layout resources AirPlayDialog uses. */
final class Layouts {
    static final int dialog_airplay_connect_layout = com.pridarix.R.layout.dialog_airplay_connect_layout;
    static final int item_airplay_connect_layout = com.pridarix.R.layout.item_airplay_connect_layout;

    private Layouts() {
    }
}
