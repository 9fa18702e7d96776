/*
 * Wraps the activity's admin dashboard display as a no-argument callback object.
 */
package fi.lordenia

class AdminDashboardAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showAdminDashboard()
    }
}
