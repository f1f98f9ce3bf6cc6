/*
 * The screen a notification asks the window to open: clean lets through only a plain screen name,
 * and Slot keeps one name with the time it came until the page takes it, or it expires.
 */
package com.briravan.sub.v2

/** Цель перехода из уведомления (экстра "open"). */
object NotifyTarget {
    /** Срок жизни цели в [Slot]: 10 минут. */
    const val TTL_MS = 10 * 60_000L

    private val NAME = Regex("[a-z][a-z0-9_]{0,31}")

    /** Имя экрана (латиница в нижнем регистре, цифры, '_'; до 32 знаков) или "". */
    fun clean(s: String?): String {
        val t = s?.trim() ?: return ""
        return if (NAME.matches(t)) t else ""
    }

    /** Потокобезопасная ячейка с целью и моментом её прихода. */
    class Slot {
        private var target: String? = null
        private var at = 0L

        @Synchronized fun put(target: String, now: Long) { this.target = target; at = now }

        /** Забрать цель и очистить. null — нет цели или она протухла. */
        @Synchronized fun take(now: Long): String? {
            val t = target; target = null
            return if (t != null && now - at in 0..TTL_MS) t else null
        }
    }
}
