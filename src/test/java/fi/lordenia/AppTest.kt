/*
 * Base class for the UI tests. Each test gets a fresh stub server, and the app's main preferences
 * point at its API, Meshtastic and tile URLs. The helpers launch MainActivity, find views by
 * visible text or hint, and poll until an asynchronous result shows. Robolectric runs the main
 * looper paused, so the helpers call idle to run posted work, while replies that arrive on other
 * threads need real waiting.
 */
package fi.lordenia

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import fi.lordenia.stub.StubServer
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starts the stub server and points the app at it; helpers drive the screens. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Replaced before every test, so no data carries over from one test to the next.
     */
    lateinit var server: StubServer
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StubServer().start()
        // commit writes synchronously, so the URLs are in place before any test launches the
        // activity.
        context.getSharedPreferences("main", Context.MODE_PRIVATE).edit()
            .putString("server_url", server.apiUrl).putString("meshtastic_url", server.meshtasticUrl)
            .putString("map_tile_url", server.tileUrl).commit()
    }

    @After
    fun stopServer() = server.stop()

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs queued main-looper work, checks the condition and sleeps 10 ms between rounds. The test
     * fails once 10 seconds of real time have passed.
     */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Calls the stub server directly, to seed data or check what the app did. */
    fun api(action: String, payload: JSONObject = JSONObject(), token: String? = null): JSONObject {
        val connection = URL(server.apiUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        // The action is put into the payload object itself, and that object is then sent as the
        // request body.
        connection.outputStream.use { it.write(payload.put("action", action).toString().toByteArray()) }
        // Status codes of 300 and above are read from the error stream, so refusals still come
        // back as JSON for the test to inspect.
        val stream = if (connection.responseCode < 300) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    /** Creates the first user, an admin, and returns its token. */
    fun setupAdmin(username: String = "admin", password: String = "secret"): String =
        api("setup", JSONObject().put("username", username).put("password", password)).getString("token")

    /**
     * Depth-first list of the view and all its descendants in child order, with the groups
     * themselves included.
     */
    fun View.all(): List<View> = if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)

    fun MainActivity.views(): List<View> = window.decorView.all()

    /**
     * Only shown views count, so text from hidden screens never matches.
     */
    fun MainActivity.texts(): List<String> = views().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    fun MainActivity.click(text: String) {
        // Throws if no shown button has exactly this text. After the click the looper is idled, so
        // the click's immediate work is done.
        views().filterIsInstance<Button>().first { it.text.toString() == text && it.isShown }.performClick()
        idle()
    }

    fun MainActivity.fill(hint: String, value: String) =
        views().filterIsInstance<EditText>().first { it.hint == hint && it.isShown }.setText(value)

    fun MainActivity.waitFor(text: String) = waitUntil(text) { texts().any { it.contains(text) } }

    fun waitForToast(text: String) = waitUntil("toast $text") { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    fun MainActivity.logIn(username: String = "admin", password: String = "secret") {
        fill("Username", username)
        fill("Password", password)
        click("Log in")
    }

    fun loggedIn(username: String = "admin", password: String = "secret"): MainActivity = launch().apply {
        logIn(username, password)
        waitFor("Hello, $username")
    }
}
