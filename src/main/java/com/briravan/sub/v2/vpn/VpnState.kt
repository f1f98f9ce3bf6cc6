/*
 * The tunnel's state as the interface shows it: a status word, a message for the user, and whether
 * every direct server failed (cutAll). set stores both and tells each listener: the bridge, the
 * service's notification and the widget.
 */
package com.briravan.sub.v2.vpn

import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/** Состояние VPN: off, connecting, connected. */
object VpnState {
    @Volatile var status = "off"
        private set
    @Volatile var message = ""
        private set
    /** Все прямые серверы не ответили ([Fallback.ALL_DEAD]). */
    @Volatile var cutAll = false

    /** Кому сообщать о смене состояния. */
    val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun set(status: String, message: String) {
        this.status = status
        this.message = message
        listeners.forEach { runCatching { it() } }
    }

    fun json(): JSONObject = JSONObject().put("status", status).put("message", message).put("cutAll", cutAll)
}
