package app.network.cookie

import okhttp3.CookieJar

/**
 * The cookie jar the app's OkHttp client is given (WebArkApplication.initHttp).
 */
interface CookieStore : CookieJar
