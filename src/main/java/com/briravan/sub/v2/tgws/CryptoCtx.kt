/*
 * The four AES-CTR streams of one proxied session: client→us (cltDec), us→client (cltEnc),
 * us→Telegram (tgEnc) and Telegram→us (tgDec). Each keeps its counter across update calls.
 */
package com.briravan.sub.v2.tgws

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class CryptoCtx(val cltDec: Ctr, val cltEnc: Ctr, val tgEnc: Ctr, val tgDec: Ctr)

class Ctr(key: ByteArray, iv: ByteArray) {
    private val c = Cipher.getInstance("AES/CTR/NoPadding").apply {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
    }

    fun update(b: ByteArray): ByteArray = c.update(b) ?: ByteArray(0)
}
