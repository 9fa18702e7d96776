/*
 * Binds one username to opening that user's visibility controls in the activity.
 */
package fi.lordenia

class UserVisibilityControlsAction(
    private val activity: MainActivity,
    private val username: String
) : () -> Unit {
    override fun invoke() {
        activity.showUserVisibilityControls(username)
    }
}
