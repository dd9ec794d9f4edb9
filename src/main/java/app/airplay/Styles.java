package app.airplay;

/** The style resources AirPlayDialog uses. */
final class Styles {
    static final int device_custom_dialog = com.pridarix.R.style.device_custom_dialog;

    private Styles() {
    }
}
