/*
 * Binds a number and JSON object ahead of time, letting a one-argument String callback forward all
 * three later.
 */
package com.briravan.sub.v2.vpn

import org.json.JSONObject

/**
 * Callback that passes a stored number, a stored [JSONObject] and the given string
 * to either [WarpCore] or [MvVpnService], chosen by the constructor that built it.
 */
class JsonStringHandler private constructor(
    @JvmField val kind: Int,
    @JvmField val l: Long,
    @JvmField val obj: JSONObject
) : Function1<String, Any?> {

    /**
     * Long-first argument order sets kind 0, routing to WarpCore.
     */
    constructor(l: Long, obj: JSONObject) : this(0, l, obj)

    /**
     * JSONObject-first order sets kind 1; argument order alone tells the constructors apart.
     */
    constructor(obj: JSONObject, l: Long) : this(1, l, obj)

    override fun invoke(s: String): Any? {
        return when (kind) {
            0 -> WarpCore.handleString(l, obj, s)
            else -> MvVpnService.handleString(l, obj, s)
        }
    }
}
