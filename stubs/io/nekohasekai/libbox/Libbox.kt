/*
 * STAND-IN for the VPN core (libbox). The real core is a Go library that no package registry
 * serves; this plain stand-in keeps the shape of the calls the app makes. setup records its
 * options (newService needs them), setLocale the locale; a service opens the TUN once through the
 * platform, serves the config's `mixed` inbound on 127.0.0.1 as a small HTTP proxy (CONNECT and
 * plain) that wants the inbound's user and password, and relays only while the route's final
 * outbound takes a TCP connection at server:server_port (names resolved through the registered
 * LocalDNSTransport). No outbound protocol is spoken; log lines go to the platform.
 */
package io.nekohasekai.libbox

import org.json.JSONObject
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.UnknownHostException
import java.util.Base64
import kotlin.concurrent.thread

class SetupOptions {
    var basePath = ""; var workingPath = ""; var tempPath = ""
    var fixAndroidStack = false; var logMaxLines = 0; var debug = false
}

interface StringIterator { fun len(): Int; fun hasNext(): Boolean; fun next(): String }

interface ExchangeContext { fun errorCode(code: Int); fun success(result: String) }

interface LocalDNSTransport {
    fun raw(): Boolean
    fun exchange(context: ExchangeContext, message: ByteArray)
    fun lookup(context: ExchangeContext, network: String, domain: String)
}

/** The TUN the config's tun inbound asks for. */
class TunOptions(val address: String, val stack: String, val mtu: Int)

/** What the core asks of the app: the TUN (a file descriptor, below 0 = none) and its log. */
interface PlatformInterface {
    fun openTun(options: TunOptions): Int
    fun writeLogs(messages: StringIterator)
}

object Libbox {
    @Volatile var locale = ""; private set
    @Volatile var options: SetupOptions? = null; private set
    @Volatile var dns: LocalDNSTransport? = null; private set
    fun setLocale(l: String) { locale = l }
    fun setup(o: SetupOptions) { options = o }
    fun registerLocalDNSTransport(t: LocalDNSTransport?) { dns = t }
    fun newService(configContent: String, platform: PlatformInterface) =
        BoxService(JSONObject(configContent), platform, options ?: throw IOException("libbox: setup not called"))
}

class BoxService internal constructor(private val cfg: JSONObject, private val pf: PlatformInterface,
                                      private val opt: SetupOptions) : Closeable {
    private var server: ServerSocket? = null
    private var tun: Int? = null
    val running get() = server?.isClosed == false

    private fun log(level: String, s: String) {
        if (level == "DEBUG" && !opt.debug) return
        val it = listOf("$level $s").iterator()
        pf.writeLogs(object : StringIterator {
            override fun len() = 1
            override fun hasNext() = it.hasNext()
            override fun next() = it.next()
        })
    }

    private fun inbound(type: String): JSONObject? = cfg.getJSONArray("inbounds").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.optString("type") == type }
    }

    /** The route's final outbound. */
    private fun outbound(): JSONObject {
        val tag = cfg.optJSONObject("route")?.optString("final")
        val a = cfg.getJSONArray("outbounds")
        return (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.optString("tag") == tag } ?: a.getJSONObject(0)
    }

    fun start() {
        log("INFO", "libbox: working directory ${opt.workingPath}, locale ${Libbox.locale}")
        inbound("tun")?.takeIf { tun == null }?.let { t ->
            val fd = pf.openTun(TunOptions(t.optJSONArray("address")?.optString(0) ?: "", t.optString("stack"), t.optInt("mtu", 9000)))
            if (fd < 0) throw IOException("open tun: no file descriptor")
            tun = fd
            log("INFO", "inbound/tun[${t.optString("tag")}]: started, stack ${t.optString("stack")}")
        }
        val m = inbound("mixed") ?: throw IOException("no mixed inbound")
        val u = m.getJSONArray("users").getJSONObject(0)
        val auth = "Basic " + Base64.getEncoder().encodeToString("${u.getString("username")}:${u.getString("password")}".toByteArray())
        val ss = ServerSocket(m.getInt("listen_port"), 50, InetAddress.getByName(m.optString("listen", "127.0.0.1")))
        server = ss
        log("INFO", "inbound/mixed[${m.optString("tag")}]: tcp server started at 127.0.0.1:${ss.localPort}")
        thread(isDaemon = true) {
            while (true) {
                val c = runCatching { ss.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { c.use { runCatching { serve(it, auth) } } }
            }
        }
    }

    override fun close() {
        server?.close(); log("INFO", "service closed")
    }

    private fun line(i: InputStream): String {
        val b = StringBuilder()
        while (true) { val c = i.read(); if (c < 0 || c == '\n'.code) break; if (c != '\r'.code) b.append(c.toChar()) }
        return b.toString()
    }

    /** Names go through the registered LocalDNSTransport; address literals stay as they are. */
    private fun resolve(host: String): InetAddress {
        val dns = Libbox.dns
        if (dns == null || host.all { it.isDigit() || it == '.' } || ':' in host) return InetAddress.getByName(host)
        var res: String? = null; var err = 0
        dns.lookup(object : ExchangeContext {
            override fun errorCode(code: Int) { err = code }
            override fun success(result: String) { res = result }
        }, "ip", host)
        log("INFO", "dns: lookup $host: ${res?.replace('\n', ' ') ?: "rcode $err"}")
        return InetAddress.getByName(res?.lineSequence()?.firstOrNull() ?: throw UnknownHostException(host))
    }

    private fun serve(c: Socket, auth: String) {
        val i = c.getInputStream(); val o = c.getOutputStream()
        val head = generateSequence { line(i).takeIf { it.isNotEmpty() } }.toList()
        val (method, target, ver) = head.firstOrNull()?.split(" ")?.takeIf { it.size == 3 } ?: return
        fun reply(s: String) = o.write("HTTP/1.1 $s\r\n${if (s.startsWith("407")) "Proxy-Authenticate: Basic realm=\"mixed\"\r\n" else ""}Content-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
        if (head.none { it.substringBefore(':').equals("Proxy-Authorization", true) && it.substringAfter(':').trim() == auth })
            return reply("407 Proxy Authentication Required")
        val uri = URI(if (method == "CONNECT") "//$target" else target)
        val port = if (uri.port > 0) uri.port else if (method == "CONNECT") 443 else 80
        log("INFO", "inbound/mixed: inbound connection to ${uri.host}:$port")
        val ob = outbound()
        val up = runCatching {
            // In this stub the outbound server only gets a bare TCP connect that is closed at
            // once, and the target is then dialed straight from this process. The real core
            // instead carries the traffic to the outbound server over that outbound's protocol.
            if (ob.has("server")) Socket().use { it.connect(InetSocketAddress(resolve(ob.getString("server")), ob.optInt("server_port")), 5000) }
            Socket().apply { connect(InetSocketAddress(resolve(uri.host), port), 5000) }
        }.getOrElse {
            log("ERROR", "outbound/${ob.optString("type")}[${ob.optString("tag")}]: dial ${ob.optString("server")}:${ob.optInt("server_port")}: ${it.message}")
            return reply("502 Bad Gateway")
        }
        up.use {
            if (method == "CONNECT") o.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            else up.getOutputStream().write((listOf("$method ${uri.rawPath.ifEmpty { "/" }}${uri.rawQuery?.let { "?$it" } ?: ""} $ver") +
                head.drop(1).filterNot { it.startsWith("Proxy-", true) || it.startsWith("Connection:", true) } +
                "Connection: close").joinToString("\r\n", postfix = "\r\n\r\n").toByteArray())
            thread(isDaemon = true) { runCatching { i.copyTo(up.getOutputStream()); up.shutdownOutput() } }
            runCatching { up.getInputStream().copyTo(o) }
        }
    }
}
