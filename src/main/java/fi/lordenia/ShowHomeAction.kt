/*
 * Wraps the activity's showHome as a no-argument function object.
 */
package fi.lordenia

private class ShowHomeAction(
    private val activity: MainActivity
): () -> Unit {

    override fun invoke() {
        activity.showHome()
    }
}
