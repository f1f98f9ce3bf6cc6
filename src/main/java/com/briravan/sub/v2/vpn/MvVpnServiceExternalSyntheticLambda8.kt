/*
 * Carries a generation number, my, together with the service into one of three retry or launch
 * continuations, and passes both when run.
 */
package com.briravan.sub.v2.vpn

// One class serves several runnables bound to a generation: classId selects which one runs
class MvVpnServiceExternalSyntheticLambda8(val my: Int, val service: MvVpnService, val classId: Int) : Runnable {

    override fun run() {
        // Any classId besides 0 and 1 continues the launch.
        when (classId) {
            0 -> MvVpnService.retryGeneration(my, service)
            1 -> MvVpnServiceFail.retryAfterFail(my, service)
            else -> MvVpnServiceLaunch.continueLaunch(my, service)
        }
    }
}
