/*
 * Builds and refreshes the home-screen widgets that list stored push messages. updateAll rebinds
 * every widget of this provider and then sends a list-data change, which makes each widget's
 * factory run onDataSetChanged and reload the store. updateWidget connects the list to
 * PushInboxWidgetService and sets an empty view. A header click opens PushInboxActivity, and row
 * clicks go through a template that receives the factory's fill-in extras. onUpdate sends system
 * update requests through the same updateWidget path.
 */
package fi.lordenia

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

class PushInboxWidget : AppWidgetProvider() {
    companion object {
        /**
         * The factory uses this key in its fill-in intents to carry the clicked message's id.
         */
        const val EXTRA_PUSH_ID = "push_message_id"
        const val EXTRA_PUSH_TITLE = "push_message_title"
        const val EXTRA_PUSH_BODY = "push_message_body"
        const val EXTRA_PUSH_TIME = "push_message_time"

        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, PushInboxWidget::class.java))
            ids.forEach { updateWidget(context, manager, it) }
            // This runs after the views are rebound, so the refreshed adapters fetch new data from
            // the store.
            manager.notifyAppWidgetViewDataChanged(ids, R.id.pushWidgetList)
        }

        private fun updateWidget(context: Context, manager: AppWidgetManager, widgetId: Int) {
            val service = Intent(context, PushInboxWidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                // Intent equality ignores extras, so the widget id is put into the data URI. This
                // keeps each widget's service intent distinct and gives each widget its own
                // factory.
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
            val openInbox = Intent(context, PushInboxActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            }
            // Using the widget id as the request code keeps each widget's header PendingIntent
            // separate; FLAG_UPDATE_CURRENT replaces an existing one.
            val openInboxPending = PendingIntent.getActivity(
                context,
                widgetId,
                openInbox,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val viewMessage = Intent(context, PushMessageActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            }
            // The 100000 offset gives the template a different request code from the same widget's
            // header intent. The template must be mutable, because the list merges each row's
            // fill-in intent into it.
            val viewMessagePending = PendingIntent.getActivity(
                context,
                100000 + widgetId,
                viewMessage,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )

            val views = RemoteViews(context.packageName, R.layout.push_inbox_widget).apply {
                setRemoteAdapter(R.id.pushWidgetList, service)
                setEmptyView(R.id.pushWidgetList, R.id.pushWidgetEmpty)
                setOnClickPendingIntent(R.id.pushWidgetHeader, openInboxPending)
                setPendingIntentTemplate(R.id.pushWidgetList, viewMessagePending)
            }
            manager.updateAppWidget(widgetId, views)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { widgetId -> updateWidget(context, appWidgetManager, widgetId) }
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }
}
