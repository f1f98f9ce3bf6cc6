/*
 * Self-update. auto asks the update URL (a Store setting) at most once per gap, off the main
 * thread, for {versionCode, url, sha256}; a newer versionCode is downloaded to cacheDir, its
 * SHA-256 checked, and the APK marked pending. install hands the pending APK to the system
 * installer through a PackageInstaller session; when installs are not allowed yet it can send the
 * user to the system switch, and onResume installs once the user comes back.
 */
package com.briravan.sub.v2

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.briravan.sub.MagicLog
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import java.io.File
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Обновление приложения. */
object Updater {
    /** Скачанный и проверенный APK ждёт установки. */
    @Volatile var pendingInstall = false
    private const val DEF_URL = "https://portal.example/app/update.json"
    private const val ACTION = "com.briravan.sub.v2.INSTALL_STATUS"
    private var receiver: BroadcastReceiver? = null

    private fun apk(ctx: Context) = File(ctx.cacheDir, "update.apk")

    /** Проверить обновление не чаще раза в [minGapMs]; новее — скачать и поставить. */
    fun auto(activity: Activity, why: String, minGapMs: Long = 6 * 3_600_000L) {
        val app = activity.applicationContext
        val now = System.currentTimeMillis()
        val last = Store.getString(app, "update_last", "0").toLongOrNull() ?: 0L
        if (now - last in 0 until minGapMs) return
        Store.putString(app, "update_last", now.toString())
        thread(name = "updater", isDaemon = true) {
            runCatching { if (check(app, why)) activity.runOnUiThread { install(activity, true) } }
                .onFailure { MagicLog.e("update", "проверка обновления ($why): ${it.message}") }
        }
    }

    /** true — скачана и проверена версия новее установленной. */
    private fun check(app: Context, why: String): Boolean {
        val http = OkHttpClient.Builder().callTimeout(120, TimeUnit.SECONDS).build()
        val url = Store.getString(app, "update_url", DEF_URL).toHttpUrl()
        val j = http.newCall(Request.Builder().url(url).build()).execute().use {
            if (!it.isSuccessful) error("HTTP ${it.code}")
            JSONObject(it.body!!.string())
        }
        val mine = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
        val vc = j.getLong("versionCode")
        if (vc <= mine) {
            MagicLog.i("update", "проверка ($why): новее нет ($vc)")
            return false
        }
        val f = apk(app)
        val md = MessageDigest.getInstance("SHA-256")
        http.newCall(Request.Builder().url(url.resolve(j.getString("url"))!!).build()).execute().use { r ->
            if (!r.isSuccessful) error("APK: HTTP ${r.code}")
            f.outputStream().use { DigestInputStream(r.body!!.byteStream(), md).copyTo(it) }
        }
        val sum = md.digest().joinToString("") { "%02x".format(it) }
        if (!sum.equals(j.getString("sha256"), ignoreCase = true)) {
            f.delete()
            error("контрольная сумма APK не сошлась")
        }
        pendingInstall = true
        MagicLog.i("update", "скачана версия $vc")
        return true
    }

    /** APK — системному установщику; [ask]: нет разрешения — открыть его переключатель. */
    fun install(activity: Activity, ask: Boolean) {
        val f = apk(activity)
        if (!pendingInstall || !f.isFile) { pendingInstall = false; return }
        if (!activity.packageManager.canRequestPackageInstalls()) {
            if (ask) runCatching {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")))
            }
            return
        }
        pendingInstall = false
        runCatching {
            val app = activity.applicationContext
            listen(app)
            val pi = app.packageManager.packageInstaller
            val id = pi.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
            pi.openSession(id).use { s ->
                s.openWrite("update.apk", 0, f.length()).use { out ->
                    f.inputStream().use { it.copyTo(out) }
                    s.fsync(out)
                }
                val status = PendingIntent.getBroadcast(app, id, Intent(ACTION).setPackage(app.packageName),
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                s.commit(status.intentSender)
            }
            MagicLog.i("update", "APK передан установщику")
        }.onFailure { MagicLog.e("update", "установка: ${it.message}") }
    }

    // The installer answers here; a confirmation it needs from the user is shown at once.
    @Synchronized private fun listen(app: Context) {
        if (receiver != null) return
        receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                val st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    @Suppress("DEPRECATION") val confirm = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    confirm?.let { c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                } else if (st != PackageInstaller.STATUS_SUCCESS) {
                    MagicLog.e("update", "установка не удалась: ${i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
                }
            }
        }
        ContextCompat.registerReceiver(app, receiver, IntentFilter(ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
    }
}
