/*
 * Lists captured network requests stored in the Room database and opens a detail screen for the
 * one tapped. One mutable list, `entries`, is shared by the adapter and the click handler.
 * `loadAll` and `clearAll` do their database work on the IO dispatcher, change that list on the
 * main thread and then notify the adapter. `onCreate` runs the first load, and the options menu
 * triggers refresh or clear. `KMMonitorDataBase.init` must have run before either, since
 * `getInstance` reads a lateinit field.
 */
package com.velnetro.netext

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.network.db.NetworkEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlgalonActivity : AppCompatActivity() {

    /**
     * Only ever changed on the main thread, and always followed by `notifyDataSetChanged`, so the
     * adapter never reads a list it has not been told about.
     */
    val entries = mutableListOf<NetworkEntity>()

    /**
     * Created lazily on first use in `onCreate`. The adapter gets a reference to `entries`, not a
     * snapshot, so later changes show up once it is notified.
     */
    val adapter by lazy { ListAdapter(this, entries) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_algalon)
        val listview_algalon = findViewById<ListView>(R.id.listview_algalon)
        listview_algalon.adapter = adapter
        listview_algalon.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                var intent = Intent(this@AlgalonActivity, NetworkDetailActivity::class.java)
                // position indexes entries directly, which holds because the adapter is backed by that
                // list. NetworkDetailActivity reads the entity back under the same "RequestEntity"
                // key.
                intent.putExtra("RequestEntity", entries[position])
                startActivity(intent)
            }
        }

        // The list stays empty until this coroutine finishes reading the database.
        loadAll()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_algalon, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_refresh) {
            loadAll()
            return true
        } else if (item.itemId == R.id.menu_clear) {
            clearAll()
            return true
        }

        // Returning false leaves unrecognised items for other handlers to process.
        return false
    }

    override fun onStart() {
        super.onStart()
        GlobalScope.launch {
            // The message is built but not emitted anywhere.
            val message = "thread name :${Thread.currentThread().name}"
        }
    }

    /**
     * The screen is cleared first, and the rows are deleted afterwards on the IO dispatcher.
     */
    fun clearAll() {
        entries.clear()
        adapter.notifyDataSetChanged()

        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                KMMonitorDataBase.getInstance().requestDao().deleteAll()
            }
        }
    }

    fun loadAll() {
        GlobalScope.launch(Dispatchers.Main) {
            // `getAll` may yield null, which `orEmpty` below turns into an empty list.
            var list = withContext(Dispatchers.IO) {
                KMMonitorDataBase.getInstance().requestDao().getAll()
            }
            // The list is refilled in place rather than replaced, because the adapter holds this
            // same list object.
            entries.clear()
            entries.addAll(list.orEmpty())
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Reads the given list live, so it must be notified after each change; the item id is just the
     * row position.
     */
    class ListAdapter(context: Context, items: List<NetworkEntity>) : BaseAdapter() {

        private val context: Context = context
        private val items: List<NetworkEntity> = items
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getItem(position: Int): NetworkEntity {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A recycled row from the ListView is reused when offered; otherwise one is inflated
            // without attaching, since the ListView attaches rows itself.
            val view = convertView ?: inflater.inflate(R.layout.item_algalon, parent, false)
            val entry = getItem(position)
            view.findViewById<TextView>(R.id.tv_id_item_algalon).text = entry.id.toString()
            view.findViewById<TextView>(R.id.tv_url_item_algalon).text =
                "${entry.method}  ${entry.url}"
            val tvcode = view.findViewById<TextView>(R.id.tv_code_item_algalon)
            tvcode.text = entry.requestCode.toString()
            // Any code other than 200 is shown in red, for example 201 or 404; exactly 200 is dark
            // grey. Both branches set a colour so recycled rows never keep the old one.
            if (entry.requestCode != 200) {
                tvcode.setTextColor(Color.parseColor("#E60606"))
            } else {
                tvcode.setTextColor(Color.parseColor("#333333"))
            }

            // An empty body leaves `params` as "", which still overwrites any text left on a
            // recycled row.
            var params = ""
            if (entry.requestBody.isNotEmpty()) {
                params = entry.requestBody
            }
            view.findViewById<TextView>(R.id.tv_params_item_algalon).text = params
            return view
        }

    }
}
