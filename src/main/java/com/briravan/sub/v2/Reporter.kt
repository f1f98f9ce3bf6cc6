/*
 * Sends the crash reports MagicLog keeps to the report URL (Store "report_url") on a plain thread,
 * one POST per report, and drops each one the server took (2xx); any other answer or a failure
 * leaves the report for the next start.
 */
package com.briravan.sub.v2

import android.content.Context

import com.briravan.sub.MagicLog

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

import kotlin.concurrent.thread

/** Досылка отчётов о сбоях. */
object Reporter {
    private const val DEF_URL = "https://portal.example/api/v2/report"

    fun flushPending(ctx: Context) {
        val files = MagicLog.pending()
        if (files.isEmpty()) return
        val url = Store.getString(ctx, "report_url", DEF_URL)
        thread(name = "reporter") {
            val http = OkHttpClient()
            for (f in files) runCatching {
                val req = Request.Builder().url(url)
                    .post(f.asRequestBody("text/plain; charset=utf-8".toMediaType())).build()
                http.newCall(req).execute().use { r ->
                    if (r.isSuccessful) f.delete()
                    else MagicLog.e("report", "отчёт ${f.name} не принят: ${r.code}")
                }
            }.onFailure { MagicLog.e("report", "отчёт ${f.name} не отправлен: ${it.message}") }
        }
    }
}
