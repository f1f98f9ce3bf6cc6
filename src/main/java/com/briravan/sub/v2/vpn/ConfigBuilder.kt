/*
 * Turns the stored VPN request (vpn_last: servers as core outbounds, the selected tag and the
 * settings) into the core's config: a TUN inbound, one mixed inbound on 127.0.0.1 with a random
 * user and password (the app's own way through the tunnel), the outbounds plus "direct", and a
 * route that sends the local rule sets direct and everything else to the selected server.
 * Result also carries the subscription order and the Fallback keys of every server.
 */
package com.briravan.sub.v2.vpn

import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom

/** Сборка конфига ядра из запроса на подключение. */
object ConfigBuilder {
    /** Пути наборов правил, скопированных при запуске ([RuleSets.prepare]). */
    @Volatile var ruleSets: List<String> = emptyList()

    class Result(val json: String, val selected: String, val ordered: List<String>,
                 val keys: List<Fallback.Key>, val port: Int, val user: String, val pass: String)

    private val MOSCOW = Regex("москв|moscow", RegexOption.IGNORE_CASE)
    private val CDN = Regex("cdn", RegexOption.IGNORE_CASE)

    fun build(req: JSONObject, selected: String = req.optString("selected")): Result {
        val st = req.optJSONObject("settings") ?: JSONObject()
        val servers = req.optJSONArray("servers") ?: JSONArray()
        val outs = JSONArray()
        val keys = (0 until servers.length()).map { i ->
            val o = JSONObject(servers.getJSONObject(i).toString())
            if (st.optBoolean("tlsFragment")) o.optJSONObject("tls")?.put("fragment", true)
            outs.put(o)
            val tag = o.getString("tag")
            val type = o.optString("type")
            Fallback.Key(tag, o.has("detour"), type == "wireguard",
                MOSCOW.containsMatchIn(tag), CDN.containsMatchIn(tag), type == "trojan")
        }
        val ordered = keys.map { it.tag }
        val sel = selected.takeIf { it in ordered } ?: ordered.first()
        outs.put(JSONObject().put("type", "direct").put("tag", "direct"))
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val user = secret(); val pass = secret()
        val stack = st.optString("tunStack", "auto").let { if (it == "auto" || it.isEmpty()) "gvisor" else it }
        val sets = ruleSets.map { p ->
            JSONObject().put("type", "local").put("tag", p.substringAfterLast('/').substringBeforeLast('.'))
                .put("format", "source").put("path", p)
        }
        val route = JSONObject().put("rule_set", JSONArray(sets)).put("final", sel)
            .put("auto_detect_interface", true)
        if (sets.isNotEmpty()) route.put("rules", JSONArray().put(JSONObject()
            .put("rule_set", JSONArray(sets.map { it.getString("tag") })).put("outbound", "direct")))
        val cfg = JSONObject()
            .put("log", JSONObject().put("level", "info"))
            .put("inbounds", JSONArray()
                .put(JSONObject().put("type", "tun").put("tag", "tun-in")
                    .put("address", JSONArray().put("172.19.0.1/30")).put("auto_route", true).put("stack", stack))
                .put(JSONObject().put("type", "mixed").put("tag", "mixed-in")
                    .put("listen", "127.0.0.1").put("listen_port", port)
                    .put("users", JSONArray().put(JSONObject().put("username", user).put("password", pass)))))
            .put("outbounds", outs)
            .put("route", route)
        return Result(cfg.toString(), sel, ordered, keys, port, user, pass)
    }

    private fun secret(): String = ByteArray(12).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }
}
