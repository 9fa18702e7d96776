/*
 * Wraps the activity's stored-session load as a no-argument function object.
 */
package fi.lordenia

internal class BiometricLoadAction(
    private val activity: MainActivity
): () -> Unit {

    override fun invoke() {
        activity.loadStoredSessionAfterBiometric()
    }
}
