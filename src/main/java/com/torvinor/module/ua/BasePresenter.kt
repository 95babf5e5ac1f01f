/*
 * Drives an agreement screen that records one accept or refuse decision and forwards it to
 * UserAgreementHandler. It only does so while the callback generation it captured is still current
 * in CallbackManager and a callback is registered. Destroying the presenter before any decision
 * counts as a refusal, except on the cloud client type.
 */
package com.torvinor.module.ua

import android.content.Intent

import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.plugin.ui.BaseInterfacePresenterWithOutSub
import com.landaren.platform.account.oversea.sdk.PorteOSConst

abstract class BasePresenter(
    currentInterfaceId: String,
    protected val uid: String?,
    private val callbackGeneration: Long = CallbackManager.currentGeneration(),
) : BaseInterfacePresenterWithOutSub(currentInterfaceId) {

    private var isAccepted = false

    /**
     * Makes accept and refuse one-shot: the first one that passes the check below blocks every
     * later call.
     */
    private var isFinished = false

    fun accept(uid: String?, token: String?) {
        // A stale generation or an empty callback list drops the call without setting isFinished,
        // so a later refuse from refuseAndDestroy is tried and dropped the same way.
        if (!isFinished && CallbackManager.hasCurrentCallback(callbackGeneration)) {
            isFinished = true
            isAccepted = true
            UserAgreementHandler.getInstance().onAccept(uid, callbackGeneration)
        }
    }

    fun refuse() {
        if (!isFinished && CallbackManager.hasCurrentCallback(callbackGeneration)) {
            isFinished = true
            UserAgreementHandler.getInstance().onRefuse(uid, callbackGeneration)
        }
    }

    fun onActivityFinish() {
        // Only the generation is checked, so the finish is still reported after
        // takeCallbacksIfCurrent has emptied the callback list.
        if (CallbackManager.isCurrentGeneration(callbackGeneration)) {
            UserAgreementHandler.getInstance().onActivityFinish(isAccepted)
        }
    }

    override fun onDestroy() {
        refuseAndDestroy()
    }

    open fun refuseAndDestroy() {
        // The superclass teardown runs first, then the fallback refusal when no decision was
        // recorded.
        super.onDestroy()
        // client type 8 (the cloud client) does not refuse on destroy
        if (!isFinished && SDKInfo.getClientType() != PorteOSConst.CLIENT_TYPE_ANDROID_CLOUD) {
            refuse()
        }
    }

    fun showUserAgreement() {
        showAgreement(1)
    }

    fun showUserPrivacy() {
        showAgreement(2)
    }

    fun showAgreement(type: Int) {
        val activity = ComboApplication.getCurrentActivity()
        if (activity != null) {
            val intent = Intent(activity, WebActivity::class.java)
            intent.putExtra(WebActivity.EXTRA_AGREEMENT_TYPE, type)
            activity.startActivity(intent)
        } else {
            ComboLog.e("can not find current activity when show agreement with type $type")
        }
    }
}
