package com.landaren.combo.plugin.ui

import android.app.Activity
import android.content.Intent
import java.lang.ref.WeakReference

/**
 * An interface shown as an activity (a com.torvinor.support.base.BaseUIEventActivity). The
 * activity it starts attaches itself to the event, hands it its back presses and destruction, and
 * drives the presenter's lifecycle.
 */
abstract class BaseActivityComboUIEvent<T : IUILifecycle>(id: String) : ComboUIEvent(id) {
    private var activity: WeakReference<Activity>? = null

    abstract override fun show()

    abstract fun getLifecyclePresenter(): T

    abstract fun closeActivity(activity: Activity)

    fun startActivity(from: Activity, intent: Intent) {
        intent.putExtra(EXTRA_INTERFACE_ID, id)
        from.startActivity(intent)
    }

    override fun close() {
        activity?.get()?.let { closeActivity(it) }
    }

    fun attach(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    /** The listeners heard the back press; false when there are none. */
    fun dispatchBackPressed(): Boolean {
        listeners.toList().forEach { it.onBackPressed() }
        return listeners.isNotEmpty()
    }

    fun detach(activity: Activity) {
        if (this.activity?.get() !== activity) {
            return
        }
        this.activity = null
        listeners.toList().forEach { it.onDestroyed() }
    }

    companion object {
        const val EXTRA_INTERFACE_ID = "combo_ui_interface_id"
    }
}
