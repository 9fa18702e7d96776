/*
 * Zero-argument callback that opens the account editor with its second flag set, unlike the two
 * sibling account actions.
 */
package fi.lordenia

class AdminOpenNewAdminAccountAction(private val activity: MainActivity) : () -> Unit {
  override fun invoke() {
    activity.showAccountEditor(true, true)
  }
}
