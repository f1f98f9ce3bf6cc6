/*
 * App settings and the values the page keeps, each in its own SharedPreferences file. JSON values
 * are stored as strings; one that does not parse reads as null.
 */
package com.briravan.sub.v2

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** Хранилище настроек приложения и значений страницы. */
object Store {
    private fun app(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("mv2", Context.MODE_PRIVATE)

    private fun ui(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("mv2_ui", Context.MODE_PRIVATE)

    fun getBool(ctx: Context, key: String, def: Boolean): Boolean = app(ctx).getBoolean(key, def)

    fun setBool(ctx: Context, key: String, value: Boolean) = app(ctx).edit().putBoolean(key, value).apply()

    fun getString(ctx: Context, key: String, def: String): String = app(ctx).getString(key, def) ?: def

    fun putString(ctx: Context, key: String, value: String) = app(ctx).edit().putString(key, value).apply()

    fun getJson(ctx: Context, key: String): JSONObject? = parse(app(ctx).getString(key, null))

    fun putJson(ctx: Context, key: String, value: JSONObject) = putString(ctx, key, value.toString())

    /** Значение, которое хранит страница (строка JSON); null — нет или не JSON-объект. */
    fun uiJson(ctx: Context, key: String): JSONObject? = parse(uiGet(ctx, key))

    fun uiGet(ctx: Context, key: String): String? = ui(ctx).getString(key, null)

    fun uiSet(ctx: Context, key: String, value: String) = ui(ctx).edit().putString(key, value).apply()

    private fun parse(s: String?): JSONObject? = s?.let { runCatching { JSONObject(it) }.getOrNull() }
}
