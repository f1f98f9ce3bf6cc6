/*
 * Defers one of three calls on a captured value until invoked, returning that call's result.
 */
package com.briravan.sub.v2.vpn

import android.content.Context
import io.nekohasekai.libbox.StringIterator
import java.util.concurrent.atomic.AtomicBoolean

// One class serves several lambdas: kind selects which one runs
class DeferredCall(val kind: Int, val captured: Any?) : () -> Any? {

    /**
     * Any kind besides 0 and 1 runs stopRequested, and a capture of the wrong type throws
     * ClassCastException.
     */
    override fun invoke(): Any? {
        when (kind) {
            0 -> return MvVpnService.readStrings(captured as StringIterator)
            1 -> return WarpScanInput.endpoints(captured as Context)
            else -> return WarpScanInput.stopRequested(captured as AtomicBoolean)
        }
    }
}
