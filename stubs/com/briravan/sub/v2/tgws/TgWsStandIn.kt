/*
 * STAND-IN for Telegram's WebSocket endpoint (the real server can't be had in runs and tests).
 * Listens on 127.0.0.1, accepts the WebSocket upgrade on /apiws and /apiws_test, takes the relay
 * opening (first binary message), derives the ciphers from it as Telegram would (no secret) and
 * echoes every message it decrypts back, encrypted for the way back. connections counts upgrades.
 */
package com.briravan.sub.v2.tgws

import java.io.BufferedInputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class TgWsStandIn(port: Int = 0) : Closeable {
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
        val dec = TgProto.ctr(init.copyOfRange(8, 56), null)
        // Like Telegram, drop an opening whose decrypted tag is unknown.
        val tag = dec.update(init).copyOfRange(56, 60)
        if (listOf(TgProto.TAG_ABRIDGED, TgProto.TAG_INTERMEDIATE, TgProto.TAG_PADDED).none { it.contentEquals(tag) }) return
        val enc = TgProto.senderStreams(init, null).second
        while (true) ws.send(enc.update(dec.update(ws.recv() ?: break)))
    }

    override fun close() = server.close()
}
