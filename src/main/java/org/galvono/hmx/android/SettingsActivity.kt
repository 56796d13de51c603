/*
 * Lets the user edit one stored connection profile, kept in its own SettingsStore namespace.
 * onCreate picks the profile id from the intent extra, or the active profile if there is none,
 * fills the form from the store and wires four buttons. The check button runs a full bootstrap
 * connect on a worker thread and posts the result back to the UI thread. Import, save and
 * delete-token first pass checkEditable, then write through the store, move an ERROR proxy phase
 * to STOPPED and refresh the token status label.
 */
package org.galvono.hmx.android

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.net.URI
import org.galvono.hmx.core.HmxBootstrap
import org.galvono.hmx.core.HmxConnectionConfig
import org.galvono.hmx.core.HmxProfile
import org.galvono.hmx.core.HmxSessionTransport

class SettingsActivity : HmxActivity() {

    /**
     * Set once in onCreate before any listener exists; checkEditable compares it with the
     * currently active profile id.
     */
    private lateinit var profileId: String
    private lateinit var store: SettingsStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        profileId = intent.getStringExtra(EXTRA_PROFILE_ID) ?: ProfileStore.activeId(this)
        // An id that matches no listed profile closes the activity and returns before store is
        // assigned, so no listener is ever attached.
        val profile = ProfileStore.list(this).firstOrNull { it.id == profileId } ?: run {
            finish(); return
        }
        store = SettingsStore(this, ProfileStore.namespace(profileId))

        field(R.id.profile_name).setText(profile.name)
        // Any failure reading stored settings falls back to a default HmxProfile, so the form
        // still opens with default values.
        val profileSettings = try {
            store.profile()
        } catch (exception: Exception) {
            HmxProfile()
        }
        field(R.id.origin).setText(profileSettings.origin)
        field(R.id.discovery_path).setText(profileSettings.discoveryPath)
        field(R.id.media_path_prefix).setText(profileSettings.mediaPathPrefix)
        field(R.id.proxy_port).setText(profileSettings.proxyPort.toString())
        refreshTokenStatus()

        findViewById<Button>(R.id.check_hmx).setOnClickListener { button ->
            button.isEnabled = false
            findViewById<TextView>(R.id.check_result).setText(R.string.checking_hmx)
            // Network work stays off the main thread; the result is built as a plain string, and
            // views are touched only inside runOnUiThread.
            Thread {
                val result = try {
                    // Token and profile come from the store, not the form, so edits that are not
                    // yet saved are not part of the check.
                    val token = store.readToken()
                        ?: throw IllegalStateException(getString(R.string.token_missing))
                    val profile = store.profile().also { it.validate() }
                    val host = URI(profile.origin).host
                    // The HTTP client is built for the host part of the stored origin, after
                    // validate() has checked the profile.
                    val httpClient = AndroidHmxHttp.client(this, host)
                    val bootstrap = HmxBootstrap(httpClient)
                    val limits = store.limits()
                    val session = bootstrap.connect(
                        profile,
                        token,
                        limits,
                        store.batching(),
                        store.traffic())
                    // The session is closed right away, so success means only that connect
                    // returned without throwing.
                    HmxSessionTransport(session, httpClient).close()
                    getString(R.string.check_success)
                } catch (exception: Exception) {
                    // A thrown exception without a message is still reported, using the
                    // unknown-error text.
                    getString(R.string.check_failed, exception.message ?: getString(R.string.unknown_error))
                }
                runOnUiThread {
                    // The thread can finish after the activity is destroyed; in that case the
                    // result is dropped.
                    if (!isDestroyed) {
                        button.isEnabled = true
                        findViewById<TextView>(R.id.check_result).text = result
                    }
                }
            }.start()
        }

        findViewById<Button>(R.id.import_connection).setOnClickListener {
            val message = findViewById<TextView>(R.id.settings_message)
            try {
                checkEditable()
                val name = ProfileStore.validateName(field(R.id.profile_name).text.toString())
                val config = HmxConnectionConfig.fromBase64(field(R.id.connection_string).text.toString())
                // The connection is stored before the rename, so a rename that throws still leaves
                // the imported config saved.
                store.saveConnection(config)
                ProfileStore.rename(this, profileId, name)
                field(R.id.origin).setText(config.profile.origin)
                field(R.id.discovery_path).setText(config.profile.discoveryPath)
                field(R.id.media_path_prefix).setText(config.profile.mediaPathPrefix)
                field(R.id.proxy_port).setText(config.profile.proxyPort.toString())
                field(R.id.connection_string).text.clear()
                field(R.id.token).text.clear()
                // Only a proxy stuck in ERROR is moved to STOPPED; every other phase is left as it
                // is.
                if (ProxyStatusStore.read(this).phase == ProxyPhase.ERROR) {
                    ProxyStatusStore.write(this, ProxyPhase.STOPPED)
                }
                refreshTokenStatus()
                message.setText(R.string.connection_imported)
            } catch (exception: IllegalArgumentException) {
                message.text = exception.message
            } catch (exception: IllegalStateException) {
                message.text = exception.message
            } catch (_: Exception) {
                message.setText(R.string.settings_error)
            }
        }

        findViewById<Button>(R.id.save_settings).setOnClickListener {
            val message = findViewById<TextView>(R.id.settings_message)
            try {
                checkEditable()
                val name = ProfileStore.validateName(field(R.id.profile_name).text.toString())
                // Only non-numeric input is rejected here, so a value such as 99999 passes this
                // step.
                val port = field(R.id.proxy_port).text.toString().toIntOrNull()
                    ?: throw IllegalArgumentException("Неверный локальный порт")
                // A blank or whitespace-only token field passes null to save, unlike the other
                // fields, which are trimmed.
                val enteredToken = field(R.id.token).text.toString()
                    .takeIf { it.isNotBlank() }
                store.save(HmxProfile(
                    origin = field(R.id.origin).text.toString().trim(),
                    discoveryPath = field(R.id.discovery_path).text.toString().trim(),
                    proxyPort = port,
                    mediaPathPrefix = field(R.id.media_path_prefix).text.toString().trim()
                ), enteredToken)
                ProfileStore.rename(this, profileId, name)
                if (ProxyStatusStore.read(this).phase == ProxyPhase.ERROR) {
                    ProxyStatusStore.write(this, ProxyPhase.STOPPED)
                }
                field(R.id.token).text.clear()
                refreshTokenStatus()
                message.setText(R.string.settings_saved)
            } catch (exception: IllegalArgumentException) {
                message.text = exception.message
            } catch (exception: IllegalStateException) {
                message.text = exception.message
            } catch (_: Exception) {
                message.setText(R.string.settings_error)
            }
        }

        findViewById<Button>(R.id.delete_token).setOnClickListener {
            try {
                checkEditable()
                store.deleteToken()
                if (ProxyStatusStore.read(this).phase == ProxyPhase.ERROR) {
                    ProxyStatusStore.write(this, ProxyPhase.STOPPED)
                }
                field(R.id.token).text.clear()
                refreshTokenStatus()
                findViewById<TextView>(R.id.settings_message).setText(R.string.token_missing)
            } catch (exception: Exception) {
                findViewById<TextView>(R.id.settings_message).text =
                    exception.message ?: getString(R.string.settings_error)
            }
        }
    }

    /**
     * Looks the view up again on each call and assumes the id belongs to an EditText.
     */
    private fun field(id: Int): EditText = findViewById(id)

    // The active profile may only be edited while switching profiles is allowed.
    private fun checkEditable() {
        // Example: editing the active profile while canSwitch is false throws, and the handler
        // shows profile_edit_locked; a profile that is not active can always be edited.
        if (profileId == ProfileStore.activeId(this) && !ProfileStore.canSwitch(this)) {
            throw IllegalStateException(getString(R.string.profile_edit_locked))
        }
    }

    /**
     * Reads from the store on each call, so the label shows what was saved, not what is typed in
     * the token field.
     */
    private fun refreshTokenStatus() {
        findViewById<TextView>(R.id.token_status).setText(
            if (store.hasToken()) R.string.token_saved else R.string.token_missing)
    }

    companion object {
        const val EXTRA_PROFILE_ID = "profile_id"
    }
}
