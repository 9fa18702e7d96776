package fi.lordenia

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Hands the widget's list its rows.
 */
class PushInboxWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = PushInboxFactory(applicationContext)
}
