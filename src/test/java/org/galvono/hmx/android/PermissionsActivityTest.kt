/*
 * Walks PermissionsActivity through three permissions: VPN consent, posting notifications and
 * exemption from battery optimizations. Each starts as missing, and each grant button starts the
 * matching system request. The screen shows the outcome from the activity or permission result, or
 * after a refresh.
 */
package org.galvono.hmx.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PermissionsActivityTest {
    @Test
    fun eachPermissionIsShownAndRequested() {
        val app = RuntimeEnvironment.getApplication()
        val consent = Intent("consent")
        // A non-null prepare result makes VPN consent count as missing, and it is the intent that
        // the grant button must launch.
        ShadowVpnService.setPrepareResult(consent)
        val screen = Robolectric.buildActivity(PermissionsActivity::class.java).setup().get()
        fun shows(id: Int, text: Int) = assertEquals(app.getString(text), screen.findViewById<TextView>(id).text.toString())
        fun tap(id: Int) = screen.findViewById<TextView>(id).performClick()
        shows(R.id.vpn_permission_status, R.string.vpn_permission_missing)
        shows(R.id.notification_permission_status, R.string.notification_permission_missing)
        shows(R.id.background_permission_status, R.string.background_permission_missing)

        tap(R.id.grant_vpn)
        assertEquals(consent, shadowOf(screen).nextStartedActivityForResult.intent)
        // Returning RESULT_CANCELED for the consent intent shows the denied message.
        shadowOf(screen).receiveResult(consent, Activity.RESULT_CANCELED, null)
        shows(R.id.permissions_message, R.string.vpn_permission_denied)

        tap(R.id.grant_notifications)
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The grant is also recorded on the application, so the screen's own permission check
        // agrees with the result delivered next.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shows(R.id.notification_permission_status, R.string.permission_ready)

        tap(R.id.open_battery_settings)
        val battery = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        // The request names this package as a package: URI.
        assertEquals("package:${app.packageName}", battery.dataString)

        // What the user granted in the system screens shows after a refresh.
        ShadowVpnService.setPrepareResult(null)
        // With the prepare result now null and the package exempt, a refresh must report both as
        // granted without any result callback.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        tap(R.id.refresh_permissions)
        shows(R.id.vpn_permission_status, R.string.vpn_permission_granted)
        shows(R.id.background_permission_status, R.string.background_permission_ready)
    }
}
