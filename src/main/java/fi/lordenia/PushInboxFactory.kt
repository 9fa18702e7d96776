/*
 * Shows the stored push messages as rows in a home-screen widget's list. onCreate and
 * onDataSetChanged replace a cached snapshot with PushMessageStore.load, and getCount, getViewAt
 * and getItemId all read that snapshot. A change in the store therefore appears only after the
 * host asks for a data refresh. Each row shows the title, body, an avatar letter and a
 * Helsinki-time stamp, plus a scaled image when the "show_widget_images" preference is on. Row and
 * image clicks carry the message id as fill-in extras, which are merged into the list's click
 * template.
 */
package fi.lordenia

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class PushInboxFactory(private val context: Context) : RemoteViewsService.RemoteViewsFactory {
    private var messages: List<PushInboxMessage> = emptyList()
    /**
     * The time zone is fixed, so the stamp is the same on any device zone; a message received at
     * 12:07 UTC on 5 March shows as "05.03. 14:07" in winter.
     */
    private val formatter = SimpleDateFormat("dd.MM. HH:mm", Locale("fi", "FI")).apply {
        timeZone = TimeZone.getTimeZone("Europe/Helsinki")
    }

    override fun onCreate() {
        reload()
    }

    override fun onDataSetChanged() {
        reload()
    }

    override fun onDestroy() = Unit

    override fun getCount(): Int = messages.size

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewAt(position: Int): RemoteViews? {
        // The host can ask for a position past the snapshot's end after the list shrinks, and this
        // returns null instead of throwing.
        val msg = messages.getOrNull(position) ?: return null
        val views = RemoteViews(context.packageName, R.layout.push_inbox_widget_item)
        // The store clamps priority to -2..2, so only 1 and 2 get the marker and red text; 0 and
        // negative values stay grey.
        val prefix = if (msg.priority >= 1) "⚡ " else ""
        views.setTextViewText(R.id.pushItemTitle, prefix + msg.title)
        val color = if (msg.priority >= 1) "#FF7070" else "#CCCCCC"
        views.setTextColor(R.id.pushItemTitle, Color.parseColor(color))
        views.setTextColor(R.id.pushItemBody, Color.parseColor(color))
        views.setTextViewText(R.id.pushItemBody, msg.body)
        // Shows the first non-space character of the title, uppercased with Finnish rules; a blank
        // title leaves the avatar empty.
        views.setTextViewText(
            R.id.pushItemAvatar,
            msg.title.trim().take(1).uppercase(Locale("fi", "FI"))
        )
        views.setTextViewText(R.id.pushItemTime, formatter.format(Date(msg.receivedAt)))

        // The image stays hidden unless the preference is on, the URL is non-blank and loading
        // returns a bitmap.
        views.setViewVisibility(R.id.pushItemImage, View.GONE)
        val prefs = context.getSharedPreferences("push_inbox", Context.MODE_PRIVATE)
        if (prefs.getBoolean("show_widget_images", false) && msg.imageUrl.isNotBlank()) {
            val image = PushImageLoader.load(context, msg.imageUrl)
            if (image != null) {
                // Width is capped at 400 and height keeps the ratio: 1200x800 becomes 400x266.
                // Long math keeps the product from overflowing Int, and the minimum of 1 stops
                // very wide images from getting zero height.
                val target = image.width.coerceAtMost(400)
                val height = (image.height.toLong() * target / image.width).toInt().coerceAtLeast(1)
                val scaled = Bitmap.createScaledBitmap(image, target, height, true)
                views.setImageViewBitmap(R.id.pushItemImage, scaled)
                views.setViewVisibility(R.id.pushItemImage, View.VISIBLE)
                // The extra flag lets the launched activity tell an image click from a click on
                // the rest of the row.
                views.setOnClickFillInIntent(R.id.pushItemImage, Intent().apply {
                    putExtra(PushInboxWidget.EXTRA_PUSH_ID, msg.id)
                    putExtra("open_push_image", true)
                })
            }
        }

        views.setOnClickFillInIntent(R.id.pushItemRoot, Intent().apply {
            putExtra(PushInboxWidget.EXTRA_PUSH_ID, msg.id)
        })
        return views
    }

    override fun getViewTypeCount(): Int = 1

    /**
     * Ids come from the store, which gives each message its own id, so hasStableIds can be true;
     * the position is used only when it is out of range.
     */
    override fun getItemId(position: Int): Long = messages.getOrNull(position)?.id ?: position.toLong()

    override fun hasStableIds(): Boolean = true

    private fun reload() {
        messages = PushMessageStore.load(context)
    }
}
