package zalmerex.core

/**
 * Cookie store of an engine, exposed as WebEngine.cookies.
 */
interface MessageSender {
    fun clearCookies()
    fun flush()
}
