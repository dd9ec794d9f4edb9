/*
 * Copies two cast icon drawable ids, a plain one and a selected one, from the generated R class.
 */
package app.airplay;

/** The drawable resources AirPlayDialog uses. */
final class Drawables {
    static final int ic_action_cast = com.pridarix.R.drawable.ic_action_cast;
    static final int ic_action_cast_selected = com.pridarix.R.drawable.ic_action_cast_selected;

    private Drawables() {
    }
}
