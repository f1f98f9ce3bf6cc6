/*
 * The page's native side, registered as MvNative. emit dispatches a CustomEvent (type, detail =
 * the JSON) on the page's window, on the UI thread; events before the page's uiReady wait for it.
 * The @JavascriptInterface methods are what the page calls: the window's own calls, VPN start/stop/state, page settings, the core log, the
 * subscription fetch and the Telegram proxy switch. Suspend work runs in the bridge's scope and
 * answers later as an "mv2" event; dispose cancels it and stops further emits. The Telegram proxy
 * lives in the companion, so it outlives a recreated window.
 */
package com.briravan.sub.v2

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.briravan.sub.MagicLog
import com.briravan.sub.v2.tgws.TgWsCore
import com.briravan.sub.v2.vpn.CoreLog
import com.briravan.sub.v2.vpn.SubsNet
import com.briravan.sub.v2.vpn.VpnStarter
import com.briravan.sub.v2.vpn.VpnState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom

/** Мост страницы с приложением (window.MvNative). */
class Bridge(private val activity: MainActivity, private val web: WebView) {
    private val ctx: Context = activity.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    @Volatile private var alive = true
    // Events emitted before the page said uiReady (e.g. a link that opened the window); UI thread only.
    private var pageReady = false
    private val early = ArrayList<String>()
    private val onVpn: () -> Unit = { emit("mv2", VpnState.json().put("type", "vpn")) }

    init { VpnState.listeners.add(onVpn) }

    /** Событие странице: window получает CustomEvent(type) с detail = json. */
    fun emit(type: String, json: JSONObject) {
        if (!alive) return
        val js = "window.dispatchEvent(new CustomEvent(${JSONObject.quote(type)},{detail:$json}))"
        activity.runOnUiThread {
            // До uiReady страница может быть ещё не загружена: событие ждёт её готовности.
            if (!alive) return@runOnUiThread
            if (pageReady) runCatching { web.evaluateJavascript(js, null) } else early.add(js)
        }
    }

    fun dispose() {
        alive = false
        VpnState.listeners.remove(onVpn)
        scope.cancel()
    }

    // Ответ на долгий вызов — событием mv2 с данным type.
    private fun later(type: String, work: suspend () -> JSONObject) {
        scope.launch {
            val r = try { work() } catch (e: Exception) {
                JSONObject().put("ok", false).put("error", e.message ?: e.toString())
            }
            emit("mv2", r.put("type", type))
        }
    }

    @JavascriptInterface fun uiReady() {
        activity.uiReady()
        activity.runOnUiThread {
            pageReady = true
            early.forEach { runCatching { web.evaluateJavascript(it, null) } }
            early.clear()
        }
    }
    @JavascriptInterface fun takeApprove(): String = activity.takeApprove()?.toString() ?: ""
    @JavascriptInterface fun takeTarget(): String = activity.takeTarget()?.toString() ?: ""
    @JavascriptInterface fun insetsJson(): String = activity.insetsJson().toString()
    @JavascriptInterface fun bars(dark: Boolean) = activity.runOnUiThread { activity.bars(dark) }
    @JavascriptInterface fun askBatteryExemption() = activity.askBatteryExemption()
    /** Ответ: mv2 {type:"file", ok, text | error}. */
    @JavascriptInterface fun openText() = later("file") { activity.openText() }
    /** Ответ: mv2 {type:"saved", ok}. */
    @JavascriptInterface fun saveText(name: String, text: String) = later("saved") { activity.saveText(name, text) }

    /** Запрос подключения (servers, selected, settings) сохраняется как vpn_last. */
    @JavascriptInterface fun vpnStart(req: String) {
        Store.putJson(ctx, "vpn_last", JSONObject(req))
        later("vpnperm") {
            val ok = activity.askVpnPermission()
            if (ok) VpnStarter.start(ctx) else MagicLog.i("vpn", "разрешение на VPN не дано")
            JSONObject().put("ok", ok)
        }
    }
    @JavascriptInterface fun vpnStop() = VpnStarter.stop(ctx)
    @JavascriptInterface fun vpnState(): String = VpnState.json().toString()

    @JavascriptInterface fun uiGet(key: String): String = Store.uiGet(ctx, key) ?: ""
    @JavascriptInterface fun uiSet(key: String, value: String) = Store.uiSet(ctx, key, value)
    @JavascriptInterface fun coreLog(): String = JSONArray(CoreLog.all()).toString()

    /** Ответ: mv2 {type:"subs", ok, body | error}. */
    @JavascriptInterface fun fetchSubs(url: String) = later("subs") {
        JSONObject().put("ok", true).put("body", SubsNet.fetch(ctx, url))
    }
    /** Страница сообщает конец подписки (мс). */
    @JavascriptInterface fun subsEnd(at: String) = ExpiryReminder.set(ctx, at.toLongOrNull() ?: 0L)

    /** Telegram-прокси вкл/выкл; ответ — как [tgState]. */
    @JavascriptInterface fun tg(on: Boolean): String {
        try { if (on) tgStart(ctx) else tgStop(ctx) } catch (e: Exception) {
            MagicLog.e("tg", "прокси не запустился: ${e.message}")
            return tgState().put("error", e.message ?: e.toString()).toString()
        }
        return tgState().toString()
    }
    @JavascriptInterface fun tgStatus(): String = tgState().toString()

    private fun tgState(): JSONObject {
        val c = core
        val o = JSONObject().put("on", c?.running == true)
        if (c?.running == true) o.put("port", c.boundPort).put("link",
            "tg://proxy?server=127.0.0.1&port=${c.boundPort}&secret=dd${secret(ctx)}")
            .put("lastPath", c.stats.lastPath).put("lastError", c.stats.lastError)
        return o
    }

    companion object {
        /** Один прокси на процесс: переживает пересоздание окна. */
        @Volatile private var core: TgWsCore? = null
        private var netCb: ConnectivityManager.NetworkCallback? = null

        /** Секрет прокси: 32 hex-знака, создаётся один раз. */
        private fun secret(ctx: Context): String = synchronized(this) {
            Store.getString(ctx, "tg_secret", "").ifEmpty {
                val b = ByteArray(16).also { SecureRandom().nextBytes(it) }
                b.joinToString("") { "%02x".format(it) }.also { Store.putString(ctx, "tg_secret", it) }
            }
        }

        @Synchronized private fun tgStart(ctx: Context) {
            if (core?.running == true) return
            val port = Store.getString(ctx, "tg_port", "1443").toIntOrNull() ?: 1443
            // "tg_ws" (host:port of a plain WebSocket endpoint) points every DC's WebSocket there.
            val ws = Store.getString(ctx, "tg_ws", "")
            val opts = if (ws.isEmpty()) TgWsCore.Opts() else TgWsCore.Opts((1..5).associateWith { ws.substringBeforeLast(':') },
                wsPort = ws.substringAfterLast(':').toInt(), wsSecure = false)
            val c = TgWsCore(port, secret(ctx), opts) { MagicLog.i("tg", it) }
            c.start()
            core = c
            // Сменилась сеть — пул соединений устарел.
            val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return
            val cb = object : ConnectivityManager.NetworkCallback() {
                private var last: Network? = null
                override fun onAvailable(network: Network) {
                    if (last != null && last != network) core?.dropPool()
                    last = network
                }
            }
            runCatching { cm.registerDefaultNetworkCallback(cb); netCb = cb }
        }

        @Synchronized private fun tgStop(ctx: Context) {
            core?.stop(); core = null
            netCb?.let { cb -> runCatching { ctx.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) } }
            netCb = null
        }
    }
}
