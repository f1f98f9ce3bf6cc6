/*
 * Drives MvVpnService end to end. Servers are written to Store under vpn_last, a start intent is
 * queued by VpnStarter or the consent activity, deliver hands it to one service instance per test,
 * and until pumps the main looper while background threads work. Live servers are loopback sockets
 * that listen but never accept; dead ones are released ports. Either way, the core's probe connect
 * succeeds or is refused. A local web server answers probes and subscription fetches. Pure checks
 * cover fallback order, log throttling and retry backoff.
 */
package com.briravan.sub.v2.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.briravan.sub.v2.Store
import com.briravan.sub.v2.VpnConsentActivity
import io.nekohasekai.libbox.Libbox
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VpnServiceTest.Tun::class, VpnServiceTest.Net::class])
class VpnServiceTest {
    /** Robolectric's VpnService.Builder.establish gives null (no TUN device): a pipe stands in, its fd
     *  number made up (reading it needs java.io opened to reflection). */
    @Implements(VpnService.Builder::class) class Tun {
        @Implementation fun establish(): ParcelFileDescriptor =
            object : ParcelFileDescriptor(createPipe()[0]) { override fun getFd() = 9 }
    }
    /** Network.getAllByName needs Android's libcore; the JVM resolver stands in. */
    @Implements(Network::class) class Net : ShadowNetwork() {
        @Implementation fun getAllByName(h: String): Array<InetAddress> = InetAddress.getAllByName(h)
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A backlog of 50 lets connects complete without accept, so each socket counts as an answering
     * server, and closing one makes it dead mid-test.
     */
    private val up = List(3) { ServerSocket(0, 50, InetAddress.getLoopbackAddress()) }
    /**
     * These ports are bound and released at once, so nothing listens on them.
     */
    private val down = List(2) { ServerSocket(0).run { close(); localPort } }
    private val web = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("""{"outbounds":[]}""")
        }
        // Storing probe_url points the service's connection proof here. Every request, whether
        // probe or subscription, gets the same empty outbound list.
        Store.putString(app, "probe_url", url("/probe").toString())
    }
    private var ctl: ServiceController<MvVpnService>? = null
    private val s get() = ctl!!.get()
    private val cm = app.getSystemService(ConnectivityManager::class.java)

    @After fun end() {
        ctl?.destroy(); web.shutdown(); up.forEach { it.close() }
        // VpnState is a shared object, so its cut flag and status are reset to keep one test's
        // outcome out of the next.
        VpnState.cutAll = false; VpnState.set("off", "")
    }

    private fun store(sel: String, vararg srv: Pair<String, Int>, type: String = "vless", host: String = "127.0.0.1") =
        Store.putJson(app, "vpn_last", JSONObject().put("selected", sel).put("servers", JSONArray(srv.map { (t, p) ->
            JSONObject().put("tag", t).put("type", if (t == sel) type else "vless").put("server", host).put("server_port", p) })))

    private fun deliver() {
        // Takes the intent queued by the latest start or stop call. The service is created on the
        // first delivery and reused afterwards, so later commands reach the same instance.
        val i = shadowOf(app).nextStartedService
        if (ctl == null) ctl = Robolectric.buildService(MvVpnService::class.java, i).create()
        ctl!!.withIntent(i).startCommand(0, 1)
    }

    private fun until(c: () -> Boolean) {
        // Runs up to 500 rounds of looper idling with 20 ms sleeps, about ten seconds in all. The
        // failure message carries the VpnState snapshot.
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (c()) return; Thread.sleep(20) }
        fail("timeout: ${VpnState.json()}")
    }

    private fun connect(sel: String = "A", vararg srv: Pair<String, Int> = arrayOf("A" to up[0].localPort), type: String = "vless") {
        store(sel, *srv, type = type); VpnStarter.start(app); deliver()
        until { VpnState.status == "connected" }
    }

    @Test fun connectFromConsentProvesThroughCoreProxy() {
        store("A", "A" to up[0].localPort)
        Robolectric.buildActivity(VpnConsentActivity::class.java).setup()
        deliver()
        until { VpnState.status == "connected" }
        assertEquals("A", MvVpnService.current!!.selected)
        // Waits up to five seconds for a request; its /probe path shows it was the connection
        // proof, not a subscription fetch.
        assertEquals("/probe", web.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS)!!.path)
        assertNotNull(shadowOf(s).lastForegroundNotification)
        assertTrue(s.server!!.running)
    }

    @Test fun disconnect() {
        connect()
        VpnStarter.stop(app); deliver(); until { VpnState.status == "off" }
        assertNull(MvVpnService.current)
        // Stop is a second command to the same instance, and the service must call stopSelf, not
        // merely report off.
        assertTrue(shadowOf(s).isStoppedBySelf)
    }

    @Test fun selectedDownTriesCandidatesThenAllDead() {
        // A and B are dead and C answers. For a plain selected server, candidates run in list
        // order, so C is reached after both fail.
        connect("A", "A" to down[0], "B" to down[1], "C" to up[1].localPort)
        assertEquals(Fallback.notice("C"), VpnState.message)
        assertEquals("C", MvVpnService.current!!.selected)
        // A fresh instance runs the second half. With only dead servers there is no candidate
        // left, so ALL_DEAD shows and all traffic is cut.
        ctl!!.destroy(); ctl = null
        store("A", "A" to down[0], "B" to down[1]); VpnStarter.start(app); deliver()
        until { VpnState.message == Fallback.ALL_DEAD }
        assertTrue(VpnState.cutAll)
    }

    @Test fun coreResolvesThroughLocalDnsAndLogsToCoreLog() {
        // A host name instead of an address makes the core resolve it through the app's registered
        // LocalDNSTransport, and the lookup line must reach CoreLog.
        store("A", "A" to up[0].localPort, host = "localhost"); VpnStarter.start(app); deliver()
        until { VpnState.status == "connected" }
        assertTrue(CoreLog.all().any { it.contains("dns: lookup localhost:") && it.contains("127.0.0.1") })
    }

    @Test fun mvAppGaveCoreLocaleAndSetup() {
        // Both values are set during app start, before any test body runs. The locale is the
        // default tag with dashes turned to underscores, e.g. en-US gives en_US.
        assertEquals(Locale.getDefault().toLanguageTag().replace("-", "_"), Libbox.locale)
        assertEquals(app.filesDir.path, Libbox.options!!.workingPath)
    }

    @Test fun subscriptionFetchGoesThroughTunnel() {
        connect()
        assertEquals("""{"outbounds":[]}""", runBlocking { SubsNet.fetch(app, web.url("/sub").toString()) })
        // The core logs this line when its mixed inbound accepts a request, so the fetch went
        // through the tunnel's proxy.
        assertTrue(CoreLog.all().any { it.endsWith("inbound connection to ${web.hostName}:${web.port}") })
    }

    @Test fun switchWhileConnected() {
        connect("A", "A" to up[0].localPort, "B" to up[1].localPort)
        up[0].close()
        // A is now dead, but B is selected directly and answers, so no fallback notice is left in
        // the message.
        store("B", "A" to up[0].localPort, "B" to up[1].localPort); VpnStarter.start(app); deliver()
        until { VpnState.status == "connected" && MvVpnService.current?.selected == "B" }
        assertEquals("", VpnState.message)
        // A warp launch, its scan held by an endpoint whose full backlog leaves connects unanswered, is
        // overtaken by a switch back to B: B's step must run B's config, not the older one built later.
        val held = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // A backlog of 1 plus three pending connects fills the queue, so further connects to held
        // hang; runCatching absorbs the ones that time out.
        val queued = List(3) { Socket().apply { runCatching { connect(held.localSocketAddress, 300) } } }
        Store.putString(app, "warp_endpoints", "127.0.0.1:${held.localPort}")
        store("W", "W" to down[0], "B" to up[1].localPort, type = "wireguard"); VpnStarter.start(app); deliver()
        Thread.sleep(300) // W's scan waits on its endpoint
        store("B", "W" to down[0], "B" to up[1].localPort); VpnStarter.start(app)
        // Called directly with start id 2 instead of through deliver, so the new command lands
        // while W's launch is still pending.
        s.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        shadowOf(Looper.getMainLooper()).runOneTask() // B's launch; its step waits for the looper
        val g = s.gen
        // Gives W's stalled scan time to finish; an unchanged generation afterwards shows its late
        // result did not relaunch the service.
        Thread.sleep(2500)
        until { VpnState.status == "connected" && MvVpnService.current?.selected == "B" }
        assertEquals(g, s.gen); (queued + held).forEach { it.close() }
    }

    @Test fun warpScanPicksAnsweringEndpoint() {
        Store.putString(app, "warp_endpoints", "127.0.0.1:${down[1]}, 127.0.0.1:${up[2].localPort}")
        connect("W", "W" to down[0], type = "wireguard")
        val o = JSONObject(MvVpnService.current!!.json).getJSONArray("outbounds").getJSONObject(0)
        // The outbound's port becomes the answering endpoint's, taken from the comma-separated
        // warp_endpoints list, not the stored server's dead port.
        assertEquals(up[2].localPort, o.getInt("server_port"))
    }

    @Test fun networkLostAndBackRunsRecoverBranches() {
        connect()
        val sc = shadowOf(cm); val cb = sc.networkCallbacks.single()
        // With every network cleared, onLost gets the service's physical network, or a made-up
        // network if the service has none.
        sc.clearAllNetworks(); cb.onLost(s.physicalNetwork() ?: ShadowNetwork.newInstance(1))
        until { VpnState.message == "Нет сети — ждём" }
        val net = ShadowNetwork.newInstance(7)
        sc.addNetwork(net, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED))
        sc.setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance())
        cb.onAvailable(net)
        until { VpnState.status == "connected" } // proven
        // A's listener is closed now, so the relaunch after the network returns finds every server
        // down.
        up[0].close(); sc.removeNetwork(net); val g = s.gen
        cb.onLinkPropertiesChanged(net, android.net.LinkProperties())
        Thread.sleep(1500); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(g, s.gen); assertFalse(s.healthJob!!.isActive) // waits for the uplink, no relaunch
        sc.addNetwork(net, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED))
        cb.onLinkPropertiesChanged(net, android.net.LinkProperties())
        until { VpnState.cutAll } // relaunched, selected still down: every server failed
        assertTrue(s.gen > g)
    }

    @Test fun fallbackCandidates() {
        fun k(t: String, chain: Boolean = false, warp: Boolean = false, mos: Boolean = false, cdn: Boolean = false, tr: Boolean = false) =
            Fallback.Key(t, chain, warp, mos, cdn, tr)
        val keys = listOf(k("S"), k("A"), k("B"), k("C"), k("D"), k("E", cdn = true), k("M", mos = true), k("T", tr = true),
            k("W", warp = true), k("X", chain = true), k("Y", chain = true))
        val order = keys.map { it.tag }
        // For plain S, the order is the plain servers A, B, C in list order, then M, E and T. M
        // comes before E even though E is listed first, so the flag, not list position, orders
        // that tail. Warp and chain entries, and S itself, are never offered.
        assertEquals(listOf("A", "B", "C", "M", "E", "T"), Fallback.candidates("S", order, keys))
        // A chain falls back only to other chains, while a warp entry and an unknown tag get
        // nothing.
        assertEquals(listOf("Y"), Fallback.candidates("X", order, keys))
        assertEquals(emptyList<String>(), Fallback.candidates("W", order, keys))
        assertEquals(emptyList<String>(), Fallback.candidates("?", order, keys))
    }

    @Test fun coreLogThrottlesWireguardDebugRepeats() {
        val n = CoreLog.all().size
        CoreLog.add("DEBUG[0001] endpoint/wireguard[w]: peer 3 retry 12")
        CoreLog.add("DEBUG[0002] endpoint/wireguard[w]: peer 4 retry 9")
        CoreLog.add("DEBUG[0003] endpoint/wireguard[w]: handshake done")
        CoreLog.add("INFO[0004] endpoint/wireguard[w]: peer 3 retry 12")
        CoreLog.add("INFO[0004] endpoint/wireguard[w]: peer 3 retry 12")
        // Five lines go in and four are kept, so exactly one of them is throttled away.
        assertEquals(n + 4, CoreLog.all().size)
    }

    @Test fun retryBackoffAndGenerationChecks() {
        // Backoff doubles from 2 s and is capped at 60 s; without the cap, attempt 9 would be 2 s
        // × 2^8 = 512 s.
        assertEquals(listOf(2_000L, 4_000L, 8_000L, 60_000L), listOf(1, 2, 3, 9).map { MvVpnService.backoff(it) })
        connect()
        val g = s.gen
        // Both retry paths get the previous generation and must do nothing: the generation stays
        // the same and the connection stays up.
        MvVpnService.retryGeneration(g - 1, s); MvVpnServiceFail.retryAfterFail(g - 1, s)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(g, s.gen); assertEquals("connected", VpnState.status)
        // With the retry count at MAX_RETRIES, a failure of the current generation gives up,
        // leaving the service off and cleared instead of retried.
        s.retries = MvVpnService.MAX_RETRIES; MvVpnServiceFail.retryAfterFail(g, s)
        assertEquals("off", VpnState.status); assertNull(MvVpnService.current)
    }
}
