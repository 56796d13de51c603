/*
 * Covers the configuration screens. ProfilesActivity adds, selects and deletes profiles, with
 * renaming done through SettingsActivity. SettingsActivity saves a profile and token and imports a
 * Base64 JSON connection string. AppSelectionActivity saves the VPN mode and apps.
 * AppSettingsActivity switches the theme and opens the other screens. The tap, type and text
 * helpers find views by id on any activity.
 */
package org.galvono.hmx.android

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.util.Base64
import org.galvono.hmx.stub.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * AndroidKeyStoreStandIn is installed before each test, ahead of any use of SettingsStore.
     */
    @Before
    fun keyStore() = AndroidKeyStoreStandIn.install()

    private fun Activity.tap(id: Int) = findViewById<android.view.View>(id).performClick()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun profilesAreAddedSelectedRenamedAndDeleted() {
        val profiles = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()
        profiles.tap(R.id.add_profile)
        // Confirming the add dialog without typing a name still creates a profile, then opens
        // SettingsActivity.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialog_confirm).performClick()
        // The new profile is the one that is not active, since adding does not select it.
        val added = ProfileStore.list(app).single { !it.active }
        assertEquals(SettingsActivity::class.java.name, shadowOf(profiles).nextStartedActivity.component!!.className)

        val rows = profiles.findViewById<ViewGroup>(R.id.profile_list)
        // The added profile's row is second, after the default one.
        rows.getChildAt(1).findViewById<Button>(R.id.profile_item_select).performClick()
        assertEquals(added.id, ProfileStore.activeId(app))

        // EXTRA_PROFILE_ID names the profile that this settings screen edits and saves.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent().putExtra(SettingsActivity.EXTRA_PROFILE_ID, added.id)).setup().get()
        settings.type(R.id.profile_name, "Дом")
        settings.tap(R.id.save_settings)
        assertEquals("Дом", ProfileStore.list(app).single { it.id == added.id }.name)

        rows.getChildAt(1).findViewById<Button>(R.id.profile_item_delete).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialog_confirm).performClick()
        // Deleting the added profile, which is active at this point, leaves only the default
        // profile, and that one is active again.
        assertEquals(listOf("default"), ProfileStore.list(app).map { it.id })
        assertTrue(ProfileStore.list(app).single().active)
        // The last profile can't be deleted.
        assertFalse(rows.getChildAt(0).findViewById<Button>(R.id.profile_item_delete).isEnabled)
    }

    @Test
    fun settingsSaveAProfileAndTokenAndImportAConnectionString() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.type(R.id.origin, "https://origin.test")
        settings.type(R.id.proxy_port, "9000")
        settings.type(R.id.token, "secret-token")
        settings.tap(R.id.save_settings)
        assertEquals(app.getString(R.string.settings_saved), settings.text(R.id.settings_message))
        assertEquals(app.getString(R.string.token_saved), settings.text(R.id.token_status))
        assertEquals(9000, SettingsStore(app).profile().proxyPort)
        assertEquals("secret-token", SettingsStore(app).readToken())

        // Text that is not a valid connection string leaves an error in the message line.
        settings.type(R.id.connection_string, "not a connection string")
        settings.tap(R.id.import_connection)
        assertEquals("Неверная строка подключения", settings.text(R.id.settings_message))

        // The connection string is Base64 of JSON with version 1 and a pc object that holds
        // bootstrap_token, origin and proxy_listen; the token here is 40 characters long.
        val token = "b".repeat(40)
        val json = """{"version":1,"pc":{"bootstrap_token":"$token","origin":"https://other.test","proxy_listen":"127.0.0.1:9100"}}"""
        settings.type(R.id.connection_string, Base64.getEncoder().encodeToString(json.toByteArray()))
        settings.tap(R.id.import_connection)
        assertEquals(app.getString(R.string.connection_imported), settings.text(R.id.settings_message))
        assertEquals("https://other.test", settings.text(R.id.origin))
        assertEquals(token, SettingsStore(app).readToken())
        assertEquals(9100, SettingsStore(app).profile().proxyPort)
    }

    @Test
    fun appSelectionSavesModeAndApps() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // One launcher activity is registered, so the app list has a row at index 0 to tick.
        shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Main"; nonLocalizedLabel = "Браузер" }
        })
        val selection = Robolectric.buildActivity(AppSelectionActivity::class.java).setup().get()
        selection.tap(R.id.mode_selected)
        val list = selection.findViewById<ListView>(R.id.app_list)
        (list.adapter.getView(0, null, list) as CheckBox).performClick()
        assertEquals(app.getString(R.string.app_selection_count, 1, 0), selection.text(R.id.app_selection_summary))
        selection.tap(R.id.save_app_selection)
        assertEquals(VpnSelection(VpnMode.SELECTED, setOf("org.example.browser")), VpnSelectionStore.read(app))
        // activePackages gives back the chosen package for SELECTED mode.
        assertEquals(setOf("org.example.browser"), VpnSelectionStore.activePackages(app, VpnSelectionStore.read(app)))
        assertTrue(selection.isFinishing)
    }

    @Test
    fun appSettingsSwitchTheThemeAndOpenTheOtherScreens() {
        val controller = Robolectric.buildActivity(AppSettingsActivity::class.java).setup()
        controller.get().tap(R.id.theme_dark)
        assertTrue(AppTheme.dark(app))
        // The activity is read from the controller again after the theme switch, so the taps go to
        // the instance the controller now holds.
        val settings = controller.get()
        val opened = listOf(R.id.open_profiles, R.id.open_app_selection, R.id.open_permissions, R.id.open_updates).map {
            settings.tap(it)
            shadowOf(settings).nextStartedActivity.component!!.className
        }
        assertEquals(listOf(ProfilesActivity::class, AppSelectionActivity::class, PermissionsActivity::class, UpdatesActivity::class).map { it.java.name }, opened)
    }
}
