/*
 * Starts the app under Robolectric, its host here: MvApp, then MainActivity with the intent given as
 * -Dlink=... (a device link or a magicvpn2:// link; none for a plain start), resumed and marked
 * ready as the page would, and prints what the page was sent. Run with the README's command.
 */
package com.briravan.sub.v2

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Start.Page::class])
class Start {
    /** The page as the host sees it: every script sent to the WebView is printed. */
    @Implements(WebView::class)
    class Page : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            println("странице: $script")
            super.evaluateJavascript(script, callback)
        }
    }

    @Test
    fun start() {
        val link = System.getProperty("link").orEmpty()
        val intent = Intent(Intent.ACTION_MAIN)
        if (link.isNotEmpty()) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        intent.setClassName("com.briravan.sub", MainActivity::class.java.name)
        val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val web = a.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        println("загружена страница: ${shadowOf(web).lastLoadedUrl}")
        val page = shadowOf(web).getJavascriptInterface("MvNative") as Bridge
        page.uiReady()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // What the page pulls once ready: a parked device code and notification target.
        println("takeApprove: ${page.takeApprove()}")
        println("takeTarget: ${page.takeTarget()}")
    }
}
