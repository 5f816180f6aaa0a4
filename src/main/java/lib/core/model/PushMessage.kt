package lib.core.model

/**
 * A push message as PushMessageReceiver reads it from the broadcast JSON: title, message, from, type, data.
 */
class PushMessage(val title: String, val subtitle: String, val app: String, val type: String, val data: String)
