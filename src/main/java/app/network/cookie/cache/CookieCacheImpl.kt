package app.network.cookie.cache

import okhttp3.Cookie

/**
 * The jar's cookies in memory; a cookie replaces the one of the same name, domain and path.
 */
class CookieCacheImpl {
    private val cookies = LinkedHashMap<String, Cookie>()

    fun addAll(newCookies: Collection<Cookie>) {
        for (cookie in newCookies) {
            cookies[identity(cookie)] = cookie
        }
    }

    fun all(): List<Cookie> = cookies.values.toList()

    /**
     * Drops and returns the cookies that expired before [now].
     */
    fun removeExpired(now: Long): List<Cookie> {
        val expired = cookies.values.filter { it.expiresAt() < now }
        expired.forEach { cookies.remove(identity(it)) }
        return expired
    }

    private fun identity(cookie: Cookie): String =
        "${cookie.domain()}|${cookie.path()}|${cookie.hostOnly()}|${cookie.secure()}|${cookie.name()}"
}
