/*
 * Forwards a launch to manualFallback, passing only cfg.selected from the config result.
 */
package com.briravan.sub.v2.vpn

suspend fun MvVpnService.launchManualFallback(cfg: ConfigBuilder.Result, list: List<String>, my: Int, ch: Int, until: Long) = manualFallback(cfg.selected, list, my, ch, until)
