/*
 * Reads one extra from a bundle that subclasses supply and caches it as the Lazy value, fetching
 * it only on first access.
 */
package app.intent

import android.os.Bundle

abstract class IntentExtraProperty<out T>(
    private val key: String,
    private val defaultValue: T?
) :
    Lazy<T?> {

    private var cachedValue: Any? = UnsetValue

    abstract fun getBundle(): Bundle?

    override val value: T?
        @Suppress("UNCHECKED_CAST")
        get() {
            if (cachedValue == UnsetValue) {
                // A missing or null extra falls back to defaultValue, and even a null result is
                // cached, because only UnsetValue causes a read.
                cachedValue = getBundle()?.get(key) ?: defaultValue
            }

            return cachedValue as T?
        }

    override fun isInitialized(): Boolean = cachedValue != UnsetValue
}
