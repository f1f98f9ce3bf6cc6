/*
 * Picks replacement server tags when the selected one does not respond, and builds the user
 * messages about it. candidates reads flags from Key records and the subscription order, and its
 * result is capped at PROBES and can be empty.
 */
package com.briravan.sub.v2.vpn

/**
 * Подбор запасных серверов, когда выбранный сервер не отвечает.
 */
object Fallback {

    /** Сколько кандидатов отдавать максимум. */
    const val PROBES = 6

    /**
     * Кандидаты для переключения: до трёх обычных серверов в порядке подписки,
     * затем по одному покрывающему (Москва без цепочки, CDN, trojan), если такого
     * среди уже выбранных нет, и хвост из остальных обычных серверов.
     */
    fun candidates(selected: String,
                   ordered: List<String>,
                   keys: List<Fallback.Key>): List<String> {
        // Unknown or warp selections get no candidates.
        val me = keys.firstOrNull { it.tag == selected } ?: return emptyList()
        if (me.warp) return emptyList()
        // Цепочка: кандидаты — только другие цепочки.
        if (me.chain) {
            return keys.filter { it.chain && it.tag != selected }
                .map { it.tag }
                .take(PROBES)
        }
        val map = keys.associateBy { it.tag }
        // Обычные серверы в порядке подписки: без цепочек, warp и Москвы.
        val others = ordered.filter { t ->
            t != selected && map[t]?.let { !it.chain && !it.warp && !it.moscow } == true
        }
        // With others A, B, C, D, E, top is A, B, C; if none of them is CDN but E is, E follows
        // them, then D, giving A, B, C, E, D.
        val top = others.take(3)
        val out = ArrayList<String>()
        fun addCov(pool: List<String>, ok: (Fallback.Key) -> Boolean) {
            // A kind counts as covered if a server in top or already added has the flag, so each
            // kind is added at most once.
            val has = (top + out).any { map[it]?.let(ok) == true }
            if (!has) pool.firstOrNull { t ->
                t != selected && t !in top && t !in out && map[t]?.let(ok) == true
            }?.let { out.add(it) }
        }
        // Добавляем по одному серверу каждого покрытия, если его ещё нет.
        addCov(keys.map { it.tag }) { it.moscow && !it.chain }
        addCov(others) { it.cdn }
        addCov(others) { it.trojan }
        // The remaining others keep subscription order after the covering picks.
        return (top + out + others.filter { it !in top && it !in out }).take(PROBES)
    }

    data class Key(val tag: String, val chain: Boolean, val warp: Boolean,
                   val moscow: Boolean, val cdn: Boolean, val trojan: Boolean)

    /** Сообщение, когда прямые серверы не отвечают. */
    const val ALL_DEAD = "Прямые серверы сейчас не отвечают — попробуйте «Москва» или «Белые списки»"

    /** Сообщение о переключении на сервер [tag]. */
    fun notice(tag: String): String =
        "Выбранный сервер сейчас не отвечает — подключили «$tag». " +
            "Похоже, его временно режет сеть"
}
