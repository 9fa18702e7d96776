/*
 * Drives the admin screens through MainActivity against the stub server. Accounts are seeded with
 * the api helper or made through the editor, and the tests then log in as different users to check
 * what each one sees. Every test starts with setupAdmin, because later logins and admin calls need
 * that first account and its token.
 */
package fi.lordenia

import android.widget.CheckBox
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdminTest : AppTest() {
    /**
     * Logs in with AppTest's default admin credentials, so setupAdmin must already have run. It
     * then opens the dashboard through its Admin button.
     */
    private fun dashboard(): MainActivity = loggedIn().apply { click("Admin") }

    /**
     * Fills and submits whichever account form is on screen. The password is always pw, which the
     * later logins in these tests rely on.
     */
    private fun MainActivity.create(username: String) {
        fill("Username", username)
        fill("Password", "pw")
        click("Create")
    }

    @Test
    fun adminSeesDashboardPlainUserDoesNot() {
        val token = setupAdmin()
        api("create_user", JSONObject().put("username", "bob").put("password", "pw"), token)
        assertTrue(dashboard().texts().containsAll(listOf("New account", "Audit log", "Push tokens")))
        val plain = loggedIn("bob", "pw")
        assertFalse(plain.texts().contains("Admin"))
        // Called directly because bob has no Admin button. The screen's request is refused, and
        // only the toast shows it.
        plain.showAuditLog()
        waitForToast("Admin only")
    }

    @Test
    fun editorCreatesUsersAndAdmins() {
        setupAdmin()
        val activity = dashboard()
        activity.click("New account")
        activity.create("bob")
        waitForToast("User created.")
        // The editor stays open after a create, with New account still the second shown text, so
        // the next create reuses the same form.
        assertEquals("New account", activity.texts()[1])
        activity.create("bob")
        waitForToast("Username taken")
        activity.showAdminDashboard()
        activity.click("New admin account")
        activity.create("carol")
        waitForToast("User created.")
        // The admin variant of the editor sets this flag, and the carol login below checks that
        // the account really got admin rights.
        assertTrue(activity.accountEditorAdminOnly)
        activity.showLogin()
        activity.logIn("carol", "pw")
        activity.waitFor("Hello, carol")
        assertTrue(activity.texts().contains("Admin"))
        activity.showLogin()
        activity.logIn("bob", "pw")
        activity.waitFor("Hello, bob")
        assertFalse(activity.texts().contains("Admin"))
    }

    @Test
    fun auditLogListsNewestFirst() {
        val token = setupAdmin()
        api("create_user", JSONObject().put("username", "bob").put("password", "pw"), token)
        val activity = dashboard()
        activity.click("Audit log")
        activity.waitFor("create_user")
        // Audit rows are the texts that start with four digits and a hyphen. Each row ends with
        // its action after a double space.
        val rows = activity.texts().filter { it.matches(Regex("\\d{4}-.*")) }
        // There are three entries, newest first: the login that dashboard() made, the create_user
        // call and setup.
        assertEquals(listOf("login", "create_user", "setup"), rows.map { it.substringAfterLast("  ") })
        // Rows begin with their timestamp, so string order matches time order here.
        assertEquals(rows.sortedDescending(), rows)
        assertTrue(rows[0].contains("  admin  "))
    }

    @Test
    fun hiddenLinkIsGoneAtNextLogin() {
        val token = setupAdmin()
        api("create_user", JSONObject().put("username", "bob").put("password", "pw"), token)
        val activity = dashboard()
        activity.click("User visibility")
        activity.waitFor("bob")
        activity.click("bob")
        activity.waitFor("Meshtastic links")
        val boxes = activity.views().filterIsInstance<CheckBox>()
        // Every link starts out visible to a new user, the Base WiFi node link included.
        assertTrue(boxes.all { it.isChecked } && boxes.any { it.text == "Base WiFi node" })
        boxes.first { it.text == "Webmail" }.isChecked = false
        activity.click("Save")
        waitForToast("Links saved.")
        // Saving returns to the dashboard, and its New admin account button is waited for before
        // logging out.
        activity.waitFor("New admin account")
        activity.showLogin()
        activity.logIn("bob", "pw")
        activity.waitFor("Hello, bob")
        assertTrue(activity.texts().contains("NS status"))
        assertFalse(activity.texts().contains("Webmail"))
    }

    @Test
    fun pushTokenIsDeleted() {
        val token = setupAdmin()
        api("register_push_token", JSONObject().put("token", "tok-one"), token)
        api("register_push_token", JSONObject().put("token", "tok-two"), token)
        val activity = dashboard()
        activity.click("Push tokens")
        activity.waitFor("tok-two")
        // click takes the first shown Delete button, and the wait below expects that to be the row
        // for tok-one.
        activity.click("Delete")
        waitUntil("list without tok-one") { activity.texts().any { it.contains("tok-two") } && activity.texts().none { it.contains("tok-one") } }
    }
}
