package app.util

object Urls {
    /**
     * The url without its query and fragment ("http://h/a.apk?t=1#x" gives "http://h/a.apk");
     * null for a blank url.
     */
    fun normalize(url: String?): String? {
        if (url.isNullOrBlank()) return null
        return url.trim().substringBefore('#').substringBefore('?')
    }
}
