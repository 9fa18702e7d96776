/*
 * Zero-argument callback that switches the activity to its audit log screen.
 */
package fi.lordenia

class AdminShowAuditLogAction(private val activity: MainActivity) : () -> Unit {
  override fun invoke() {
    activity.showAuditLog()
  }
}
