package com.torvinor.module.ua

import android.app.Activity
import android.content.Intent
import com.landaren.combo.plugin.ui.BaseActivityComboUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication

/**
 * Opens the agreement screen (UserAgreementActivity) over the activity in front, as the
 * replaceable interface Combo.UserAgreement whose presenter carries the request.
 */
object ProtocolManager {
    const val INTERFACE_ID = "Combo.UserAgreement"

    /** The launch agreement, and the login agreement where the SDK is not oversea. */
    fun showAgreement(uid: String?, token: String?, update: Boolean, generation: Long) {
        open(ProtocolPresenter(uid, token, update, generation, listOf(1, 2)))
    }

    internal fun open(presenter: ProtocolPresenter) {
        ReplaceableUIManager.registerDefaultInterfaceImpl(object : BaseActivityComboUIEvent<ProtocolPresenter>(INTERFACE_ID) {
            override fun show() {
                val activity = ComboApplication.getCurrentActivity()
                if (activity == null) {
                    ComboLog.e("can not find current activity to show the user agreement")
                    return
                }
                startActivity(activity, Intent(activity, UserAgreementActivity::class.java))
            }

            override fun getLifecyclePresenter(): ProtocolPresenter = presenter

            override fun closeActivity(activity: Activity) {
                activity.finish()
            }
        })
        ReplaceableUIManager.showUserInterface(INTERFACE_ID)
    }
}
