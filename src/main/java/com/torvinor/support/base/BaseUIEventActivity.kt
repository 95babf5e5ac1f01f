package com.torvinor.support.base

import android.app.Activity
import android.os.Bundle
import com.landaren.combo.plugin.ui.BaseActivityComboUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.torvinor.framework.utils.ComboLog

/**
 * The activity of a replaceable interface (started through BaseActivityComboUIEvent.startActivity):
 * it attaches itself to its interface, drives the interface's presenter, and hands the interface
 * its back presses and its end. A failure while it is being created closes it.
 */
open class BaseUIEventActivity : Activity() {

    protected var uiEvent: BaseActivityComboUIEvent<*>? = null
        private set

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uiEvent = intent?.getStringExtra(BaseActivityComboUIEvent.EXTRA_INTERFACE_ID)?.let {
            ReplaceableUIManager.getInterfaceEvent(it) as? BaseActivityComboUIEvent<*>
        }
        uiEvent?.attach(this)
        try {
            onCreateSafe(savedInstanceState)
            uiEvent?.getLifecyclePresenter()?.onCreate()
        } catch (e: RuntimeException) {
            ComboLog.e("${javaClass.simpleName} could not be created", e)
            finish()
        }
    }

    open fun onCreateSafe(savedInstanceState: Bundle?) {}

    override fun onResume() {
        super.onResume()
        uiEvent?.getLifecyclePresenter()?.onResume()
    }

    override fun onPause() {
        uiEvent?.getLifecyclePresenter()?.onPause()
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (uiEvent?.dispatchBackPressed() != true) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        uiEvent?.let {
            it.getLifecyclePresenter().onDestroy()
            it.detach(this)
        }
        super.onDestroy()
    }
}
