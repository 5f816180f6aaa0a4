/*
 * Base for setting modules that follow their activity's lifecycle. As an observer it turns
 * ON_CREATE into onModuleCreate and ON_DESTROY into onModuleDestroy, and ignores other events.
 * Subclasses override these hooks and implement show and hide. findView looks up ids in the
 * activity's layout, and name is the value the activity's module filter compares against.
 */
package com.velnetro.erp.setting

import android.content.Context
import android.view.View
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// 将内部逻辑，按模块划分


abstract class IModule(@JvmField protected val activity: AppCompatActivity, private val name: String) :
    LifecycleEventObserver {
    /**
     * The application context is kept apart from the activity; both context and getAppContext
     * return it.
     */
    private val appContext = activity.applicationContext
    protected val context: Context get() = appContext

    fun <T : View> findView(@IdRes id: Int): T {
        return activity.findViewById(id)
    }

    fun getActivity(): AppCompatActivity {
        return activity
    }

    fun getAppContext(): Context {
        return appContext
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> {
                onModuleCreate()
            }
            Lifecycle.Event.ON_DESTROY -> {
                onModuleDestroy()
            }
            else -> {

            }
        }
    }

    protected open fun onModuleCreate() {
    }

    protected open fun onModuleDestroy() {
    }


    abstract fun show()
    abstract fun hide()
    fun getName(): String {
        return name
    }
}
