/*
 * Wraps the activity's showAdminDashboard as a no-argument function object.
 */
package fi.lordenia

private class ShowAdminDashboardAction(
    private val activity: MainActivity
): () -> Unit {

    override fun invoke() {
        activity.showAdminDashboard()
    }
}
