/*
 * Zero-argument callback that opens the account editor, with the same effect as
 * AdminOpenAccountEditorAction.
 */
package fi.lordenia

class AdminOpenNewAccountAction(private val activity: MainActivity) : () -> Unit {
  override fun invoke() {
    activity.showAccountEditor(true, false)
  }
}
