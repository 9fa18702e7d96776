/*
 * Zero-argument callback that returns the activity to its home screen.
 */
package fi.lordenia

class AdminShowHomeAction(private val activity: MainActivity) : () -> Unit {
  override fun invoke() {
    activity.showHome()
  }
}
