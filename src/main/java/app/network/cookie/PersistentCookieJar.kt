package app.network.cookie

import app.network.cookie.cache.CookieCacheImpl
import app.network.cookie.persist.SharedPrefsCookiePersistence
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * Cookies in memory, the persistent ones (with an expiry) also in SharedPreferences, so a
 * session survives a restart of the app.
 */
class PersistentCookieJar(
    private val cache: CookieCacheImpl,
    private val persistence: SharedPrefsCookiePersistence
) : CookieStore {

    init {
        cache.addAll(persistence.loadAll())
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cache.addAll(cookies)
        val (kept, session) = cookies.partition { it.persistent() }
        persistence.saveAll(kept)
        // a session cookie replacing a stored one must not come back after a restart
        persistence.removeAll(session)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val expired = cache.removeExpired(System.currentTimeMillis())
        persistence.removeAll(expired)
        return cache.all().filter { it.matches(url) }
    }
}
