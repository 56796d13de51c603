/*
 * Builds the app's styled dialogs. show() inflates a shared layout and drops the caller's view
 * into its content frame. It then wires the close, cancel and optional confirm buttons, and sizes
 * the window and scroll area from the screen metrics. profiles() builds one radio row per profile
 * and passes the list to show(), with the manage callback on the confirm button. Choosing a row
 * calls back and closes the dialog.
 */
package org.galvono.hmx.android

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.min

object HmxDialogs {
    fun show(
        activity: Activity,
        title: Int,
        content: View,
        subtitle: String? = null,
        cancel: Int = android.R.string.cancel,
        confirm: Int? = null,
        danger: Boolean = false,
        action: (() -> Unit)? = null,
    ): AlertDialog {
        val root = activity.layoutInflater.inflate(R.layout.dialog_hmx, null)
        root.findViewById<TextView>(R.id.dialog_title).setText(title)
        root.findViewById<TextView>(R.id.dialog_subtitle).apply {
            text = subtitle
            // A null or blank subtitle hides the subtitle view entirely instead of leaving an
            // empty line.
            visibility = if (subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        root.findViewById<FrameLayout>(R.id.dialog_content).addView(content)
        val dialog = AlertDialog.Builder(activity).create()
        // Zero view spacing lets the inflated layout define all padding itself.
        dialog.setView(root, 0, 0, 0, 0)
        root.findViewById<ImageButton>(R.id.dialog_close).setOnClickListener { dialog.dismiss() }
        root.findViewById<Button>(R.id.dialog_cancel).apply {
            setText(cancel)
            setOnClickListener { dialog.dismiss() }
        }
        root.findViewById<Button>(R.id.dialog_confirm).apply {
            // With no confirm label the button is hidden, so action is never reachable.
            visibility = if (confirm != null) View.VISIBLE else View.GONE
            confirm?.let { setText(it) }
            if (danger) setBackgroundResource(R.drawable.bg_danger_button)
            setOnClickListener {
                // If action throws, the dialog stays open and shows the exception message, or a
                // generic settings error when the message is null; the dismiss runs only after
                // action returns normally.
                try {
                    action?.invoke()
                    dialog.dismiss()
                } catch (e: Exception) {
                    root.findViewById<TextView>(R.id.dialog_error).apply {
                        text = e.message ?: activity.getString(R.string.settings_error)
                        visibility = View.VISIBLE
                    }
                }
            }
        }
        // Sizing example: with density 2 and a screen 1080 px wide, the margin is 80 px, so
        // dialogWidth is min(800, 1000) = 800. The content is then measured at 720 px wide with no
        // height limit.
        val density = activity.resources.displayMetrics.density
        val screenWidth = activity.resources.displayMetrics.widthPixels
        val horizontalMargin = (40 * density).toInt()
        val dialogWidth = min((400 * density).toInt(), screenWidth - horizontalMargin)
        content.measure(
            View.MeasureSpec.makeMeasureSpec(dialogWidth - horizontalMargin, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        // The scroll area takes the content's natural height, capped at 45% of the screen height.
        // For example, 800 dp at density 2 gives a 720 px cap, and taller content scrolls.
        val maxContentHeight = (activity.resources.configuration.screenHeightDp * density * 0.45f).toInt()
        root.findViewById<ScrollView>(R.id.dialog_scroll).layoutParams.height =
            min(content.measuredHeight, maxContentHeight)
        dialog.show()
        // The window background and width are set after show(), once the window exists; the
        // transparent background lets the layout's own drawable form the visible shape.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)
        }
        return dialog
    }

    fun profiles(
        activity: Activity,
        profiles: List<ConnectionProfile>,
        choose: (ConnectionProfile) -> Unit,
        manage: () -> Unit,
    ) {
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // The rows' click handlers need the dialog, which exists only after show() returns, so it
        // is declared first and assigned once the list is built.
        lateinit var dialog: AlertDialog
        val spacing = (8 * activity.resources.displayMetrics.density).toInt()
        for (profile in profiles) {
            val row = activity.layoutInflater.inflate(R.layout.dialog_profile_choice, list, false)
            row.findViewById<TextView>(R.id.choice_name).text = profile.name
            row.findViewById<TextView>(R.id.choice_origin).text =
                runCatching { SettingsStore(activity, ProfileStore.namespace(profile.id)).profile().origin }.getOrDefault("")
            row.findViewById<RadioButton>(R.id.choice_radio).isChecked = profile.active
            if (profile.active) row.setBackgroundResource(R.drawable.bg_choice_selected)
            row.isFocusable = true
            // The accessibility label appends the active marker only to the active profile.
            row.contentDescription = profile.name + if (profile.active) ", " + activity.getString(R.string.profile_active) else ""
            row.setOnClickListener {
                choose(profile)
                dialog.dismiss()
            }
            list.addView(row)
            (row.layoutParams as LinearLayout.LayoutParams).bottomMargin = spacing
        }
        dialog = show(
            activity,
            R.string.profiles_title,
            list,
            activity.getString(R.string.profile_choose_hint),
            R.string.dialog_close,
            R.string.dialog_manage,
            action = manage,
        )
    }
}
