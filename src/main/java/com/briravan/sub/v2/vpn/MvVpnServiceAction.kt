/*
 * Wraps a service reference as a Runnable that can be posted for later, and dispatches by kind
 * to one of ten tunnel start, stop, reset, retry, watchdog, notify or network-callback actions on
 * that service.
 */
package com.briravan.sub.v2.vpn

// One class serves several service runnables: kind selects which one runs
class MvVpnServiceAction(val kind: Int, val service: MvVpnService) : Runnable {

    override fun run() {
        // Every kind above 8 runs handleChanged.
        when (kind) {
            0 -> MvVpnService.startTunnel(service)
            1 -> MvVpnServiceRetryLater.retry(service)
            2 -> MvVpnServiceStartWatchdog.check(service)
            3 -> MvVpnServiceSwitchTo.relaunch(service)
            4 -> MvVpnService.stopTunnel(service)
            5 -> MvVpnService.resetTunnel(service)
            6 -> MvVpnService.notifyState(service)
            7 -> MvVpnServiceStartNetworkMonitor.handleAvailable(service)
            8 -> MvVpnServiceStartNetworkMonitor.handleLost(service)
            else -> MvVpnServiceStartNetworkMonitor.handleChanged(service)
        }
    }
}
