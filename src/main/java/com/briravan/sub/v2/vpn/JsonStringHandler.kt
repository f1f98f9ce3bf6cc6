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
    @JvmField val ms: Long,
    @JvmField val obj: JSONObject
) : Function1<String, Any?> {

    /**
     * Long-first argument order sets kind 0, routing to WarpCore.
     */
    constructor(ms: Long, obj: JSONObject) : this(0, ms, obj)

    /**
     * JSONObject-first order sets kind 1; argument order alone tells the constructors apart.
     */
    constructor(obj: JSONObject, ms: Long) : this(1, ms, obj)

    override fun invoke(s: String): Any? {
        return when (kind) {
            0 -> WarpCore.recordProbe(ms, obj, s)
            else -> MvVpnService.recordProbe(ms, obj, s)
        }
    }
}
