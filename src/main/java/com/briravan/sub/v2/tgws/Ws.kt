/*
 * A small WebSocket client (RFC 6455) over a plain or TLS socket to a given address, with its own
 * Host header, path and TLS name. Sends binary frames (masked as a client must), answers pings,
 * and recv returns whole messages or null once the server closes.
 */
package com.briravan.sub.v2.tgws

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import javax.net.ssl.SSLSocketFactory

class Ws(private val sock: Socket, input: InputStream, private val mask: Boolean = true) : Closeable {
    private val ins = DataInputStream(input)
    private val out = BufferedOutputStream(sock.getOutputStream())
    @Volatile private var closed = false
    /**
     * The value is false once a close frame or end of stream has been seen in recv, after close or
     * abort, or once the socket itself is closed.
     */
    val usable: Boolean get() = !closed && !sock.isClosed

    fun sendInit(b: ByteArray) = send(b)
    fun send(b: ByteArray) = sendBatch(listOf(b))

    /**
     * Locking on out keeps the pongs that recv writes from another thread from landing inside a
     * data frame, and the whole batch goes out in one flush.
     */
    fun sendBatch(list: List<ByteArray>) = synchronized(out) {
        list.forEach { out.write(frame(2, it)) }
        out.flush()
    }

    /**
     * FIN is always set, so each send is one unfragmented frame. The length takes 7, 16 or 64
     * bits: n=100 gives one byte 0x64, and n=300 gives 0x7E, 0x01, 0x2C. The mask flag is OR-ed
     * into that length byte.
     */
    private fun frame(op: Int, data: ByteArray): ByteArray {
        val n = data.size
        val m = if (mask) 0x80 else 0
        val f = ByteArrayOutputStream(n + 14)
        f.write(0x80 or op)
        when {
            n < 126 -> f.write(m or n)
            n < 65536 -> { f.write(m or 126); f.write(n shr 8); f.write(n) }
            else -> { f.write(m or 127); for (i in 7 downTo 0) f.write(if (i > 3) 0 else n ushr (8 * i)) }
        }
        if (!mask) f.write(data) else {
            // A fresh random 4-byte key is used for each frame, and payload byte i is XOR-ed with
            // key byte i mod 4.
            val k = ByteArray(4).also { rnd.nextBytes(it) }
            f.write(k)
            f.write(ByteArray(n) { (data[it].toInt() xor k[it and 3].toInt()).toByte() })
        }
        return f.toByteArray()
    }

    /** The next whole data message, or null when the peer closed. */
    fun recv(): ByteArray? {
        val msg = ByteArrayOutputStream()
        while (true) {
            // Only this first read may hit end of stream quietly; once a header has started, a
            // short read throws from the DataInputStream.
            val b0 = ins.read()
            if (b0 < 0) { closed = true; return null }
            val b1 = ins.readUnsignedByte()
            var n = (b1 and 0x7F).toLong()
            // A length of 126 means a 16-bit length follows, and 127 means a 64-bit one.
            if (n == 126L) n = ins.readUnsignedShort().toLong() else if (n == 127L) n = ins.readLong()
            val k = if (b1 and 0x80 != 0) ByteArray(4).also { ins.readFully(it) } else null
            val data = ByteArray(n.toInt()).also { ins.readFully(it) }
            if (k != null) for (i in data.indices) data[i] = (data[i].toInt() xor k[i and 3].toInt()).toByte()
            // Close ends the stream with null. Ping is answered at once with a pong echoing its
            // payload, and pong is skipped. Any other opcode, including continuation, is appended,
            // and the message returns only on a frame with FIN, so fragments are joined.
            when (b0 and 0x0F) {
                8 -> { closed = true; return null }
                9 -> synchronized(out) { out.write(frame(10, data)); out.flush() }
                10 -> {}
                else -> { msg.write(data); if (b0 and 0x80 != 0) return msg.toByteArray() }
            }
        }
    }

    /** Polite close: a close frame, then the socket. */
    override fun close() {
        // The close frame goes out at most once and not after the peer's close; a failed write is
        // ignored and the socket is closed anyway.
        if (!closed) {
            closed = true
            runCatching { synchronized(out) { out.write(frame(8, ByteArray(0))); out.flush() } }
        }
        runCatching { sock.close() }
    }

    /**
     * Unlike close, this sends no close frame.
     */
    fun abort() {
        closed = true
        runCatching { sock.close() }
    }

    companion object {
        private val rnd = SecureRandom()

        /** Opens a WebSocket to host:port (0 = 443 with TLS, 80 without); TLS names [front] if given, else the host. */
        @Throws(IOException::class)
        fun connect(
            host: String, hostHeader: String, timeoutMs: Int, path: String = "/apiws",
            front: String? = null, tls: Boolean = true, port: Int = 0,
        ): Ws {
            // With port 0, TLS uses 443 and plain uses 80.
            val p = if (port > 0) port else if (tls) 443 else 80
            var s = Socket()
            try {
                s.connect(InetSocketAddress(host, p), timeoutMs)
                s.tcpNoDelay = true
                // TLS wraps the already-connected socket, using front, else hostHeader, as its
                // name; autoClose=true lets closing the TLS socket close the TCP one.
                if (tls) s = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(s, front ?: hostHeader, p, true)
                s.soTimeout = timeoutMs
                val key = Base64.getEncoder().encodeToString(ByteArray(16).also { rnd.nextBytes(it) })
                s.getOutputStream().apply {
                    write(("GET $path HTTP/1.1\r\nHost: $hostHeader\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                        "Sec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Protocol: binary\r\n\r\n").toByteArray())
                    flush()
                }
                // The same buffered stream is handed to Ws, so no frame bytes read ahead during
                // the handshake are lost.
                val ins = BufferedInputStream(s.getInputStream())
                val head = readHead(ins)
                // For "HTTP/1.1 101 Switching Protocols" the second space-separated token is
                // "101"; any other status fails.
                if (head.split(' ').getOrNull(1) != "101") throw IOException("ответ WebSocket: ${head.substringBefore('\r')}")
                s.soTimeout = 0
                return Ws(s, ins)
            } catch (e: Exception) {
                runCatching { s.close() }
                throw e
            }
        }

        /** HTTP head up to the empty line (also used by the stand-in server). */
        fun readHead(ins: InputStream): String {
            val b = StringBuilder()
            while (!b.endsWith("\r\n\r\n")) {
                val c = ins.read()
                // Bytes are read one at a time so nothing past the blank line is consumed; a head
                // that passes 16384 chars or ends early throws.
                if (c < 0 || b.length > 16384) throw IOException("обрыв заголовка HTTP")
                b.append(c.toChar())
            }
            return b.toString()
        }
    }
}
