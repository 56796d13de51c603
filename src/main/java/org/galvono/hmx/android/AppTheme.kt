/*
 * Keeps the dark-theme flag in a private preferences file; it reads false until something saves
 * it.
 */
package org.galvono.hmx.android

import android.content.Context

object AppTheme {
    private const val STORE = "hmx_appearance"
    fun dark(context: Context): Boolean =
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getBoolean("dark", false)

    fun save(context: Context, dark: Boolean) {
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .edit().putBoolean("dark", dark).commit()) { "Не удалось сохранить тему" }
    }
}
