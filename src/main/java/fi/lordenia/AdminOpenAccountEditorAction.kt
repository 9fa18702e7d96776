/*
 * Zero-argument callback that opens the account editor, making the same call as
 * AdminOpenNewAccountAction.
 */
package fi.lordenia

class AdminOpenAccountEditorAction(private val activity: MainActivity) : () -> Unit {
  override fun invoke() {
    activity.showAccountEditor(true, false)
  }
}
