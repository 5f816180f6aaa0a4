/*
 * Shows a dialog that lists environment URLs, lets the user add, clear or pick one, and reports
 * each action through EnvSwitchCallback. The adapter wraps the same mutable envList the caller
 * passed in, so every change to it is followed by notifyDataSetChanged, and the caller sees all
 * edits made here.
 */
package app.fullscreen

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.velnetro.yiqibao.R

class EnvSwitchDialog(
    context: Context,
    val current: String,
    val envList: MutableList<EnvEntity>,
    val callback: EnvSwitchCallback
) : Dialog(context) {

    /**
     * isFixed entries survive the clear button; entries added from the edit box are created with
     * false, so clear removes them.
     */
    data class EnvEntity(val url: String, val isFixed: Boolean)

    interface EnvSwitchCallback {
        fun onEnvAdded(list: List<String>)
        fun onClear()
        fun onAdd(url: String)
        fun onSelect(url: String)
    }

    private lateinit var mListView: ListView
    lateinit var mAdapter: EnvAdapter
    lateinit var mEditText: EditText

    init {
        // Integer division runs first: a 1080-pixel-wide screen gives 1080/10*9 = 972, and a
        // 2340-pixel-high one gives 2340/5*4 = 1872.
        window!!.attributes.width = dialogWidth()
        window!!.attributes.height = context.resources.displayMetrics.heightPixels / 5 * 4
    }

    private fun dialogWidth() = context.resources.displayMetrics.widthPixels / 10 * 9

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_switch_url)

        findViewById<TextView>(R.id.tv_current_env_dialog).text = current
        mEditText = findViewById(R.id.et_env_dialog)
        mEditText.setText(current)

        mListView = findViewById(R.id.list_env)
        mAdapter = EnvAdapter(envList)
        mListView.adapter = mAdapter

        findViewById<View>(R.id.btn_clear_env_dialog).setOnClickListener {
            // filterNot builds a separate list first, so removeAll does not iterate the list it is
            // modifying.
            envList.removeAll(envList.filterNot { it.isFixed })
            mAdapter.notifyDataSetChanged()
            callback.onClear()
        }

        findViewById<View>(R.id.btn_add_env_dialog).setOnClickListener {
            if (mEditText.text.isNotEmpty()) {
                val url = mEditText.text.toString()
                // Duplicates are matched by exact string equality, so a different case or a
                // trailing slash counts as a new entry.
                val existing = envList.find { it.url == url }
                if (existing == null) {
                    envList.add(EnvEntity(url, false))
                    mAdapter.notifyDataSetChanged()
                    // onEnvAdded receives a fresh copy of all URLs including the new one, then
                    // onAdd gets just the new URL.
                    callback.onEnvAdded(envList.map { it.url }.toMutableList())
                    callback.onAdd(url)
                } else {
                    Toast.makeText(context, "环境已存在", Toast.LENGTH_LONG).show()
                }
            }
        }

        mListView.setOnItemClickListener { _, _, position, _ ->
            val selected = envList[position]
            // Tapping the current environment does nothing; any other row closes the dialog before
            // onSelect runs.
            if (selected.url != current) {
                dismiss()
                callback.onSelect(selected.url)
            }
        }

        findViewById<View>(R.id.btn_close_env_dialog).setOnClickListener {
            dismiss()
        }
    }

    class EnvAdapter(private val envList: List<EnvEntity>) : BaseAdapter() {
        override fun getItem(position: Int) = envList[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getCount() = envList.size

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The cast needs item_switch_env's root to be a TextView; rows count from 1, so
            // position 0 shows 1.<url>.
            val view = convertView
                ?: LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_switch_env, parent, false)

            (view as TextView).text = "${position + 1}.${envList[position].url}"
            return view
        }
    }
}
