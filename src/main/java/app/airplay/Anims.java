package app.airplay;

/** The anim resources AirPlayDialog uses. */
final class Anims {
    static final int searching_anim = com.pridarix.R.anim.searching_anim;

    private Anims() {
    }
}
