/*
 * Wraps the activity's showDomainCheck as a no-argument function object.
 */
package fi.lordenia

private class ShowDomainCheckAction(
    private val activity: MainActivity
): () -> Unit {

    override fun invoke() {
        activity.showDomainCheck()
    }
}
