/*
 * Redraws every placed VpnWidget from VpnState: the state text, a background colour per state and
 * one toggle that connects through VpnConsentActivity or stops the service through VpnWidget.
 */
package com.briravan.sub.v2.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.briravan.sub.R
import com.briravan.sub.v2.VpnConsentActivity
import com.briravan.sub.v2.vpn.VpnState

/** Обновление виджетов на рабочем столе. */
object Widgets {
    fun refresh(ctx: Context) {
        val app = ctx.applicationContext
        val m = AppWidgetManager.getInstance(app) ?: return
        val ids = m.getAppWidgetIds(ComponentName(app, VpnWidget::class.java))
        if (ids.isEmpty()) return
        val (text, bg) = when (VpnState.status) {
            "connected" -> R.string.widget_on to R.drawable.widget_on
            "connecting" -> R.string.widget_wait to R.drawable.widget_wait
            else -> R.string.widget_off to R.drawable.widget_off
        }
        val off = VpnState.status == "off"
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // Включение — через окно согласия на VPN, выключение — через сам виджет.
        val toggle = if (off)
            PendingIntent.getActivity(app, 1, Intent(app, VpnConsentActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags)
        else
            PendingIntent.getBroadcast(app, 2, Intent(app, VpnWidget::class.java)
                .setAction(VpnWidget.ACTION_STOP), flags)
        val v = RemoteViews(app.packageName, R.layout.widget)
        v.setTextViewText(R.id.widget_state, app.getString(text))
        v.setInt(R.id.widget_root, "setBackgroundResource", bg)
        v.setTextViewText(R.id.widget_toggle, app.getString(if (off) R.string.widget_connect else R.string.widget_disconnect))
        v.setOnClickPendingIntent(R.id.widget_toggle, toggle)
        m.updateAppWidget(ids, v)
    }
}
