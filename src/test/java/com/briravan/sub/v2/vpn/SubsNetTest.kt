/*
 * Checks SubsNet.fetch against a local server. A 200 reply yields the body unchanged and, from its
 * subscription-userinfo header, arms an expiry alarm. A 500 reply becomes an IOException.
 */
package com.briravan.sub.v2.vpn

import android.app.AlarmManager
import com.briravan.sub.v2.ExpiryPlan
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SubsNetTest {
    @Test fun directFetchReturnsBodyAndArmsExpiry() {
        val app = RuntimeEnvironment.getApplication()
        // expire is sent in Unix seconds, five days ahead. The expected alarm time is computed
        // from it in milliseconds with the local zone offset, so the alarm armed by the first
        // fetch must still stand after the failed second fetch.
        val end = System.currentTimeMillis() / 1000 + 5 * 86400
        val body = """{"outbounds":[]}"""
        MockWebServer().use { srv ->
            srv.enqueue(MockResponse().setBody(body)
                .setHeader("subscription-userinfo", "upload=1; download=2; total=3; expire=$end"))
            srv.enqueue(MockResponse().setResponseCode(500))
            val url = srv.url("/sub").toString()
            assertEquals(body, runBlocking { SubsNet.fetch(app, url) })
            assertThrows(IOException::class.java) { runBlocking { SubsNet.fetch(app, url) } }
        }
        val now = System.currentTimeMillis()
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        assertEquals(ExpiryPlan.next(end * 1000, now, TimeZone.getDefault().getOffset(now)), alarm?.triggerAtMs)
    }
}
