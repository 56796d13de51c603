/*
 * Makes every app screen follow the saved light/dark choice instead of the system setting.
 * attachBaseContext reads the flag once and rewrites the night bits of the configuration. onCreate
 * then picks the matching theme before super. onResume recreates the screen if the flag changed
 * since attach, and sets the system bar icon contrast. attachedDark is the state tying these three
 * steps together.
 */
package org.galvono.hmx.android

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController

abstract class HmxActivity : Activity() {
    /**
     * Set only at attach; a changed preference is applied by recreating, never by updating this
     * field.
     */
    private var attachedDark = false

    // Forces the night-mode bits of the configuration to follow the saved theme.
    override fun attachBaseContext(base: Context) {
        attachedDark = AppTheme.dark(base)
        val config = Configuration(base.resources.configuration)
        // Clears only the night bits and keeps the UI-mode type bits, then sets YES or NO.
        config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
            if (attachedDark) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        super.attachBaseContext(base.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView to take effect.
        setTheme(if (attachedDark) R.style.Theme_Hmx_Dark else R.style.Theme_Hmx)
        super.onCreate(savedInstanceState)
    }

    @Suppress("DEPRECATION")
    override fun onResume() {
        super.onResume()
        // Catches theme changes made on another screen while this one was paused, e.g. returning
        // from AppSettingsActivity.
        if (AppTheme.dark(this) != attachedDark) { recreate() }
        if (Build.VERSION.SDK_INT >= 30) {
            // The second argument is the mask: a dark theme clears both light-bar flags, a light
            // theme sets them for dark icons.
            window.insetsController?.setSystemBarsAppearance(
                if (attachedDark) 0 else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            )
        } else {
            // Before API 30 the deprecated flags are toggled the same way, leaving other
            // visibility bits untouched.
            window.decorView.systemUiVisibility =
                if (attachedDark) window.decorView.systemUiVisibility and
                    (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
                else window.decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    }
}
