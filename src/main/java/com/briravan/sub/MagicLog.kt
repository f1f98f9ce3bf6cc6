/*
 * The app's log: each line goes to android.util.Log and to a file under filesDir that is cut to its
 * newer half once it grows past MAX. The crash handler logs the crash, keeps it as a pending report
 * (a file in filesDir/reports) for Reporter, then hands on to the previous default handler.
 */
package com.briravan.sub

import android.content.Context
import android.util.Log

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Журнал приложения и отчёты о сбоях. */
object MagicLog {
    private const val MAX = 256 * 1024
    private val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    @Volatile private var file: File? = null
    @Volatile private var reports: File? = null

    fun init(ctx: Context) {
        val dir = ctx.applicationContext.filesDir
        file = File(dir, "magic.log")
        reports = File(dir, "reports").apply { mkdirs() }
    }

    /** Ставит обработчик сбоев поверх прежнего (повторный вызов ничего не меняет). */
    fun installCrashHandler() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        if (prev is Crash) return
        Thread.setDefaultUncaughtExceptionHandler(Crash(prev))
    }

    private class Crash(val prev: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, ex: Throwable) {
            runCatching {
                e("crash", "сбой в потоке ${t.name}", ex)
                reports?.let {
                    it.mkdirs()
                    File.createTempFile("crash-${System.currentTimeMillis()}-", ".txt", it).writeText(
                        "${stamp()} ${t.name}\n${ex.stackTraceToString()}")
                }
            }
            prev?.uncaughtException(t, ex)
        }
    }

    /** Отчёты, ещё не принятые сервером (старые первыми). */
    fun pending(): List<File> =
        reports?.listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: emptyList()

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        write("I $tag: $msg")
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
        write("E $tag: $msg" + (t?.let { "\n" + it.stackTraceToString() } ?: ""))
    }

    private fun stamp(): String = synchronized(time) { time.format(Date()) }

    @Synchronized private fun write(line: String) {
        val f = file ?: return
        runCatching {
            f.appendText("${stamp()} $line\n")
            if (f.length() > MAX) {
                // Keep the newer half, from a line start.
                val b = f.readBytes()
                val cut = b.size - MAX / 2
                val nl = (cut until b.size).firstOrNull { b[it] == '\n'.code.toByte() } ?: cut
                f.writeBytes(b.copyOfRange(nl + 1, b.size))
            }
        }
    }
}
