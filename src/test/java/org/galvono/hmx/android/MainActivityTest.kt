/*
 * Exercises MainActivity under Robolectric. Its connect button toggles between ACTION_CONNECT and
 * ACTION_DISCONNECT on HmxProxyService and follows the status written to ProxyStatusStore. Tapping
 * connect without full setup opens, in turn, the settings, permissions and app selection screens.
 * The profile dialog switches the profile shown. completeSetup prepares the state that the first
 * test, and the tile test, start from.
 */
package org.galvono.hmx.android

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.galvono.hmx.core.HmxProfile
import org.galvono.hmx.stub.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * setup() runs the activity through create, start and resume, so its views are ready to read.
     */
    private fun open(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsProfileAndStateAndConnectsThenDisconnects() {
        completeSetup(app)
        val main = open()
        assertEquals("Основной", main.text(R.id.proxy_profile))
        assertEquals(app.getString(R.string.connection_stopped), main.text(R.id.proxy_status))
        assertEquals(app.getString(R.string.connection_connect), main.text(R.id.connection_action))

        main.findViewById<Button>(R.id.connection_action).performClick()
        assertEquals(HmxProxyService.ACTION_CONNECT, shadowOf(app).nextStartedService.action)
        // Right after the tap, before any status comes from the service, the button already offers
        // cancel.
        assertEquals(app.getString(R.string.connection_cancel), main.text(R.id.connection_action))

        // The service reports the proxy up; the screen follows through its listener.
        ProxyStatusStore.write(app, ProxyPhase.RUNNING, "127.0.0.1:8088")
        shadowOf(Looper.getMainLooper()).idle()
        // The running text is followed on a new line by the listen address written with the
        // status.
        assertEquals(app.getString(R.string.proxy_running) + "\n127.0.0.1:8088", main.text(R.id.proxy_status))
        main.findViewById<Button>(R.id.connection_action).performClick()
        assertEquals(HmxProxyService.ACTION_DISCONNECT, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun connectWithoutSetupOpensTheScreenThatProvidesIt() {
        fun tapConnect(): String? {
            val main = open()
            main.findViewById<Button>(R.id.connection_action).performClick()
            // No tap here may start the service; each returns the class name of the activity it
            // opened instead.
            assertEquals(null, shadowOf(app).nextStartedService)
            return shadowOf(main).nextStartedActivity?.component?.className
        }
        AndroidKeyStoreStandIn.install()
        // With no saved profile and token, the settings screen comes first.
        assertEquals(SettingsActivity::class.java.name, tapConnect())
        SettingsStore(app).save(HmxProfile(), "token")
        // Robolectric's VpnService.prepare asks for consent until told otherwise.
        assertEquals(PermissionsActivity::class.java.name, tapConnect())
        ShadowVpnService.setPrepareResult(null)
        // With consent held, the step left is the choice of apps, since no VpnSelection has been
        // written.
        assertEquals(AppSelectionActivity::class.java.name, tapConnect())
    }

    @Test
    fun profileChooserSelectsAnotherProfile() {
        ProfileStore.create(app, "Запасной")
        val main = open()
        main.findViewById<View>(R.id.profile_selector).performClick()
        val rows = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.dialog_content).getChildAt(0) as ViewGroup
        // Row 1 of the dialog is the profile created above, after the existing one.
        rows.getChildAt(1).performClick()
        assertEquals("Запасной", main.text(R.id.proxy_profile))
    }
}

/** A saved profile and token, VPN consent and the VPN for all apps. */
fun completeSetup(app: Context) {
    AndroidKeyStoreStandIn.install()
    // A null prepare result makes VPN consent count as already given.
    ShadowVpnService.setPrepareResult(null)
    SettingsStore(app).save(HmxProfile(), "token")
    VpnSelectionStore.write(app, VpnSelection(VpnMode.ALL, emptySet()))
}
