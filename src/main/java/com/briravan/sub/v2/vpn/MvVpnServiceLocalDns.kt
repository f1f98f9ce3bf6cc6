/*
 * Lets the libbox core resolve names through whatever network physicalNetwork returns. Raw
 * messages sent to exchange always fail, so only lookup produces answers, and it filters those
 * answers by address family.
 */
package com.briravan.sub.v2.vpn

import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.LocalDNSTransport
import java.net.Inet4Address
import java.net.Inet6Address

class MvVpnServiceLocalDns(private val service: MvVpnService) : LocalDNSTransport {

    // Raw DNS messages are not handled
    override fun exchange(context: ExchangeContext, message: ByteArray) {
        // This is the same error code that lookup uses for every failure.
        context.errorCode(3)
    }

    override fun raw(): Boolean {
        return false
    }

    override fun lookup(context: ExchangeContext, network: String, domain: String) {
        val net = service.physicalNetwork()
        if (net == null) {
            context.errorCode(3)
            return
        }
        // Resolve through the physical network; a failed lookup yields no addresses
        val addresses = runCatching { net.getAllByName(domain).toList() }.getOrDefault(emptyList())
        // A network value ending in 4 keeps only IPv4 and one ending in 6 keeps only IPv6, while
        // anything else keeps all; for example, one IPv4 and one IPv6 result under a value ending
        // in 4 leaves just the IPv4 one.
        val filtered = addresses.filter {
            if (network.endsWith("4")) it is Inet4Address
            else if (network.endsWith("6")) it is Inet6Address
            else true
        }
        // No physical network, a failed resolution and no matching family all end in this same
        // error.
        if (filtered.isEmpty()) {
            context.errorCode(3)
        } else {
            // Addresses go back as one newline-separated string, and a null hostAddress becomes an
            // empty line.
            context.success(filtered.joinToString("\n") { it.hostAddress ?: "" })
        }
    }
}
