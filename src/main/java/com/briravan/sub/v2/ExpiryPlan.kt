/*
 * When to remind about a subscription's end and what to say. Reminders fall DAYS before the end's
 * local calendar day, at HOUR o'clock local time (the offset gives local time), so each falls
 * before the end; only moments after now count. text tells in Russian how many days and hours are left.
 */
package com.briravan.sub.v2

/** Моменты и текст напоминаний о конце подписки. */
object ExpiryPlan {
    private const val HOUR_MS = 3_600_000L
    private const val DAY_MS = 24 * HOUR_MS
    private val DAYS = longArrayOf(3, 1)
    private const val HOUR = 12

    /** Следующий момент напоминания до конца [at]; null — напоминать больше нечего. */
    fun next(at: Long, now: Long, tzOffsetMs: Int): Long? {
        val endDay = Math.floorDiv(at + tzOffsetMs, DAY_MS)
        return DAYS.map { (endDay - it) * DAY_MS + HOUR * HOUR_MS - tzOffsetMs }
            .firstOrNull { it > now }
    }

    fun text(at: Long, now: Long): String {
        val left = at - now
        if (left <= 0) return "Подписка закончилась"
        val d = left / DAY_MS
        val h = left % DAY_MS / HOUR_MS
        val parts = listOfNotNull(
            if (d > 0) plural(d, "день", "дня", "дней") else null,
            if (h > 0) plural(h, "час", "часа", "часов") else null)
        return "До конца подписки: " + (parts.joinToString(" ").ifEmpty { "меньше часа" })
    }

    private fun plural(n: Long, one: String, few: String, many: String): String {
        val a = n % 10
        val b = n % 100
        return "$n " + when {
            a == 1L && b != 11L -> one
            a in 2..4 && b !in 12..14 -> few
            else -> many
        }
    }
}
