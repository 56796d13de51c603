/*
 * Shows one row per stored profile with its name, the origin and token state from that profile's
 * SettingsStore, and buttons to select, edit or delete it. render() rebuilds the whole list from
 * ProfileStore and canSwitch, and it runs on resume and after each change. While switching is
 * blocked, select and delete are disabled and a lock message is shown. Adding a profile creates it
 * and opens its settings right away.
 */
package org.galvono.hmx.android

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class ProfilesActivity : HmxActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profiles)
        findViewById<Button>(R.id.add_profile).setOnClickListener { showAddDialog() }
    }

    override fun onResume() {
        super.onResume()
        // Rendering on resume refreshes names, origins and token state after returning from
        // SettingsActivity.
        render()
    }

    private fun render() {
        val profiles = ProfileStore.list(this)
        val canSwitch = ProfileStore.canSwitch(this)
        val list = findViewById<LinearLayout>(R.id.profile_list)
        // Old rows are removed first; otherwise each render would append duplicates.
        list.removeAllViews()
        profiles.forEach { profile ->
            val row = layoutInflater.inflate(R.layout.item_connection_profile, list, false)
            val store = SettingsStore(this, ProfileStore.namespace(profile.id))
            row.findViewById<TextView>(R.id.profile_item_name).text = profile.name
            row.findViewById<TextView>(R.id.profile_item_origin).text =
                runCatching { store.profile().origin }.getOrDefault("")
            row.findViewById<TextView>(R.id.profile_item_status).text = listOfNotNull(
                if (profile.active) getString(R.string.profile_active) else null,
                getString(if (store.hasToken()) R.string.token_saved else R.string.token_missing),
            ).joinToString(" · ")

            val select = row.findViewById<Button>(R.id.profile_item_select)
            select.setText(if (profile.active) R.string.profile_selected else R.string.profile_select)
            // Select is enabled only for inactive profiles when switching is allowed.
            // ProfileStore.select repeats the canSwitch check when clicked, because the state can
            // change after render.
            select.isEnabled = !profile.active && canSwitch
            select.setOnClickListener { action { ProfileStore.select(this, profile.id) } }

            row.findViewById<Button>(R.id.profile_item_edit).setOnClickListener {
                startActivity(
                    Intent(this, SettingsActivity::class.java)
                        .putExtra(SettingsActivity.EXTRA_PROFILE_ID, profile.id),
                )
            }
            val delete = row.findViewById<Button>(R.id.profile_item_delete)
            // Mirrors the store's rule that the last profile cannot be deleted.
            delete.isEnabled = profiles.size > 1 && canSwitch
            delete.setOnClickListener { showDeleteDialog(profile) }
            list.addView(row)
        }
        findViewById<TextView>(R.id.profiles_message).text =
            if (canSwitch) "" else getString(R.string.profiles_locked)
    }

    private fun showAddDialog() {
        val input = EditText(this).apply {
            hint = getString(R.string.profile_name_hint)
            isSingleLine = true
            setText(getString(R.string.new_profile_name))
            selectAll()
        }
        HmxDialogs.show(
            activity = this,
            title = R.string.add_profile,
            content = input,
            confirm = R.string.dialog_add,
        ) {
            val profile = ProfileStore.create(this, input.text.toString())
            render()
            startActivity(
                Intent(this, SettingsActivity::class.java)
                    .putExtra(SettingsActivity.EXTRA_PROFILE_ID, profile.id),
            )
        }
    }

    private fun showDeleteDialog(profile: ConnectionProfile) {
        val content = TextView(this).apply {
            text = getString(R.string.profile_delete_message) + "\n\n" + profile.name
            setTextColor(getColor(R.color.hmx_ink))
            textSize = 16f
        }
        HmxDialogs.show(
            this, R.string.profile_delete_title, content, danger = true,
            confirm = R.string.profile_delete,
        ) {
            ProfileStore.delete(this, profile.id)
            render()
        }
    }

    /**
     * On success it clears the message and re-renders. Any Exception's message is shown instead.
     */
    private fun action(block: () -> Unit) {
        try {
            block()
            findViewById<TextView>(R.id.profiles_message).text = ""
            render()
        } catch (e: Exception) {
            showError(e)
        }
    }

    private fun showError(error: Exception) {
        findViewById<TextView>(R.id.profiles_message).text =
            error.message ?: getString(R.string.settings_error)
    }
}
