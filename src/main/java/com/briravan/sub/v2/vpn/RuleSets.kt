/*
 * Copies the rule-set files shipped in assets/rules into the core's directory. A file is written
 * only when it is missing or its content differs from the asset, so an unchanged start copies
 * nothing. Returns the paths of all rule sets (for ConfigBuilder) and how many were copied.
 */
package com.briravan.sub.v2.vpn

import java.io.File

/** Наборы правил ядра: из assets в рабочий каталог. */
object RuleSets {
    /** Файлы наборов правил в assets/rules (формат source ядра). */
    val FILES = listOf("geoip-private.json", "geosite-ru.json")

    fun prepare(dir: File, read: (String) -> ByteArray, log: (String) -> Unit): Pair<List<String>, Int> {
        var copied = 0
        val paths = FILES.map { name ->
            val f = File(dir, name)
            val data = read("rules/$name")
            if (!f.isFile || !f.readBytes().contentEquals(data)) { f.writeBytes(data); copied++ }
            f.path
        }
        log(if (copied > 0) "наборы правил: скопировано $copied из ${FILES.size}" else "наборы правил без изменений")
        return paths to copied
    }
}
