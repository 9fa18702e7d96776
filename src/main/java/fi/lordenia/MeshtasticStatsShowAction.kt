/*
 * Adapts activity.showMeshtastic into a no-argument callback.
 */
package fi.lordenia

internal class MeshtasticStatsShowAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showMeshtastic()
    }
}
