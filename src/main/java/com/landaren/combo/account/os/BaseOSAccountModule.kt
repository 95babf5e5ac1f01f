/*
 * Implements the account and OS channel methods so that each call can be taken over at run time by
 * a hotfix dispatcher. Every override reads the shared static m__m. When m__m is set and
 * isRedirect is true for that method's fixed index, the call goes to invocationDispatch with this
 * and the method's arguments, and any result is cast back to the declared type. Otherwise the
 * method runs a local body. Login data comes from the SDKData singleton and the account name from
 * the SDK proxy singleton. logoutWithoutConfirm reuses logout, the passport, role, server and
 * feature queries return empty strings or false, and the remaining methods do nothing.
 */
package com.landaren.combo.account.os

import android.app.Application
import com.torvinor.module.platform.data.SDKData
import com.landaren.combo.account.BaseAccountModule
import com.landaren.combo.interf.IAccountModule
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.MiHoYoSDKProxy

/**
 * Abstract, so it is only used through subclasses, which inherit these defaults unless they
 * override them.
 */
abstract class BaseOSAccountModule : BaseAccountModule(), IOSChannelModule {

    companion object {
        // Hotfix dispatcher; when set, redirected calls are handled by it
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    /**
     * Builds a new LoginData from the current SDKData user on each call. If userData is null the
     * let block is skipped and null is returned. A redirected handler's result is returned as it
     * is, and it may be null.
     */
    override fun getLoginData(): IAccountModule.LoginData? {
        val runtimeDirector = BaseOSAccountModule.m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(0, this, ArrayHelper.EMPTY) as IAccountModule.LoginData?
        } else {
            SDKData.getInstance().userData?.let {
                // heartBeat is passed as true only when it equals true, so a null or false value
                // becomes false; the other user fields go to the constructor in this order.
                IAccountModule.LoginData(
                    it.comboId,
                    it.openId,
                    it.token,
                    it.heartBeat == true,
                    it.guest,
                    it.isNewAccount,
                    it.accountType,
                    it.channelToken,
                    it.data,
                )
            }

        }
    }

    /**
     * The callback is the dispatcher's single argument; without a redirect the same callback goes
     * to the inherited logout, so whatever logout does is what happens here.
     */
    override fun logoutWithoutConfirm(callback: IAccountModule.ILogoutCallback) {
        val runtimeDirector = BaseOSAccountModule.m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
            runtimeDirector.invocationDispatch(1, this, callback)
        } else {
            logout(callback)
        }
    }

    /**
     * The redirected result is cast to non-null String, so a handler that returns null makes the
     * cast throw.
     */
    override fun getAccountName(): String {
        val runtimeDirector = BaseOSAccountModule.m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
            runtimeDirector.invocationDispatch(2, this, ArrayHelper.EMPTY) as String
        } else {
            MiHoYoSDKProxy.getInstance().accountName
        }
    }

    /**
     * Acts only through the dispatcher; if m__m is null or the index is not redirected, the call
     * returns at once.
     */
    override fun createRole() {
        val runtimeDirector = BaseOSAccountModule.m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(6)) {
                runtimeDirector.invocationDispatch(6, this, ArrayHelper.EMPTY)
            }
        }
    }

    /**
     * The callback is handed only to the dispatcher; with no redirect it is not invoked here.
     */
    override fun exitGame(callback: IAccountModule.IExitCallback) {
        val runtimeDirector = BaseOSAccountModule.m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(7)) {
                runtimeDirector.invocationDispatch(7, this, callback)
            }
        }
    }

    override fun gameReconnection() {
        val runtimeDirector = BaseOSAccountModule.m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(22)) {
                runtimeDirector.invocationDispatch(22, this, ArrayHelper.EMPTY)
            }
        }
    }

    /**
     * Returns an empty string both when m__m is null and when this method is not redirected.
     */
    override fun getPassportAppId(): String {
        val runtimeDirector = BaseOSAccountModule.m__m
        return if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(20)) {
                runtimeDirector.invocationDispatch(
                    20,
                    this,
                    ArrayHelper.EMPTY
                ) as String
            } else ""
        } else ""
    }

    /**
     * The type is nullable, but the default is an empty string, so null appears only if a
     * redirected handler returns it; getRoleLevel and getServerId behave the same way.
     */
    override fun getRoleId(): String? {
        val runtimeDirector = BaseOSAccountModule.m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(9)) {
            runtimeDirector.invocationDispatch(9, this, ArrayHelper.EMPTY) as String?
        } else {
            ""
        }
    }

    override fun getRoleLevel(): String? {
        val runtimeDirector = BaseOSAccountModule.m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(10)) {
            runtimeDirector.invocationDispatch(10, this, ArrayHelper.EMPTY) as String?
        } else {
            ""
        }
    }

    override fun getServerId(): String? {
        val runtimeDirector = BaseOSAccountModule.m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(8)) {
            runtimeDirector.invocationDispatch(8, this, ArrayHelper.EMPTY) as String?
        } else {
            ""
        }
    }

    /**
     * hasCustomerService, hasForum and hasScanLogin default to false; a redirected result is cast
     * to Boolean, so a null from the handler throws.
     */
    override fun hasCustomerService(): Boolean {
        val runtimeDirector = BaseOSAccountModule.m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(17)) {
            runtimeDirector.invocationDispatch(17, this, ArrayHelper.EMPTY) as Boolean
        } else {
            false
        }
    }

    override fun hasForum(): Boolean {
        val runtimeDirector = BaseOSAccountModule.m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(15)) {
            runtimeDirector.invocationDispatch(15, this, ArrayHelper.EMPTY) as Boolean
        } else {
            false
        }
    }

    override fun hasScanLogin(): Boolean {
        val runtimeDirector = BaseOSAccountModule.m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(13)) {
            runtimeDirector.invocationDispatch(13, this, ArrayHelper.EMPTY) as Boolean
        } else {
            false
        }
    }

    override fun init(context: Application) {
        val runtimeDirector = BaseOSAccountModule.m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(4)) {
                runtimeDirector.invocationDispatch(4, this, context)
            }
        }
    }

    override fun onGameExit() {
        val runtimeDirector = BaseOSAccountModule.m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(5)) {
                runtimeDirector.invocationDispatch(5, this, ArrayHelper.EMPTY)
            }
        }
    }

    /**
     * Like onGameInitSuccess and onGameExit, this hook does nothing unless it is redirected, so
     * any required call order matters only to a patched handler.
     */
    override fun onGameInitStart() {
        val runtimeDirector = BaseOSAccountModule.m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(11)) {
                runtimeDirector.invocationDispatch(
                    11,
                    this,
                    ArrayHelper.EMPTY
                )
            }
        }
    }

    override fun onGameInitSuccess() {
        val runtimeDirector = BaseOSAccountModule.m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(12)) {
                runtimeDirector.invocationDispatch(12, this, ArrayHelper.EMPTY)
            }
        }
    }

    override fun openCustomerService() {
        val runtimeDirector = BaseOSAccountModule.m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(18)) {
                runtimeDirector.invocationDispatch(18, this, ArrayHelper.EMPTY)
            }
        }
    }

    override fun openForum() {
        val runtimeDirector = BaseOSAccountModule.m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(16)) {
                runtimeDirector.invocationDispatch(16, this, ArrayHelper.EMPTY)
            }
        }
    }

    override fun openPersonalInfo() {
        val runtimeDirector = BaseOSAccountModule.m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(21)) {
                runtimeDirector.invocationDispatch(
                    21,
                    this,
                    ArrayHelper.EMPTY
                )
            }
        }
    }

    override fun openScanCode(params: String) {
        val runtimeDirector = BaseOSAccountModule.m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(14)) {
                runtimeDirector.invocationDispatch(14, this, params)
            }
        }
    }

    /**
     * The notify callback is not stored here; only a redirected handler ever receives it.
     */
    override fun registerNotifyCallback(
        callback: IAccountModule.IMiHoYoSDKNotifyCallback
    ) {
        val runtimeDirector = BaseOSAccountModule.m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(3)) {
                runtimeDirector.invocationDispatch(3, this, callback)
            }
        }
    }

    /**
     * All three values are forwarded to the handler in the order uid, token, account, nulls
     * included; the default ignores them.
     */
    override fun setAccount(uid: String?, token: String?, account: String?) {
        val runtimeDirector = BaseOSAccountModule.m__m
        if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(19)) {
                runtimeDirector.invocationDispatch(19, this, uid, token, account)
            }
        }
    }
}
