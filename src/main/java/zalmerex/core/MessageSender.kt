package zalmerex.core

/**
 * Outbound message channel of an engine, exposed as WebEngine.messageChannel.
 */
interface MessageSender {
    fun sendPending()
    fun flush()
}
