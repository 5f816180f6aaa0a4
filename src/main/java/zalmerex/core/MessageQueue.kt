/*
 * Keeps bridge messages in arrival order. The listener is notified after every enqueue, and drain
 * hands the waiting messages to a block one by one.
 */
package zalmerex.core

import java.util.LinkedList

class MessageQueue(private val listener: QueueListener) {

    private val messages = LinkedList<BridgeMessage>()

    fun enqueue(message: BridgeMessage) {
        messages.add(message)
        listener.onMessageQueued(this)
    }

    fun drain(block: (BridgeMessage) -> Unit) {
        // Size is read once, so messages enqueued from inside block wait for the next drain
        // instead of lengthening this loop.
        val size = messages.size
        for (i in 0 until size) {
            val message = messages.poll()
            block(message)
        }
    }

    interface QueueListener {
        fun onMessageQueued(queue: MessageQueue)
    }
}
