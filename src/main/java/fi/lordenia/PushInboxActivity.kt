/*
 * Shows stored push messages as a list under a header bar with back and settings buttons. Each row
 * loads its optional image in the background, and tapping the image opens a zoomable full-screen
 * view. The adapter reloads from PushMessageStore.load in onStart, and again whenever the
 * "messages" key changes while the activity is started. The listener is registered only between
 * onStart and onStop. Image loads run on a two-thread pool and post back to the UI thread, where
 * the row's tag decides whether the result still applies. onDestroy shuts the pool down.
 */
package fi.lordenia

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.NotificationManager
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PushInboxActivity : Activity(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The pool is shared by all rows and allows at most two image loads at once. shutdownNow in
     * onDestroy interrupts running tasks and drops queued ones.
     */
    private val images: ExecutorService = Executors.newFixedThreadPool(2)
    private lateinit var store: SharedPreferences
    private lateinit var adapter: InboxAdapter
    /**
     * Converts dp to pixels and truncates the result. For example, 48 at density 2.75 gives 132.
     */
    private fun Int.dp() = (this * resources.displayMetrics.density).toInt()
    /**
     * The label serves as the accessibility description for every API level. It also becomes the
     * tooltip from API 26 on, because tooltipText exists only there.
     */
    private fun LinearLayout.addButton(icon: Int, label: String, action: () -> Unit) {
        val button =
            ImageButton(this@PushInboxActivity).apply {
                setImageResource(icon)
                setColorFilter(0xFFCCCCCC.toInt())
                setBackgroundColor(Color.TRANSPARENT)
                contentDescription = label
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) tooltipText = label
                setOnClickListener { action() }
            }
        addView(button, LinearLayout.LayoutParams(48.dp(), 48.dp()))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A change to the "messages" key in this preferences file is treated as the signal to
        // reload the list.
        store = getSharedPreferences("push_inbox", MODE_PRIVATE)
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(0xFF1D1D1D.toInt())
                addView(
                    LinearLayout(this@PushInboxActivity).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(8.dp(), 8.dp(), 8.dp(), 8.dp())
                        setBackgroundColor(0xFF000000.toInt())
                        addButton(android.R.drawable.ic_media_previous, "Takaisin") { finish() }
                        // Width 0 with weight 1 lets the title take all the space left between the
                        // two buttons.
                        addView(
                            TextView(this@PushInboxActivity).apply {
                                text = "Esimerkki-Verkko viestit"
                                textSize = 18f
                                setTextColor(0xFFCCCCCC.toInt())
                            },
                            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
                        )
                        addButton(android.R.drawable.ic_menu_preferences, "Asetukset") {
                            // The single checkbox starts from the stored flag. Each toggle is
                            // saved with an asynchronous apply and refreshes the widgets at once,
                            // without waiting for the close button.
                            AlertDialog.Builder(this@PushInboxActivity)
                                .setTitle("Widgetin asetukset")
                                .setMultiChoiceItems(
                                    arrayOf("Näytä kuvat työpöydän widgetissä"),
                                    booleanArrayOf(store.getBoolean("show_widget_images", false)),
                                ) { _, _, selected ->
                                    store.edit().putBoolean("show_widget_images", selected).apply()
                                    PushInboxWidget.updateAll(this@PushInboxActivity)
                                }
                                .setPositiveButton("Sulje", null)
                                .show()
                        }
                    },
                )
                // The adapter must be assigned here, before the ListView below reads it and before
                // onStart calls reload. Otherwise the lateinit access would throw.
                adapter = InboxAdapter()
                addView(
                    ListView(this@PushInboxActivity).apply {
                        divider = ColorDrawable(0xFF444444.toInt())
                        dividerHeight = 1.dp()
                        this.adapter = this@PushInboxActivity.adapter
                        // The position indexes the adapter's current list. Only the message id
                        // travels to PushMessageActivity.
                        setOnItemClickListener { _, _, position, _ ->
                            val message = this@PushInboxActivity.adapter.messages[position]
                            startActivity(
                                Intent(this@PushInboxActivity, PushMessageActivity::class.java)
                                    .putExtra("push_message_id", message.id)
                            )
                        }
                    },
                    LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f),
                )
            }
        )
    }

    override fun onStart() {
        super.onStart()
        // The list reloads after the listener is registered. Changes made while the activity was
        // stopped are picked up, and later ones trigger reload through the listener.
        store.registerOnSharedPreferenceChangeListener(this)
        adapter.reload()
    }

    override fun onStop() {
        store.unregisterOnSharedPreferenceChangeListener(this)
        super.onStop()
    }

    override fun onDestroy() {
        images.shutdownNow()
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Other keys, such as the widget image flag, do not affect the rows and are ignored.
        if (key == "messages") adapter.reload()
    }

    /**
     * Each reload replaces the message list as a whole. Row ids are message ids and are declared
     * stable, so the ListView can match rows across reloads.
     */
    private inner class InboxAdapter : BaseAdapter() {
        var messages = emptyList<PushInboxMessage>()
        fun reload() {
            messages = PushMessageStore.load(this@PushInboxActivity)
            notifyDataSetChanged()
        }
        override fun getCount() = messages.size
        override fun getItem(position: Int) = messages[position]
        override fun getItemId(position: Int) = messages[position].id
        override fun hasStableIds() = true
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are always ones this adapter built: three TextViews (title, time,
            // body) followed by the ImageView. The getChildAt indices below depend on this order.
            val row =
                convertView as? LinearLayout
                    ?: LinearLayout(this@PushInboxActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(16.dp(), 16.dp(), 16.dp(), 16.dp())
                        repeat(3) { addView(TextView(this@PushInboxActivity).apply { textSize = 16f }) }
                        addView(
                            ImageView(this@PushInboxActivity).apply {
                                adjustViewBounds = true
                                scaleType = ImageView.ScaleType.FIT_CENTER
                                contentDescription = "Viestin kuva"
                            },
                            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
                        )
                    }
            val message = messages[position]
            val activity = this@PushInboxActivity
            // The tag lets a finished image load check that the row still shows this message
            row.tag = message.id
            // Any priority of 1 or more tints the title and body red and prefixes the title with a
            // lightning mark.
            val priority = message.priority >= 1
            val color = if (priority) 0xFFFF7070.toInt() else 0xFFCCCCCC.toInt()
            (row.getChildAt(0) as TextView).apply {
                text = if (priority) "⚡ ${message.title}" else message.title
                setTextColor(color)
                setTypeface(null, Typeface.BOLD)
            }
            (row.getChildAt(1) as TextView).apply {
                // receivedAt is treated as epoch milliseconds and shown in Helsinki time whatever
                // the device zone. For example, 0 appears as 01.01.1970 02:00.
                text =
                    SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("fi", "FI"))
                        .apply { timeZone = TimeZone.getTimeZone("Europe/Helsinki") }
                        .format(Date(message.receivedAt))
                textSize = 12f
                setTextColor(0xFF888888.toInt())
            }
            (row.getChildAt(2) as TextView).apply {
                text = message.body
                setTextColor(color)
            }
            val image = row.getChildAt(3) as ImageView
            // A recycled row may still hold the previous message's bitmap and click handler.
            // Clearing them first keeps a stale image from showing while the new load runs.
            image.setImageDrawable(null)
            image.setOnClickListener(null)
            image.visibility = ImageView.GONE
            if (message.imageUrl.isNotBlank()) {
                // The load runs on a pool thread. Its result, null on any failure, is handed back
                // to the UI thread.
                images.execute {
                    val bitmap = PushImageLoader.load(applicationContext, message.imageUrl)
                    runOnUiThread {
                        // The image is left hidden if the activity is gone, if the row now shows
                        // another message because its tag changed, or if the load failed.
                        if (!isDestroyed && row.tag == message.id && bitmap != null) {
                            image.setImageBitmap(bitmap)
                            image.visibility = ImageView.VISIBLE
                            image.setOnClickListener {
                                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                                    .cancel((message.id and 0x7fffffffL).toInt())
                                // The full-screen dialog shows the bitmap in a PushZoomImageView
                                // on black, with a 48 dp close button pinned to the top end
                                // corner.
                                Dialog(
                                    activity,
                                    android.R.style.Theme_Black_NoTitleBar_Fullscreen,
                                ).apply {
                                    setContentView(
                                        FrameLayout(activity).apply {
                                            setBackgroundColor(0xFF000000.toInt())
                                            addView(
                                                PushZoomImageView(activity, bitmap),
                                                FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                                            )
                                            addView(
                                                ImageButton(activity).apply {
                                                    setImageResource(
                                                        android.R.drawable
                                                            .ic_menu_close_clear_cancel
                                                    )
                                                    setColorFilter(0xFFFFFFFF.toInt())
                                                    setBackgroundColor(
                                                        Color.argb(
                                                            180, 20, 20, 20
                                                        )
                                                    )
                                                    contentDescription = "Sulje kuva"
                                                    setOnClickListener { dismiss() }
                                                },
                                                FrameLayout.LayoutParams(
                                                    48.dp(),
                                                    48.dp(),
                                                    Gravity.TOP or Gravity.END,
                                                ),
                                            )
                                        }
                                    )
                                    show()
                                    // The window is sized after show() so the dialog covers the
                                    // whole display instead of wrapping its content.
                                    window?.setLayout(MATCH_PARENT, MATCH_PARENT)
                                }
                            }
                        }
                    }
                }
            }
            // The row is returned at once, and the image, if any, appears later when its load
            // completes.
            return row
        }
    }
}
