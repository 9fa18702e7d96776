/*
 * Zero-argument callback that opens the activity's user visibility screen.
 */
package fi.lordenia

class AdminShowUserVisibilityAction(private val activity: MainActivity) : () -> Unit {
  override fun invoke() {
    activity.showUserVisibility()
  }
}
