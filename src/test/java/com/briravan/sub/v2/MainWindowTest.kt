/*
 * Drives MainActivity and its WebView page under Robolectric. The page's side is the Bridge
 * registered on the WebView as MvNative; a test calls its methods as the page would, and reads
 * what the activity sends back from the last JavaScript evaluated on the WebView. Intents, links
 * and picker results that arrive before uiReady are held and can be taken through the Bridge's
 * take methods, and once the page is ready they are also pushed as events. answer fakes an
 * activity result and reply waits for the event it causes, so background work gets time to finish
 * between them. Each start also runs the updater, so the update URL is pointed away before every
 * test.
 */
package com.briravan.sub.v2

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.briravan.sub.R
import com.briravan.sub.v2.tgws.TgProto
import com.briravan.sub.v2.tgws.TgWsCoreTest
import com.briravan.sub.v2.tgws.TgWsStandIn
import com.briravan.sub.v2.vpn.VpnState
import com.briravan.sub.v2.widget.VpnWidget
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.Socket
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainWindowTest {
    private lateinit var c: ActivityController<MainActivity>
    private val a get() = c.get()
    /**
     * The WebView is the only child placed under the activity's content view.
     */
    private val web get() = a.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private val page get() = shadowOf(web).getJavascriptInterface("MvNative") as Bridge
    /**
     * Empty string when no script has been evaluated yet, so contains checks stay safe.
     */
    private val js get() = shadowOf(web).lastEvaluatedJavascript.orEmpty()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Points the update check that every start runs at a local port these tests do not serve; the
     * updater tests replace it with a MockWebServer address.
     */
    @Before fun noUpdates() = Store.putString(app, "update_url", "http://127.0.0.1:1/u")
    /**
     * VpnState is a process-wide object, so a status set by one test is reset here before the next
     * test runs.
     */
    @After fun off() = VpnState.set("off", "")

    private fun start(i: Intent = Intent()) {
        // setup runs the activity through create, start and resume; uiReady then tells it the page
        // is ready to receive events.
        c = Robolectric.buildActivity(MainActivity::class.java, i).setup()
        page.uiReady()
    }
    private fun view(u: String) = Intent(Intent.ACTION_VIEW, Uri.parse(u))
    /**
     * Polls up to 100 rounds; each advances the main looper by 100 ms and sleeps 20 ms of real
     * time so threads outside the looper can progress, giving at most 10 s of looper time and
     * about 2 s of real sleep before it gives up.
     */
    private fun idle(until: () -> Boolean = { false }) {
        repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); if (until()) return; Thread.sleep(20) }
    }
    private fun ready() { page.uiReady(); idle() }

    @Test fun pageLoadsThroughAssetLoader() {
        start()
        val u = "https://appassets.androidplatform.net/assets/ui/index.html"
        assertEquals(u, shadowOf(web).lastLoadedUrl)
        val req = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(u); override fun isForMainFrame() = true
            override fun isRedirect() = false; override fun hasGesture() = false
            override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val r = shadowOf(web).webViewClient.shouldInterceptRequest(web, req)!!
        assertTrue(r.data.readBytes().decodeToString().contains("uiReady()"))
    }

    @Test fun deviceLinkApproves() {
        // The raw code "ab12 cd-34" comes back as "AB12-CD34": upper-cased, its space and dash
        // dropped, and regrouped in fours.
        val link = "https://portal.example/lk/device?code=ab12%20cd-34"
        start(view(link))
        assertEquals("AB12-CD34", JSONObject(page.takeApprove()).getString("code"))
        ready()
        // A second link after the page is ready is pushed as an approve event, and takeApprove
        // still returns the code.
        c.newIntent(view(link))
        assertTrue(js.contains("\"type\":\"approve\""))
        assertEquals("AB12-CD34", JSONObject(page.takeApprove()).getString("code"))
        // A code too short to normalise still produces an approve entry, but with an empty code.
        c.newIntent(view("https://portal.example/lk/device?code=ab12"))
        assertEquals("", JSONObject(page.takeApprove()).getString("code"))
        // A link re-delivered from the recents list is ignored, so takeApprove returns an empty
        // string rather than JSON.
        c.newIntent(view(link).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        assertEquals("", page.takeApprove())
    }

    @Test fun openExtraAndAppLink() {
        start(Intent().putExtra("open", "subscription"))
        assertEquals("subscription", JSONObject(page.takeTarget()).getString("target"))
        ready()
        c.newIntent(Intent().putExtra("open", "vpn"))
        assertTrue(js.contains("\"type\":\"open\",\"target\":\"vpn\""))
        assertEquals("vpn", JSONObject(page.takeTarget()).getString("target"))
        c.newIntent(view("magicvpn2://add?url=x"))
        // JSONObject escapes "/" as "\/", which is why the expected link text carries escaped
        // slashes.
        assertTrue(js.contains("\"type\":\"link\",\"url\":\"magicvpn2:\\/\\/add?url=x\""))
        // A link that opens the window reaches the page once the page is ready.
        c = Robolectric.buildActivity(MainActivity::class.java, view("magicvpn2://b")).create()
        assertFalse(js.contains("magicvpn2"))
        page.uiReady()
        assertTrue(js.contains("\"type\":\"link\",\"url\":\"magicvpn2:\\/\\/b\""))
    }

    private var before = ""
    /**
     * Waits until the activity has started something for a result, records the current script so
     * reply can tell a new one apart, then returns the result: null means cancelled, anything else
     * comes back as an OK result carrying that Uri.
     */
    private fun answer(data: Uri?) {
        idle { shadowOf(a).peekNextStartedActivityForResult() != null }
        val r = shadowOf(a).nextStartedActivityForResult
        before = js
        shadowOf(a).receiveResult(r.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data?.let { Intent().setData(it) })
    }
    /**
     * Waits for a new script carrying an event of the given type and cuts out its JSON, taking the
     * text after "detail:" up to the last "}))".
     */
    private fun reply(type: String): JSONObject {
        idle { js != before && js.contains("\"type\":\"$type\"") }
        return JSONObject(js.substringAfter("detail:").substringBeforeLast("}))"))
    }

    @Test fun settingsImportAndExport() {
        start()
        val f = File(a.cacheDir, "s.json").apply { writeText("{\"subs_url\":\"u\"}") }
        page.openText(); answer(Uri.fromFile(f))
        assertEquals("{\"subs_url\":\"u\"}", reply("file").getString("text"))
        // A file of 1048577 bytes, one byte over 1 MiB, is refused with an error instead of being
        // read.
        f.writeBytes(ByteArray(1048577))
        page.openText(); answer(Uri.fromFile(f))
        assertTrue(reply("file").getString("error").contains("большой"))
        // Cancelling the picker still produces a file event, with ok false.
        page.openText(); answer(null)
        assertFalse(reply("file").getBoolean("ok"))
        val out = java.io.ByteArrayOutputStream(); val doc = Uri.parse("content://docs/x.json")
        // The output stream is registered for the Uri the save picker returns, so the saved text
        // can be read back from out.
        shadowOf(a.contentResolver).registerOutputStream(doc, out)
        page.saveText("x.json", "{}"); answer(doc)
        assertTrue(reply("saved").getBoolean("ok"))
        assertEquals("{}", out.toString())
    }

    @Test fun fileChooser() {
        start()
        var got: Array<Uri>? = null
        // Returning true tells the WebView that the activity took over the chooser; the picked Uri
        // then reaches the callback.
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { got = it }, null))
        answer(Uri.parse("content://x/1"))
        assertEquals("content://x/1", got!!.single().toString())
    }

    @Test fun themeBarsAndInsets() {
        start()
        // bars(false) means a light theme: it stores ui_dark as false and switches to dark
        // status-bar icons.
        page.bars(false)
        assertFalse(Store.getBool(a, "ui_dark", true))
        assertTrue(WindowCompat.getInsetsController(a.window, a.window.decorView).isAppearanceLightStatusBars)
        ViewCompat.dispatchApplyWindowInsets(web, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build())
        assertEquals(24, JSONObject(page.insetsJson()).getInt("top"))
        assertTrue(js.contains("'--android-safe-area-bottom','48px'"))
    }

    @Test fun backGoesToPageThenTask() {
        start()
        // Back is offered to the page first through __mvb.back(); its answer decides what happens
        // next.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(js.contains("__mvb.back()"))
        // "true" means the page handled back itself; only "false" sends the task to the
        // background.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(shadowOf(a).isTaskMovedToBack)
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(shadowOf(a).isTaskMovedToBack)
    }

    @Test fun rendererCrashRecreatesThenCloses() {
        start()
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true; override fun rendererPriorityAtExit() = 0
        }
        // The first three renderer crashes each recreate the activity as a new instance; the
        // fourth finishes it.
        repeat(3) {
            val old = a
            shadowOf(web).webViewClient.onRenderProcessGone(web, gone); idle { a !== old }
            assertNotSame(old, a)
        }
        shadowOf(web).webViewClient.onRenderProcessGone(web, gone)
        assertTrue(a.isFinishing)
    }

    /**
     * Queues two responses, the update manifest (version code, relative APK path, SHA-256 in
     * lower-case hex, correct by default) and then the APK bytes, and points update_url at the
     * manifest.
     */
    private fun update(vc: Long, s: MockWebServer, apk: ByteArray,
                       sum: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }) {
        s.enqueue(MockResponse().setBody("{\"versionCode\":$vc,\"url\":\"/a.apk\",\"sha256\":\"$sum\"}"))
        s.enqueue(MockResponse().setBody(okio.Buffer().write(apk)))
        Store.putString(app, "update_url", s.url("/u.json").toString())
    }

    @Test fun resumeRunsUpdater() {
        val s = MockWebServer()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Version code 320040 is one above the build's own 320039 that StartUpTest finds in the
        // start line, so this APK counts as newer.
        update(320040, s, ByteArray(5000) { it.toByte() })
        start()
        val pi = app.packageManager.packageInstaller
        idle { pi.allSessions.isNotEmpty() }
        assertEquals(1, pi.allSessions.size)
        // The first request is the manifest and the second the APK, resolved against the
        // manifest's server.
        assertEquals("/a.apk", s.takeRequest().let { s.takeRequest() }.path)
        c.pause().stop().destroy()
        // Cleared before the second start, which then requests the manifest again.
        Store.putString(app, "update_last", "0")
        // An update with the same version code as the build is seen in the manifest, but no APK is
        // requested and no install is pending.
        update(320039, s, ByteArray(1))
        start()
        assertEquals("/u.json", s.takeRequest(5, TimeUnit.SECONDS)!!.path)
        assertNull(s.takeRequest(1, TimeUnit.SECONDS))
        assertFalse(Updater.pendingInstall)
        s.shutdown()
    }

    @Test fun updaterRules() {
        val s = MockWebServer()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // A checksum of all-zero hex cannot match the download, so the APK is fetched but no
        // install session is opened.
        update(320040, s, ByteArray(10), "00".repeat(32))
        start()
        s.takeRequest(5, TimeUnit.SECONDS); assertEquals("/a.apk", s.takeRequest(5, TimeUnit.SECONDS)!!.path)
        idle(); Thread.sleep(300); idle()
        assertFalse(Updater.pendingInstall)
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
        update(320040, s, ByteArray(10))
        // Within the same run a pause and resume make no new request, even though a correct update
        // is now queued.
        c.pause().resume()
        assertNull(s.takeRequest(1, TimeUnit.SECONDS))
        s.shutdown()
    }

    @Test fun widgetShowsState() {
        val w = shadowOf(AppWidgetManager.getInstance(app))
        val id = w.createWidget(VpnWidget::class.java, R.layout.widget)
        // Before any state change the widget shows the off label.
        assertEquals("Включить", w.getViewFor(id).findViewById<TextView>(R.id.widget_toggle).text)
        VpnState.set("connected", "")
        start()
        assertEquals("VPN включён", w.getViewFor(id).findViewById<TextView>(R.id.widget_state).text)
        assertEquals("Выключить", w.getViewFor(id).findViewById<TextView>(R.id.widget_toggle).text)
        // A later state change also reaches the page, as an event carrying the new status.
        VpnState.set("connecting", "")
        assertTrue(js.contains("\"status\":\"connecting\""))
    }

    @Test fun vpnStartFromPage() {
        // A non-null prepare result makes the activity ask for VPN consent before starting the
        // service.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        start()
        page.vpnStart("{\"servers\":[],\"selected\":\"A\"}")
        // With prepare now returning null, the service is started even though the consent screen
        // itself returned cancelled; the request is stored as vpn_last.
        ShadowVpnService.setPrepareResult(null); answer(null); idle { shadowOf(app).peekNextStartedService() != null }
        assertEquals("A", Store.getJson(app, "vpn_last")!!.getString("selected"))
        assertTrue(shadowOf(app).nextStartedService.component!!.className.endsWith("MvVpnService"))
    }

    @Test fun pageLogEndAndStop() {
        start()
        com.briravan.sub.v2.vpn.CoreLog.add("INFO страница видит лог")
        assertTrue(page.coreLog().contains("страница видит лог"))
        val end = System.currentTimeMillis() + 5 * 86_400_000L
        // subsEnd takes the expiry as a millisecond string, stores it as expiry_at and schedules
        // the reminder alarm.
        page.subsEnd(end.toString())
        assertEquals(end.toString(), Store.getString(app, "expiry_at", "0"))
        assertNotNull(shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).nextScheduledAlarm)
        page.vpnStop()
        assertEquals(com.briravan.sub.v2.vpn.MvVpnService.STOP, shadowOf(app).nextStartedService.action)
    }

    /**
     * VpnState is off here, so SubsNet fetches directly from the MockWebServer instead of through
     * the tunnel.
     */
    @Test fun subscriptionFetchFromPage() {
        val s = MockWebServer(); s.enqueue(MockResponse().setBody("{\"outbounds\":[]}"))
        start(); before = js
        page.fetchSubs(s.url("/s").toString())
        assertEquals("{\"outbounds\":[]}", reply("subs").getString("body"))
        s.shutdown()
    }

    @Test fun telegramSwitch() {
        start()
        val stand = TgWsStandIn()
        // tg_port "0" lets the proxy take any free port, which tg(true) returns; tg_ws points its
        // WebSocket upstream at the local TgWsStandIn.
        Store.putString(a, "tg_port", "0"); Store.putString(a, "tg_ws", "127.0.0.1:${stand.port}")
        val on = JSONObject(page.tg(true))
        val port = on.getInt("port")
        // The link carries the local port and a secret of "dd" followed by 32 hex digits.
        assertTrue(on.getString("link").matches(Regex("tg://proxy\\?server=127\\.0\\.0\\.1&port=$port&secret=dd[0-9a-f]{32}")))
        // The 32 hex digits after "dd" are the 16-byte key a client needs to pass the proxy's
        // handshake.
        val key = on.getString("link").substringAfter("secret=dd").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        assertTrue(TgWsCoreTest.Client(port, TgProto.TAG_ABRIDGED, key).echoes(byteArrayOf(1, 2, 3, 4, 5)))
        assertEquals("напрямую", JSONObject(page.tgStatus()).getString("lastPath"))
        assertFalse(JSONObject(page.tg(false)).getBoolean("on")); stand.close()
        // After tg(false) the port stops accepting: within 50 tries 20 ms apart, a connect fails.
        assertTrue((1..50).any { runCatching { Socket("127.0.0.1", port).close() }.isFailure.also { Thread.sleep(20) } })
    }

    // A network change drops the proxy's pauses: a DC address that failed is dialed again at once.
    @Test fun networkChangeDropsTelegramPool() {
        start(); Store.putString(a, "tg_port", "0")
        // Points DC 1 at this machine; DC_DEFAULT_IPS is shared, so the old entry is restored in
        // finally.
        val was = TgProto.DC_DEFAULT_IPS.put(1, "127.0.0.1")!!
        try {
            val port = JSONObject(page.tg(true)).getInt("port")
            val key = Store.getString(a, "tg_secret", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            fun echo() = TgWsCoreTest.Client(port, TgProto.TAG_ABRIDGED, key, dc = 1).echoes(byteArrayOf(1, 2, 3, 4, 5))
            // Nothing listens on port 443 yet, so the first attempt fails.
            assertFalse(echo())
            TgWsStandIn(443, raw = true).use { _ ->
                assertFalse(echo()) // the failed address pauses
                val cb = shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).networkCallbacks.single()
                // After two networks become available in turn, the same client at once reaches the
                // raw server on port 443.
                cb.onAvailable(org.robolectric.shadows.ShadowNetwork.newInstance(1)); cb.onAvailable(org.robolectric.shadows.ShadowNetwork.newInstance(2))
                assertTrue(echo())
            }
        } finally { TgProto.DC_DEFAULT_IPS[1] = was; page.tg(false) }
    }

    @Test fun notifyTargetRules() {
        assertEquals("subscription", NotifyTarget.clean(" subscription "))
        // Only the trimmed, lower-case, short names are kept; null, empty, path-like, script-like,
        // mixed-case and 33-character values all become empty.
        listOf(null, "", "../x", "javascript:alert(1)", "Vpn", "a".repeat(33)).forEach { assertEquals("", NotifyTarget.clean(it)) }
        val s = NotifyTarget.Slot()
        // A slot value is taken only at a time from its put time up to put time plus
        // DeviceLink.TTL_MS, and taking it empties the slot.
        s.put("vpn", 1000); assertEquals("vpn", s.take(1000 + DeviceLink.TTL_MS)); assertNull(s.take(1000))
        // A take past the TTL returns null and also empties the slot.
        s.put("vpn", 1000); assertNull(s.take(1001 + DeviceLink.TTL_MS)); assertNull(s.take(1000))
        // A take dated before the put returns null.
        s.put("vpn", 1000); assertNull(s.take(999))
    }
}
