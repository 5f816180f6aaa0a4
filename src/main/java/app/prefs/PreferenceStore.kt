/*
 * Wraps the app's SharedPreferences, and setApplication must run before any read or write because
 * each provider opens its file through the stored Application context. Every put, get and remove
 * helper goes through provider, while userPreferences opens a separate file lazily on its first
 * get and keeps that instance. Writes use commit, so they finish on the calling thread before
 * returning.
 */
package app.prefs

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

object PreferenceStore {
    private lateinit var application: Application
    private const val PREFERENCE_NAME = "KMPreference"
    val provider: SharedPreferencesProvider =
        object : SharedPreferencesProvider {
            override fun get(): SharedPreferences {
                // This reopens the file by name on each call instead of caching it, and a call
                // before setApplication throws UninitializedPropertyAccessException.
                return openPreferences(name = "km_pda", context = application)
            }
        }

    class LazyPreferences(private val creator: () -> SharedPreferences) :
        SharedPreferencesProvider {

        private var preferences: SharedPreferences? = null

        override fun get(): SharedPreferences {
            // The first call runs creator and stores its result, and later calls return the stored
            // instance.
            return preferences
                ?: creator()
                    .also { preferences = it }

        }
    }

    interface SharedPreferencesProvider {
        fun get(): SharedPreferences
    }

    object UserPreferencesFactory : Function0<SharedPreferences> {
        override fun invoke(): SharedPreferences {
            return openPreferences(name = "user", context = application)
        }
    }

    private fun openPreferences(name: String, context: Context): SharedPreferences =
        context.getSharedPreferences(
            name,
            Context.MODE_PRIVATE
        )


    fun putInt(key: String, value: Int) {
        // commit writes synchronously on the calling thread.
        provider.get().edit().putInt(key, value).commit()
    }

    fun getInt(key: String, def: Int): Int = provider.get().getInt(key, def)


    fun putString(key: String, value: String) {
        provider.get().edit().putString(key, value).commit()
    }

    fun getString(key: String, def: String?): String? = provider.get().getString(key, def)

    /**
     * This falls back to an empty set when the key is missing.
     */
    fun getStringSet(key: String): Set<String> =
        provider.get().getStringSet(key, emptySet()) ?: emptySet()

    fun setApplication(app: Application) {
        this.application = app
    }

    fun getPreferenceName(): String {
        return PREFERENCE_NAME
    }

    val userPreferences: SharedPreferencesProvider = LazyPreferences(
        UserPreferencesFactory
    )

    fun removeKey(key: String) {
        provider.get().edit().remove(key).commit()
    }

    fun putStringSet(key: String, set: Set<String>) {
        provider.get().edit().putStringSet(key, set).commit()
    }


}
