/*
 * The obfuscated2 transport opening (MTProto transport obfuscation): parsing a client's 64-byte
 * opening with the proxy secret, making the opening toward Telegram, and the ciphers of both
 * sides. Also the DC tables and the WebSocket host names per DC.
 */
package com.briravan.sub.v2.tgws

import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.math.abs

object TgProto {
    val TAG_ABRIDGED = ByteArray(4) { 0xEF.toByte() }
    val TAG_INTERMEDIATE = ByteArray(4) { 0xEE.toByte() }
    val TAG_PADDED = ByteArray(4) { 0xDD.toByte() }
    val TAGS = listOf(TAG_ABRIDGED, TAG_INTERMEDIATE, TAG_PADDED)
    // First words an opening must not start with (they look like HTTP, TLS or a plain transport).
    private val RESERVED = listOf("HEAD", "POST", "GET ", "OPTI").map { it.toByteArray() } +
        listOf(TAG_INTERMEDIATE, TAG_PADDED, byteArrayOf(0x16, 0x03, 0x01, 0x02))

    // Telegram's published DC addresses (production and test), used by the raw TCP path; a run or
    // test points an entry at this machine.
    val DC_DEFAULT_IPS: MutableMap<Int, String> = hashMapOf(
        1 to "149.154.175.50", 2 to "149.154.167.51", 3 to "149.154.175.100",
        4 to "149.154.167.91", 5 to "149.154.171.5",
    )
    val DC_TEST_IPS: Map<Int, String> = mapOf(1 to "149.154.175.10", 2 to "149.154.167.40", 3 to "149.154.175.117")

    class Handshake(val dc: Int, val protoTag: ByteArray, val isMedia: Boolean, val decPrekeyIv: ByteArray)

    /** Stream keyed from 48 bytes of an opening: key = bytes 0..32 (sha256 with the secret), iv = 32..48. */
    fun ctr(prekeyIv: ByteArray, secret: ByteArray?): Ctr {
        var key = prekeyIv.copyOfRange(0, 32)
        if (secret != null) key = MessageDigest.getInstance("SHA-256").digest(key + secret)
        return Ctr(key, prekeyIv.copyOfRange(32, 48))
    }

    // The sender's stream has already covered the 64 opening bytes.
    private fun after64(c: Ctr) = c.apply { update(ByteArray(64)) }

    /** dc, media flag and tag of a client's opening, or null when the secret or tag doesn't match. */
    fun tryHandshake(init: ByteArray, secret: ByteArray): Handshake? {
        val prekeyIv = init.copyOfRange(8, 56)
        val plain = ctr(prekeyIv, secret).update(init)
        val tag = plain.copyOfRange(56, 60)
        if (TAGS.none { it.contentEquals(tag) }) return null
        val dc = ((plain[61].toInt() shl 8) or (plain[60].toInt() and 0xFF)).toShort().toInt()
        return Handshake(abs(dc), tag, dc < 0, prekeyIv)
    }

    fun generateRelayInit(protoTag: ByteArray, dc: Int): ByteArray = makeInit(protoTag, dc, null)

    /** A fresh opening carrying the tag and dc, keyed with the secret if one is given. */
    fun makeInit(protoTag: ByteArray, dc: Int, secret: ByteArray?): ByteArray {
        val b = ByteArray(64)
        val rnd = SecureRandom()
        do rnd.nextBytes(b) while (b[0] == 0xEF.toByte() || RESERVED.any { it.contentEquals(b.copyOf(4)) } ||
            (4 until 8).all { b[it] == 0.toByte() })
        protoTag.copyInto(b, 56)
        b[60] = dc.toByte(); b[61] = (dc shr 8).toByte()
        ctr(b.copyOfRange(8, 56), secret).update(b).copyInto(b, 56, 56, 64)
        return b
    }

    fun buildCryptoCtx(decPrekeyIv: ByteArray, secret: ByteArray, relayInit: ByteArray): CryptoCtx {
        val rel = relayInit.copyOfRange(8, 56)
        return CryptoCtx(
            cltDec = after64(ctr(decPrekeyIv, secret)),
            cltEnc = ctr(decPrekeyIv.reversedArray(), secret),
            tgEnc = after64(ctr(rel, null)),
            tgDec = ctr(rel.reversedArray(), null),
        )
    }

    /** Opening sender's pair: its outgoing stream (past the opening) and the stream of the way back. */
    fun senderStreams(init: ByteArray, secret: ByteArray?): Pair<Ctr, Ctr> {
        val p = init.copyOfRange(8, 56)
        return after64(ctr(p, secret)) to ctr(p.reversedArray(), secret)
    }

    fun wsDomains(dc: Int, isMedia: Boolean): List<String> =
        if (isMedia) listOf("kws$dc-1.web.telegram.org", "kws$dc.web.telegram.org") else listOf("kws$dc.web.telegram.org")

    // The Cloudflare relay domains are the operator's own; none is known here, so the path is off
    // unless Opts.cfDomains names some.
    fun defaultCfDomains(): List<String> = emptyList()
}
