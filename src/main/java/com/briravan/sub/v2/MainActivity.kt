/*
 * Hosts the whole interface in one WebView that loads bundled assets through an asset loader and
 * exchanges events with page script through a Bridge registered as MvNative. System-bar and cutout
 * insets are converted to CSS pixels and written into safe-area custom properties, while the
 * keyboard is handled by a bottom margin on the WebView itself. Native dialogs for VPN consent and
 * opening or saving files are turned into suspend functions: each stores a CompletableDeferred in
 * a field, and the matching activity-result callback completes it. Deep-link codes and
 * notification targets are parked in time-stamped slots, announced to the page once uiReady is
 * set, and later pulled through takeApprove and takeTarget. Render-process crashes are counted in
 * the companion, so the count survives recreate().
 */
package com.briravan.sub.v2

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.briravan.sub.MagicLog
import com.briravan.sub.v2.widget.Widgets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream

// Однооконное приложение: интерфейс — WebView, отступы системных баров
// прокидываются в CSS-переменные --android-safe-area-*.
class MainActivity : ComponentActivity() {
    /**
     * Created in onCreate right after web, and used by handleLink, the lifecycle callbacks and
     * renderGone.
     */
    private lateinit var bridge: Bridge
    /**
     * Callback from the page's file input, pending while the picker is open and cleared after one
     * answer.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * openAsk, saveAsk and vpnAsk each hold the deferred of the latest request, and their launcher
     * callback completes whichever one is current.
     */
    private var openAsk: CompletableDeferred<Uri?>? = null
    /**
     * Makes uiReady() arm its callbacks only once, even if the page reports readiness repeatedly.
     */
    private var readyAsked = false
    private var saveAsk: CompletableDeferred<Uri?>? = null
    /**
     * Becomes true once the page's first frame is drawn or the fallback fires. It releases the
     * held first frame and lets handleLink emit events at once instead of only parking them.
     */
    @Volatile
    private var uiReady = false
    private var vpnAsk: CompletableDeferred<Boolean>? = null
    private lateinit var web: WebView
    /**
     * Set after the renderer died and the WebView was destroyed, so onConfigurationChanged leaves
     * its settings alone.
     */
    private var webGone = false
    private var firstResume = true
    /**
     * Starts at -1, and kb is never negative, so the first inset pass always writes the margin.
     */
    private var imeBottom = -1 // последний применённый нижний отступ под клавиатуру
    /**
     * Order is top, right, bottom, left, in CSS px.
     */
    private var insets = intArrayOf(0, 0, 0, 0)
    /**
     * Holds saveText's text while the save dialog is open.
     */
    private var pendingText = ""

    /**
     * The result code is not read: prepare is asked again, and null means consent is now granted.
     */
    private val vpnLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        vpnAsk?.complete(VpnService.prepare(this) == null)
    }
    /**
     * A null uri means the user cancelled, and saveText reports that as ok:false.
     */
    private val saveLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        saveAsk?.complete(uri)
    }
    private val openLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        openAsk?.complete(uri)
    }
    /**
     * On cancel this gets an empty list, so the page receives an empty array rather than null.
     */
    private val pickLauncher = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        fileCallback?.onReceiveValue(uris.toTypedArray())
        fileCallback = null
    }
    /**
     * The notification permission result is not used.
     */
    private val notifLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    /**
     * Keeps the notification target with the elapsedRealtime it arrived at until takeTarget asks
     * for it.
     */
    private val openSlot = NotifyTarget.Slot()
    private val approveSlot = DeviceLink.Slot()

    /**
     * One intent can carry both an "open" extra and a data URI, and each is handled on its own.
     * Each value is removed from the intent once read, so the same intent isn't acted on twice.
     * When the UI isn't ready yet, the value only waits in its slot for the page to take.
     */
    private fun handleLink(intent: Intent?) {
        val target = NotifyTarget.clean(intent?.getStringExtra("open"))
        if (target.isNotEmpty()) {
            intent?.removeExtra("open")
            openSlot.put(target, SystemClock.elapsedRealtime())
            if (uiReady) {
                bridge.emit("mv2", JSONObject().put("type", "open").put("target", target))
            }
        }
        if (intent != null) {
            val data = intent.data
            if (data != null) {
                // The custom-scheme URL is passed to the page unchanged, whether or not uiReady is
                // set.
                if (data.scheme == "magicvpn2") {
                    bridge.emit("mv2", JSONObject().put("type", "link").put("url", data.toString()))
                }
                // getQueryParameter throws on opaque URIs, so runCatching turns that case into a
                // null code.
                val code = DeviceLink.code(
                    data.scheme, data.host, data.path,
                    runCatching { data.getQueryParameter("code") }.getOrNull()
                )
                if (code != null) {
                    intent.data = null
                    // ссылку, поднятую из списка недавних, повторно не подтверждаем
                    if ((intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                        approveSlot.put(code, SystemClock.elapsedRealtime())
                        if (uiReady) {
                            bridge.emit("mv2", JSONObject().put("type", "approve"))
                        }
                    }
                }
            }
        }
    }

    // На телефонах (smallestWidth < 600dp) — только портрет, на планшетах — свободно.
    private fun lockPortraitOnPhones(configuration: Configuration) {
        // A value of 0 means the width is undefined, and it falls outside 1..599, so orientation
        // stays free. For example 411 gives portrait and 800 gives unspecified.
        val sw = configuration.smallestScreenWidthDp
        val want = if (sw in 1..599) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // Assigns only on change, and a failing assignment leaves the current orientation as it
        // was.
        if (requestedOrientation != want) {
            try {
                requestedOrientation = want
            } catch (_: Throwable) {
            }
        }
    }

    // Самая высокая частота обновления при текущем разрешении экрана.
    private fun preferMaxRefresh() {
        runCatching {
            // Uses the activity's display on API 30 and later, and the deprecated default display
            // before that.
            val d = if (Build.VERSION.SDK_INT >= 30) display else @Suppress("DEPRECATION") windowManager.defaultDisplay
            if (d != null) {
                val current = d.mode
                // Keeps only modes with the current physical resolution, so just the refresh rate
                // changes. With 1080x2400 modes at 60 and 120 Hz this picks 120.
                val best = d.supportedModes
                    .filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
                    .maxByOrNull { it.refreshRate }
                if (best != null) {
                    val attrs = window.attributes
                    attrs.preferredDisplayModeId = best.modeId
                    window.attributes = attrs
                }
            }
        }.onFailure { MagicLog.e("ui", "частота экрана: ${it.message}") }
        // On API 35 and later the WebView also asks for a high frame-rate category; failures are
        // ignored.
        if (Build.VERSION.SDK_INT >= 35) {
            try {
                web.requestedFrameRate = View.REQUESTED_FRAME_RATE_CATEGORY_HIGH
            } catch (_: Throwable) {
            }
        }
    }

    private fun pushInsets() {
        // The values come from optInt, so the script gets plain integers. The documentElement
        // check makes it a no-op before the page has a document.
        val j = insetsJson()
        try {
            web.evaluateJavascript(
                "(function(){if(!document.documentElement)return;var s=document.documentElement.style;s.setProperty('--android-safe-area-top','" +
                    j.optInt("top") + "px');s.setProperty('--android-safe-area-right','" + j.optInt("right") +
                    "px');s.setProperty('--android-safe-area-bottom','" + j.optInt("bottom") +
                    "px');s.setProperty('--android-safe-area-left','" + j.optInt("left") + "px');})()",
                null
            )
        } catch (_: Throwable) {
        }
    }

    // Процесс рендера WebView погиб: пересоздаём окно, а при частых сбоях закрываем его.
    private fun renderGone(view: WebView, detail: RenderProcessGoneDetail) {
        // didCrash separates a renderer crash from a kill by the system.
        val why = if (detail.didCrash()) "упал" else "остановлен системой (например, не хватило памяти)"
        webGone = true
        // Each teardown step is guarded separately, so a failure in one doesn't skip the next, and
        // the dead view is gone before recreate() or finish().
        try {
            bridge.dispose()
        } catch (_: Throwable) {
        }
        try {
            (view.parent as? ViewGroup)?.removeView(view)
        } catch (_: Throwable) {
        }
        try {
            view.destroy()
        } catch (_: Throwable) {
        }
        val now = SystemClock.elapsedRealtime()
        // The list is shared across instances and guarded by its own lock. Entries older than five
        // minutes are dropped before the new one is added. Crashes at 0, 1 and 2 min give counts
        // 1–3 and recreate; a fourth at 3 min gives 4 and finishes.
        val count = synchronized(uiCrashes) {
            uiCrashes.removeAll { now - it > CRASH_WINDOW_MS }
            uiCrashes.add(now)
            uiCrashes.size
        }
        if (count <= CRASH_MAX) {
            MagicLog.e("ui", "процесс интерфейса $why — открываем окно заново ($count раз за 5 минут), VPN не трогаем")
            recreate()
        } else {
            MagicLog.e("ui", "процесс интерфейса $why — уже $count раз за 5 минут: окно закрываем, VPN не трогаем")
            try {
                Toast.makeText(
                    applicationContext,
                    "Окно закрыто из-за повторного сбоя. VPN продолжает работать",
                    Toast.LENGTH_LONG
                ).show()
            } catch (_: Throwable) {
            }
            finish()
        }
    }

    /**
     * Opens this app's details screen in system settings; a failed launch is ignored.
     */
    fun askBatteryExemption() {
        try {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * Runs on Main because the launcher is launched there. A null from prepare means consent
     * already exists and returns true without any UI; otherwise the call suspends until
     * vpnLauncher's callback completes the deferred.
     */
    suspend fun askVpnPermission(): Boolean = withContext(Dispatchers.Main) {
        val prep: Intent = VpnService.prepare(this@MainActivity) ?: return@withContext true
        val deferred = CompletableDeferred<Boolean>()
        vpnAsk = deferred
        try {
            vpnLauncher.launch(prep)
        } catch (e: Throwable) {
            MagicLog.e("vpn", "окно разрешения VPN: ${e.message}")
            return@withContext false
        }
        deferred.await()
    }

    // Иконки баров подставляются читаемые (светлые на тёмном / тёмные на светлом).
    fun bars(dark: Boolean) {
        // Stored so onCreate restores the same bar style and WebView background.
        Store.setBool(this, "ui_dark", dark)
        val c = WindowCompat.getInsetsController(window, window.decorView)
        c.isAppearanceLightStatusBars = !dark
        c.isAppearanceLightNavigationBars = !dark
    }

    // Отступы в CSS px: { top, right, bottom, left }.
    fun insetsJson(): JSONObject = JSONObject()
        .put("top", insets[0]).put("right", insets[1])
        .put("bottom", insets[2]).put("left", insets[3])

    /**
     * Font scale maps to text zoom clamped to 85–130: 1.15 gives 115, 2.0 gives 130 and 0.8 gives
     * 85.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        lockPortraitOnPhones(newConfig)
        if (!webGone) {
            web.settings.textZoom = (newConfig.fontScale * 100f).toInt().coerceIn(85, 130)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lockPortraitOnPhones(resources.configuration)
        // Draws edge to edge, so bar sizes reach the page only through the inset listener below.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= 29) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        // Dark is the default when nothing was saved.
        val dark = Store.getBool(this, "ui_dark", true)
        bars(dark)
        // Remote debugging of WebView content is turned on only in debuggable builds.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        web = WebView(this)
        // The background follows the theme, so frames drawn before the page paints match it.
        web.setBackgroundColor(Color.parseColor(if (dark) "#0A0A0A" else "#F5F7FA"))
        web.overScrollMode = View.OVER_SCROLL_NEVER
        setContentView(web)
        preferMaxRefresh()

        // Первый кадр придерживаем, пока интерфейс не готов (но не дольше 3 с).
        val t0 = SystemClock.uptimeMillis()
        val content = findViewById<View>(android.R.id.content)
        // Returning false skips the frame. Once uiReady is set, or after 3000 ms, the listener
        // removes itself and drawing goes on; uiReady() invalidates the content to trigger this
        // pass.
        content.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (!uiReady && SystemClock.uptimeMillis() - t0 < 3000L) return false
                content.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })

        // Serves app assets under the /assets/ path of the loader's domain, where index.html is
        // loaded from.
        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = true
            textZoom = (resources.configuration.fontScale * 100f).toInt().coerceIn(85, 130)
            cacheMode = WebSettings.LOAD_NO_CACHE
            setSupportZoom(false)
            setSupportMultipleWindows(false)
        }
        bridge = Bridge(this, web)
        web.addJavascriptInterface(bridge, "MvNative")
        web.webViewClient = object : WebViewClient() {
            // Requests the loader doesn't match return null, and WebView loads them itself.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                loader.shouldInterceptRequest(request.url)

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                renderGone(view, detail)
                // Returning true marks the renderer loss as handled, so the app process keeps
                // running.
                return true
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // A callback still pending is answered with null first, so each callback gets
                // exactly one answer.
                fileCallback?.onReceiveValue(null)
                fileCallback = filePathCallback
                try {
                    pickLauncher.launch("*/*")
                } catch (_: Throwable) {
                    fileCallback = null
                    // Returning false tells WebView no chooser was shown.
                    return false
                }
                return true
            }
        }
        ViewCompat.setOnApplyWindowInsetsListener(web) { _, compat ->
            val bars = compat.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            val ime = compat.getInsets(WindowInsetsCompat.Type.ime())
            val density = resources.displayMetrics.density
            // клавиатура выше навигации — поднимаем WebView на её высоту
            val kb = if (ime.bottom > bars.bottom) ime.bottom else 0
            // With 48 px of navigation and a 900 px keyboard, kb is 900; with the keyboard hidden
            // ime.bottom is 0, so kb is 0.
            if (kb != imeBottom) {
                imeBottom = kb
                (web.layoutParams as? FrameLayout.LayoutParams)?.let {
                    it.bottomMargin = kb
                    web.layoutParams = it
                }
            }
            // Device pixels are divided by density, so 132 px at 2.75 gives 48. Bottom is 0 while
            // the keyboard is up because the margin already lifts the view.
            insets = intArrayOf(
                (bars.top / density).toInt(),
                (bars.right / density).toInt(),
                (if (kb > 0) 0 else bars.bottom / density).toInt(),
                (bars.left / density).toInt()
            )
            pushInsets()
            // Returned as consumed once the margin and CSS values are applied.
            WindowInsetsCompat.CONSUMED
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The page's back handler returns true when it handled back. Any other result,
                // including no handler, moves the task to the background without finishing the
                // activity.
                web.evaluateJavascript("(window.__mvb&&window.__mvb.back)?window.__mvb.back():false") { r ->
                    if (r != "true") moveTaskToBack(true)
                }
            }
        })
        web.loadUrl("https://appassets.androidplatform.net/assets/ui/index.html")
        // This runtime permission exists from API 33.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Runs after bridge exists, because handleLink may emit through it.
        handleLink(intent)
    }

    override fun onDestroy() {
        bridge.dispose()
        try {
            web.destroy()
        } catch (_: Throwable) {
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLink(intent)
    }

    override fun onPause() {
        // Shared in the companion, so code outside the activity can read whether the window is
        // shown.
        visible = false
        bridge.emit("mv2", JSONObject().put("type", "winstate").put("visible", false))
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        visible = true
        Widgets.refresh(this)
        bridge.emit("mv2", JSONObject().put("type", "resume"))
        bridge.emit("mv2", JSONObject().put("type", "winstate").put("visible", true))
        // A pending install goes first when installs are allowed. Otherwise the first resume calls
        // auto with one label, and later returns with another label and an extra 600_000L
        // argument.
        if (Updater.pendingInstall && packageManager.canRequestPackageInstalls()) {
            Updater.install(this, false)
        } else if (firstResume) {
            Updater.auto(this, "открытие")
        } else {
            Updater.auto(this, "возврат", 600_000L)
        }
        firstResume = false
    }

    // Экран открывается после первого отрисованного кадра интерфейса;
    // запасной путь — через 700 мс.
    fun uiReady() = runOnUiThread {
        // Two paths call done, the visual-state callback and the 700 ms timer, and whichever runs
        // first sets uiReady. The second finds it already set and does nothing. Invalidating the
        // content view triggers the held pre-draw pass.
        if (uiReady || readyAsked) return@runOnUiThread
        readyAsked = true
        val done: () -> Unit = {
            if (!uiReady) {
                uiReady = true
                findViewById<View>(android.R.id.content).invalidate()
            }
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.VISUAL_STATE_CALLBACK)) {
            try {
                // The callback runs once content committed up to this point is drawn; a failure
                // here still leaves the timer path.
                WebViewCompat.postVisualStateCallback(web, 1L) { done() }
            } catch (_: Throwable) {
            }
        }
        web.postDelayed({ done() }, 700L)
    }

    /**
     * Resolves to ok:false when the dialog is cancelled and to an error when the stream can't be
     * read. A file over the limit is an error; otherwise the text is decoded as UTF-8.
     */
    suspend fun openText(): JSONObject = withContext(Dispatchers.Main) {
        val d = CompletableDeferred<Uri?>()
        openAsk = d
        openLauncher.launch(arrayOf("application/json", "text/plain", "*/*"))
        val uri = d.await() ?: return@withContext JSONObject().put("ok", false)
        val limit = 1048576
        val bytes = withContext(Dispatchers.IO) {
            try {
                // читаем не больше limit + 1 байт: этого хватает, чтобы отличить слишком большой файл
                contentResolver.openInputStream(uri)?.use { input ->
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(8192)
                    // Reading stops once the buffer passes the limit. A 1,048,576-byte file fills
                    // it after 128 reads, the next read returns -1, and the file is accepted. A
                    // larger file reaches 1,056,768 bytes and is rejected.
                    while (out.size() <= limit) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                    }
                    out.toByteArray()
                }
            } catch (_: Exception) {
                null
            }
        } ?: return@withContext JSONObject().put("ok", false).put("error", "Не удалось прочитать файл")
        if (bytes.size > limit) return@withContext JSONObject().put("ok", false).put("error", "Файл слишком большой для файла настроек")
        JSONObject().put("ok", true).put("text", String(bytes, Charsets.UTF_8))
    }

    /**
     * A blank name falls back to a default file name, and a cancelled dialog returns ok:false.
     * Mode "wt" truncates, so a shorter text leaves no old tail behind.
     */
    suspend fun saveText(name: String, text: String): JSONObject = withContext(Dispatchers.Main) {
        val d = CompletableDeferred<Uri?>()
        saveAsk = d
        pendingText = text
        saveLauncher.launch(name.ifBlank { "magicvpn.txt" })
        val uri = d.await() ?: return@withContext JSONObject().put("ok", false)
        withContext(Dispatchers.IO) {
            contentResolver.openOutputStream(uri, "wt")?.use { it.write(pendingText.toByteArray(Charsets.UTF_8)) }
        }
        JSONObject().put("ok", true)
    }

    /**
     * Returns null when approveSlot.take gives nothing for the current time; otherwise it wraps
     * the code.
     */
    fun takeApprove(): JSONObject? =
        approveSlot.take(SystemClock.elapsedRealtime())?.let { JSONObject().put("code", it) }

    fun takeTarget(): JSONObject? =
        openSlot.take(SystemClock.elapsedRealtime())?.let { JSONObject().put("target", it) }

    companion object {
        /**
         * Five minutes in milliseconds, the span renderGone counts crashes over.
         */
        private const val CRASH_WINDOW_MS = 5L * 60 * 1000
        // макс. восстановлений процесса интерфейса за окно, дальше окно закрываем
        private const val CRASH_MAX = 3
        /**
         * Written from onPause and onResume and read through the companion; Volatile makes each
         * write visible to other threads.
         */
        @Volatile
        var visible = false
        /**
         * Crash times in elapsedRealtime, read and changed only under its own lock.
         */
        private val uiCrashes = ArrayList<Long>()
    }
}
