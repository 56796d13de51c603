/*
 * Drives HmxQuickSettingsTileService after completeSetup. The tile first shows the active
 * profile's name and the stopped state. One click starts HmxProxyService with ACTION_CONNECT and
 * turns the tile active and connecting; the next click starts it with ACTION_DISCONNECT.
 */
package org.galvono.hmx.android

import android.os.Looper
import android.service.quicksettings.Tile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HmxQuickSettingsTileServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun tileShowsTheConnectionAndTogglesIt() {
        completeSetup(app)
        val service = Robolectric.buildService(HmxQuickSettingsTileService::class.java).create().get()
        service.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, service.qsTile.state)
        assertEquals("Основной", service.qsTile.label)
        assertEquals(app.getString(R.string.connection_stopped), service.qsTile.subtitle)

        service.onClick()
        assertEquals(HmxProxyService.ACTION_CONNECT, shadowOf(app).nextStartedService.action)
        // The main looper is idled so that tasks posted by the click run before the tile is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Tile.STATE_ACTIVE, service.qsTile.state)
        assertEquals(app.getString(R.string.connection_connecting), service.qsTile.subtitle)

        service.onClick()
        assertEquals(HmxProxyService.ACTION_DISCONNECT, shadowOf(app).nextStartedService.action)
    }
}
