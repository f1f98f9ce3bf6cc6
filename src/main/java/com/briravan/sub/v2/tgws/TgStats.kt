/*
 * Counters of the local Telegram proxy: connections, paths taken, WS errors and traffic, plus the
 * last path and error for the page. summary() gives them as one Russian line.
 */
package com.briravan.sub.v2.tgws

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class TgStats {
    val total = AtomicInteger()
    val active = AtomicInteger()
    val bad = AtomicInteger()
    val ws = AtomicInteger()
    val cf = AtomicInteger()
    val tcp = AtomicInteger()
    val wsErrors = AtomicInteger()
    val up = Bytes()
    val down = Bytes()
    @Volatile var lastPath = ""
    @Volatile var lastError = ""

    // Traffic grows past Int, while the core adds Int chunk sizes.
    class Bytes {
        private val v = AtomicLong()
        fun addAndGet(n: Int): Long = v.addAndGet(n.toLong())
        fun get(): Long = v.get()
    }

    fun summary(): String =
        "соединений ${total.get()} (активно ${active.get()}, отклонено ${bad.get()}); " +
            "WebSocket ${ws.get()}, Cloudflare ${cf.get()}, TCP ${tcp.get()}, ошибок WS ${wsErrors.get()}; " +
            "отправлено ${up.get()} Б, получено ${down.get()} Б" +
            (if (lastPath.isNotEmpty()) "; путь: $lastPath" else "") +
            (if (lastError.isNotEmpty()) "; ошибка: $lastError" else "")
}
