/*
 * Resets proxy and VPN status to STOPPED at process start and reads the stored app selection once.
 */
package org.galvono.hmx.android

import android.app.Application

class HmxApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ProxyStatusStore.write(this, ProxyPhase.STOPPED)
        VpnStatusStore.write(this, VpnPhase.STOPPED)
        VpnSelectionStore.read(this)
    }
}
