/*
 * Wraps a back callback so the top bar can run it as its action.
 */
package fi.lordenia

class TopBarBackAction(private val backAction: () -> Unit) : () -> Unit {
  override fun invoke() {
    backAction()
  }
}
