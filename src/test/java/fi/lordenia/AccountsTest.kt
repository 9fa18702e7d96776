package fi.lordenia

import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.widget.CheckBox
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

class AccountsTest : AppTest() {
    private fun MainActivity.checkBox(text: String) = views().filterIsInstance<CheckBox>().first { it.text == text }

    @Test
    fun freshStartShowsLogin() {
        val texts = launch().texts()
        assertTrue(texts.containsAll(listOf("Log in", "First-time setup", "Forgot password")))
    }

    @Test
    fun setupCreatesAdminOnce() {
        val activity = launch()
        activity.click("First-time setup")
        activity.fill("Username", "root")
        activity.fill("Password", "pw")
        activity.click("First-time setup")
        activity.waitFor("Hello, root")
        assertTrue(activity.currentUser!!.isAdmin)
        activity.showLogin()
        activity.click("First-time setup")
        activity.fill("Username", "other")
        activity.fill("Password", "pw")
        activity.click("First-time setup")
        waitForToast("Setup already done")
    }

    @Test
    fun loginRemembersSessionOnlyWhenAsked() {
        setupAdmin()
        val activity = launch()
        activity.logIn(password = "wrong")
        waitForToast("Invalid username or password")
        assertTrue(activity.texts().contains("Remember me"))
        activity.checkBox("Remember me").isChecked = true
        activity.logIn()
        activity.waitFor("Hello, admin")
        assertTrue(activity.texts().containsAll(listOf("Webmail", "Meshtastic", "Admin")))
        assertTrue(launch().texts().contains("Hello, admin"))
        val second = launch()
        second.showLogin()
        second.checkBox("Remember me").isChecked = false
        second.logIn()
        second.waitFor("Hello, admin")
        second.click("Settings")
        second.click("Save")
        second.waitFor("Hello, admin")
        assertTrue(launch().texts().contains("Remember me"))
    }

    @Test
    fun biometricLoginLoadsStoredSessionAndIsAudited() {
        val adminToken = setupAdmin()
        val first = launch()
        first.checkBox("Remember me").isChecked = true
        first.checkBox("Biometric login").isChecked = true
        first.logIn()
        first.waitFor("Hello, admin")
        launch()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        idle()
        assertNull(ShadowToast.getTextOfLatestToast())
        val activity = launch()
        assertTrue(activity.texts().contains("Remember me"))
        ShadowBiometricPrompt.failCurrentSessionOnce()
        waitForToast("Not recognised")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        activity.waitFor("Hello, admin")
        waitUntil("audit of biometric_login") {
            api("audit_log", token = adminToken).getJSONArray("entries").toString().contains("biometric_login")
        }
    }

    @Test
    fun registeredAccountCanLogIn() {
        setupAdmin()
        val activity = launch()
        activity.click("Create account")
        activity.fill("Username", "maija")
        activity.fill("Email", "maija@example.fi")
        activity.fill("Password", "pw1")
        activity.click("Create account")
        waitForToast("Account created")
        activity.waitFor("Remember me")
        activity.logIn("maija", "pw1")
        activity.waitFor("Hello, maija")
        assertFalse(activity.currentUser!!.isAdmin)
    }

    @Test
    fun forgottenPasswordIsResetWithMailedCode() {
        setupAdmin()
        val activity = launch()
        activity.click("Forgot password")
        activity.fill("Username or email", "admin")
        activity.click("Send reset code")
        activity.waitFor("Reset password")
        activity.fill("Reset code", if (server.outbox.last().second == "000000") "111111" else "000000")
        activity.fill("New password", "fresh")
        activity.click("Reset password")
        waitForToast("Invalid reset code")
        activity.fill("Reset code", server.outbox.last().second)
        activity.click("Reset password")
        waitForToast("Password changed")
        activity.waitFor("Remember me")
        activity.logIn(password = "fresh")
        activity.waitFor("Hello, admin")
    }

    @Test
    fun webLinkOpensBrowser() {
        setupAdmin()
        val activity = loggedIn()
        activity.click("Webmail")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://mail.example/", intent.dataString)
    }

    @Test
    fun settingsUpdateDetailsAndPassword() {
        setupAdmin()
        val activity = launch()
        activity.checkBox("Remember me").isChecked = true
        activity.logIn()
        activity.waitFor("Hello, admin")
        activity.click("Settings")
        activity.fill("Display name", "Ada Admin")
        activity.click("Save")
        activity.waitFor("Hello, Ada Admin")
        assertTrue(launch().texts().contains("Hello, Ada Admin"))
        val prefs = context.getSharedPreferences("main", Context.MODE_PRIVATE)
        assertEquals(activity.token, prefs.getString("token", null))
        activity.click("Settings")
        activity.fill("Current password", "nope")
        activity.fill("New password", "next")
        activity.click("Change password")
        waitForToast("Current password is wrong")
        activity.fill("Current password", "secret")
        activity.click("Change password")
        waitForToast("Password changed")
        assertTrue(api("login", JSONObject().put("username", "admin").put("password", "next")).has("token"))
    }

    @Test
    fun unreachableServerToastsTheError() {
        context.getSharedPreferences("main", Context.MODE_PRIVATE).edit().putString("server_url", "http://127.0.0.1:1/api").commit()
        val activity = launch()
        activity.logIn()
        waitUntil("a failure toast") { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(activity.texts().contains("Remember me"))
    }
}
