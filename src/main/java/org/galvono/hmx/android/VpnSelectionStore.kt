/*
 * Persists which apps the VPN covers, as a mode plus a package set, in one global preferences
 * file. On first access it merges the older per-profile files into that file. read and write are
 * synchronized, so the one-time merge and a save never interleave. visiblePackages lists the
 * launchable apps other than this one, and activePackages keeps only the stored packages that are
 * still in that list.
 */
package org.galvono.hmx.android

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

object VpnSelectionStore {
    private const val NAME = "hmx_vpn_selection_global"
    private const val LEGACY_NAME = "hmx_vpn_selection"
    /**
     * While this key is absent, the legacy merge has not yet been done.
     */
    private const val MIGRATION = "migration_version"

    private fun preferences(context: Context): SharedPreferences {
        val global = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // The merge takes its mode from the active profile (SELECTED if none) and its packages
        // from the union of all profiles. For example, an active "default" with {a,b} in mode ALL
        // plus "work" with {b,c} gives mode ALL and {a,b,c}. If the commit fails, the marker is
        // not saved and the merge runs again on the next access.
        if (!global.contains(MIGRATION)) {
            val profiles = ProfileStore.list(context)
            val legacy = profiles.associate { profile ->
                val name = if (profile.id == "default") LEGACY_NAME else "${LEGACY_NAME}_${profile.id}"
                profile.id to selection(context.getSharedPreferences(name, Context.MODE_PRIVATE))
            }
            val active = legacy[profiles.firstOrNull { it.active }?.id]
            val mode = active?.mode ?: VpnMode.SELECTED
            val packages = legacy.values.flatMap { it.packages }.toSet()
            check(global.edit().putString("mode", mode.name).putStringSet("packages", packages).putInt(MIGRATION, 1).commit()) {
                "Не удалось объединить приложения HMX"
            }
        }
        return global
    }

    private fun selection(preferences: SharedPreferences): VpnSelection = VpnSelection(
        mode = runCatching { VpnMode.valueOf(preferences.getString("mode", VpnMode.SELECTED.name)!!) }.getOrDefault(VpnMode.SELECTED),
        packages = preferences.getStringSet("packages", emptySet())!!.toSet(),
    )

    @Synchronized
    fun read(context: Context): VpnSelection = selection(preferences(context))

    @Synchronized
    fun write(context: Context, selection: VpnSelection) {
        // commit writes synchronously, and a failed write throws through check.
        check(preferences(context).edit().putString("mode", selection.mode.name).putStringSet("packages", selection.packages.toSet()).commit()) {
            "Не удалось сохранить приложения HMX"
        }
    }

    fun visiblePackages(context: Context): Set<String> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Only packages with a launcher activity are included, and this app's own package is
        // removed.
        return context.packageManager.queryIntentActivities(intent, 0).map { it.activityInfo.packageName }.toSet() - context.packageName
    }

    /**
     * For example, stored {a,b} with visible {b,c} gives {b}.
     */
    fun activePackages(context: Context, selection: VpnSelection): Set<String> =
        selection.packages.intersect(visiblePackages(context))
}
