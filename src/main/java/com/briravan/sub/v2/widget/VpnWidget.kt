/*
 * The home-screen widget: every update redraws it through Widgets.refresh, and its own stop action
 * (the toggle while the VPN is on) stops the service.
 */
package com.briravan.sub.v2.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import com.briravan.sub.v2.vpn.VpnStarter

/** Виджет «VPN вкл/выкл». */
class VpnWidget : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_STOP) VpnStarter.stop(context) else super.onReceive(context, intent)
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = Widgets.refresh(context)

    companion object {
        const val ACTION_STOP = "com.briravan.sub.v2.widget.STOP"
    }
}
