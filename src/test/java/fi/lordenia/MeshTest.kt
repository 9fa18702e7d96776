/*
 * Tests the Meshtastic and MeshCore screens against the stub server's fixed mesh data: nodes,
 * channels, private messages, telemetry, MeshCore groups and the map. Each test logs in as the
 * admin and taps through to a screen. It then seeds traffic with meshtastic_send or changes link
 * visibility through the API, and checks what the screen shows. Timed refreshes are triggered by
 * moving the paused main looper's clock forward, not by waiting in real time.
 */
package fi.lordenia

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.util.LruCache
import android.view.MotionEvent
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner
import java.time.Duration
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.tan
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MeshTest : AppTest() {
    /**
     * Set by open, or directly by a test. send and the direct API calls need it.
     */
    private lateinit var adminToken: String

    /** Logs the admin in and taps the given buttons in turn. */
    private fun open(vararg taps: String): MainActivity {
        adminToken = setupAdmin()
        // Each button is waited for before it is clicked, because the next screen's buttons appear
        // only after its data loads.
        return loggedIn().apply { taps.forEach { waitFor(it); click(it) } }
    }

    private fun MainActivity.input(hint: String) = views().filterIsInstance<EditText>().first { it.hint == hint && it.isShown }

    /**
     * Sends as node 1001 with the admin's token. Callers add the channel or the recipient, and the
     * text.
     */
    private fun send(payload: JSONObject) = api("meshtastic_send", payload.put("node", "1001"), adminToken)

    @Test
    fun overviewShowsStatsAndOpensMeshtasticLinks() {
        val activity = open("Meshtastic")
        activity.waitFor("Nodes: 5 · Messages: 8 · Metrics: 6")
        assertTrue(activity.texts().containsAll(listOf("LongFast", "MediumFast", "Private messages", "Telemetry")))
        activity.click("Harbour WiFi node")
        // Robolectric records the started activity instead of opening it, so its data URI can be
        // checked.
        assertEquals("https://meshtastic.example/nodes/1002", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun channelSendsAndKeepsDraftOnRefresh() {
        val activity = open("Meshtastic", "LongFast")
        activity.waitFor("Alice handheld: Good morning mesh")
        activity.click("Send")
        waitForToast("Write a message.")
        activity.fill("Message", "Hello mesh")
        activity.click("Send")
        activity.waitFor("Base WiFi: Hello mesh")
        assertEquals("", activity.input("Message").text.toString())
        activity.fill("Message", "half-written")
        api("meshtastic_send", JSONObject().put("node", "1002").put("channel", 0).put("text", "From the harbour"), adminToken)
        // Moves the main looper's clock 31 seconds ahead so that delayed work posted there, such
        // as a timed refresh, runs. The half-written draft must survive this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        activity.waitFor("Harbour WiFi: From the harbour")
        assertEquals("half-written", activity.input("Message").text.toString())
    }

    @Test
    fun privateMessageShowsInConversationAndRecent() {
        val activity = open("Meshtastic", "Private messages")
        activity.waitFor("Alice handheld — Base WiFi: Loud and clear, Alice")
        activity.click("Send")
        waitForToast("Choose a recipient")
        // Recipients are entered as a name, a slash and the node number.
        activity.fill("Recipient", "Bob car / 2002")
        activity.fill("Message", "Hi Bob")
        activity.click("Send")
        activity.waitFor("Bob car — Base WiFi: Hi Bob")
        // The sent message shows twice: in the recent list with its peer, and in the open
        // conversation as sender and text.
        assertTrue(activity.texts().contains("Base WiFi: Hi Bob"))
        activity.fill("Recipient", "Alice handheld / 2001")
        send(JSONObject().put("to", 2003).put("text", "Cabin, report"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        activity.waitFor("Cabin repeater — Base WiFi: Cabin, report")
        assertEquals("Alice handheld / 2001", activity.input("Recipient").text.toString())
        activity.fill("Message", "unsent")
        // Choosing the second entry of the only spinner switches the view. Unlike a refresh, this
        // clears both the message and the recipient.
        activity.views().filterIsInstance<Spinner>().single().setSelection(1)
        activity.waitFor("Cabin repeater — Cabin repeater: Cabin repeater battery low")
        assertEquals("", activity.input("Message").text.toString())
        assertEquals("", activity.input("Recipient").text.toString())
    }

    @Test
    fun telemetryLoadsChosenNodesMetrics() {
        val activity = open("Meshtastic", "Telemetry")
        waitUntil("node picker") { activity.views().any { it is AutoCompleteTextView } }
        activity.click("Load")
        waitForToast("Choose a node.")
        activity.fill("Node", "Alice handheld / 2001")
        activity.click("Load")
        activity.waitFor("90 %  3.90 V")
    }

    @Test
    fun meshCoreShowsMapAndNewestGroupFirst() {
        val activity = open("MeshCore")
        activity.waitFor("#test")
        val groups = activity.texts().filter { it in listOf("#test", "#helsinki", "Public") }
        // Only the order of the three group names is compared, whatever other texts lie between
        // them.
        assertEquals(listOf("#test", "#helsinki", "Public"), groups)
        val map = activity.views().filterIsInstance<MeshCoreMapView>().single()
        // A 600 by 400 layout puts the view's centre at 300, 200, which the projection below
        // relies on.
        map.layout(0, 0, 600, 400)
        fun field(name: String) = MeshCoreMapView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(map)
        // World width in pixels at the map's current zoom, read by reflection. It is 256 times two
        // to the zoom, so zoom 10 gives 262144.
        val scale = 256.0 * (1 shl field("zoom") as Int)
        val lat = Math.toRadians(60.1841)
        // Web Mercator x of longitude 24.9497, which is about 0.5693 of the world width.
        // Subtracting centerX and adding 300 puts the map's centre at the view's centre.
        val x = (24.9497 + 180) / 360 * scale - field("centerX") as Double + 300
        // Web Mercator y of latitude 60.1841, shifted the same way. The tap below lands on that
        // point and should hit the Kallio node.
        val y = (1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2 * scale - field("centerY") as Double + 200
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            map.onTouchEvent(MotionEvent.obtain(0, 0, it, x.toFloat(), y.toFloat(), 0))
        }
        waitForToast("Kallio node – ")
        // After a pinch's first finger lifts, the other finger pans on from its own spot, with no jump.
        fun touch(action: Int, vararg fingers: Pair<Int, Float>) = map.onTouchEvent(MotionEvent.obtain(0, 0, action, fingers.size,
            fingers.map { MotionEvent.PointerProperties().apply { id = it.first } }.toTypedArray(),
            fingers.map { MotionEvent.PointerCoords().apply { this.x = it.second; this.y = it.second } }.toTypedArray(), 0, 0, 1f, 1f, 0, 0, 0, 0))
        val centerX = field("centerX") as Double
        touch(MotionEvent.ACTION_DOWN, 0 to 100f)
        // The second finger, pointer index 1 in the action's index bits, goes down at 300 while
        // the first stays at 100. Each finger uses one value for both x and y.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0 to 100f, 1 to 300f)
        // With no index bits this is pointer index 0, so the first finger lifts.
        touch(MotionEvent.ACTION_POINTER_UP, 0 to 100f, 1 to 300f)
        // The remaining finger moves 10 px left from its own spot, so the centre moves 10 px
        // right. A pan that resumed from the lifted finger's spot would show up as a jump.
        touch(MotionEvent.ACTION_MOVE, 1 to 290f)
        assertEquals(centerX + 10, field("centerX") as Double, 0.01)
        map.draw(Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)))
        // Drawing asks for tiles from the stub's tile URL. The cache counts as filled once at
        // least one tile has loaded.
        waitUntil("tiles") { (field("tileCache") as LruCache<*, *>).size() > 0 }
    }

    @Test
    fun noWifiNodeListsNoDirectMessages() {
        adminToken = setupAdmin()
        // An empty list hides every Meshtastic link, the WiFi node included.
        api("update_visible_links", JSONObject().put("visibilityUsername", "admin").put("visibleMeshtasticLinkIds", JSONArray()), adminToken)
        val activity = loggedIn().apply { click("Meshtastic"); click("Private messages") }
        activity.waitFor("Recent")
        // Conversation rows have an em dash between the peer and the message, so no such row may
        // be shown.
        assertFalse(activity.texts().any { " — " in it })
    }

    @Test
    fun recentConversationsOnePerPeerNewestFirst() {
        val activity = open("Meshtastic")
        // A newer message to node 2003 makes that conversation the first one in the recent list.
        send(JSONObject().put("to", 2003).put("text", "Cabin, report"))
        activity.click("Private messages")
        activity.waitFor("Cabin repeater —")
        val recent = listOf("Cabin repeater — Base WiFi: Cabin, report", "Alice handheld — Base WiFi: Loud and clear, Alice")
        assertEquals(recent, activity.texts().filter { " — " in it })
        // Clicking the older row opens that peer's conversation, with messages from both sides in
        // the order they were sent.
        activity.click(recent[1])
        activity.waitFor("With Alice handheld")
        val conversation = listOf("Alice handheld: Base, do you copy?", "Base WiFi: Loud and clear, Alice")
        assertEquals(conversation, activity.texts().filter { it in conversation })
    }

    @Test
    fun sendThroughHiddenNodeIsRefused() {
        val activity = open("Meshtastic", "LongFast")
        activity.waitFor("Good morning mesh")
        val visible = JSONObject().put("visibilityUsername", "admin").put("visibleMeshtasticLinkIds", JSONArray().put("1002"))
        // Leaves only node 1002 visible while the channel screen is still open. The next send then
        // goes through a node the admin may no longer use.
        api("update_visible_links", visible, adminToken)
        activity.fill("Message", "Sneaky")
        activity.click("Send")
        waitForToast("Node not allowed")
        // A refused send keeps the draft.
        assertEquals("Sneaky", activity.input("Message").text.toString())
    }
}
