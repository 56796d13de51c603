package org.galvono.hmx.android

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

class MainActivity : HmxActivity() {
    /**
     * One instance, so onPause removes the listener onResume added.
     */
    private val listener = { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<ImageButton>(R.id.open_settings).setOnClickListener {
            startActivity(Intent(this, AppSettingsActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.profile_selector).setOnClickListener {
            HmxDialogs.profiles(this, ProfileStore.list(this), { profile ->
                // select refuses while connected; the reason is shown instead of closing the app.
                try {
                    ProfileStore.select(this, profile.id)
                } catch (e: Exception) {
                    Toast.makeText(this, e.message ?: getString(R.string.settings_error), Toast.LENGTH_LONG).show()
                }
                render()
            }) { startActivity(Intent(this, ProfilesActivity::class.java)) }
        }
        findViewById<Button>(R.id.connection_action).setOnClickListener {
            // Anything started or starting is stopped; otherwise a connect that needs setup opens
            // the screen that provides it.
            if (!ProfileStore.canSwitch(this)) {
                HmxConnectionControl.disconnect(this)
            } else if (!HmxConnectionControl.connect(this)) {
                setupScreen()?.let { startActivity(Intent(this, it)) }
            }
            render()
        }
    }

    override fun onResume() {
        super.onResume()
        HmxConnectionUi.addListener(listener)
        render()
    }

    override fun onPause() {
        HmxConnectionUi.removeListener(listener)
        super.onPause()
    }

    /**
     * Follows the checks of HmxConnectionControl.needsSetup in order; null when none fails, e.g.
     * when the service could not start and the status already says why.
     */
    private fun setupScreen(): Class<*>? {
        val selection = VpnSelectionStore.read(this)
        return when {
            !runCatching { SettingsStore(this).run { profile(); hasToken() } }.getOrDefault(false) -> SettingsActivity::class.java
            VpnService.prepare(this) != null -> PermissionsActivity::class.java
            selection.mode == VpnMode.SELECTED && VpnSelectionStore.activePackages(this, selection).isEmpty() ->
                AppSelectionActivity::class.java
            else -> null
        }
    }

    private fun render() {
        val phase = HmxConnectionUi.phase(this)
        val proxy = ProxyStatusStore.read(this)
        val vpn = VpnStatusStore.read(this)
        findViewById<TextView>(R.id.proxy_profile).text = HmxConnectionUi.profileName(this)
        findViewById<TextView>(R.id.proxy_status).text =
            listOf(HmxConnectionUi.description(this), proxy.detail).filter { it.isNotBlank() }.joinToString("\n")
        val vpnText = getString(
            when (vpn.phase) {
                VpnPhase.STOPPED -> R.string.vpn_stopped
                VpnPhase.STARTING -> R.string.vpn_starting
                VpnPhase.RUNNING -> R.string.vpn_running
                VpnPhase.ERROR -> R.string.vpn_error
            },
        )
        // A detail that repeats the phase text is shown once.
        findViewById<TextView>(R.id.vpn_status).text =
            listOf(vpnText, vpn.detail).filter { it.isNotBlank() }.distinct().joinToString("\n")
        findViewById<Button>(R.id.connection_action).setText(
            when {
                phase == HmxConnectionPhase.CONNECTING -> R.string.connection_cancel
                ProfileStore.canSwitch(this) -> R.string.connection_connect
                else -> R.string.connection_disconnect
            },
        )
    }
}
