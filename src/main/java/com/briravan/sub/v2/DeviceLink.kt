/*
 * Validates the parts of an incoming link and normalizes its code, and keeps a received code in
 * memory for a limited time. A caller validates with code first, may store the result in a Slot
 * with put, and later consumes it once with take.
 */
package com.briravan.sub.v2

/**
 * Привязка устройства по диплинку https://<хост>/lk/device/...: разбор кода
 * из ссылки ([code]) и оперативная ячейка с TTL для него ([Slot]).
 */
object DeviceLink {
    /** Срок жизни кода в [Slot]: 10 минут. */
    const val TTL_MS = 10 * 60_000L

    /** Код привязки вида XXXX-XXXX; "" — ссылка наша, но код негодный;
     *  null — ссылка НЕ ровно наша. Схема, хост и путь сверяются ТОЧНО. */
    fun code(scheme: String?, host: String?, path: String?, param: String?): String? {
        if (!"https".equals(scheme, ignoreCase = true)) return null
        if (!"portal.example".equals(host, ignoreCase = true)) return null
        // Accepts exactly /lk/device or any path under /lk/device/. A null path fails both checks,
        // and /lk/devices is rejected.
        if (path != "/lk/device" && path?.startsWith("/lk/device/") != true) return null
        val c = (param ?: "").trim().uppercase()
            .replace("-", "").replace(" ", "")
        // Example: " ab12 cd-34" becomes "AB12CD34" here and is returned as "AB12-CD34". A wrong
        // length or a non-Latin letter gives "".
        if (c.length != 8 || c.any { it !in 'A'..'Z' && it !in '0'..'9' }) return ""
        return c.substring(0, 4) + "-" + c.substring(4)
    }

    /** Потокобезопасная оперативная ячейка с кодом и моментом его прихода. */
    open class Slot {
        private var code: String? = null
        private var at = 0L

        @Synchronized fun put(code: String, now: Long) { this.code = code; at = now }

        /** Забрать код и очистить. null — нет кода или он протух (TTL [TTL_MS]). */
        @Synchronized fun take(now: Long): String? {
            val c = code; code = null
            // The slot is cleared even when the code has expired. A now earlier than the put time
            // gives a negative difference, which also yields null.
            return if (c != null && now - at in 0..TTL_MS) c else null
        }
    }
}
