package zalmerex.core

/**
 * Cookie store of an engine, exposed as WebEngine.cookies.
 */
interface WebCookieStore {
    fun clearCookies()
    fun flush()
}
