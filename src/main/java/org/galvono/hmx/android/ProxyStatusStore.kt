/*
 * Persists the latest proxy phase and detail in SharedPreferences and notifies HmxConnectionUi
 * after each write. ProfileStore.canSwitch reads this phase.
 */
package org.galvono.hmx.android

import android.content.Context

object ProxyStatusStore {
    private const val NAME = "hmx_proxy_status"

    fun read(context: Context): ProxyStatus {
        val prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // valueOf throws on an unknown name, so a missing or unrecognised value reads as STOPPED.
        val phase = runCatching { ProxyPhase.valueOf(prefs.getString("phase", ProxyPhase.STOPPED.name) ?: ProxyPhase.STOPPED.name) }
            .getOrDefault(ProxyPhase.STOPPED)
        return ProxyStatus(phase, prefs.getString("detail", "") ?: "")
    }

    fun write(context: Context, phase: ProxyPhase, detail: String = "") {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .edit()
            .putString("phase", phase.name)
            .putString("detail", detail.take(256))
            .apply()
        HmxConnectionUi.stateChanged(context)
    }
}
