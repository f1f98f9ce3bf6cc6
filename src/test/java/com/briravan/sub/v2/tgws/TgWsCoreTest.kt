package com.briravan.sub.v2.tgws

import com.briravan.sub.v2.tgws.TgProto.TAG_ABRIDGED
import com.briravan.sub.v2.tgws.TgProto.TAG_INTERMEDIATE
import com.briravan.sub.v2.tgws.TgProto.TAG_PADDED
import java.io.DataInputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class TgWsCoreTest {
    private val hex = "00112233445566778899aabbccddeeff"
    /**
     * The same bytes the hex string spells: it * 0x11 gives 0x00, 0x11 and so on up to 0xFF, so
     * clients keyed with secret pass the core's handshake.
     */
    private val secret = ByteArray(16) { (it * 0x11).toByte() }
    private val stand = TgWsStandIn()
    /**
     * Every core a test starts is kept here so end stops it even if the test fails midway.
     */
    private val cores = ArrayList<TgWsCore>()

    @After fun end() { cores.forEach { it.stop() }; stand.close() }

    private fun core(port: Int = stand.port, redirects: Map<Int, String> = mapOf(2 to "127.0.0.1"), pool: Int = 0, max: Int = 0) =
        TgWsCore(0, hex, TgWsCore.Opts(redirects, pool, cf = false, tcpFallback = false, maxOutbound = max, wsPort = port, wsSecure = false))
            .also { cores += it; it.start() }

    /**
     * Four-byte little-endian encoding of n: le(8) is 08 00 00 00.
     */
    private fun le(n: Int) = ByteArray(4) { (n shr 8 * it).toByte() }

    // A client speaking obfuscated2 to the proxy.
    internal class Client(port: Int, tag: ByteArray, key: ByteArray, dc: Int = 2) {
        val s = Socket("127.0.0.1", port).apply { soTimeout = 5000 }
        private val init = TgProto.makeInit(tag, dc, key)
        private val streams = TgProto.senderStreams(init, key)
        init { s.getOutputStream().write(init) }
        fun send(b: ByteArray) = s.getOutputStream().write(streams.first.update(b))
        fun read(n: Int) = ByteArray(n).also { DataInputStream(s.getInputStream()).readFully(it) }.let { streams.second.update(it) }
        /**
         * A read of -1 (end of stream) or any error other than a timeout counts as closed; a
         * timeout maps to 0, meaning the connection is still open.
         */
        fun closed() = runCatching { s.getInputStream().read() }.getOrElse { if (it is SocketTimeoutException) 0 else -1 } == -1
        /**
         * Any failure counts as no echo, and the socket is closed whatever the outcome.
         */
        fun echoes(p: ByteArray) = runCatching { send(p); read(p.size).contentEquals(p) }.getOrDefault(false).also { s.close() }
    }

    @Test fun packetsEchoThroughWebSocketForEachTransport() {
        val c = core()
        // Intermediate framing: a 4-byte length of 8 and 8 bytes, then a length of 3 and 3 bytes.
        val four = le(8) + ByteArray(8) { 1 } + le(3) + byteArrayOf(7, 8, 9)
        for ((tag, dc, all) in listOf(
            Triple(TAG_ABRIDGED, 2, byteArrayOf(2) + ByteArray(8) { 3 } + byteArrayOf(0x7F, 1, 0, 0, 5, 5, 5, 5)),
            Triple(TAG_INTERMEDIATE, -2, four),
            Triple(TAG_PADDED, 10002, four),
        )) {
            val cl = Client(c.boundPort, tag, secret, dc)
            // The packet is sent in two parts with a pause between, so the core must join a frame
            // split across reads.
            cl.send(all.copyOf(3)); Thread.sleep(50); cl.send(all.copyOfRange(3, all.size))
            assertArrayEquals(all, cl.read(all.size))
            cl.s.close()
        }
        // Each of the three clients opened its own WebSocket.
        assertEquals(3, c.stats.ws.get())
        assertEquals(3, stand.connections.get())
        assertEquals("напрямую", c.stats.lastPath)
    }

    @Test fun wrongSecretIsCountedBadAndClosed() {
        val c = core()
        assertTrue(Client(c.boundPort, TAG_ABRIDGED, ByteArray(16) { 9 }).closed())
        assertEquals(1, c.stats.bad.get())
        assertEquals(0, stand.connections.get())
    }

    // With the WebSocket down and no fallbacks nothing opens; the direction then waits before redialing.
    @Test fun noPathLeftSetsErrorAndFailedDirectionBacksOff() {
        // Binding and closing a socket yields a port with nothing listening.
        val dead = ServerSocket(0).run { close(); localPort }
        val c = core(port = dead)
        assertTrue(Client(c.boundPort, TAG_ABRIDGED, secret).closed())
        assertEquals("нет пути к серверам Telegram", c.stats.lastError)
        // One client costs two WebSocket errors.
        assertEquals(2, c.stats.wsErrors.get())
        // An immediate second client adds no errors: the failed direction is not redialed yet.
        assertTrue(Client(c.boundPort, TAG_ABRIDGED, secret).closed())
        assertEquals(2, c.stats.wsErrors.get())
        // After 1.1 s the direction is dialed again and the count rises to 4.
        Thread.sleep(1100)
        assertTrue(Client(c.boundPort, TAG_ABRIDGED, secret).closed())
        assertEquals(4, c.stats.wsErrors.get())
    }

    // No WebSocket: raw TCP to the DC's port 443, the DC table pointed at this machine.
    @Test fun tcpPathWhenNoWebSocket() {
        // Raw server on port 443 with DC 2 pointed at this machine; DC_DEFAULT_IPS is shared, so
        // finally restores it.
        val dc = TgWsStandIn(443, raw = true)
        val was = TgProto.DC_DEFAULT_IPS.put(2, "127.0.0.1")!!
        try {
            // No redirects and no Cloudflare path, with the remaining options at their defaults,
            // leaves raw TCP as the route.
            val c = TgWsCore(0, hex, TgWsCore.Opts(emptyMap(), 0, cf = false)).also { cores += it; it.start() }
            assertTrue(Client(c.boundPort, TAG_ABRIDGED, secret).echoes(byteArrayOf(1, 5, 6, 7, 8)))
            assertEquals(1, c.stats.tcp.get()); assertEquals("по TCP", c.stats.lastPath)
        } finally { TgProto.DC_DEFAULT_IPS[2] = was; dc.close() }
    }

    @Test fun poolServesNextClientAndMaxOutboundStopsDialing() {
        // pool 1 keeps one spare WebSocket ready; max 2 caps the outbound connections the core may
        // open.
        val c = core(pool = 1, max = 2)
        val p = le(4) + byteArrayOf(1, 2, 3, 4)
        assertTrue(Client(c.boundPort, TAG_INTERMEDIATE, secret).echoes(p))
        // Waits up to about 5 s for the refill to raise the server's count to 2.
        for (i in 0..50) if (stand.connections.get() < 2) Thread.sleep(100)
        Thread.sleep(200)
        // Budget spent by the direct open and the refill: only the pooled WebSocket can serve.
        assertTrue(Client(c.boundPort, TAG_INTERMEDIATE, secret).echoes(p))
        // The third client finds no pooled connection and no budget left, so it fails and the
        // count stays at 2.
        assertFalse(Client(c.boundPort, TAG_INTERMEDIATE, secret).echoes(p))
        assertEquals(2, stand.connections.get())
    }

    @Test fun stopClosesLiveSessions() {
        val c = core()
        val cl = Client(c.boundPort, TAG_ABRIDGED, secret)
        val p = byteArrayOf(1, 4, 4, 4, 4)
        cl.send(p)
        assertArrayEquals(p, cl.read(5))
        c.stop()
        // stop ends sessions already open, not only the listener.
        assertTrue(cl.closed())
        assertFalse(c.running)
    }

    @Test fun handshakeParsing() {
        // An opening made by the spec: key = sha256(bytes 8..40 + secret), iv = 40..56, tag and dc at 56..62.
        val b = ByteArray(64) { (it * 7 + 1).toByte() }
        // Tag at 56..60 and dc bytes FC FF, which is -4 in little-endian; a negative dc is read as
        // dc 4 with isMedia set.
        TAG_INTERMEDIATE.copyInto(b, 56); b[60] = 0xFC.toByte(); b[61] = 0xFF.toByte()
        val key = MessageDigest.getInstance("SHA-256").digest(b.copyOfRange(8, 40) + secret)
        val e = Cipher.getInstance("AES/CTR/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(b.copyOfRange(40, 56)))
        }.doFinal(b)
        // The client's opening keeps bytes 0..56 in plain form and carries only 56..64 encrypted.
        val h = TgProto.tryHandshake(b.copyOf(56) + e.copyOfRange(56, 64), secret)!!
        assertEquals(4, h.dc); assertTrue(h.isMedia); assertArrayEquals(TAG_INTERMEDIATE, h.protoTag)
        for ((tag, dc) in listOf(TAG_ABRIDGED to 2, TAG_PADDED to 10003)) {
            val g = TgProto.tryHandshake(TgProto.makeInit(tag, dc, secret), secret)!!
            assertEquals(dc, g.dc); assertFalse(g.isMedia); assertArrayEquals(tag, g.protoTag)
        }
        // The same opening checked with another secret is rejected with null.
        assertNull(TgProto.tryHandshake(TgProto.makeInit(TAG_ABRIDGED, 2, secret), ByteArray(16)))
        // The relay opening is readable without a secret and never starts like abridged.
        val r = TgProto.generateRelayInit(TAG_PADDED, -4)
        // TgProto.ctr over bytes 8..56 with no secret decrypts the relay opening, exposing its tag
        // and dc -4.
        val plain = TgProto.ctr(r.copyOfRange(8, 56), null).update(r)
        assertArrayEquals(TAG_PADDED + byteArrayOf(0xFC.toByte(), 0xFF.toByte()), plain.copyOfRange(56, 62))
        assertNotEquals(0xEF.toByte(), r[0])
    }

    @Test fun splitterFraming() {
        // Abridged stream: a 5-byte frame (length 1 and 4 bytes), an 8-byte frame (0x7F, 3-byte
        // length 1, 4 bytes), then 0x81 opening a frame of 4 bytes.
        val a = byteArrayOf(1, 9, 9, 9, 9, 0x7F, 1, 0, 0, 5, 5, 5, 5, 0x81.toByte(), 7, 7, 7, 7)
        // enc has a different byte per position from a, showing that split cuts on the plain
        // framing but returns the enc bytes.
        val enc = ByteArray(a.size) { (a[it] + 100).toByte() }
        val ab = MsgSplitter(MsgSplitter.ABRIDGED)
        // Three bytes complete no frame, so nothing is returned and they are held.
        assertTrue(ab.split(enc.copyOf(3), a.copyOf(3)).isEmpty())
        val out = ab.split(enc.copyOfRange(3, 15), a.copyOfRange(3, 15))
        // With 15 bytes in total the 5- and 8-byte frames are complete; the 2 leftover bytes wait
        // for flush.
        assertEquals(listOf(5, 8), out.map { it.size })
        assertArrayEquals(enc.copyOf(5), out[0])
        assertArrayEquals(enc.copyOfRange(13, 15), ab.flush().single())
        assertTrue(ab.flush().isEmpty())
        // A frame with length 2, one with 0x80000001, which frames as 1 byte because the top bit
        // is not part of the length, and then a lone length header of 9.
        val d = le(2) + byteArrayOf(1, 2) + le(0x80000001.toInt()) + byteArrayOf(3) + le(9)
        val im = MsgSplitter(0xEEEEEEEE.toInt())
        assertEquals(listOf(6, 5), im.split(d, d).map { it.size })
        // Only the 4-byte header of the unfinished frame is left for flush.
        assertEquals(4, im.flush().single().size)
    }
}
