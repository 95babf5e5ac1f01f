/*
 * Adapts ShareManager's ShareCallback events into IShareModule results for one share request. Each
 * result carries a code, a message with the handler's fallback trace appended, and the request's
 * platform and type as extras. Every overload without target info forwards to its counterpart with
 * null. When justCallbackSuccess is on, the early success sent from onShareStart sets
 * hasCalledBackSuccess, and later cancel and failure events check that flag.
 */
package com.torvinor.module.share.sora

import com.torvinor.framework.utils.ComboLog
import com.landaren.combo.interf.IShareModule
import com.landaren.sora.share.core.ShareCallback
import com.landaren.sora.share.core.ShareTargetAppInfo

/**
 * When justCallbackSuccess is set, success is reported once at start. Later cancel and success
 * events are ignored, and failures and cancels after start are ignored too.
 */
class ShareHandlerCallback(private val comboCallback: IShareModule.IShareCallback?, private val handler: ShareHandler, private val platformNum: Int, private val type: Int, private val justCallbackSuccess: Boolean) : ShareCallback {

    /**
     * Set once the early success has been sent, so a later failure or cancel does not contradict
     * it. A failure or cancel that arrives before start is still reported.
     */
    var hasCalledBackSuccess = false

    override fun onPlatformNotInstall(platform: String) {
        onPlatformNotInstall(platform, null)
    }

    /**
     * Not-installed results are not checked against hasCalledBackSuccess, so they are always
     * passed to the caller.
     */
    override fun onPlatformNotInstall(platform: String, targetAppInfo: ShareTargetAppInfo?) {
        comboCallback?.onShareResult(
            ShareResult.SHARE_SHARE_NOT_INSTALLED,
            "share failed | App not installed${handler.fallbackTrace(targetAppInfo)}",
            "platform" to platformNum,
            "type" to type
        )
    }

    override fun onShareCancel(platform: String) {
        onShareCancel(platform, null)
    }

    override fun onShareCancel(platform: String, targetAppInfo: ShareTargetAppInfo?) {
        if (hasCalledBackSuccess) {
            return
        }
        comboCallback?.onShareResult(
            ShareResult.SHARE_SHARE_CANCEL,
            "share failed | sharing cancelled${handler.fallbackTrace(targetAppInfo)}",
            "platform" to platformNum,
            "type" to type
        )
    }

    override fun onShareFailure(platform: String, code: Int, msg: String) {
        onShareFailure(platform, code, msg, null)
    }

    /**
     * The failure is written to the debug log before the flag check, so it appears in the log even
     * when it is held back from the caller.
     */
    override fun onShareFailure(platform: String, code: Int, msg: String, targetAppInfo: ShareTargetAppInfo?) {
        ComboLog.d("onShareFailure(code:$code,msg:$msg)")
        if (hasCalledBackSuccess) {
            ComboLog.d("onShareFailure return due to just success call")
            return
        }
        comboCallback?.onShareResult(
            ShareResult.SHARE_SHARE_FAILED,
            "share failed | $code |$msg${handler.fallbackTrace(targetAppInfo)}",
            "platform" to platformNum,
            "type" to type
        )
    }

    override fun onShareStart(platform: String) {
        onShareStart(platform, null)
    }

    override fun onShareStart(platform: String, targetAppInfo: ShareTargetAppInfo?) {
        ComboLog.d("onShareStart")
        // The early success uses code 0, the same as a normal success, but with its own message so
        // the two can be told apart.
        if (justCallbackSuccess) {
            comboCallback?.onShareResult(
                0,
                "share success just call back success${handler.fallbackTrace(targetAppInfo)}",
                "platform" to platformNum,
                "type" to type
            )
            hasCalledBackSuccess = true
        }
    }

    override fun onShareSuccess(platform: String) {
        onShareSuccess(platform, null)
    }

    override fun onShareSuccess(platform: String, targetAppInfo: ShareTargetAppInfo?) {
        if (justCallbackSuccess) {
            return
        }
        comboCallback?.onShareResult(
            0,
            "share success${handler.fallbackTrace(targetAppInfo)}",
            "platform" to platformNum,
            "type" to type
        )
    }

    override fun onShareUnSupported(platform: String, shareType: String, msg: String) {
        onShareUnSupported(platform, shareType, msg, null)
    }

    /**
     * Like not-installed, this result is never held back by the success flag. The message includes
     * the host platform number, not the ShareManager id.
     */
    override fun onShareUnSupported(platform: String, shareType: String, msg: String, targetAppInfo: ShareTargetAppInfo?) {
        comboCallback?.onShareResult(
            ShareResult.SHARE_SHARE_FAILED,
            "share failed because of unsupported platform($platformNum)| $msg${handler.fallbackTrace(targetAppInfo)}",
            "platform" to platformNum,
            "type" to type
        )
    }
}
