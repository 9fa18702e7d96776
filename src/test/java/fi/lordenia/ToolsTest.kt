/*
 * Tests the AI chat, NS status, domain check and uptime tools against the stub server, whose AI
 * replies echo the provider, model, system prompt and message. The chat test uses the stub's lock
 * to time replies, checking that late replies land under the right question and survive reopening
 * the screen. The uptime tests count uptime calls through the audit log.
 */
package fi.lordenia

import android.os.Looper
import android.widget.Button
import android.widget.Spinner
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ToolsTest : AppTest() {
    /**
     * The chat log is the shown text that starts with You:, with the newest exchange first.
     */
    private fun MainActivity.log() = texts().first { it.startsWith("You:") }

    @Test
    fun geminiAndChatGptNeedKeyAndKeepLogAndKeyPerProvider() {
        setupAdmin()
        val activity = loggedIn()
        activity.click("Google Gemini")
        // Two checks run before anything is sent: first an empty message, then a missing API key.
        activity.click("Send")
        waitForToast("Write a message.")
        activity.fill("Message", "hello")
        activity.click("Send")
        waitForToast("Enter an API key.")
        activity.fill("API key", "g-key")
        activity.click("Send")
        waitUntil("reply") { activity.log().contains("AI: [Gemini") && activity.log().contains("You said: hello") }
        // The first reply comes back only after a second question is asked, and still lands under the first.
        val send = activity.views().filterIsInstance<Button>().first { it.text.toString() == "Send" }
        val looper = shadowOf(Looper.getMainLooper())
        // The first question is sent while the test holds server.lock.
        synchronized(server.lock) {
            activity.fill("Message", "one")
            activity.click("Send")
        }
        val end = System.currentTimeMillis() + 10_000
        // Waits in real time, for up to 10 seconds, until work is queued on the main looper,
        // without running that work.
        while (looper.isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
        activity.fill("Message", "two")
        send.performClick()
        waitUntil("replies") { !activity.log().contains("Loading") }
        val answer = "AI: [Gemini gemini-2.0-flash] You said:"
        // Newest first: two with its answer sits above one with its own answer, each reply under
        // its own question.
        assertTrue(activity.log().startsWith("You: two\n$answer two\n\nYou: one\n$answer one"))
        // A reply that comes back after the chat was opened again is kept when the next question is asked.
        synchronized(server.lock) {
            activity.fill("Message", "three")
            activity.click("Send")
            // Leaves and reopens the chat while the lock is still held.
            activity.showHome()
            activity.click("Google Gemini")
        }
        // The reply to three is written to the chat's saved history in preferences, even though
        // the screen was reopened before the reply came.
        waitUntil("saved reply") { activity.prefs.getString("ai_history_gemini_chat", "")!!.contains("You said: three") }
        activity.fill("Message", "four")
        activity.click("Send")
        waitUntil("all replies") { !activity.log().contains("Loading") }
        activity.showHome()
        activity.click("ChatGPT")
        // ChatGPT keeps its own log, which is empty here.
        assertFalse(activity.texts().any { it.startsWith("You:") })
        activity.showHome()
        activity.click("Google Gemini")
        assertTrue(activity.log().contains("You said: hello"))
        // The Gemini API key is kept for that provider and restored along with its log.
        assertTrue(activity.views().any { it is android.widget.EditText && it.text.toString() == "g-key" })
    }

    @Test
    fun ollamaSendsChosenModelAndSystemPrompt() {
        setupAdmin()
        val activity = loggedIn()
        activity.click("Ollama")
        val spinner = activity.views().filterIsInstance<Spinner>().single()
        // The model list comes from the stub, and the test waits until both entries are in.
        waitUntil("models") { spinner.adapter?.count == 2 }
        spinner.setSelection(1)
        idle()
        activity.fill("System prompt", "Be brief")
        activity.fill("Message", "hi")
        activity.click("Send")
        // The reply names the chosen model and shows the system prompt in brackets.
        waitUntil("reply") { activity.log().contains("AI: [Ollama mistral] (Be brief) You said: hi") }
        activity.showHome()
        activity.click("Google Gemini")
        activity.fill("API key", "g-key")
        activity.fill("Message", "hello")
        activity.click("Send")
        waitUntil("Gemini reply") { activity.log().contains("You said: hello") }
        // The Ollama model choice does not carry over to Gemini.
        assertFalse(activity.log().contains("mistral"))
    }

    @Test
    fun nsStatusShowsEachServerUpOrDown() {
        setupAdmin()
        val activity = loggedIn()
        activity.click("NS status")
        activity.waitFor("ns1.stub: up")
        // Each name server gets its own up or down line.
        assertTrue(activity.texts().contains("ns2.stub: down"))
    }

    @Test
    fun domainCheckNeedsDomainAndResolvesLocalhost() {
        setupAdmin()
        val activity = loggedIn()
        activity.click("Domain check")
        activity.click("Check")
        waitForToast("Enter a domain.")
        activity.fill("Domain", "localhost")
        activity.click("Check")
        activity.waitFor("localhost resolves")
        assertTrue(activity.texts().contains("127.0.0.1"))
    }

    @Test
    fun uptimeRefreshesWhileOpenSkippingUnchangedPayload() {
        val token = setupAdmin()
        val activity = loggedIn()
        activity.click("Uptime")
        activity.waitFor("Stub API: up · 24 h 100.0 %")
        assertTrue(activity.texts().contains("Offline service: down · 24 h 0.0 %"))
        val row = activity.views().first { it is android.widget.TextView && it.text.startsWith("Stub API") }
        // Counts uptime entries by splitting the audit log's JSON text on the quoted action name.
        // n entries give n+1 pieces, which is enough for comparing counts.
        fun uptimeCalls() = api("audit_log", token = token).getJSONArray("entries").toString().split("\"uptime\"").size
        val calls = uptimeCalls()
        // 31 seconds of main-looper time bring on the automatic refresh while the screen is open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        waitUntil("auto refresh") { uptimeCalls() > calls && !activity.uptimeRefreshInProgress }
        // The row found before the refresh is still attached, so the screen was not rebuilt for an
        // unchanged payload.
        assertTrue(row.isAttachedToWindow)
        activity.showHome()
        val afterLeaving = uptimeCalls()
        // After leaving, 61 seconds of looper time and a short real pause must bring no further
        // uptime call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        Thread.sleep(200)
        assertEquals(afterLeaving, uptimeCalls())
    }

    @Test
    fun uptimeIsNotRenderedForUserWithoutIt() {
        val token = setupAdmin()
        api("create_user", JSONObject().put("username", "bob").put("password", "pw"), token)
        api("update_visible_links", JSONObject().put("visibilityUsername", "bob")
            .put("visibleUserLinkIds", JSONArray().put("webmail")).put("visibleMeshtasticLinkIds", JSONArray()), token)
        val activity = loggedIn("bob", "pw")
        // bob's visible links leave out uptime, so the app reports no access.
        assertFalse(activity.canViewUptime())
        activity.showNativeUptime()
        // Even when the screen is opened directly, it is refused with a toast and draws no rows.
        waitForToast("Uptime not allowed")
        assertFalse(activity.texts().any { it.startsWith("Stub API") })
    }
}
