/*
 * Checks that app start copies the bundled rule sets from assets/rules into filesDir, rewrites
 * only files whose bytes differ, and deletes a leftover ads rule set.
 */
package com.briravan.sub.v2.vpn

import com.briravan.sub.v2.MvApp
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RuleSetsTest {
    private val app = RuntimeEnvironment.getApplication() as MvApp
    private fun asset(f: File) = app.assets.open("rules/${f.name}").use { it.readBytes() }

    @Test fun startCopiesRuleSetsAndSecondStartOnlyChanged() {
        val files = RuleSets.FILES.map { File(app.filesDir, it) }
        assertEquals(files.map { it.path }, ConfigBuilder.ruleSets)
        files.forEach { assertArrayEquals(asset(it), it.readBytes()) }
        // Robolectric already ran onCreate before the test, so both files exist. The old timestamp
        // kept on the intact file proves the second start left it alone, while the corrupted file
        // was copied again.
        files[0].setLastModified(1_000_000L)
        files[1].writeText("испорчен")
        app.onCreate()
        assertEquals(1_000_000L, files[0].lastModified())
        assertArrayEquals(asset(files[1]), files[1].readBytes())
    }

    @Test fun startDeletesAdsRuleSet() {
        val f = File(app.filesDir, "geosite-category-ads-all.srs").apply { writeText("ads") }
        app.onCreate()
        assertFalse(f.exists())
    }
}
