/*
 * Carries a generation number, my, together with the service into one of three retry or launch
 * continuations, and passes both when run.
 */
package com.briravan.sub.v2.vpn

// One class serves several runnables bound to a generation: kind selects which one runs
class MvVpnServiceLaunchStep(val my: Int, val service: MvVpnService, val kind: Int) : Runnable {

    override fun run() {
        // Any kind besides 0 and 1 continues the launch.
        when (kind) {
            0 -> MvVpnService.retryGeneration(my, service)
            1 -> MvVpnServiceFail.retryAfterFail(my, service)
            else -> MvVpnServiceLaunch.continueLaunch(my, service)
        }
    }
}
