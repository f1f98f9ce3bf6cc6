/*
 * Runs startup steps in a fixed order: logging, core locale and setup through Libbox, rule sets
 * from assets, deleting one rule-set file, one-time settings migrations, and sending accumulated
 * reports. Most steps are wrapped in runCatching, so a failure is logged and the remaining steps
 * still run. Migrations update both the UI settings JSON and vpn_last, and each one is guarded by
 * its own boolean flag.
 */
package com.briravan.sub.v2

import android.app.Application

import com.briravan.sub.MagicLog
import com.briravan.sub.v2.vpn.ConfigBuilder
import com.briravan.sub.v2.vpn.RuleSets

import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions

import java.io.File
import java.util.Locale

/** Приложение: журнал, настройка ядра, наборы правил и разовые переносы
 *  настроек при запуске. */
class MvApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Первым делом — хранилище логов: всё дальнейшее пишется в него.
        MagicLog.init(this)
        MagicLog.installCrashHandler()
        MagicLog.i("app", "запуск 2.0.39 (320039)")

        // Локаль интерфейса для ядра: "ru-RU" → "ru_RU".
        runCatching {
            // Every hyphen is replaced, so a tag with a script subtag such as sr-Latn-RS becomes
            // sr_Latn_RS.
            Libbox.setLocale(Locale.getDefault().toLanguageTag().replace("-", "_"))
        }

        runCatching {
            val working = filesDir
            // The directories are created before setup. The base path and working path point to
            // the same directory.
            listOf(filesDir, working, cacheDir).forEach { it.mkdirs() }
            Libbox.setup(SetupOptions().apply {
                basePath = filesDir.path
                workingPath = working.path
                tempPath = cacheDir.path
                fixAndroidStack = true
                // Предел строк в кольцевом буфере лога ядра.
                logMaxLines = 2000
                debug = false
            })
        }.onFailure { MagicLog.e("app", "ядро не настроилось: ${it.message}", it) }

        // Наборы правил — из assets в каталог ядра.
        runCatching {
            val lists = RuleSets.prepare(
                filesDir,
                { name -> assets.open(name).use { it.readBytes() } },
                { MagicLog.i("app", it) },
            )
            // Only the first element of the returned pair is passed to ConfigBuilder. If prepare
            // throws, ruleSets keeps its previous value.
            ConfigBuilder.ruleSets = lists.first
        }.onFailure { MagicLog.e("app", "наборы правил: ${it.message}") }

        // Этот файл набора правил удаляется на каждом запуске.
        runCatching { File(filesDir, "geosite-category-ads-all.srs").delete() }

        migrate()

        // Дослать накопленные отчёты.
        Reporter.flushPending(this)
    }

    /**
     * Разовые переносы настроек для уже установленных версий: новое значение
     * записывается и в ui-настройки (app_settings), и в vpn_last.
     */
    private fun migrate() {
        once("mig_tlsfrag_off_v1", "фрагментация TLS выключена") { setting("tlsFragment", false) }
        once("mig_notespeed_off_v1", "скорость в уведомлении выключена") { setting("noteSpeed", false) }
        // Стек туннеля mixed → «Авто» (gVisor).
        once("mig_stack_auto_v1", "стек туннеля mixed → «Авто» (gVisor)") {
            Store.uiJson(this, "app_settings")?.let { s ->
                if (s.optString("tunStack") == "mixed")
                    // JSONObject.put returns the same object, so the whole settings JSON is
                    // written back with only tunStack changed.
                    Store.uiSet(this, "app_settings",
                        s.put("tunStack", "auto").toString())
            }
            Store.getJson(this, "vpn_last")?.let {
                val s = it.optJSONObject("settings") ?: return@let
                if (s.optString("tunStack") == "mixed") {
                    s.put("tunStack", "auto"); Store.putJson(this, "vpn_last", it)
                }
            }
        }
    }

    /**
     * Выполнить перенос один раз: после него ставится флаг [flag].
     */
    private fun once(flag: String, what: String, write: () -> Unit): Result<Unit> = runCatching {
        // The flag is set only after write returns. A throwing write therefore leaves the flag
        // unset, and the migration is retried on the next start. The failure goes into the
        // returned Result, which callers ignore.
        if (!Store.getBool(this, flag, false)) {
            write()
            Store.setBool(this, flag, true)
            MagicLog.i("app", "перенос настроек: $what")
        }
    }

    /** Выставить настройку в обоих местах, где она живёт. */
    private fun setting(key: String, value: Boolean) {
        Store.uiJson(this, "app_settings")?.let { Store.uiSet(this, "app_settings", it.put(key, value).toString()) }
        Store.getJson(this, "vpn_last")?.let {
            // vpn_last is written back even without a settings object, and in that case its
            // content is unchanged.
            it.optJSONObject("settings")?.put(key, value)
            Store.putJson(this, "vpn_last", it)
        }
    }
}
