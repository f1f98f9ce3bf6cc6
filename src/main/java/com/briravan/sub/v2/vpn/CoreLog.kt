/*
 * Keeps the newest 5000 core log lines in memory and mutes repeats of wireguard endpoint debug
 * lines; add and all lock the same object, so all returns a consistent copy.
 */
package com.briravan.sub.v2.vpn

import java.util.ArrayDeque
import java.util.regex.Pattern

/** Кольцевой лог ядра. */
object CoreLog {
    private val lines = ArrayDeque<String>()
    private const val MAX = 5000

    // Повторяющиеся DEBUG/TRACE-строки endpoint/wireguard глушим: не чаще одной
    // в 10 мин на одно сообщение (числа в тексте нормализуем).
    private val seen = HashMap<String, Long>()
    private const val THROTTLE_MS = 10 * 60 * 1000L

    @Synchronized
    fun add(line: String) {
        if (line.startsWith("DEBUG") || line.startsWith("TRACE")) {
            if (line.contains("endpoint/wireguard")) {
                val base = line.substringAfter(']')
                // Digit runs become '#', so "peer 3 retry 12" and "peer 4 retry 9" share one key
                // and are throttled together.
                val key = Pattern.compile("[0-9]+")
                    .matcher(base).replaceAll("#")
                val now = System.currentTimeMillis()
                if (now - (seen[key] ?: 0L) < THROTTLE_MS) return
                // Past 200 keys the whole map is dropped, so muted messages may pass once more.
                if (seen.size > 200) seen.clear()
                seen[key] = now
            }
        }
        lines.addLast(line)
        while (lines.size > MAX) lines.removeFirst()
    }

    @Synchronized
    fun all(): List<String> = lines.toList()
}
