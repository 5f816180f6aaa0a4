/*
 * Keeps one user-agent string for the whole process; getUserAgent throws
 * UninitializedPropertyAccessException until setUserAgent has run.
 */
package app.init

object UserAgentHolder {
    private lateinit var mUserAgent: String


    fun getUserAgent(): String {
        return mUserAgent
    }

    fun setUserAgent(userAgent: String) {
        mUserAgent = userAgent
    }
}
