/*
 * The VPN service. It reads the last request (Store "vpn_last"), builds the core's config, runs the
 * core through Libbox and proves the tunnel with a request through the core's mixed inbound. Steps
 * are posted through the MvVpnServiceAction/MvVpnServiceLaunchStep runnables and checked against
 * the launch generation (gen), so an outdated step does nothing. When the selected server does not
 * answer, Fallback's candidates are tried; network changes run recoverStep; a health job proves the
 * tunnel now and then. The foreground notification and the widget follow VpnState.
 */
package com.briravan.sub.v2.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.briravan.sub.MagicLog
import com.briravan.sub.R
import com.briravan.sub.v2.NotifyPending
import com.briravan.sub.v2.Store
import com.briravan.sub.v2.widget.Widgets
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** VPN-сервис: туннель через ядро, проверка связи, запасные серверы. */
class MvVpnService : VpnService(), PlatformInterface {
    @Volatile var gen = 0
    @Volatile var userStop = false
    @Volatile var ready = false
    @Volatile var server: BoxService? = null
    @Volatile var retries = 0
    val main = Handler(Looper.getMainLooper())
    @Volatile var req: JSONObject? = null
    @Volatile var healthJob: Job? = null
    /** Config built for the current launch (an outdated build leaves it), handed to continueLaunch. */
    @Volatile var next: ConfigBuilder.Result? = null
    @Volatile var netLost = false
    private var tun: ParcelFileDescriptor? = null
    private var watchdog: Runnable? = null
    private var warpStop = AtomicBoolean()
    private var recoverJob: Job? = null
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val listener: () -> Unit = { main.post(MvVpnServiceAction(6, this)) }
    private val cm get() = getSystemService(ConnectivityManager::class.java)!!
    private val netCb = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(n: Network) { main.post(MvVpnServiceAction(7, this@MvVpnService)) }
        override fun onLost(n: Network) { main.post(MvVpnServiceAction(8, this@MvVpnService)) }
        override fun onLinkPropertiesChanged(n: Network, lp: LinkProperties) { main.post(MvVpnServiceAction(9, this@MvVpnService)) }
    }

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW))
        VpnState.listeners.add(listener)
        Libbox.registerLocalDNSTransport(MvVpnServiceLocalDns(this))
        cm.registerNetworkCallback(NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), netCb)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == STOP) { main.post(MvVpnServiceAction(4, this)); return START_NOT_STICKY }
        startForeground(1, notification())
        req = Store.getJson(this, "vpn_last")
        // A start while a tunnel runs is a switch (the page changed the selected server).
        main.post(MvVpnServiceAction(if (ready) 3 else 0, this))
        return START_STICKY
    }

    override fun onRevoke() { stopTunnel(this) }

    override fun onDestroy() {
        gen++; closeCore(); scope.cancel()
        VpnState.listeners.remove(listener); Libbox.registerLocalDNSTransport(null)
        runCatching { cm.unregisterNetworkCallback(netCb) }
        super.onDestroy()
    }

    override fun openTun(options: TunOptions): Int {
        val a = options.address.split('/')
        tun = Builder().setSession(getString(R.string.app_name)).setMtu(options.mtu)
            .addAddress(InetAddress.getByName(a[0]), a.getOrElse(1) { "32" }.toInt())
            .addRoute(InetAddress.getByName("0.0.0.0"), 0).establish()
        return tun?.fd ?: -1
    }

    override fun writeLogs(messages: StringIterator) { DeferredCall(0, messages)() }

    private fun notification(): Notification = Notification.Builder(this, "vpn")
        .setSmallIcon(R.drawable.ic_notif).setContentTitle(getString(R.string.app_name))
        .setContentText(VpnState.message.ifEmpty { WORDS[VpnState.status] })
        .setContentIntent(NotifyPending.pending(this, "vpn")).setOngoing(true).build()

    fun note() { if (!userStop) getSystemService(NotificationManager::class.java)!!.notify(1, notification()) }

    fun closeCore() {
        ready = false; current = null; healthJob?.cancel()
        runCatching { server?.close() }; server = null
        runCatching { tun?.close() }; tun = null
    }

    /** Runs the core with [c] in place of the running one; false when it does not start. */
    fun runCore(c: ConfigBuilder.Result): Boolean = runCatching {
        closeCore()
        server = Libbox.newService(c.json, this).apply { start() }
        ready = true; current = c
    }.onFailure { MagicLog.e("vpn", "ядро не запустилось: ${it.message}"); closeCore() }.isSuccess

    /** New launch generation: the core stops, the config is built (after a warp scan) off the main thread. */
    fun launch(req: JSONObject?, text: String) {
        val my = ++gen
        closeCore(); warpStop.set(true)
        watchdog?.let(main::removeCallbacks)
        if (req == null) { stopTunnel(this); VpnState.set("off", "Сервер не выбран"); return }
        VpnState.set("connecting", text)
        watchdog = MvVpnServiceAction(2, this).also { main.postDelayed(it, START_MS) }
        val stop = AtomicBoolean().also { warpStop = it }
        scope.launch {
            val ok = runCatching { warp(JSONObject(req.toString()), stop).let { if (my == gen) next = it } }
                .onFailure { MagicLog.e("vpn", "конфиг не собран: ${it.message}") }.isSuccess
            main.post(MvVpnServiceLaunchStep(my, this@MvVpnService, if (ok) 2 else 1))
        }
    }

    /** A warp server gets the endpoint that answered fastest in the scan. */
    private fun warp(r: JSONObject, stop: AtomicBoolean): ConfigBuilder.Result {
        val c = ConfigBuilder.build(r)
        if (c.keys.none { it.tag == c.selected && it.warp }) return c
        val best = WarpCore.scan(this, stop).optString("best").ifEmpty { return c }
        val a = r.getJSONArray("servers")
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.optString("tag") == c.selected }
            .put("server", best.substringBeforeLast(':')).put("server_port", best.substringAfterLast(':').toInt())
        MagicLog.i("vpn", "warp: выбран $best")
        return ConfigBuilder.build(r)
    }

    suspend fun prove(ms: Long): Boolean = withContext(Dispatchers.IO) {
        val c = current ?: return@withContext false
        runCatching {
            OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", c.port)))
                .proxyAuthenticator(ProxyAuthenticator(0)).callTimeout(ms, TimeUnit.MILLISECONDS).build()
                .newCall(Request.Builder().url(Store.getString(this@MvVpnService, "probe_url", PROBE)).build())
                .execute().use { it.code in 200..399 }
        }.getOrDefault(false)
    }

    fun setConnected(msg: String) {
        retries = 0; watchdog?.let(main::removeCallbacks)
        VpnState.set("connected", msg)
        MagicLog.i("vpn", "подключено: ${current?.selected} $msg")
    }

    fun scheduleHealth() {
        val my = gen
        healthJob?.cancel()
        healthJob = scope.launch { while (my == gen) { delay(HEALTH_MS); if (!prove(10_000)) recoverStep(my, "проверка связи") } }
    }

    /** A recovery pass replaces the health job (recoverStep schedules it again). */
    fun recover(why: String) {
        val my = gen; healthJob?.cancel(); recoverJob?.cancel()
        recoverJob = scope.launch { recoverStep(my, why) }
    }

    /** The core must still run after a recovery; else the tunnel is reset. */
    fun watchTun(why: String) { if (server?.running != true) main.post(MvVpnServiceAction(5, this)) }

    /** Data must still pass a little later; else another recovery pass. */
    fun dataSoon(why: String) { val my = gen; scope.launch { delay(DATA_MS); if (my == gen && !prove(10_000)) recoverStep(my, why) } }

    fun uplinkOk(): Boolean = physicalNetwork() != null

    suspend fun awaitUplink(my: Int) { while (my == gen && !uplinkOk()) delay(1000) }

    fun physicalNetwork(): Network? =
        cm.allNetworks.firstOrNull { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == false }

    /** Tries up to [ch] of [list] until [until] (wall clock): the first that proves is kept. */
    suspend fun manualFallback(selected: String, list: List<String>, my: Int, ch: Int, until: Long) {
        MagicLog.e("vpn", "«$selected» не отвечает, пробуем: $list")
        val r = req ?: return
        val res = JSONObject()
        for (tag in list.take(ch)) {
            if (my != gen || System.currentTimeMillis() > until) break
            val t0 = System.currentTimeMillis()
            val c = ConfigBuilder.build(r, tag)
            val ok = withContext(Dispatchers.Main) { my == gen && runCore(c) } && prove(10_000)
            JsonStringHandler(res, if (ok) System.currentTimeMillis() - t0 else -1L)(tag)
            if (ok && my == gen) { VpnState.cutAll = false; setConnected(Fallback.notice(tag)); scheduleHealth(); return }
        }
        if (my != gen) return
        // Nobody answers: the selected tunnel stays up and the launch is tried again later.
        withContext(Dispatchers.Main) { runCore(ConfigBuilder.build(r, selected)) }
        VpnState.cutAll = true
        VpnState.set("connecting", Fallback.ALL_DEAD)
        main.postDelayed(MvVpnServiceAction(1, this), backoff(++retries))
    }

    /** Forwards a launch to manualFallback, passing only cfg.selected from the config result. */
    suspend fun launchManualFallback(cfg: ConfigBuilder.Result, list: List<String>, my: Int, ch: Int, until: Long) = manualFallback(cfg.selected, list, my, ch, until)

    companion object {
        const val STOP = "com.briravan.sub.v2.vpn.STOP"
        const val PROBE = "https://www.gstatic.com/generate_204"
        const val START_MS = 45_000L
        const val HEALTH_MS = 60_000L
        const val DATA_MS = 5_000L
        const val MAX_RETRIES = 5
        private val WORDS = mapOf("off" to "Выключен", "connecting" to "Подключаемся…", "connected" to "Подключено")

        /** The config of the tunnel while it is ready, else null. */
        @Volatile var current: ConfigBuilder.Result? = null

        /** Pause before retry [n] (from 1): 2 s doubling, at most 60 s. */
        fun backoff(n: Int): Long = minOf(60_000L, 2_000L shl (n - 1).coerceIn(0, 10))

        fun startTunnel(s: MvVpnService) { s.userStop = false; s.retries = 0; s.launch(s.req, "Подключаемся") }

        fun stopTunnel(s: MvVpnService) {
            s.userStop = true; s.gen++; s.closeCore()
            s.watchdog?.let(s.main::removeCallbacks)
            VpnState.cutAll = false; VpnState.set("off", "")
            s.stopForeground(STOP_FOREGROUND_REMOVE); s.stopSelf()
        }

        fun resetTunnel(s: MvVpnService) { s.retries = 0; s.launch(s.req, "Переподключаемся") }

        fun notifyState(s: MvVpnService) { s.note(); Widgets.refresh(s) }

        fun retryGeneration(my: Int, s: MvVpnService) {
            if (my == s.gen && !s.userStop) s.launch(s.req, "Повторное подключение (${s.retries})")
        }

        /** The mixed inbound asks for its user and password once; a second 407 gives up. */
        fun authenticateProxy(route: Route?, response: Response): Request? {
            val c = current ?: return null
            if (response.request.header("Proxy-Authorization") != null) return null
            return response.request.newBuilder().header("Proxy-Authorization", Credentials.basic(c.user, c.pass)).build()
        }

        fun readStrings(it: StringIterator): Any? { while (it.hasNext()) CoreLog.add(it.next()); return null }

        /** One candidate's probe ([ms], -1 no answer) folded into [obj]. */
        fun recordProbe(ms: Long, obj: JSONObject, s: String): Any? {
            MagicLog.i("vpn", "$s: ${if (ms < 0) "не отвечает" else "$ms мс"}")
            return obj.put(s, ms)
        }
    }
}
