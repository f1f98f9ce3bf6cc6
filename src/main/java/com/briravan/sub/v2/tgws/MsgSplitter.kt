/*
 * Cuts the client's stream into whole transport packets (abridged, intermediate or padded), one
 * WebSocket message each. Lengths are read from the decrypted copy; the encrypted bytes are cut at
 * the same offsets. flush hands back whatever incomplete tail is left.
 */
package com.briravan.sub.v2.tgws

class MsgSplitter(private val proto: Int) {
    private var enc = ByteArray(0)
    private var dec = ByteArray(0)

    fun split(enc: ByteArray, dec: ByteArray): List<ByteArray> {
        this.enc += enc; this.dec += dec
        val out = ArrayList<ByteArray>()
        var off = 0
        while (true) {
            val n = packetSize(off) ?: break
            if (off + n > this.dec.size) break
            out += this.enc.copyOfRange(off, off + n)
            off += n
        }
        if (off > 0) { this.enc = this.enc.copyOfRange(off, this.enc.size); this.dec = this.dec.copyOfRange(off, this.dec.size) }
        return out
    }

    // Whole size of the packet starting at off, or null while its header is incomplete.
    private fun packetSize(off: Int): Int? {
        val left = dec.size - off
        fun b(i: Int) = dec[off + i].toInt() and 0xFF
        if (proto == ABRIDGED) {
            if (left < 1) return null
            // The top bit asks for a quick ack; 0x7F means a 3-byte length follows.
            val len = b(0) and 0x7F
            if (len < 0x7F) return 1 + len * 4
            return if (left < 4) null else 4 + (b(1) or (b(2) shl 8) or (b(3) shl 16)) * 4
        }
        return if (left < 4) null else 4 + (b(0) or (b(1) shl 8) or (b(2) shl 16) or ((b(3) and 0x7F) shl 24))
    }

    fun flush(): List<ByteArray> {
        val rest = if (enc.isEmpty()) emptyList() else listOf(enc)
        enc = ByteArray(0); dec = ByteArray(0)
        return rest
    }

    companion object {
        const val ABRIDGED = 0xEFEFEFEF.toInt()
    }
}
