/*
 * Adapts two proxy-authentication routines to OkHttp's Authenticator, which OkHttp calls on an
 * auth challenge; a returned request is retried, while null gives up.
 */
package com.briravan.sub.v2.vpn

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

// One class serves several authenticators: kind selects which one runs
class ProxyAuthenticator(val kind: Int) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        when (kind) {
            0 -> return MvVpnService.authenticateProxy(route, response)
            else -> return SubsNet.authenticateProxy(route, response)
        }
    }
}
