/*
 * Lets the user pick whether the VPN covers every app or only chosen launcher apps, and saves that
 * choice. onCreate loads the stored selection into `selected`, builds the installed-app list once,
 * and binds a checkbox adapter to it. Each search keystroke calls render, which refills the
 * adapter from that list. Every checkbox, mode or filter change ends in updateSummary. The
 * `selected` set is shared by the rows, the summary and the save button, which writes the mode and
 * a copy of the set, then closes the screen.
 */
package org.galvono.hmx.android

import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView

class AppSelectionActivity : HmxActivity() {
    data class App(val label: String, val packageName: String)

    private lateinit var all: List<App>
    private lateinit var adapter: ArrayAdapter<App>
    private lateinit var list: ListView
    private lateinit var summary: TextView
    private lateinit var mode: RadioGroup
    /**
     * Keeps stored package names even when the app is no longer installed, so saving does not drop
     * them; updateSummary counts those separately.
     */
    val selected = linkedSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_selection)
        val stored = VpnSelectionStore.read(this)
        selected += stored.packages
        list = findViewById(R.id.app_list)
        summary = findViewById(R.id.app_selection_summary)
        mode = findViewById(R.id.vpn_mode)
        all = installedApps()
        // Starts empty; render fills it from `all`.
        adapter = object : ArrayAdapter<App>(this, android.R.layout.simple_list_item_1, mutableListOf()) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled view is reused only if it is a CheckBox; new rows get a 48dp minimum
                // height, e.g. 96 px at density 2.0.
                val box = (convertView as? CheckBox) ?: CheckBox(this@AppSelectionActivity).apply {
                    minHeight = (48 * resources.displayMetrics.density).toInt()
                    setPadding(16, 0, 16, 0)
                }
                val app = getItem(position)!!
                // The old listener is removed before isChecked is set, otherwise a recycled box
                // would add or remove the previous row's package.
                box.setOnCheckedChangeListener(null)
                box.text = "${app.label}\n${app.packageName}"
                box.isChecked = app.packageName in selected
                box.setOnCheckedChangeListener { _, checked ->
                    if (checked) selected += app.packageName else selected -= app.packageName
                    updateSummary()
                }
                // Rows can only be ticked in "selected" mode; the mode listener calls
                // notifyDataSetChanged so visible rows redraw with the new state.
                box.isEnabled = mode.checkedRadioButtonId == R.id.mode_selected
                return box
            }
        }
        list.adapter = adapter
        // Any stored mode other than ALL opens as "selected"; the listener is attached afterwards,
        // so this initial check fires nothing.
        mode.check(if (stored.mode == VpnMode.ALL) R.id.mode_all else R.id.mode_selected)
        mode.setOnCheckedChangeListener { _, _ -> adapter.notifyDataSetChanged(); updateSummary() }
        findViewById<EditText>(R.id.app_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = render(value?.toString().orEmpty())
            override fun afterTextChanged(value: Editable?) = Unit
        })
        findViewById<Button>(R.id.save_app_selection).setOnClickListener {
            VpnSelectionStore.write(this, VpnSelection(
                if (mode.checkedRadioButtonId == R.id.mode_all) VpnMode.ALL else VpnMode.SELECTED,
                selected.toSet()
            ))
            finish()
        }
        // Fills the empty adapter with every app and sets the first summary.
        render("")
    }

    /**
     * Lists launcher activities of other packages, one entry per package (the first activity's
     * label wins), sorted by label ignoring case.
     */
    private fun installedApps(): List<App> {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return packageManager.queryIntentActivities(launcher, 0)
            .filter { it.activityInfo.packageName != packageName }
            .map { App(it.loadLabel(packageManager).toString(), it.activityInfo.packageName) }
            .distinctBy { it.packageName }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.label })
    }

    private fun render(query: String) {
        // A blank or whitespace query shows all apps; otherwise it matches label or package
        // case-insensitively, e.g. "MAP" matches "Maps".
        val needle = query.trim()
        adapter.clear()
        adapter.addAll(all.filter {
            needle.isEmpty() || it.label.contains(needle, true) || it.packageName.contains(needle, true)
        })
        adapter.notifyDataSetChanged()
        updateSummary()
    }

    // Counts selected packages that are installed, and those kept only in the saved selection.
    fun updateSummary() {
        // Uses `all`, not the filtered adapter, so the search never changes the counts; e.g.
        // selected {a,b,x} with installed {a,b,c} gives 2 and 1.
        val installed = all.map { it.packageName }.toSet()
        val visibleSelected = selected.intersect(installed).size
        val saved = (selected - installed).size
        summary.text = getString(R.string.app_selection_count, visibleSelected, saved)
    }
}
