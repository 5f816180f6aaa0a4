/*
 * Saves, removes and reloads cookies as preference entries keyed by url, host-only flag and name,
 * so a saved cookie with the same key overwrites the earlier one. loadAll rebuilds each cookie by
 * splitting the stored value at its first newline.
 */
package app.network.cookie.persist

import android.content.Context
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * Cookies kept in the SharedPreferences file "CookiePersistence": one entry per cookie, its
 * Set-Cookie text after the url it is read back against.
 */
class SharedPrefsCookiePersistence(context: Context) {
    private val preferences =
        context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE)

    fun loadAll(): List<Cookie> {
        // Non-string entries, values whose url part does not parse, and cookie texts that
        // Cookie.parse rejects are all skipped.
        return preferences.all.values.mapNotNull { value ->
            val text = value as? String ?: return@mapNotNull null
            val url = HttpUrl.parse(text.substringBefore('\n')) ?: return@mapNotNull null
            Cookie.parse(url, text.substringAfter('\n'))
        }
    }

    fun saveAll(cookies: Collection<Cookie>) {
        val editor = preferences.edit()
        for (cookie in cookies) {
            editor.putString(key(cookie), urlOf(cookie) + "\n" + cookie.toString())
        }
        // All puts go out together in one asynchronous apply.
        editor.apply()
    }

    fun removeAll(cookies: Collection<Cookie>) {
        val editor = preferences.edit()
        for (cookie in cookies) {
            editor.remove(key(cookie))
        }
        editor.apply()
    }

    private fun urlOf(cookie: Cookie): String =
        (if (cookie.secure()) "https://" else "http://") + cookie.domain() + cookie.path()

    /**
     * The secure flag enters the key through the scheme in urlOf, so a secure cookie and a plain
     * cookie with the same name are stored apart.
     */
    private fun key(cookie: Cookie): String = urlOf(cookie) + "|" + cookie.hostOnly() + "|" + cookie.name()
}
