package app.intent

import android.app.Activity
import android.os.Bundle

/**
 * Create a delegate to get a value from the [Activity]'s intent extra by a given
 * [defaultValue]. The types must match, so for example do not try to use `0L` if
 * the extra is registered as [Int].
 */
@Suppress("UNCHECKED_CAST")
public class ActivityExtraProperty<out T> (
    private val activity: Activity,
    key: String,
    defaultValue: T?
) : IntentExtraProperty<T>(key, defaultValue) {

    override fun getBundle(): Bundle? = activity.intent.extras
}
