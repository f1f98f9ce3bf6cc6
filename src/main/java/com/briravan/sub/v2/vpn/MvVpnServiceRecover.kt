/*
 * Runs one recovery pass after an 800 ms pause. With no ready tunnel it relaunches; otherwise it
 * confirms the tunnel through prove, relaunches if the uplink works, or waits for the uplink.
 */
package com.briravan.sub.v2.vpn

import com.briravan.sub.MagicLog
import kotlinx.coroutines.delay

suspend fun MvVpnService.recoverStep(my: Int, why: String) {
    delay(800)
    // gen is rechecked after every suspension, so a pass outdated by a newer launch stops, and so
    // does one after a user stop.
    if (my != gen || userStop) return
    if (!ready || server == null) {
        MagicLog.i("vpn", "$why — подключаемся")
        retries = 0
        // launch runs through main.post on the main handler, not inside this coroutine.
        main.post { launch(req, "Подключаемся: $why") }
        return
    }
    // Туннель поднят — проверяем, проходит ли через него связь
    if (VpnState.status != "connected") { VpnState.set("connecting", "Проверяем связь: $why"); note() }
    if (prove(10_000)) {
        if (my != gen) return
        if (VpnState.status != "connected")
            // The message is non-empty only when VpnState.cutAll is set.
            setConnected(if (VpnState.cutAll) "Прямые серверы сейчас не отвечают — попробуйте «Москва» или «Белые списки». VPN включён, подбираем дальше" else "")
        if (healthJob?.isActive != true) scheduleHealth()
        MagicLog.i("vpn", "$why — связь через туннель есть"); watchTun(why); dataSoon(why)
        return
    }
    if (my != gen) return
    // Сеть есть, а туннель не пропускает — перезапускаем
    if (uplinkOk()) {
        MagicLog.e("vpn", "$why — через туннель не проходит, перезапускаем")
        retries = 0
        main.post { launch(req, "Переподключаемся: $why") }
        return
    }
    // Сети нет — ждём, пока она вернётся, затем снова следим за здоровьем туннеля
    awaitUplink(my)
    if (my == gen && healthJob?.isActive != true) scheduleHealth()
}
