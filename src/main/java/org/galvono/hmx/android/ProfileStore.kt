/*
 * Keeps a registry of connection profiles in one SharedPreferences file: a comma-separated "ids"
 * list, one "name_<id>" entry per profile, and an "active" id. Every public method that touches
 * the registry first seeds it with a single "default" profile if "ids" is absent. It then
 * validates the request and writes with commit(), throwing IllegalStateException when the write
 * reports failure. Each profile's own settings live in a separate SettingsStore whose name comes
 * from namespace(). select and delete refuse to run while canSwitch says a proxy or VPN is
 * starting or running.
 */
package org.galvono.hmx.android

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object ProfileStore {
    private const val REGISTRY = "hmx_profiles"
    private const val DEFAULT_ID = "default"

    @Synchronized
    fun list(context: Context): List<ConnectionProfile> {
        val registry = registry(context)
        ensureInitialized(registry)
        // A row is flagged active only when its id equals this stored value; if the stored id is
        // missing from the list, no row is flagged.
        val active = registry.getString("active", DEFAULT_ID) ?: DEFAULT_ID
        // Rows come back in the order the ids appear in the comma-separated string.
        return ids(registry).map { id ->
            ConnectionProfile(
                id = id,
                name = registry.getString("name_$id", null)
                    ?: if (id == DEFAULT_ID) "Основной" else "Подключение",
                active = id == active,
            )
        }
    }

    /**
     * Falls back to "default" when list() flags no profile as active.
     */
    @Synchronized
    fun activeId(context: Context): String =
        list(context).firstOrNull { it.active }?.id ?: DEFAULT_ID

    /**
     * Accepts only "default" or "p" followed by 32 lowercase hex digits, the form create()
     * generates. "default" maps to "hmx_profile", and any other id maps to "hmx_profile_<id>".
     */
    fun namespace(id: String): String =
        if (id != DEFAULT_ID && !id.matches(Regex("p[0-9a-f]{32}"))) {
            throw IllegalArgumentException("Invalid profile ID")
        } else if (id == DEFAULT_ID) "hmx_profile" else "hmx_profile_$id"

    @Synchronized
    fun create(context: Context, name: String): ConnectionProfile {
        val safeName = validateName(name)
        val registry = registry(context)
        ensureInitialized(registry)
        val installed = ids(registry)
        // The cap of 32 counts every installed id, including "default".
        if (installed.size >= 32) throw IllegalArgumentException("Слишком много профилей")
        // UUID.toString() yields 32 lowercase hex digits split by four dashes. Dropping the dashes
        // leaves a string that matches the pattern in namespace().
        val id = "p${UUID.randomUUID().toString().replace("-", "")}"
        // The id list and the name go into one commit, so they are stored together.
        val committed = registry.edit()
            .putString("ids", (installed + id).joinToString(","))
            .putString("name_$id", safeName)
            .commit()
        if (!committed) throw IllegalStateException("Не удалось создать профиль")
        return ConnectionProfile(id, safeName, active = false)
    }

    @Synchronized
    fun rename(context: Context, id: String, name: String) {
        val safeName = validateName(name)
        val registry = registry(context)
        ensureInitialized(registry)
        // Only ids already in the registry can be renamed.
        if (id !in ids(registry)) throw IllegalArgumentException("Профиль не найден")
        if (!registry.edit().putString("name_$id", safeName).commit()) {
            throw IllegalStateException("Не удалось сохранить имя профиля")
        }
    }

    @Synchronized
    fun select(context: Context, id: String) {
        val registry = registry(context)
        ensureInitialized(registry)
        if (id !in ids(registry)) throw IllegalArgumentException("Профиль не найден")
        if (!canSwitch(context)) {
            throw IllegalArgumentException("Остановите подключение HMX перед сменой профиля")
        }
        if (!registry.edit().putString("active", id).commit()) {
            throw IllegalStateException("Не удалось выбрать профиль")
        }
    }

    @Synchronized
    fun delete(context: Context, id: String) {
        val registry = registry(context)
        ensureInitialized(registry)
        val installed = ids(registry)
        if (id !in installed) throw IllegalArgumentException("Профиль не найден")
        if (installed.size <= 1) throw IllegalArgumentException("Последний профиль удалить нельзя")
        if (!canSwitch(context)) {
            throw IllegalArgumentException("Остановите подключение HMX перед удалением профиля")
        }
        // The profile's settings namespace is cleared before its registry entries are removed.
        SettingsStore(context, namespace(id)).clear()
        // The list minus the id stays non-empty here, because the size check above rejects
        // deleting the last profile.
        val remaining = installed - id
        val wasActive = registry.getString("active", DEFAULT_ID) == id
        val editor = registry.edit()
            .putString("ids", remaining.joinToString(","))
            .remove("name_$id")
        // Deleting the active profile hands the active flag to the first remaining id.
        if (wasActive) editor.putString("active", remaining.first())
        if (!editor.commit()) throw IllegalStateException("Не удалось удалить профиль")
    }

    /**
     * Reads the persisted status phases. It returns true only when the proxy is neither CONNECTING
     * nor RUNNING and the VPN is neither STARTING nor RUNNING.
     */
    fun canSwitch(context: Context): Boolean {
        val proxy = ProxyStatusStore.read(context).phase
        val vpn = VpnStatusStore.read(context).phase
        return proxy !in setOf(ProxyPhase.CONNECTING, ProxyPhase.RUNNING) &&
            vpn !in setOf(VpnPhase.STARTING, VpnPhase.RUNNING)
    }

    private fun registry(context: Context): SharedPreferences =
        context.getSharedPreferences(REGISTRY, Context.MODE_PRIVATE)

    private fun ensureInitialized(registry: SharedPreferences) {
        // The presence of the "ids" key marks the registry as initialised, even if its value is
        // empty.
        if (registry.contains("ids")) return
        val committed = registry.edit()
            .putString("ids", DEFAULT_ID)
            .putString("name_$DEFAULT_ID", "Основной")
            .putString("active", DEFAULT_ID)
            .commit()
        if (!committed) throw IllegalStateException("Не удалось создать список профилей")
    }

    private fun ids(registry: SharedPreferences): List<String> =
        registry.getString("ids", DEFAULT_ID).orEmpty().split(',').filter { it.isNotEmpty() }

    /**
     * Trims first, then requires 1–48 chars and no ISO control characters. For example, "  Home  "
     * becomes "Home", while a name of only spaces is rejected.
     */
    fun validateName(name: String): String {
        val trimmed = name.trim()
        if (trimmed.length !in 1..48 || trimmed.any(Char::isISOControl)) {
            throw IllegalArgumentException("Имя профиля должно содержать 1–48 символов")
        }
        return trimmed
    }
}
