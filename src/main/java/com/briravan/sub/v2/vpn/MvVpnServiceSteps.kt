/*
 * The service's steps reached through the MvVpnServiceAction/MvVpnServiceLaunchStep runnables
 * (retry, watchdog, switch, network monitor, failed start, launch continuation), the warp endpoint
 * scan (WarpCore with its inputs from WarpScanInput) and VpnStarter, which starts and stops the service.
 */
package com.briravan.sub.v2.vpn

import android.content.Context
import android.content.Intent
import com.briravan.sub.MagicLog
import com.briravan.sub.v2.Store
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

object MvVpnServiceRetryLater {
    /** A later try after every server failed. */
    fun retry(s: MvVpnService) { if (!s.userStop && VpnState.status != "connected") s.launch(s.req, "Повторная попытка") }
}

object MvVpnServiceStartWatchdog {
    /** The launch did not bring up the core in time: it is dropped and tried again later. */
    fun check(s: MvVpnService) {
        if (s.userStop || s.ready) return
        MagicLog.e("vpn", "подключение зависло")
        s.gen++
        s.main.postDelayed(MvVpnServiceAction(1, s), MvVpnService.backoff(++s.retries))
    }
}

object MvVpnServiceSwitchTo {
    fun relaunch(s: MvVpnService) {
        s.retries = 0; VpnState.cutAll = false
        s.launch(s.req, "Переключаемся на «${s.req?.optString("selected")}»")
    }
}

object MvVpnServiceStartNetworkMonitor {
    fun handleAvailable(s: MvVpnService) { if (s.netLost) { s.netLost = false; s.recover("сеть появилась") } }

    fun handleLost(s: MvVpnService) {
        if (s.physicalNetwork() != null) return handleChanged(s)
        s.netLost = true; s.healthJob?.cancel()
        if (!s.userStop) { VpnState.set("connecting", "Нет сети — ждём"); MagicLog.i("vpn", "сеть пропала") }
    }

    fun handleChanged(s: MvVpnService) { if (s.ready && !s.userStop) s.recover("сеть сменилась") }
}

object MvVpnServiceFail {
    /** The config or the core failed: retried with a growing pause, given up after MAX_RETRIES. */
    fun retryAfterFail(my: Int, s: MvVpnService) {
        if (my != s.gen || s.userStop) return
        if (++s.retries > MvVpnService.MAX_RETRIES) {
            MvVpnService.stopTunnel(s); VpnState.set("off", "Не удалось подключиться"); return
        }
        val d = MvVpnService.backoff(s.retries)
        VpnState.set("connecting", "Ошибка запуска, повтор через ${d / 1000} с")
        s.main.postDelayed(MvVpnServiceLaunchStep(my, s, 0), d)
    }
}

object MvVpnServiceLaunch {
    /** The config is built: the core starts and is proved, else Fallback's candidates are tried. */
    fun continueLaunch(my: Int, s: MvVpnService) {
        if (my != s.gen || s.userStop) return
        val c = s.next ?: return
        if (!s.runCore(c)) return MvVpnServiceFail.retryAfterFail(my, s)
        s.scope.launch {
            if (s.prove(10_000)) {
                if (my == s.gen) { VpnState.cutAll = false; s.setConnected(""); s.scheduleHealth() }
            } else if (my == s.gen) s.launchManualFallback(c, Fallback.candidates(c.selected, c.ordered, c.keys),
                my, Fallback.PROBES, System.currentTimeMillis() + 60_000)
        }
    }
}

/** Endpoint scan for a warp server: every endpoint gets a TCP probe, the fastest is "best". */
object WarpCore {
    fun scan(ctx: Context, stop: AtomicBoolean): JSONObject {
        val res = JSONObject()
        @Suppress("UNCHECKED_CAST")
        for (ep in DeferredCall(1, ctx)() as List<String>) {
            if (DeferredCall(2, stop)() == true) break
            val t0 = System.currentTimeMillis()
            val ok = runCatching { Socket().use { it.connect(InetSocketAddress(ep.substringBeforeLast(':'), ep.substringAfterLast(':').toInt()), 2000) } }.isSuccess
            JsonStringHandler(if (ok) System.currentTimeMillis() - t0 else -1L, res)(ep)
        }
        MagicLog.i("vpn", "warp: скан $res")
        return res
    }

    /** Probe of endpoint [s] ([ms], -1 no answer) folded into [obj]; the fastest becomes best. */
    fun recordProbe(ms: Long, obj: JSONObject, s: String): Any? {
        obj.put(s, ms)
        if (ms >= 0 && (!obj.has("best") || ms < obj.getLong("bestMs"))) obj.put("best", s).put("bestMs", ms)
        return obj
    }
}

object WarpScanInput {
    /** Endpoints to scan: Store "warp_endpoints", host:port separated by commas. */
    fun endpoints(ctx: Context): Any? =
        Store.getString(ctx, "warp_endpoints", "engage.cloudflareclient.com:2408").split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** Whether the scan must stop. */
    fun stopRequested(ref: AtomicBoolean): Any? = ref.get()
}

/** Запуск и остановка VPN-сервиса. */
object VpnStarter {
    fun start(ctx: Context) { ctx.startForegroundService(Intent(ctx, MvVpnService::class.java)) }
    fun stop(ctx: Context) { ctx.startService(Intent(ctx, MvVpnService::class.java).setAction(MvVpnService.STOP)) }
}
