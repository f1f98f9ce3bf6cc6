/*
 * Checks that ConfigBuilder.build turns a request (selected tag, settings, server list) into
 * config JSON, along with the proxy port, credentials, selected tag, server order and fallback
 * keys that the result carries. The request is built twice. Between the builds its settings object
 * is changed in place, and the second build sees the change because req holds that same object.
 */
package com.briravan.sub.v2.vpn

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigBuilderTest {
    private fun s(tag: String, type: String, more: String = "") = JSONObject(
        """{"tag":"$tag","type":"$type","server":"127.0.0.1","server_port":1,"tls":{"enabled":true}$more}""")

    @Test fun buildsConfigFromRequest() {
        val st = JSONObject().put("tunStack", "auto").put("tlsFragment", true)
        val req = JSONObject().put("selected", "NL CDN").put("settings", st).put("servers", JSONArray(listOf(
            s("Москва 1", "vless"), s("NL CDN", "trojan"), s("WARP", "wireguard"),
            s("Цепь", "vless", ""","detour":"Москва 1""""))))
        val r = ConfigBuilder.build(req)
        val c = JSONObject(r.json)
        val ins = c.getJSONArray("inbounds")
        val m = ins.getJSONObject(1)
        val u = m.getJSONArray("users").getJSONObject(0)
        // A tunStack of "auto" comes out as the gvisor stack; the second build checks that
        // "system" passes through unchanged.
        assertEquals("gvisor", ins.getJSONObject(0)["stack"])
        assertEquals(listOf("mixed", "127.0.0.1", r.port, r.user, r.pass),
            listOf(m["type"], m["listen"], m["listen_port"], u["username"], u["password"]))
        assertNotEquals(r.user, r.pass)
        val route = c.getJSONObject("route")
        assertEquals("NL CDN", route["final"])
        assertEquals("NL CDN", r.selected)
        val sets = route.getJSONArray("rule_set")
        assertEquals(ConfigBuilder.ruleSets, (0 until sets.length()).map { sets.getJSONObject(it)["path"] })
        assertEquals("direct", route.getJSONArray("rules").getJSONObject(0)["outbound"])
        assertTrue(c.getJSONArray("outbounds").getJSONObject(1).getJSONObject("tls").getBoolean("fragment"))
        assertEquals(listOf("Москва 1", "NL CDN", "WARP", "Цепь"), r.ordered)
        // Key fields are, in order: tag, chain, warp, mos, cdn, tr. The detour entry is the only
        // chain, the wireguard entry is the only warp, and the trojan entry is the only one with
        // two flags set.
        assertEquals(listOf(Fallback.Key("Москва 1", false, false, true, false, false),
            Fallback.Key("NL CDN", false, false, false, true, true),
            Fallback.Key("WARP", false, true, false, false, false),
            Fallback.Key("Цепь", true, false, false, false, false)), r.keys)

        st.put("tunStack", "system").put("tlsFragment", false)
        val c2 = JSONObject(ConfigBuilder.build(req, "WARP").json)
        assertEquals("WARP", c2.getJSONObject("route")["final"])
        assertEquals("system", c2.getJSONArray("inbounds").getJSONObject(0)["stack"])
        // With tlsFragment off, the fragment key is left out of tls altogether rather than written
        // as false.
        assertFalse(c2.getJSONArray("outbounds").getJSONObject(1).getJSONObject("tls").has("fragment"))
    }
}
