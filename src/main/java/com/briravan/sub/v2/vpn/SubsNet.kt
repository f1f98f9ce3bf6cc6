/*
 * Network for subscription fetches: through the running tunnel's mixed inbound (HTTP proxy on
 * 127.0.0.1 with the tunnel's user and password) while connected, else direct. A fetch returns the
 * body and passes the subscription-userinfo expire (unix seconds) to ExpiryReminder.
 */
package com.briravan.sub.v2.vpn

import android.content.Context
import com.briravan.sub.MagicLog
import com.briravan.sub.v2.ExpiryReminder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

/** Загрузка подписки: через туннель, если он поднят, иначе напрямую. */
object SubsNet {

    /** Ответ прокси 407: логин и пароль туннеля, как у проверки связи сервиса. */
    fun authenticateProxy(route: Route?, response: Response): Request? = MvVpnService.authenticateProxy(route, response)

    fun client(ctx: Context): OkHttpClient {
        val b = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS)
        val c = MvVpnService.current
        if (c != null && VpnState.status == "connected")
            b.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", c.port)))
                .proxyAuthenticator(ProxyAuthenticator(1))
        return b.build()
    }

    suspend fun fetch(ctx: Context, url: String): String = withContext(Dispatchers.IO) {
        client(ctx).newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("подписка: HTTP ${r.code}")
            r.header("subscription-userinfo")?.let { Regex("expire=(\\d+)").find(it) }?.let {
                ExpiryReminder.set(ctx, it.groupValues[1].toLong() * 1000)
            }
            r.body!!.string().also { MagicLog.i("subs", "подписка загружена: ${it.length} байт") }
        }
    }
}
