/*
 * Serves as the settings hub: it holds the theme switch, links to profile, app-selection,
 * permission and update screens, and a request to add the quick-settings tile. The theme, profile
 * and permission summaries are refreshed in onResume, so changes made in screens opened from here
 * show on return.
 */
package org.galvono.hmx.android

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.TextView

class AppSettingsActivity : HmxActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_settings)
        val themes = findViewById<RadioGroup>(R.id.theme_choice)
        // Checked before the listener is attached, so restoring the state does not save or
        // recreate.
        themes.check(if (AppTheme.dark(this)) R.id.theme_dark else R.id.theme_light)
        themes.setOnCheckedChangeListener { _, id ->
            val dark = id == R.id.theme_dark
            // Saves and recreates only on a real change; HmxActivity reads the theme at attach
            // time, so recreate() is what applies it.
            if (dark != AppTheme.dark(this)) { AppTheme.save(this, dark); recreate() }
        }
        findViewById<ImageButton>(R.id.settings_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.open_profiles).setOnClickListener { startActivity(Intent(this, ProfilesActivity::class.java)) }
        findViewById<Button>(R.id.open_app_selection).setOnClickListener {
            startActivity(Intent(this, AppSelectionActivity::class.java))
        }
        findViewById<Button>(R.id.open_permissions).setOnClickListener {
            startActivity(Intent(this, PermissionsActivity::class.java))
        }
        findViewById<Button>(R.id.add_hmx_tile).setOnClickListener {
            HmxQuickSettingsTileService.requestAddition(this)
        }
        findViewById<Button>(R.id.open_updates).setOnClickListener {
            startActivity(Intent(this, UpdatesActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Shows the first profile flagged active, or the default name when none is.
        findViewById<TextView>(R.id.active_profile_name).text = ProfileStore.list(this)
            .firstOrNull { it.active }?.name ?: getString(R.string.default_profile_name)
        // VpnService.prepare returns null once VPN permission is already granted.
        findViewById<TextView>(R.id.permission_summary).setText(
            if (VpnService.prepare(this) == null) R.string.permission_ready else R.string.permission_needed
        )
        val selection = VpnSelectionStore.read(this)
        findViewById<TextView>(R.id.vpn_mode_summary).text = if (selection.mode == VpnMode.ALL) {
            getString(R.string.vpn_mode_summary_all)
        } else {
            // The count comes from VpnSelectionStore.activePackages for this selection, not from
            // the raw stored set.
            getString(R.string.vpn_mode_summary_selected, VpnSelectionStore.activePackages(this, selection).size)
        }
    }
}
