/*
 * Builds every screen of the app in code inside one activity: a top bar with a back button and a
 * title sits above a scrolling vertical body, and each show method clears that body through
 * screen() and fills it again. Server calls go through request and http on a background thread and
 * come back on the UI thread. load and meshLoad tag each call with screenCount so that an answer
 * for a screen already left is dropped. Login state, drafts and selected nodes live in fields that
 * outlast screen switches, while SharedPreferences hold the remembered session, chat logs and API
 * keys. A polling screen sets refreshTask and calls scheduleRefresh; screen() clears the task, so
 * only the open screen reloads, and only while the activity is resumed.
 */
package fi.lordenia

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's one screen host: every screen is built in code into the body under the top bar.
 */
class MainActivity : Activity() {
    /**
     * The format strings in TEXTS, such as mesh_stats, metric_row, hello and conversation, are
     * filled by callers with String.format. The count, order and type of their placeholders must
     * match the callers' arguments in both the English and the Finnish entry.
     */
    companion object {
        /**
         * The fallback when prefs holds no "server_url". Every server action is POSTed to this one
         * URL and differs only by the action field that request adds.
         */
        const val DEFAULT_SERVER_URL = "https://app.example/api"
        /**
         * The fallback when prefs holds no "meshtastic_url". meshtasticGet appends a path straight
         * onto it, so each path starts with "/".
         */
        const val DEFAULT_MESHTASTIC_URL = "https://meshtastic.example"
        /**
         * scheduleRefresh posts refreshRunnable once per period. renderNativeUptime calls
         * scheduleRefresh again when its load ends, so on that screen the 30 s count restarts from
         * the end of each load.
         */
        private const val AUTO_REFRESH_MS = 30_000L
        /** The `to` of a message sent to a whole channel. */
        private const val BROADCAST_NODE = 4294967295L

        /** English and Finnish text for each key. */
        private val TEXTS = mapOf(
            "message_required" to ("Write a message." to "Kirjoita viesti."),
            "api_key_required" to ("Enter an API key." to "Anna API-avain."),
            "you" to ("You" to "Sinä"),
            "loading" to ("Loading…" to "Ladataan…"),
            "ai_chat_failed" to ("The AI did not answer." to "Tekoäly ei vastannut."),
            "login_failed" to ("Login failed." to "Kirjautuminen epäonnistui."),
            "biometric_failed" to ("Not recognised, try again." to "Ei tunnistettu, yritä uudelleen."),
            "password_changed" to ("Password changed." to "Salasana vaihdettu."),
            "could_not_change_password" to ("Could not change the password." to "Salasanaa ei voitu vaihtaa."),
            "user_created" to ("User created." to "Käyttäjä luotu."),
            "could_not_create_user" to ("Could not create the user." to "Käyttäjää ei voitu luoda."),
            "fcm_token_registered" to ("Push token registered." to "Push-tunniste rekisteröity."),
            "fcm_token_failed" to ("Could not register the push token." to "Push-tunnistetta ei voitu rekisteröidä."),
            "no_push_token" to ("No push token yet." to "Push-tunnistetta ei vielä ole."),
            "reset_email_sent" to ("A reset code was sent if the account exists." to "Palautuskoodi lähetettiin, jos tili on olemassa."),
            "request_failed" to ("Request failed." to "Pyyntö epäonnistui."),
            "user_links_saved" to ("Links saved." to "Linkit tallennettu."),
            "could_not_save_user_links" to ("Could not save the links." to "Linkkejä ei voitu tallentaa."),
            "private_message_required" to ("Choose a recipient and write a message." to "Valitse vastaanottaja ja kirjoita viesti."),
            "telemetry_select_node" to ("Choose a node." to "Valitse laite."),
            "user_details_saved" to ("Details saved." to "Tiedot tallennettu."),
            "could_not_save_user_details" to ("Could not save the details." to "Tietoja ei voitu tallentaa."),
            "mesh_stats" to ("Nodes: %d · Messages: %d · Metrics: %d" to "Laitteita: %d · Viestejä: %d · Mittauksia: %d"),
            "private_messages" to ("Private messages" to "Yksityisviestit"),
            "telemetry" to ("Telemetry" to "Telemetria"),
            "wifi_node" to ("WiFi node" to "WiFi-laite"),
            "recipient" to ("Recipient" to "Vastaanottaja"),
            "recent_messages" to ("Recent" to "Viimeisimmät"),
            "conversation" to ("With %s" to "Keskustelu: %s"),
            "node" to ("Node" to "Laite"),
            "load" to ("Load" to "Lataa"),
            "metric_row" to ("%s  %d %%  %.2f V" to "%s  %d %%  %.2f V"),
            "registered" to ("Account created, you can log in." to "Tili luotu, voit kirjautua."),
            "login" to ("Log in" to "Kirjaudu"),
            "username" to ("Username" to "Käyttäjätunnus"),
            "password" to ("Password" to "Salasana"),
            "remember_me" to ("Remember me" to "Muista minut"),
            "biometric_login" to ("Biometric login" to "Biometrinen kirjautuminen"),
            "biometric_title" to ("Log in" to "Kirjaudu sisään"),
            "cancel" to ("Cancel" to "Peruuta"),
            "register" to ("Create account" to "Luo tili"),
            "forgot_password" to ("Forgot password" to "Unohtunut salasana"),
            "first_time_setup" to ("First-time setup" to "Käyttöönotto"),
            "email" to ("Email" to "Sähköposti"),
            "username_or_email" to ("Username or email" to "Käyttäjätunnus tai sähköposti"),
            "send_code" to ("Send reset code" to "Lähetä palautuskoodi"),
            "reset_password" to ("Reset password" to "Palauta salasana"),
            "reset_code" to ("Reset code" to "Palautuskoodi"),
            "new_password" to ("New password" to "Uusi salasana"),
            "current_password" to ("Current password" to "Nykyinen salasana"),
            "home" to ("Home" to "Etusivu"),
            "hello" to ("Hello, %s" to "Hei, %s"),
            "settings" to ("Settings" to "Asetukset"),
            "own_details" to ("Your details" to "Omat tiedot"),
            "display_name" to ("Display name" to "Näyttönimi"),
            "save" to ("Save" to "Tallenna"),
            "change_password" to ("Change password" to "Vaihda salasana"),
            "widget_limit" to ("Widget message limit" to "Widgetin viestimäärä"),
            "register_push_token" to ("Register push token" to "Rekisteröi push-tunniste"),
            "admin" to ("Admin" to "Ylläpito"),
            "new_account" to ("New account" to "Uusi tili"),
            "new_admin_account" to ("New admin account" to "Uusi ylläpitäjätili"),
            "create" to ("Create" to "Luo"),
            "user_visibility" to ("User visibility" to "Käyttäjien näkyvyys"),
            "audit_log" to ("Audit log" to "Tapahtumaloki"),
            "push_tokens" to ("Push tokens" to "Push-tunnisteet"),
            "links" to ("Links" to "Linkit"),
            "meshtastic_links" to ("Meshtastic links" to "Meshtastic-linkit"),
            "delete" to ("Delete" to "Poista"),
            "api_key" to ("API key" to "API-avain"),
            "system_prompt" to ("System prompt" to "Järjestelmäkehote"),
            "message" to ("Message" to "Viesti"),
            "send" to ("Send" to "Lähetä"),
            "ns_status" to ("Name servers" to "Nimipalvelimet"),
            "up" to ("up" to "toiminnassa"),
            "down" to ("down" to "alhaalla"),
            "domain_check" to ("Domain check" to "Verkkotunnuksen tarkistus"),
            "domain" to ("Domain" to "Verkkotunnus"),
            "check" to ("Check" to "Tarkista"),
            "domain_required" to ("Enter a domain." to "Anna verkkotunnus."),
            "resolves" to ("%s resolves" to "%s löytyy"),
            "does_not_resolve" to ("%s does not resolve" to "%s ei löydy"),
            "uptime" to ("Uptime" to "Käytettävyys"),
            "refresh" to ("Refresh" to "Päivitä"),
        )
    }

    /**
     * id carries meaning beyond display: canViewUptime matches one fixed id. For meshtastic links,
     * wifiNodes uses the id as the node that sends mesh messages.
     */
    data class AppLink(val id: String, val title: String, val url: String)

    /**
     * Built only by parseUser. Any field missing from the JSON becomes "", false or an empty list.
     */
    data class User(
        val username: String,
        val displayName: String,
        val email: String,
        val isAdmin: Boolean,
        val links: List<AppLink>,
        val meshtasticLinks: List<AppLink>,
    )

    /**
     * ARGB colour ints applied by the view builders below. accent marks an "up" state and text
     * marks a "down" one.
     */
    data class Palette(val background: Int, val card: Int, val text: Int, val muted: Int, val accent: Int)

    /**
     * Assigned first in onCreate, before anything reads it. Keys used here: token, user,
     * saved_username, biometric_login, server_url, meshtastic_url, pending_fcm_token,
     * last_registered_fcm_token, ai_history_<action> and ai_api_key_<action>.
     */
    lateinit var prefs: SharedPreferences
    /**
     * Set once in onCreate from the device locale. Only "fi" selects the Finnish texts; every
     * other locale gets English.
     */
    var language = "en"
    val palette = Palette(0xFF1D1D1D.toInt(), 0xFF2A2A2A.toInt(), 0xFFE6E6E6.toInt(), 0xFF9A9A9A.toInt(), 0xFF3D6FB5.toInt())
    /**
     * Sent as the bearer by request when auth is true. It stays "" until a login or a stored
     * session sets it.
     */
    var token = ""
    /**
     * null means no one is logged in. showHome, showSettings and showMeshtastic fall back to
     * showLogin in that case.
     */
    var currentUser: User? = null
    /**
     * Copied from showAccountEditor's arguments, so they can still be read after that call
     * returns.
     */
    var accountEditorBackToDashboard = false
    var accountEditorAdminOnly = false

    /**
     * Bound to the main looper, so refreshRunnable runs on the UI thread and may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var titleView: TextView
    private lateinit var backButton: Button
    private lateinit var scroll: ScrollView
    private lateinit var content: LinearLayout
    /**
     * true between onResume and onPause. While it is false the refresh timer keeps rescheduling
     * but skips the reload.
     */
    private var resumed = false
    /** Counts screens shown, so a late answer for a screen already left is dropped. */
    private var screenCount = 0
    /** The open screen's reload, run every 30 s while it is set. */
    private var refreshTask: (() -> Unit)? = null
    /**
     * The timer chain: run the task if the activity is in front, then always repost.
     * scheduleRefresh posts nothing once refreshTask is null, which ends the chain.
     */
    private val refreshRunnable = Runnable {
        if (canRefreshForeground()) refreshTask?.invoke()
        scheduleRefresh()
    }

    /**
     * Order matters here. prefs and language must exist before t() or showLogin runs, and the
     * views must be built before showLogin, because screen() writes to titleView, backButton,
     * scroll and content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("main", MODE_PRIVATE)
        // For example, a device locale of fi_FI gives "fi", while sv_FI or en_US gives "en".
        language = if (Locale.getDefault().language == "fi") "fi" else "en"
        titleView = TextView(this).apply {
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            setTextColor(palette.text)
        }
        backButton = Button(this).apply { text = "←" }
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(16))
        }
        // The single body container. screen() empties it and scrolls it back to the top for each
        // new screen.
        scroll = ScrollView(this).apply { addView(content) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(palette.background)
            addView(LinearLayout(this@MainActivity).apply {
                setPadding(dp(8), dp(8), dp(8), dp(8))
                setBackgroundColor(palette.card)
                addView(backButton)
                addView(titleView)
            })
            // A height of 0 with weight 1 makes the scroll area take all the height left under the
            // top bar.
            addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
        // Push notifications are shown only once the user allows them (Android 13 on).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        // The login screen is shown first, so a screen exists while the biometric prompt is up.
        // loadStoredSession later replaces it with home.
        showLogin()
        // Both keys are written together by handleAuthResult when remember me is on, so either
        // both are present or neither is.
        if (prefs.contains("token") && prefs.contains("user")) {
            if (prefs.getBoolean("biometric_login", false)) {
                // The cancel button's listener does nothing, which leaves the login screen in
                // place. The authentication result goes to BiometricAuthCallback.
                BiometricPrompt.Builder(this)
                    .setTitle(t("biometric_title"))
                    .setNegativeButton(t("cancel"), mainExecutor) { _, _ -> }
                    .build()
                    .authenticate(CancellationSignal(), mainExecutor, BiometricAuthCallback(BiometricLoadAction(this), this))
            } else {
                // Without biometric login, the stored session is restored straight away with no
                // prompt.
                loadStoredSession()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    /**
     * A pair's first item is English and its second is Finnish. A key missing from TEXTS is
     * returned as is; for example, t("send") gives "Lähetä" in Finnish, and t("xyz") gives "xyz".
     */
    fun t(key: String): String = TEXTS[key]?.let { if (language == "fi") it.second else it.first } ?: key

    fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /**
     * The result is truncated toward zero. For example, at a density of 2.75, dp(16) = 44 and
     * dp(1) = 2.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Styles and returns the same view, so spinner and auto-complete adapters can theme the row
     * views they create.
     */
    fun themedSpinnerText(view: TextView): TextView = view.apply {
        setTextColor(palette.text)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
    }

    fun openUrl(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    /**
     * Read by refreshRunnable before each timed reload.
     */
    fun canRefreshForeground(): Boolean = resumed

    /** POSTs the action to the server; the callback runs on the UI thread. */
    fun request(action: String, payload: JSONObject, auth: Boolean, callback: (Result<JSONObject>) -> Unit) {
        // This adds the action key to the caller's own JSONObject before it is sent.
        payload.put("action", action)
        val url = prefs.getString("server_url", DEFAULT_SERVER_URL)!!
        // With auth false, no Authorization header is sent at all.
        http("POST", url, payload.toString(), if (auth) token else null, callback)
    }

    /**
     * An unauthenticated GET on the mesh base URL with the path appended. It never sends the
     * session token.
     */
    fun meshtasticGet(path: String, callback: (Result<JSONObject>) -> Unit) =
        http("GET", prefs.getString("meshtastic_url", DEFAULT_MESHTASTIC_URL) + path, null, null, callback)

    /**
     * Each call starts its own thread with no queue, so answers can arrive in any order. Callers
     * guard against this with screenCount checks and the in-progress flags.
     */
    private fun http(method: String, url: String, body: String?, bearer: String?, callback: (Result<JSONObject>) -> Unit) {
        Thread {
            // Any exception, whether from connecting, a timeout, reading or the throw below, ends
            // up as a failed Result rather than escaping the thread.
            val result = runCatching {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = method
                    // A server that hangs fails the call after at most 15 s to connect and 15 s
                    // per read.
                    connection.connectTimeout = 15_000
                    connection.readTimeout = 15_000
                    connection.setRequestProperty("Accept", "application/json")
                    // An auth request made before login still sends the header, with an empty
                    // token after "Bearer ".
                    bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                    if (body != null) {
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        // Kotlin's toByteArray encodes as UTF-8, which matches the charset
                        // declared in Content-Type.
                        connection.outputStream.use { it.write(body.toByteArray()) }
                    }
                    // Reading the response code is what sends the request and waits for the reply.
                    val code = connection.responseCode
                    // A non-2xx reply is read from the error stream, which may be null. The ?.
                    // chain then gives "".
                    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                    val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                    // An empty or blank body counts as "{}", so a 2xx reply with no body succeeds
                    // with an empty object. A body that is not a JSON object gives null and so a
                    // failure.
                    val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrNull()
                    if (code !in 200..299 || json == null) {
                        // The failure message is the server's non-blank "error" field, otherwise
                        // "HTTP <code>". For example, a 401 with {"error":"Bad token"} gives "Bad
                        // token", a 500 with an HTML page gives "HTTP 500", and a 200 with a
                        // non-JSON body gives "HTTP 200".
                        throw Exception(json?.optString("error")?.ifBlank { null } ?: "HTTP $code")
                    }
                    json
                } finally {
                    // Disconnects on both success and failure.
                    connection.disconnect()
                }
            }
            // The callback always runs on the UI thread, for failures too, so it may update views
            // directly.
            runOnUiThread { callback(result) }
        }.start()
    }

    /**
     * isAdmin is true if either the boolean flag or role "admin" says so. Parsing the stored "{}"
     * default gives a blank user with no links.
     */
    fun parseUser(json: JSONObject) = User(
        json.optString("username"),
        json.optString("displayName"),
        json.optString("email"),
        json.optBoolean("isAdmin") || json.optString("role") == "admin",
        parseLinks(json.optJSONArray("links")),
        parseLinks(json.optJSONArray("meshtasticLinks")),
    )

    private fun parseLinks(array: JSONArray?) = objects(array).map { AppLink(it.optString("id"), it.optString("title"), it.optString("url")) }

    /**
     * Entries that are not objects are skipped, and a null array gives an empty list.
     */
    private fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    /**
     * Unlike objects(), this keeps one string per index, so the list has the array's length.
     */
    private fun strings(array: JSONArray?): List<String> =
        if (array == null) emptyList() else (0 until array.length()).map { array.optString(it) }

    // Screen building

    /** Clears the body for a new screen and stops the old screen's refresh. */
    private fun screen(title: String, back: (() -> Unit)?): LinearLayout {
        // Raising the counter makes every load still in flight for the old screen see a mismatch
        // and drop its answer.
        screenCount++
        refreshTask = null
        // Together with clearing refreshTask, this stops the timer. scheduleRefresh will post
        // nothing until the new screen sets a task.
        handler.removeCallbacks(refreshRunnable)
        // The auto-refresh flags go false whenever any screen opens. renderNativeMeshtasticPrivate
        // checks its flag so that a late answer does not redraw a screen the user has left.
        uptimeAutoRefreshActive = false
        channelAutoRefreshActive = false
        privateAutoRefreshActive = false
        titleView.text = title
        backButton.visibility = if (back == null) View.GONE else View.VISIBLE
        // The listener is replaced on every screen, so an old screen's back target never lingers.
        // A null back is also hidden above.
        backButton.setOnClickListener { back?.let { TopBarBackAction(it)() } }
        content.removeAllViews()
        scroll.scrollTo(0, 0)
        // All builders add to this one shared container, so the returned layout is the same object
        // as content.
        return content
    }

    /**
     * Removing before posting keeps at most one pending run, so calling this twice never doubles
     * the refresh rate.
     */
    private fun scheduleRefresh() {
        handler.removeCallbacks(refreshRunnable)
        if (refreshTask != null) handler.postDelayed(refreshRunnable, AUTO_REFRESH_MS)
    }

    /**
     * Adds the label and returns it, so a caller can change its text later, as showMeshtastic does
     * with the stats line.
     */
    private fun LinearLayout.label(text: String, size: Float = 16f, color: Int = palette.text): TextView =
        TextView(this@MainActivity).apply {
            this.text = text
            textSize = size
            setTextColor(color)
            setPadding(0, dp(6), 0, dp(6))
        }.also { addView(it) }

    private fun LinearLayout.field(hint: String, value: String = "", type: Int = InputType.TYPE_CLASS_TEXT): EditText =
        EditText(this@MainActivity).apply {
            this.hint = hint
            inputType = type
            setText(value)
            setTextColor(palette.text)
            setHintTextColor(palette.muted)
        }.also { addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }

    /**
     * The class and variation flags combined make the field mask what is typed.
     */
    private fun LinearLayout.password(hint: String) =
        field(hint, type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)

    private fun LinearLayout.button(text: String, action: () -> Unit): Button =
        Button(this@MainActivity).apply {
            this.text = text
            setOnClickListener { action() }
        }.also { addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }

    private fun LinearLayout.check(text: String, checked: Boolean): CheckBox =
        CheckBox(this@MainActivity).apply {
            this.text = text
            isChecked = checked
            setTextColor(palette.text)
        }.also { addView(it) }

    /** Loads an authenticated action into the open screen; dropped when the screen was left. */
    private fun load(action: String, payload: JSONObject = JSONObject(), render: (JSONObject) -> Unit) {
        // The screen number when the load started. It is compared again when the answer arrives.
        val shown = screenCount
        // A placeholder added at the current end of the body and removed when the answer comes in.
        val loading = content.label(t("loading"), color = palette.muted)
        request(action, payload, true) { result ->
            if (shown == screenCount) {
                content.removeView(loading)
                // render runs only on success. A failure shows the server's message or the generic
                // text.
                result.onSuccess(render).onFailure { toast(it.message ?: t("request_failed")) }
            }
        }
    }

    // Accounts

    private fun loadStoredSession() {
        // The caller has already checked that both keys exist. The stored token and user are used
        // without asking the server, so they may be out of date.
        token = prefs.getString("token", "")!!
        currentUser = parseUser(JSONObject(prefs.getString("user", "{}")!!))
        showHome()
    }

    /**
     * Home is shown first. The server is then told about the biometric login, and its answer goes
     * to BiometricLoginAuditCallback.
     */
    fun loadStoredSessionAfterBiometric() {
        loadStoredSession()
        request("biometric_login", JSONObject(), true, BiometricLoginAuditCallback)
    }

    fun showLogin() {
        val s = screen(t("login"), null)
        // Filled with the remembered username, or empty when none is saved.
        val username = s.field(t("username"), prefs.getString("saved_username", "")!!)
        val password = s.password(t("password"))
        // Starts checked exactly when a username was remembered before.
        val remember = s.check(t("remember_me"), prefs.contains("saved_username"))
        val biometric = s.check(t("biometric_login"), prefs.getBoolean("biometric_login", false))
        s.button(t("login")) {
            // The payload is read from the fields at click time, not when the screen was built.
            val payload = JSONObject().put("username", username.text.toString()).put("password", password.text.toString())
            request("login", payload, false, LoginResultHandler(this, remember, username, password, biometric))
        }
        s.button(t("register")) { showRegister() }
        s.button(t("forgot_password")) { showForgotPassword() }
        s.button(t("first_time_setup")) { showSetup() }
    }

    /** The password is never stored; remember me keeps the session and the username. */
    fun handleAuthResult(result: Result<JSONObject>, rememberMe: Boolean, username: String, password: String, biometric: Boolean = false) {
        // A missing "user" object gives a blank user, and a missing "token" gives "".
        result.onSuccess { body ->
            val user = body.optJSONObject("user") ?: JSONObject()
            token = body.optString("token")
            currentUser = parseUser(user)
            val editor = prefs.edit()
            // The four session keys are written or removed together. That keeps onCreate's
            // both-keys check consistent, and turning remember me off makes the next start show
            // only the login screen.
            if (rememberMe) {
                editor.putString("token", token).putString("user", user.toString())
                    .putString("saved_username", username).putBoolean("biometric_login", biometric)
            } else {
                editor.remove("token").remove("user").remove("saved_username").remove("biometric_login")
            }
            // apply() writes in the background. The in-memory prefs already see the change.
            editor.apply()
            showHome()
            // With force false, this sends only a pending push token and is silent otherwise.
            registerPushToken(false)
        }
        // The failure is shown as a toast, and the user stays on the login screen.
        result.onFailure { toast(it.message ?: t("login_failed")) }
    }

    private fun showRegister() {
        val s = screen(t("register"), ::showLogin)
        val username = s.field(t("username"))
        val email = s.field(t("email"), type = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val password = s.password(t("password"))
        s.button(t("register")) {
            val payload = JSONObject().put("username", username.text.toString())
                .put("email", email.text.toString()).put("password", password.text.toString())
            // A register request needs no token. Its answer goes to RegisterResultHandler.
            request("register", payload, false, RegisterResultHandler(this))
        }
    }

    fun handleRegisterResult(result: Result<JSONObject>) {
        // On success the user is sent back to login to sign in with the new account.
        result.onSuccess {
            toast(t("registered"))
            showLogin()
        }
        result.onFailure { toast(it.message ?: t("request_failed")) }
    }

    private fun showSetup() {
        val s = screen(t("first_time_setup"), ::showLogin)
        val username = s.field(t("username"))
        val password = s.password(t("password"))
        s.button(t("first_time_setup")) {
            val payload = JSONObject().put("username", username.text.toString()).put("password", password.text.toString())
            // Setup is sent without a token. SetupResultHandler receives the two fields as well as
            // the result.
            request("setup", payload, false, SetupResultHandler(this, username, password))
        }
    }

    private fun showForgotPassword() {
        val s = screen(t("forgot_password"), ::showLogin)
        val username = s.field(t("username_or_email"))
        // The send-code button's click is handled by ForgotPasswordRequestAction, which gets the
        // input field.
        s.button(t("send_code"), ForgotPasswordRequestAction(username, this))
    }

    fun showResetPassword() {
        val s = screen(t("reset_password"), ::showLogin)
        // A number-only field for the reset code. Both the code and the new password go out
        // without a token.
        val code = s.field(t("reset_code"), type = InputType.TYPE_CLASS_NUMBER)
        val password = s.password(t("new_password"))
        s.button(t("reset_password")) {
            val payload = JSONObject().put("code", code.text.toString()).put("password", password.text.toString())
            request("reset_password", payload, false, ResetPasswordResultHandler(this))
        }
    }

    fun showHome() {
        // With no user this falls back to the login screen, so home can never show without someone
        // logged in.
        val user = currentUser ?: return showLogin()
        // Home is the root screen, so it has no back button.
        val s = screen(t("home"), null)
        // A blank display name falls back to the username. For example, displayName "" and
        // username "user1" give "Hello, user1".
        s.label(t("hello").format(user.displayName.ifBlank { user.username }), 20f)
        user.links.forEach { s.button(it.title, LinkClickAction(it, this)) }
        s.button(t("settings")) { showSettings() }
        // The admin entry is shown only to a user parsed as admin.
        if (user.isAdmin) s.button(t("admin"), AdminDashboardAction(this))
    }

    private fun showSettings() {
        val user = currentUser ?: return showLogin()
        val s = screen(t("settings"), ::showHome)
        s.label(t("own_details"), 18f)
        val username = s.field(t("username"), user.username)
        val displayName = s.field(t("display_name"), user.displayName)
        val email = s.field(t("email"), user.email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        // The current field texts go to UpdateMeRequestAction when Save is pressed.
        s.button(t("save"), UpdateMeRequestAction(username, displayName, email, this))
        s.label(t("change_password"), 18f)
        val current = s.password(t("current_password"))
        val newPassword = s.password(t("new_password"))
        s.button(t("change_password")) {
            val payload = JSONObject().put("currentPassword", current.text.toString()).put("newPassword", newPassword.text.toString())
            request("change_password", payload, true, ChangePasswordResultHandler(this))
        }
        s.label(t("widget_limit"), 18f)
        // The current widget limit comes from PushMessageStore and is edited as a number.
        val limit = s.field(t("widget_limit"), PushMessageStore.limit(this).toString(), InputType.TYPE_CLASS_NUMBER)
        s.button(t("save"), WidgetSettingsSaveAction(limit, this))
        // A forced registration, which re-sends the last token when none is pending.
        s.button(t("register_push_token")) { registerPushToken(true) }
    }

    /** Registers a pending push token; a forced call registers the last one again. */
    fun registerPushToken(force: Boolean) {
        // A pending token takes priority over the last one registered.
        val pending = prefs.getString("pending_fcm_token", null)
        val fcmToken = pending ?: prefs.getString("last_registered_fcm_token", null)
        // Traces: with pending "p" and last "l", "p" is sent. With pending null, last "l" and
        // force false, nothing happens. With force true, "l" is sent again. With both null, only a
        // forced call toasts.
        if (fcmToken == null) {
            if (force) toast(t("no_push_token"))
            return
        }
        if (!force && pending == null) return
        // FcmTokenRegisteredCallback receives the token it was sent and the force flag.
        request("register_push_token", JSONObject().put("token", fcmToken), true, FcmTokenRegisteredCallback(this, fcmToken, force))
    }

    // Admin

    fun showAdminDashboard() {
        // Both the back button and the Home button go through AdminShowHomeAction.
        val s = screen(t("admin"), AdminShowHomeAction(this))
        s.button(t("new_account"), AdminOpenNewAccountAction(this))
        s.button(t("new_admin_account"), AdminOpenNewAdminAccountAction(this))
        s.button(t("user_visibility"), AdminShowUserVisibilityAction(this))
        s.button(t("audit_log"), AdminShowAuditLogAction(this))
        s.button(t("push_tokens")) { showPushTokens() }
        s.button(t("home"), AdminShowHomeAction(this))
    }

    fun showAccountEditor(backToDashboard: Boolean, adminOnly: Boolean) {
        accountEditorBackToDashboard = backToDashboard
        accountEditorAdminOnly = adminOnly
        // Back goes to the dashboard or to home, depending on where the editor was opened from.
        val s = screen(t(if (adminOnly) "new_admin_account" else "new_account"), if (backToDashboard) ::showAdminDashboard else ::showHome)
        val username = s.field(t("username"))
        val displayName = s.field(t("display_name"))
        val email = s.field(t("email"), type = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val password = s.password(t("password"))
        s.button(t("create")) {
            val payload = JSONObject().put("username", username.text.toString())
                .put("displayName", displayName.text.toString()).put("email", email.text.toString())
                .put("password", password.text.toString()).put("role", if (adminOnly) "admin" else "user")
            request("create_user", payload, true, CreateUserResultHandler(this))
        }
    }

    fun showAuditLog() {
        val s = screen(t("audit_log"), ::showAdminDashboard)
        load("audit_log") { body ->
            objects(body.optJSONArray("entries")).sortedWith(CreatedAtDescendingComparator()).forEach {
                s.label("${it.optString("created_at")}  ${it.optString("username")}  ${it.optString("action")}", 14f)
            }
        }
    }

    fun showUserVisibility() {
        val s = screen(t("user_visibility"), ::showAdminDashboard)
        load("list_users") { body ->
            objects(body.optJSONArray("users")).forEach {
                // One button per user, which opens that user's link visibility controls.
                s.button(it.optString("username"), UserVisibilityControlsAction(this, it.optString("username")))
            }
        }
    }

    fun showUserVisibilityControls(username: String) {
        val s = screen(username, ::showUserVisibility)
        // The user being edited goes in visibilityUsername, separate from the logged-in session.
        load("user_links", JSONObject().put("visibilityUsername", username)) { body ->
            s.label(t("links"), 18f)
            // Each link id is paired with its checkbox in the server's order.
            // LinkVisibilitySaveAction reads the boxes when Save is pressed.
            val checks = objects(body.optJSONArray("links")).map { it.optString("id") to s.check(it.optString("title"), it.optBoolean("visible")) }
            s.label(t("meshtastic_links"), 18f)
            val meshtasticChecks = objects(body.optJSONArray("meshtasticLinks")).map { it.optString("id") to s.check(it.optString("title"), it.optBoolean("visible")) }
            s.button(t("save"), LinkVisibilitySaveAction(checks, meshtasticChecks, username, this))
        }
    }

    fun showPushTokens() {
        val s = screen(t("push_tokens"), ::showAdminDashboard)
        load("push_tokens") { body ->
            objects(body.optJSONArray("tokens")).forEach { row ->
                s.label("${row.optString("username")}  ${row.optString("created_at")}\n${row.optString("token")}", 14f)
                s.button(t("delete")) {
                    // opt keeps the id's JSON type, number or string, as the server sent it.
                    request("delete_push_token", JSONObject().put("id", row.opt("id")), true, PushTokensResultHandler(this))
                }
            }
        }
    }

    // AI chat and tools

    var selectedOllamaModel = ""
    /**
     * Together with selectedOllamaModel, this outlasts the chat screen, so reopening it preselects
     * the model and fills the prompt.
     */
    var selectedOllamaSystemPrompt = ""
    /**
     * Set only when an uptime request succeeds, so a failed request leaves the previous groups in
     * place.
     */
    var uptimeGroups: JSONArray? = null
    /**
     * Reset to null each time the uptime screen opens.
     */
    var lastUptimePayload: String? = null
    var uptimeAutoRefreshActive = false
    /**
     * true from the start of loadUptime until renderNativeUptime ends. The timed reload skips
     * while it is set.
     */
    var uptimeRefreshInProgress = false

    fun showAiChat(title: String, action: String) {
        val s = screen(title, ::showHome)
        val historyKey = "ai_history_$action"
        // The Ref holders let the send action share views and the model choice that are created or
        // changed after the action object exists.
        val apiKeyInput = Ref.ObjectRef<EditText?>()
        val chatLog = Ref.ObjectRef<TextView?>()
        val systemPromptInput = Ref.ObjectRef<EditText?>()
        // Only ollama_chat uses a model. Other actions send "".
        val ollamaModel = Ref.ObjectRef<String>().apply { element = if (action == "ollama_chat") selectedOllamaModel else "" }
        if (action == "ollama_chat") {
            // The spinner is added before the load so it sits at the top, and it is filled once
            // the model list arrives.
            val spinner = Spinner(this).also { s.addView(it) }
            load("ollama_models") { body ->
                val models = strings(body.optJSONArray("models"))
                spinner.adapter = ThemedSpinnerAdapter(this, models)
                spinner.onItemSelectedListener = AiModelSpinnerListener(ollamaModel, models, this)
                // When the saved model is not in the list, indexOf gives -1, which becomes 0, so
                // the first model is selected.
                spinner.setSelection(models.indexOf(selectedOllamaModel).coerceAtLeast(0))
            }
            systemPromptInput.element = s.field(t("system_prompt"), selectedOllamaSystemPrompt)
        } else {
            // The API key is stored per action. For example, action "x" reads the key
            // "ai_api_key_x".
            apiKeyInput.element = s.field(t("api_key"), prefs.getString(aiApiKeyPrefsKey(action), "")!!)
        }
        val input = s.field(t("message"))
        s.button(t("send"), AiChatSendAction(input, this, apiKeyInput, action, historyKey, chatLog, systemPromptInput, ollamaModel))
        // Created last, after the send action was built. AiChatSendAction only gets the holder,
        // filled here, so it must read element at click time.
        chatLog.element = s.label(prefs.getString(historyKey, "")!!)
    }

    fun aiApiKeyPrefsKey(action: String) = "ai_api_key_$action"

    /** Puts the line above the saved log, newest first, and saves and shows the log. */
    fun chatLogPrepend(historyKey: String, line: String, chatLog: TextView) {
        // Example: a saved log "B" and a line "A" give "A\n\nB". An empty log gives just "A".
        val log = prefs.getString(historyKey, "")!!
        chatLog.text = if (log.isEmpty()) line else "$line\n\n$log"
        // The label's own text is what gets saved, so the shown log and the stored one stay
        // identical.
        prefs.edit().putString(historyKey, chatLog.text.toString()).apply()
    }

    fun sendAiMessage(action: String, historyKey: String, text: String, chatLog: TextView, model: String, systemPrompt: String, apiKey: String) {
        // All four fields are sent for every action, whatever is actually used.
        val payload = JSONObject().put("message", text).put("model", model).put("systemPrompt", systemPrompt).put("apiKey", apiKey)
        // AiMessageResultHandler receives the label, the history key and the text that was sent.
        request(action, payload, true, AiMessageResultHandler(chatLog, this, historyKey, text))
    }

    fun showNsStatus() {
        val s = screen(t("ns_status"), ::showHome)
        load("ns_status") { body ->
            objects(body.optJSONArray("servers")).forEach {
                val up = it.optBoolean("up")
                // An "up" server is drawn in the accent colour and a "down" one in the text
                // colour.
                s.label("${it.optString("name")}: ${t(if (up) "up" else "down")}", 18f, if (up) palette.accent else palette.text)
                s.label(it.optString("detail"), 14f, palette.muted)
            }
        }
    }

    fun showDomainCheck() {
        val s = screen(t("domain_check"), ::showHome)
        val domain = s.field(t("domain"))
        // The results box is added after the Check button, so results show below it.
        val results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        s.button(t("check")) {
            // Spaces around the name are dropped, and a name that is only spaces counts as blank.
            val name = domain.text.toString().trim()
            if (name.isBlank()) {
                toast(t("domain_required"))
            } else {
                // A direct request, not load, so the answer has no screenCount check.
                request("domain_check", JSONObject().put("domain", name), true) { result ->
                    result.onSuccess { body ->
                        results.removeAllViews()
                        // The domain string the server returns fills the %s of either text.
                        results.label(t(if (body.optBoolean("resolves")) "resolves" else "does_not_resolve").format(body.optString("domain")), 18f)
                        strings(body.optJSONArray("addresses")).forEach { results.label(it) }
                    }.onFailure { toast(it.message ?: t("request_failed")) }
                }
            }
        }
        s.addView(results)
    }

    /**
     * The == true turns a null user into false.
     */
    fun canViewUptime(): Boolean = currentUser?.let { user -> user.isAdmin || user.links.any { it.id == "uptime_kuma" } } == true

    /**
     * screen() clears any refresh first; the task set after it is therefore the only one.
     */
    fun showNativeUptime() {
        screen(t("uptime"), ::showHome)
        uptimeAutoRefreshActive = true
        lastUptimePayload = null
        // A tick that comes while a load is still running is skipped rather than starting a second
        // load.
        refreshTask = { if (!uptimeRefreshInProgress) loadUptime(true) }
        scheduleRefresh()
        // The first load is not an auto refresh, so the scroll position is not restored.
        loadUptime(false)
    }

    private fun loadUptime(autoRefresh: Boolean) {
        uptimeRefreshInProgress = true
        // The position is captured before the request, so a refresh can return the user to where
        // they were.
        val scrollY = scroll.scrollY
        request("uptime", JSONObject(), true) { result ->
            result.onSuccess { uptimeGroups = it.optJSONArray("publicGroupList") }
            UptimeResultCallback(this, autoRefresh, scrollY)(result)
        }
    }

    /** One row per monitor: up or down from its latest heartbeat, and its 24 h uptime. */
    fun renderNativeUptime(groups: JSONArray, payload: JSONObject, autoRefresh: Boolean, previousScrollY: Int) {
        // This clears the body directly, not through screen(), so screenCount and the refresh task
        // are kept.
        content.removeAllViews()
        content.button(t("refresh")) { loadUptime(false) }
        val heartbeats = payload.optJSONObject("heartbeatList") ?: JSONObject()
        val uptimes = payload.optJSONObject("uptimeList") ?: JSONObject()
        objects(groups).forEach { group ->
            content.label(group.optString("name"), 18f)
            objects(group.optJSONArray("monitorList")).forEach { monitor ->
                val id = monitor.optString("id")
                val beats = heartbeats.optJSONArray(id)
                // Only the last heartbeat counts. [{status:1},{status:0}] is down,
                // [{status:0},{status:1}] is up, and a missing or empty list is down.
                val up = beats != null && beats.length() > 0 && beats.optJSONObject(beats.length() - 1)?.optInt("status") == 1
                // The "<id>_24" fraction is scaled to a percentage with one decimal and a dot,
                // whatever the locale. For example, 0.9876 gives "98.8", and a missing value gives
                // "0.0".
                val uptime = String.format(Locale.ROOT, "%.1f", uptimes.optDouble("${id}_24", 0.0) * 100)
                content.label("${monitor.optString("name")}: ${t(if (up) "up" else "down")} · 24 h $uptime %", 16f, if (up) palette.accent else palette.text)
            }
        }
        // Posting waits until the new rows are laid out, so the scroll target exists.
        if (autoRefresh) scroll.post { scroll.scrollTo(0, previousScrollY) }
        uptimeRefreshInProgress = false
        // Restarts the 30 s count from the end of this render.
        scheduleRefresh()
    }

    // Meshtastic and MeshCore

    enum class MeshtasticChannel(val index: Int, val title: String) {
        /**
         * index is both the channel query value and the channel sent with a message.
         */
        LONG_FAST(0, "LongFast"),
        MEDIUM_FAST(1, "MediumFast"),
    }

    /**
     * node is the meshtastic link id and title is its shown name.
     */
    data class PrivateWifiNode(val node: String, val title: String)

    /**
     * A ConcurrentHashMap, so it can be used both from the thread that fetchMissingMeshtasticNodes
     * starts and from the UI thread. Nothing here ever clears it, so known nodes build up across
     * screens.
     */
    val meshtasticNodesById: MutableMap<Long, JSONObject> = ConcurrentHashMap()
    var activeNativeMeshtasticChannel: MeshtasticChannel? = null
    /**
     * The channel draft outlives each redraw, so a refresh does not wipe half-typed text.
     */
    var channelDraftText = ""
    var channelAutoRefreshActive = false
    var channelRefreshInProgress = false
    /**
     * The id of the node that sends. It is also the filter in the private queries and the
     * reference point for peerOf.
     */
    var privateSendNode = ""
    /**
     * The peer's id as a decimal string. Blank means no conversation is open.
     */
    var privatePeerNodeId = ""
    var privateDraftText = ""
    var privateRecipientText = ""
    var privateAutoRefreshActive = false
    var privateRefreshInProgress = false
    /**
     * A decimal id string, used in the metrics path and parsed with toLong.
     */
    var telemetrySelectedNode = ""

    fun showMeshtastic() {
        // The user is needed for the meshtastic links shown as buttons.
        val user = currentUser ?: return showLogin()
        val s = screen("Meshtastic", ::showHome)
        val stats = s.label(t("loading"), color = palette.muted)
        MeshtasticChannel.values().forEach { channel -> s.button(channel.title) { showMeshtasticChannel(channel) } }
        s.button(t("private_messages")) { showMeshtasticPrivate() }
        s.button(t("telemetry")) { showTelemetry() }
        user.meshtasticLinks.forEach { link -> s.button(link.title) { openUrl(link.url) } }
        meshLoad("/api/v1/stats") {
            // Missing counts show as 0.
            stats.text = t("mesh_stats").format(it.optInt("nodes"), it.optInt("text_messages"), it.optInt("device_metrics"))
        }
    }

    /**
     * Gathers from and to of every message, drops the broadcast id and already known ids, and
     * removes duplicates. For example, [{from:5,to:broadcast},{from:7,to:5}] with 5 known leaves
     * {7}.
     */
    fun fetchMissingMeshtasticNodes(items: JSONArray, done: () -> Unit) {
        val ids = objects(items).flatMap { listOf(it.optLong("from"), it.optLong("to")) }
            .filter { it != BROADCAST_NODE && !meshtasticNodesById.containsKey(it) }.toSet()
        // With nothing missing, done runs at once on the calling thread. Otherwise
        // FetchMissingNodesAction runs on a new thread with the ids and done.
        if (ids.isEmpty()) done() else Thread(FetchMissingNodesAction(ids, this, done)).start()
    }

    fun loadNativeMeshtasticMessages(channel: MeshtasticChannel, autoRefresh: Boolean = false) {
        // Cleared in the render or the failure branch. That lets the next timed tick run again.
        channelRefreshInProgress = true
        val scrollY = scroll.scrollY
        meshtasticGet("/api/v1/text-messages?channel=${channel.index}") { result ->
            result.onSuccess {
                val messages = it.optJSONArray("text_messages") ?: JSONArray()
                // Missing sender names are looked up first, so the rendered lines show names
                // rather than bare ids.
                fetchMissingMeshtasticNodes(messages, RefreshChannelMessagesAction(this, channel, messages, autoRefresh, scrollY))
            }.onFailure {
                // Clearing the flag on failure lets the next tick try again.
                channelRefreshInProgress = false
                toast(it.message ?: t("request_failed"))
            }
        }
    }

    fun renderNativeMeshtasticMessages(channel: MeshtasticChannel, messages: JSONArray, autoRefresh: Boolean, previousScrollY: Int) {
        channelRefreshInProgress = false
        val s = content.apply { removeAllViews() }
        // The server's list is drawn in reverse order.
        objects(messages).reversed().forEach { s.label("${nodeName(it.optLong("from"))}: ${it.optString("text")}", 14f) }
        // The draft text is put back after each redraw, and every keystroke is copied into
        // channelDraftText.
        val input = s.meshDraftField(channelDraftText) { channelDraftText = it }
        s.button(t("send"), SendRenderedMeshtasticDraft(input, this, channel))
        restoreMeshScroll(autoRefresh, previousScrollY)
    }

    fun sendMeshtasticMessage(channel: MeshtasticChannel, content: String, done: () -> Unit) {
        // Chooses the chosen send node, otherwise the first WiFi node, otherwise "".
        val node = privateSendNode.ifBlank { wifiNodes().firstOrNull()?.node.orEmpty() }
        meshtasticSend(JSONObject().put("node", node).put("channel", channel.index).put("text", content), done)
    }

    fun loadNativeMeshtasticPrivate(autoRefresh: Boolean = false) {
        privateRefreshInProgress = true
        val scrollY = scroll.scrollY
        // The chain runs: node list, then messages to the send node, then messages from it, then
        // PrivateRecentMessagesCallback, and finally done.
        loadMeshtasticNodes { nodes ->
            val done = NativeMeshtasticPrivateRecentCallback(this, nodes, autoRefresh, scrollY)
            // With no send node an empty filter would match every node's messages, so none are loaded.
            if (privateSendNode.isBlank()) return@loadMeshtasticNodes done(JSONArray())
            meshtasticGet("/api/v1/text-messages?to=$privateSendNode") { result ->
                val incoming = result.getOrNull()?.optJSONArray("text_messages") ?: JSONArray()
                meshtasticGet("/api/v1/text-messages?from=$privateSendNode", PrivateRecentMessagesCallback(this, incoming, done))
            }
        }
    }

    fun buildPrivateRecentMessages(incoming: JSONArray, messages: JSONArray): JSONArray =
        JSONArray((objects(incoming) + objects(messages)).filter { it.optLong("to") != BROADCAST_NODE }
            .sortedWith(CreatedAtDescendingComparator()).distinctBy { peerOf(it) })

    fun loadPrivateConversation(done: (JSONArray) -> Unit) {
        val (node, peer) = privateSendNode to privatePeerNodeId
        // With no send node there is no conversation to load.
        if (node.isBlank()) return done(JSONArray())
        meshtasticGet("/api/v1/text-messages?from=$node&to=$peer") { sent ->
            meshtasticGet("/api/v1/text-messages?from=$peer&to=$node") { received ->
                val messages = JSONArray(listOf(sent, received).flatMap { objects(it.getOrNull()?.optJSONArray("text_messages")) }
                    .sortedBy { it.optString("created_at") })
                // done gets the messages only after any unknown node names have been fetched.
                fetchMissingMeshtasticNodes(messages, PrivateConversationDone(done, messages))
            }
        }
    }

    fun renderNativeMeshtasticPrivate(nodes: JSONArray, recent: JSONArray, messages: JSONArray, autoRefresh: Boolean, previousScrollY: Int) {
        // Cleared even when the render is dropped, so the timer can retry.
        privateRefreshInProgress = false
        // screen() clears this flag, so an answer that arrives after the user left the private
        // screen draws nothing.
        if (!privateAutoRefreshActive) return
        val s = content.apply { removeAllViews() }
        val wifiNodes = wifiNodes()
        s.label(t("wifi_node"), 14f, palette.muted)
        s.addView(Spinner(this).apply {
            adapter = ThemedSpinnerAdapter(this@MainActivity, wifiNodes.map { it.title })
            // When the send node is not in the list, the first WiFi node is shown.
            setSelection(wifiNodes.indexOfFirst { it.node == privateSendNode }.coerceAtLeast(0))
            onItemSelectedListener = PrivateWifiNodeSelectionListener(wifiNodes, this@MainActivity)
        })
        // Maps a label such as "relay / 12" to "12" and leaves out the send node itself. Sorting
        // by the two keys before toMap fixes the menu order, and a repeated label keeps its last
        // id.
        val idsByLabel = objects(nodes).map { nodeLabel(it) to it.optLong("id").toString() }.filter { it.second != privateSendNode }
            .sortedWith(compareBy(RecipientLabelSortKey, RecipientSortKey)).toMap()
        // The field starts with the label of the open peer, or empty.
        val recipient = s.nodePicker(t("recipient"), idsByLabel, privatePeerNodeId)
        // A refresh keeps what the user put in the field, like the draft.
        if (autoRefresh) recipient.setText(privateRecipientText, false)
        // Keeps the saved text in line with what the field shows now.
        privateRecipientText = recipient.text.toString()
        // Added after setText, so the programmatic text above does not fire it.
        recipient.keepText { privateRecipientText = it }
        s.label(t("recent_messages"), 18f)
        objects(recent).forEach { m ->
            val peer = peerOf(m)
            // Each button reads peer name — sender name: text.
            s.button("${nodeName(peer)} — ${nodeName(m.optLong("from"))}: ${m.optString("text")}") {
                privatePeerNodeId = peer.toString()
                // Set before loading, so a timed tick does not start a second load meanwhile.
                privateRefreshInProgress = true
                // autoRefresh false, so the view then scrolls down to the newest message.
                loadPrivateConversation(RefreshPrivateConversationAction(this, nodes, recent, false, scroll.scrollY))
            }
        }
        // Guarded by the blank check, because toLong throws on "".
        if (privatePeerNodeId.isNotBlank()) s.label(t("conversation").format(nodeName(privatePeerNodeId.toLong())), 18f)
        objects(messages).forEach { s.label("${nodeName(it.optLong("from"))}: ${it.optString("text")}", 14f) }
        val input = s.meshDraftField(privateDraftText) { privateDraftText = it }
        // PrivateMessageSendAction gets the picker and the label map, so the chosen label can be
        // turned back into an id.
        s.button(t("send"), PrivateMessageSendAction(input, recipient, idsByLabel, this))
        restoreMeshScroll(autoRefresh, previousScrollY)
    }

    /**
     * peerNodeId must be a decimal number, because toLong throws otherwise.
     */
    fun sendMeshtasticDirectMessage(node: String, peerNodeId: String, text: String, done: () -> Unit) =
        meshtasticSend(JSONObject().put("node", node).put("to", peerNodeId.toLong()).put("text", text), done)

    fun loadTelemetryData(nodes: JSONArray) {
        // Draws the node picker again, then adds the selected node's metrics below it.
        meshLoad("/api/v1/nodes/$telemetrySelectedNode/device-metrics") { body ->
            renderTelemetry(nodes)
            content.label(nodeName(telemetrySelectedNode.toLong()), 18f)
            objects(body.optJSONArray("device_metrics")).forEach {
                // Uses the default locale. For example, battery 87 and voltage 4.1 give "87 %
                // 4.10 V" in English and "4,10 V" under a Finnish locale.
                content.label(t("metric_row").format(it.optString("created_at"), it.optInt("battery_level"), it.optDouble("voltage")), 14f)
            }
        }
    }

    fun showMeshCore() {
        val s = screen("MeshCore", ::showHome)
        load("meshcore") { body ->
            val nodes = objects(body.optJSONArray("nodes")).map {
                // last_seen is in seconds and Date wants milliseconds; for example, 60 gives
                // 60000. The text uses the device's locale.
                val lastSeen = DateFormat.getDateTimeInstance().format(Date(it.optLong("last_seen") * 1000))
                MeshCoreMapView.Node(it.optString("name"), it.optDouble("latitude"), it.optDouble("longitude"), lastSeen)
            }
            // The map is 300 dp tall. Its lambda toasts a node's name and last-seen time.
            s.addView(MeshCoreMapView(this, nodes) { toast("${it.name} – ${it.lastSeen}") }, LinearLayout.LayoutParams(MATCH_PARENT, dp(300)))
            // Messages are grouped by their group field, and the groups are ordered with
            // MeshCoreMessageTimestampComparator.
            objects(body.optJSONArray("messages")).groupBy { it.optString("group") }.entries
                .sortedWith(MeshCoreMessageTimestampComparator()).forEach { (group, items) ->
                    s.label(group, 18f)
                    items.forEach { s.label("${it.optString("sender")}: ${it.optString("text")}", 14f) }
                }
        }
    }

    /**
     * Empty when no one is logged in.
     */
    private fun wifiNodes() = currentUser?.meshtasticLinks.orEmpty().map { PrivateWifiNode(it.id, it.title) }

    /**
     * An unknown id shows as its number. A known node with no name gives "".
     */
    private fun nodeName(id: Long) = meshtasticNodesById[id]?.optString("name") ?: id.toString()

    /**
     * Example: name "relay" and id 12 give "relay / 12".
     */
    private fun nodeLabel(node: JSONObject) = "${node.optString("name")} / ${node.optLong("id")}"

    /** The other party of a direct message, seen from the send node. */
    private fun peerOf(message: JSONObject) =
        message.optLong("from").let { if (it.toString() == privateSendNode) message.optLong("to") else it }

    private fun showMeshtasticChannel(channel: MeshtasticChannel) {
        // The loading label stays until the first render clears the body.
        screen(channel.title, MeshtasticStatsShowAction(this)).label(t("loading"), color = palette.muted)
        activeNativeMeshtasticChannel = channel
        channelAutoRefreshActive = true
        // The channel is captured here, and a tick that comes while a load is running is skipped.
        refreshTask = { if (!channelRefreshInProgress) loadNativeMeshtasticMessages(channel, true) }
        scheduleRefresh()
        loadNativeMeshtasticMessages(channel)
    }

    private fun showMeshtasticPrivate() {
        screen(t("private_messages"), MeshtasticStatsShowAction(this)).label(t("loading"), color = palette.muted)
        // The first WiFi node is chosen only when none is set, so an earlier choice is kept.
        if (privateSendNode.isBlank()) privateSendNode = wifiNodes().firstOrNull()?.node.orEmpty()
        privateAutoRefreshActive = true
        refreshTask = { if (!privateRefreshInProgress) loadNativeMeshtasticPrivate(true) }
        scheduleRefresh()
        loadNativeMeshtasticPrivate()
    }

    private fun showTelemetry() {
        screen(t("telemetry"), MeshtasticStatsShowAction(this)).label(t("loading"), color = palette.muted)
        // There is no auto refresh here, so only this screen check drops a late node list.
        val shown = screenCount
        loadMeshtasticNodes { if (shown == screenCount) renderTelemetry(it) }
    }

    private fun renderTelemetry(nodes: JSONArray) {
        val s = content.apply { removeAllViews() }
        // Nodes are sorted with NodeNameComparator. associate keeps the last id if two labels are
        // the same.
        val idsByLabel = objects(nodes).sortedWith(NodeNameComparator()).associate { nodeLabel(it) to it.optLong("id").toString() }
        val input = s.nodePicker(t("node"), idsByLabel, telemetrySelectedNode)
        // TelemetryLoadAction gets the map and the picker, so it can resolve the chosen label.
        s.button(t("load"), TelemetryLoadAction(idsByLabel, input, this, nodes))
    }

    /** Loads the node list into [meshtasticNodesById]; a failure toasts and goes on with none. */
    private fun loadMeshtasticNodes(done: (JSONArray) -> Unit) = meshtasticGet("/api/v1/nodes") { result ->
        val nodes = result.map { it.optJSONArray("nodes") ?: JSONArray() }
        // Every node from a successful list is cached by id for nodeName.
        nodes.onSuccess { objects(it).forEach { node -> meshtasticNodesById[node.optLong("id")] = node } }
        // TelemetryNodesCallback receives the list, or the failure.
        TelemetryNodesCallback(done, this)(nodes)
    }

    /** A Meshtastic API load into the open screen; dropped when the screen was left. */
    private fun meshLoad(path: String, render: (JSONObject) -> Unit) {
        // Unlike load, this adds no loading label and sends no token.
        val shown = screenCount
        meshtasticGet(path) { result ->
            if (shown == screenCount) result.onSuccess(render).onFailure { toast(it.message ?: t("request_failed")) }
        }
    }

    /**
     * Sends go through the app server's meshtastic_send action with the token, not through the
     * mesh URL. done runs only on success.
     */
    private fun meshtasticSend(payload: JSONObject, done: () -> Unit) = request("meshtastic_send", payload, true) { result ->
        result.onSuccess { done() }.onFailure { toast(it.message ?: t("request_failed")) }
    }

    /** On auto refresh back to where the user was, otherwise down to the newest message. */
    private fun restoreMeshScroll(autoRefresh: Boolean, previousScrollY: Int) =
        scroll.post { scroll.scrollTo(0, if (autoRefresh) previousScrollY else content.height) }

    /** A message field whose text is kept in a draft as the user types. */
    private fun LinearLayout.meshDraftField(value: String, keep: (String) -> Unit) = field(t("message"), value).apply { keepText(keep) }

    /**
     * Only afterTextChanged reports, with the whole current text each time.
     */
    private fun TextView.keepText(keep: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = keep(s.toString())
    })

    /** A node picker over the labels of [idsByLabel], showing the label of [selectedId]. */
    private fun LinearLayout.nodePicker(hint: String, idsByLabel: Map<String, String>, selectedId: String) =
        AutoCompleteTextView(this@MainActivity).apply {
            this.hint = hint
            // Suggestions appear after one typed character.
            threshold = 1
            setTextColor(palette.text)
            setHintTextColor(palette.muted)
            setAdapter(ThemedAutoCompleteAdapter(this@MainActivity, idsByLabel.keys.toList()))
            // Passing false keeps the dropdown from opening for this preset text. An id that
            // matches no label leaves the field empty.
            setText(idsByLabel.entries.firstOrNull { it.value == selectedId }?.key.orEmpty(), false)
        }.also { addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
}
