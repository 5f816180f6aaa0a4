// Stand-in for the Matisse image picker's screen (com.zhihu.matisse.ui.MatisseActivity): a plain list of the
// image files under the shared Pictures and DCIM folders; up to maxSelectable of them are checked and
// their paths returned.
package com.zhihu.matisse.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import java.io.File

class MatisseActivity : Activity() {
    lateinit var listView: ListView
    lateinit var applyButton: Button
    private var files: List<File> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        val themeId = intent.getIntExtra(EXTRA_THEME, 0)
        if (themeId != 0) {
            setTheme(themeId)
        }
        super.onCreate(savedInstanceState)
        val maxSelectable = intent.getIntExtra(EXTRA_MAX_SELECTABLE, 1)
        val extensions = intent.getStringArrayListExtra(EXTRA_EXTENSIONS) ?: arrayListOf()
        // Files are found by walking the two folders and matching extensions, not queried from
        // MediaStore as the real picker does.
        files = listOf(Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM)
            .map { Environment.getExternalStoragePublicDirectory(it) }
            .flatMap { dir -> dir.walk().filter { it.isFile && it.extension.lowercase() in extensions }.toList() }
            .sortedByDescending { it.lastModified() }

        listView = ListView(this)
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, files.map { it.name })
        listView.setOnItemClickListener { _, _, position, _ ->
            if (listView.checkedItemCount > maxSelectable) {
                listView.setItemChecked(position, false)
                Toast.makeText(this, "最多只能选择${maxSelectable}张", Toast.LENGTH_SHORT).show()
            }
        }
        applyButton = Button(this)
        applyButton.text = "使用"
        applyButton.setOnClickListener { returnSelection() }

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(listView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        layout.addView(applyButton)
        setContentView(layout)
    }

    private fun returnSelection() {
        val checked = listView.checkedItemPositions
        val paths = ArrayList(files.indices.filter { checked.get(it) }.map { files[it].absolutePath })
        if (paths.isEmpty()) {
            return
        }
        // Only the path list is returned; the real Matisse also returns the selected content Uris
        // in a second extra.
        setResult(RESULT_OK, Intent().putStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH, paths))
        finish()
    }

    companion object {
        const val EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path"
        const val EXTRA_THEME = "extra_theme"
        const val EXTRA_MAX_SELECTABLE = "extra_max_selectable"
        const val EXTRA_EXTENSIONS = "extra_extensions"
    }
}
