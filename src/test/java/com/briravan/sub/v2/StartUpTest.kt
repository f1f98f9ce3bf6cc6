/*
 * MvApp's start: the log file (start line, size bound), the one-time settings migrations, and
 * crash reports kept by the crash handler and sent at the next start (a refused one stays).
 */
package com.briravan.sub.v2

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    /**
     * MvApp.onCreate is called again directly in these tests to re-run the start work on the same
     * application.
     */
    private val app = RuntimeEnvironment.getApplication() as MvApp

    @Test fun startLineInLog() {
        val f = File(app.filesDir, "magic.log")
        // Each start writes a line with the version name and code.
        assertTrue(f.readText().contains("запуск 2.0.39 (320039)"))
        // bounded: past its limit the file keeps the newer lines, each whole
        for (i in 1..3000) com.briravan.sub.MagicLog.i("t", "строка $i " + "x".repeat(100))
        // 3000 lines of over 100 characters each write more than 300000 bytes, so the file must
        // have been trimmed to stay below that bound.
        val lines = f.readLines()
        assertTrue(f.length() < 300_000)
        // Every kept line still ends with the full padding, so trimming cut only between lines.
        assertTrue(lines.first(), lines.all { it.endsWith("x".repeat(100)) })
        assertTrue(lines.last().contains("строка 3000 "))
    }

    /**
     * The three flags are reset to force the migrations; one run changes tunStack mixed to auto
     * and turns tlsFragment and noteSpeed off, both in the stored UI settings and in vpn_last's
     * settings, while other keys stay as they were.
     */
    @Test fun migrationsRunOnce() {
        val ui = """{"tunStack":"mixed","tlsFragment":true,"noteSpeed":true,"lang":"ru"}"""
        val old = """{"tunStack":"mixed","tlsFragment":true,"noteSpeed":true}"""
        val flags = listOf("mig_tlsfrag_off_v1", "mig_notespeed_off_v1", "mig_stack_auto_v1")
        fun put() {
            Store.uiSet(app, "app_settings", ui)
            Store.putJson(app, "vpn_last", JSONObject("""{"selected":"a","settings":$old}"""))
        }
        put()
        flags.forEach { Store.setBool(app, it, false) }
        app.onCreate()
        val s = Store.uiJson(app, "app_settings")!!
        val v = Store.getJson(app, "vpn_last")!!
        for (o in listOf(s, v.getJSONObject("settings")))
            assertEquals("auto false false", "${o["tunStack"]} ${o["tlsFragment"]} ${o["noteSpeed"]}")
        assertEquals("ru", s.getString("lang"))
        assertEquals("a", v.getString("selected"))
        // Each migration marks its flag once done.
        flags.forEach { assertTrue(it, Store.getBool(app, it, false)) }
        // With the flags set, a second start leaves freshly written old values exactly as they
        // are, string for string.
        put()
        app.onCreate()
        assertEquals(ui, Store.uiGet(app, "app_settings"))
        assertEquals(old, Store.getJson(app, "vpn_last")!!.getJSONObject("settings").toString())
    }

    @Test fun crashReportSentOnNextStart() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        val server = MockWebServer()
        val dir = File(app.filesDir, "reports")
        // Polls up to 100 times, 50 ms apart, until at most n report files remain, then returns
        // the contents of those left.
        fun left(n: Int): List<String> {
            for (i in 1..100) if (dir.list()!!.size > n) Thread.sleep(50)
            return dir.listFiles()!!.map { it.readText() }
        }
        fun body() = server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8()
        try {
            // Installed before onCreate so the app's crash handler passes each exception on to
            // this one, which records it instead of ending the test.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
            app.onCreate()
            // The first upload is answered 500 and the second 200.
            server.enqueue(MockResponse().setResponseCode(500))
            server.enqueue(MockResponse())
            server.start()
            Store.putString(app, "report_url", server.url("/r").toString())
            for (m in listOf("бум1", "бум2")) {
                val e = IllegalStateException(m)
                Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), e)
                // The crash handler stores the report and still hands the same exception to the
                // previous handler.
                assertEquals(e, handedOn)
            }
            // The next start sends both stored reports; which is sent first is not asserted, so
            // the refused one is identified by body.
            app.onCreate()
            val refused = body()
            val both = refused + body()
            assertTrue(both, "IllegalStateException: бум1" in both && "бум2" in both)
            // Only the report answered 500 stays on disk.
            assertEquals(listOf(refused), left(1))
            server.enqueue(MockResponse())
            app.onCreate()
            // A later start sends the kept report again, and after success the directory is empty.
            assertEquals(refused, body())
            assertEquals(emptyList<String>(), left(0))
        } finally {
            // The default handler is process-wide, so it is restored however the test ends.
            Thread.setDefaultUncaughtExceptionHandler(before)
            server.shutdown()
        }
    }
}
