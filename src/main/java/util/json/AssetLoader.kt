package util.json

import android.content.Context

object AssetLoader {
    /** Reads a text file from the app's assets as UTF-8. */
    fun load(context: Context, name: String): String {
        return context.assets.open(name).use { String(it.readBytes(), Charsets.UTF_8) }
    }
}
