/*
 * STAND-IN for Telegram's WebSocket endpoint (the real server can't be had in runs and tests).
 * Listens on 127.0.0.1, accepts the WebSocket upgrade on /apiws and /apiws_test, takes the relay
 * opening (first binary message), derives the ciphers from it as Telegram would (no secret) and
 * echoes every message it decrypts back, encrypted for the way back. connections counts upgrades.
 * With raw it is a DC's plain TCP port instead: the opening, then the stream, echoed the same way.
 */
package com.briravan.sub.v2.tgws

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class TgWsStandIn(port: Int = 0, private val raw: Boolean = false) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort
    val connections = AtomicInteger()

    init {
        thread(isDaemon = true, name = "tg-standin") {
            while (true) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { s.use { serve(it) } } }
            }
        }
    }

    private fun serve(s: Socket) {
        val ins = BufferedInputStream(s.getInputStream())
        if (raw) return serveTcp(s, ins)
        val head = Ws.readHead(ins)
        val path = head.split(' ')[1]
        val out = s.getOutputStream()
        if (path != "/apiws" && path != "/apiws_test") { out.write("HTTP/1.1 404 Not Found\r\n\r\n".toByteArray()); return }
        val key = Regex("(?im)^Sec-WebSocket-Key: *(\\S+)").find(head)?.groupValues?.get(1) ?: ""
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $accept\r\nSec-WebSocket-Protocol: binary\r\n\r\n").toByteArray())
        connections.incrementAndGet()
        val ws = Ws(s, ins, mask = false)
        val init = ws.recv() ?: return
        if (init.size != 64) return
        val (dec, enc) = keys(init) ?: return
        while (true) ws.send(enc.update(dec.update(ws.recv() ?: break)))
    }

    private fun serveTcp(s: Socket, ins: InputStream) {
        val init = ByteArray(64).also { DataInputStream(ins).readFully(it) }
        connections.incrementAndGet()
        val (dec, enc) = keys(init) ?: return
        val buf = ByteArray(65536)
        while (true) { val n = ins.read(buf); if (n <= 0) break; s.getOutputStream().write(enc.update(dec.update(buf.copyOf(n)))) }
    }

    // Both ways' ciphers from the relay opening (no secret); like Telegram, an unknown tag is dropped.
    private fun keys(init: ByteArray): Pair<Ctr, Ctr>? {
        val dec = TgProto.ctr(init.copyOfRange(8, 56), null)
        val tag = dec.update(init).copyOfRange(56, 60)
        if (TgProto.TAGS.none { it.contentEquals(tag) }) return null
        return dec to TgProto.senderStreams(init, null).second
    }

    override fun close() = server.close()
}
