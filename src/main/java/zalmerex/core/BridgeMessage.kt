package zalmerex.core

/**
 * Encoded by JsBridge.encodeCallback, where handled becomes 1 or 0.
 */
class BridgeMessage(val callbackId: String, val status: Int, val data: String, val handled: Boolean)
