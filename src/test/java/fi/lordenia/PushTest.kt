/*
 * Tests push handling without a device. Messages are fed straight into
 * PushMessagingService.onMessageReceived. The tests then check the stored inbox, the posted
 * notification, the inbox and message activities, the home-screen widget and the image loader
 * through Robolectric shadows. PushMessageStore.load returns messages newest first, which receive
 * and several assertions rely on. Images are written into the app's file cache beforehand.
 */
package fi.lordenia

import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.*
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class PushTest : AppTest() {
    /**
     * An image URL of the shape the loader accepts. The last test derives its refused variants
     * from this one.
     */
    private val imageUrl = "https://images.example/~inboxuser/inboxapp/push_notify.php?image=" + "ab".repeat(32)
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * The next activity started from the application context. This is how clicks on notifications,
     * inbox rows and widget rows are observed.
     */
    private val started get() = shadowOf(context as Application).nextStartedActivity
    private val pushPrefs get() = context.getSharedPreferences("push_inbox", 0)

    private fun View.texts() = all().filterIsInstance<TextView>().map { it.text.toString() }
    private fun View.button(text: String) = all().first { it is Button && it.text == text }
    private fun View.image() = all().filterIsInstance<ImageView>().last()
    private fun View.list() = all().filterIsInstance<ListView>().single()
    private fun service() = Robolectric.buildService(PushMessagingService::class.java).create().get()
    private fun inbox() = Robolectric.buildActivity(PushInboxActivity::class.java).setup().get().window.decorView
    private fun open(intent: Intent) = Robolectric.buildActivity(PushMessageActivity::class.java, intent).setup().get().window.decorView

    private fun receive(vararg data: Pair<String, String>): PushInboxMessage {
        // Message ids are millisecond times, so the pause keeps two quick receives from getting
        // the same id.
        Thread.sleep(2) // ids are milliseconds
        service().onMessageReceived(RemoteMessage(mapOf(*data)))
        // The newest stored message. This is the one just received, unless it was dropped as a
        // duplicate.
        return PushMessageStore.load(context).first()
    }

    /**
     * Writes an 8 by 6 PNG to files/push_images, named by the hex SHA-256 of the URL's bytes.
     */
    private fun cacheImage(url: String) = File(context.filesDir, "push_images").apply { mkdirs() }
        .resolve(MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) })
        .outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

    private fun placeWidget(): Int {
        widgets.setAlwaysRecreateViewsDuringUpdate(true) // so that updates bind the list to the service again
        return widgets.createWidget(PushInboxWidget::class.java, R.layout.push_inbox_widget)
    }

    /**
     * Measuring and laying out the list makes it create its child rows, which the row lookups
     * need.
     */
    private fun widgetList(widget: Int) = widgets.getViewFor(widget).list().apply { measure(0, 0); layout(0, 0, 480, 800) }

    @Test
    fun pushIsStoredOnceAndNotified() {
        receive("title" to "Hei", "body" to "Maailma", "receipt" to "r1")
        // Same receipt as the first push, so nothing new is stored and the returned message is the
        // first one.
        val message = receive("title" to "Hei", "body" to "Maailma", "receipt" to "r1")
        assertEquals(1, PushMessageStore.load(context).size)
        // The notification is looked up under the message id cut to its low 31 bits, which is
        // always a non-negative Int.
        assertNotNull(notifications.getNotification((message.id and 0x7fffffffL).toInt()))
    }

    @Test
    fun pushTokenIsRegisteredAtLoginAndFromSettings() {
        val admin = setupAdmin()
        val activity = launch()
        // A token that arrives before login is kept as pending_fcm_token until a login can
        // register it.
        service().onNewToken("tok-1")
        activity.logIn()
        waitUntil("registration") { !activity.prefs.contains("pending_fcm_token") }
        assertTrue(api("push_tokens", token = admin).toString().contains("tok-1"))
        activity.click("Settings")
        activity.click("Register push token")
        waitForToast("Push token registered")
        activity.prefs.edit().putString("pending_fcm_token", "tok-2").commit()
        // With an invalid session token the registration is refused, and the pending token must
        // stay for a later try.
        activity.token = "expired"
        activity.click("Register push token")
        waitForToast("Not logged in")
        assertEquals("tok-2", activity.prefs.getString("pending_fcm_token", null))
    }

    @Test
    fun inboxListsNewestFirstAndFollowsArrivals() {
        receive("title" to "Vanha")
        receive("title" to "Tärkeä", "priority" to "1")
        val inbox = inbox()
        val list = inbox.list()
        fun titles() = (0 until list.count).map { list.adapter.getView(it, null, list).texts()[0] }
        // Newest first, with the priority 1 message marked by a lightning prefix.
        assertEquals(listOf("⚡ Tärkeä", "Vanha"), titles())
        val newest = receive("title" to "Uusi")
        // The inbox shows the new arrival once its main-looper work has run.
        idle()
        assertEquals(listOf("Uusi", "⚡ Tärkeä", "Vanha"), titles())
        inbox.all().first { it.contentDescription == "Asetukset" }.performClick()
        // The first item of the settings dialog turns on images in the widget.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertTrue(pushPrefs.getBoolean("show_widget_images", false))
        list.performItemClick(null, 0, 0)
        assertEquals(newest.id, started.getLongExtra(PushInboxWidget.EXTRA_PUSH_ID, 0))
    }

    @Test
    fun messageScreenCopiesAcknowledgesAndDeletes() {
        val widget = placeWidget()
        // The ack URL points at the stub server, which records the receipt taken from the URL's
        // last segment.
        val message = receive("title" to "Hälytys", "body" to "Palvelin alhaalla", "priority" to "2", "ack" to "${server.meshtasticUrl}/ack/r9")
        val id = (message.id and 0x7fffffffL).toInt()
        // The intent the notification would send. It is used to open the message screen as a tap
        // would.
        val intent = shadowOf(notifications.getNotification(id).contentIntent).savedIntent
        val screen = open(intent)
        // The arrival time is shown as day.month.year hours:minutes.
        assertTrue(screen.texts().any { it.matches(Regex("""\d\d\.\d\d\.\d{4} \d\d:\d\d""")) })
        screen.button("Kopioi").performClick()
        val clip = context.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("Hälytys\nPalvelin alhaalla", clip.getItemAt(0).text)
        screen.button("Kuittaa").performClick()
        waitUntil("acknowledged") { screen.texts().contains("Kuitattu") }
        assertEquals(listOf("r9"), server.acks)
        screen.button("Poista").performClick()
        // Deleting clears the store, cancels the notification and empties the widget's list.
        assertTrue(PushMessageStore.load(context).isEmpty())
        assertNull(notifications.getNotification(id))
        assertEquals(0, widgetList(widget).count)
        // The old intent still opens a screen showing the title and body after the message is
        // gone.
        assertTrue(open(intent).texts().containsAll(listOf("Hälytys", "Palvelin alhaalla")))
    }

    @Test
    fun cachedImageShowsInInboxAndMessageAndOpensFullScreen() {
        cacheImage(imageUrl)
        val message = receive("title" to "Kuva", "image" to imageUrl)
        val list = inbox().list()
        val row = list.adapter.getView(0, null, list)
        // The test polls because the row's image may appear only after getView has returned.
        waitUntil("inbox image") { row.image().visibility == View.VISIBLE }
        // Opens the message by its id alone, with no other extras.
        val screen = open(Intent().putExtra(PushInboxWidget.EXTRA_PUSH_ID, message.id))
        waitUntil("message image") { screen.image().visibility == View.VISIBLE }
        screen.image().performClick()
        // Tapping the image opens a dialog that holds the zoomable view.
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.all().any { it is PushZoomImageView })
    }

    @Test
    fun widgetListsMessagesAndOpensInboxAndMessage() {
        val widget = placeWidget()
        // A new widget with no messages shows its empty view.
        assertEquals(View.VISIBLE, widgetList(widget).emptyView.visibility)
        widgets.getViewFor(widget).findViewById<View>(R.id.pushWidgetHeader).performClick()
        assertEquals(PushInboxActivity::class.java.name, started.component!!.className)
        cacheImage(imageUrl)
        val message = receive("title" to "Kuva", "image" to imageUrl)
        fun row() = widgetList(widget).getChildAt(0)
        // Widget rows hide images until show_widget_images is set.
        assertEquals(View.GONE, row().findViewById<View>(R.id.pushItemImage).visibility)
        pushPrefs.edit().putBoolean("show_widget_images", true).commit()
        // Redraws every placed widget so that the new setting is used.
        PushInboxWidget.updateAll(context)
        val row = row()
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.pushItemImage).visibility)
        // The flag the system sets on collection rows, which Robolectric's adapter leaves out
        val factory = Robolectric.buildService(PushInboxWidgetService::class.java).create().get().onGetViewFactory(Intent())
        factory.onCreate()
        // Rebuilds row 0 through the widget service with that flag and applies it onto the shown
        // row before the click.
        factory.getViewAt(0)!!.apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.reapply(context, row)
        (row.parent as ListView).performItemClick(row, 0, 0)
        // The row click opens the message screen for that row's message id.
        assertEquals(message.id, started.getLongExtra(PushInboxWidget.EXTRA_PUSH_ID, 0))
    }

    @Test
    fun widgetLimitOutside1To500ToastsAndAValidOneTrims() {
        setupAdmin()
        repeat(3) { receive("title" to "m$it") }
        val activity = launch()
        activity.logIn()
        activity.waitFor("Hello, admin")
        activity.click("Settings")
        // Saves each value in turn and records the toast. The reset comes first, so a save that
        // shows no toast records null.
        val toasts = listOf("0", "501", "", "abc", "500", "1").map {
            ShadowToast.reset()
            activity.fill("Widget message limit", it)
            // Takes the last Save button in view order, without the shown check that click uses.
            activity.views().last { it is Button && it.text == "Save" }.performClick()
            ShadowToast.getTextOfLatestToast()
        }
        val (no, ok) = "Enter a message limit from 1 to 500." to "Settings saved."
        assertEquals(listOf(no, no, no, no, ok, ok), toasts)
        // The accepted limit of 1 trims the stored messages to the newest one.
        assertEquals(listOf("m2"), PushMessageStore.load(context).map { it.title })
    }

    @Test
    fun distinctAndBlankReceiptsAreAllKept() {
        listOf("r1", "r2", "", "").forEach { receive("receipt" to it) }
        // Neither distinct receipts nor blank ones are merged, and all four are listed newest
        // first.
        assertEquals(listOf("", "", "r2", "r1"), PushMessageStore.load(context).map { it.receipt })
    }

    @Test
    fun imagesComeOnlyFromTheAllowedEndpoints() {
        // The mirror host with the same path and query is accepted as well as the images host.
        val allowed = listOf(imageUrl, imageUrl.replace("images.", "mirror."))
        val refused = listOf(
            "images.example" to "images.example.evil", "https:" to "http:", "example/" to "example:8443/",
            "images" to "u@images", "push_notify" to "notify", "image=" to "x=1&image=",
        ).map { (part, changed) -> imageUrl.replace(part, changed) }
        (allowed + refused).forEach { cacheImage(it) }
        // Every URL has a cached file, so a null result means the URL itself was refused. The
        // refused variants are a longer host, plain http, an explicit port, user info, another
        // script name, and a parameter placed before image.
        assertEquals(allowed.map { true } + refused.map { false }, (allowed + refused).map { PushImageLoader.load(context, it) != null })
    }
}
