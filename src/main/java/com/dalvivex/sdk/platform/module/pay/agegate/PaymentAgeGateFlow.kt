/*
 * Shows one modal age-gate dialog at a time for a payment error on the main thread, then either
 * ends the flow or hands off to a verification web page. Shared state is the exception being
 * handled plus the current dialog, and that exception instance acts as a token so late callbacks
 * from an ended flow do nothing. Cancel, dismiss, web results, the token-invalid dialog, external
 * cancellation and failures to show all converge on finishFlow, which clears the state and calls
 * PaymentAgeValidator.endAgeGateFlow at most once per handled exception. Tracking records stage 1
 * when the dialog is shown, 3 on cancellation and the flow's own stage on confirm.
 */
package com.dalvivex.sdk.platform.module.pay.agegate

import android.os.Handler
import android.os.Looper

import com.torvinor.module.platform.TokenInvalidAction
import com.torvinor.module.platform.utils.PlatformTools
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.http.APIException
import com.landaRen.support.utils.LogUtils
import com.landaren.combo.dialog.PaymentAgeGateDialog
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.views.PaymentAgeGateDialogLayout
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.module.other.passport.VerifyWebManager
import com.dalvivex.sdk.platform.trace.MDKOSTracker

internal object PaymentAgeGateFlow {
    const val TAG = "PaymentAgeGateFlow"

    /**
     * Identity token of the flow in progress; null means idle and lets a new flow start.
     */
    private var activeError: APIException? = null
    /**
     * Every handler nulls this before dismissing, so the dismiss listener sees a mismatch and does
     * not finish the flow a second time.
     */
    private var dialog: PaymentAgeGateDialog? = null

    fun showAgeAssurance(e: APIException, context: PaymentAgeGateWebContext) {
        show(e, context, Flow.AGE_ASSURANCE)
    }

    fun showPaymentBlocked(e: APIException, context: PaymentAgeGateWebContext) {
        show(e, context, Flow.PAYMENT_BLOCKED)
    }

    /**
     * Compares by reference, so an equal but different exception instance is not treated as
     * handled.
     */
    fun isHandling(e: APIException): Boolean {
        return activeError === e
    }

    private fun show(e: APIException, context: PaymentAgeGateWebContext, flow: Flow) {
        // The state is unsynchronized and dialogs need the UI thread; calls from other threads are
        // dropped without claiming or ending a flow.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            LogUtils.e("PaymentAgeGateFlow must be shown on the main thread")
            return
        }
        // A second error arriving while one is active is ignored, not queued.
        if (activeError != null) return
        val currentActivity = ComboApplication.getCurrentActivity()
        if (currentActivity == null || currentActivity.isFinishing || currentActivity.isDestroyed) {
            LogUtils.e("PaymentAgeGateFlow cannot show dialog without an active Activity")
            finishAsCancelledOnNextLoop(e, flow)
            return
        }
        // Claimed before the dialog is built so the listeners' isHandling checks succeed.
        activeError = e

        try {
            dialog = PaymentAgeGateDialog(
                currentActivity,
                object : PaymentAgeGateDialogLayout.OnClickListener {
                    override fun onCancelButtonClick() {
                        // This guard lets a click that arrives after cancelActiveFlow or another
                        // finish do nothing.
                        if (!isHandling(e)) return
                        val dialogToClose = dialog
                        dialog = null
                        dialogToClose?.dismiss()
                        MDKOSTracker.tracePaymentRestrict(flow.reportType, 3)
                        finishFlow(e)
                    }

                    // Dismissing without calling finishFlow keeps activeError set, so the flow
                    // stays open until the web page reports a result.
                    override fun onConfirmButtonClick() {
                        if (!isHandling(e)) return
                        val dialogToClose = dialog
                        dialog = null
                        dialogToClose?.dismiss()
                        MDKOSTracker.tracePaymentRestrict(flow.reportType, flow.primaryActionStage)
                        openWeb(e, flow, context)
                    }
                },
                OSTools.getString(flow.titleKey),
                OSTools.getString(flow.descriptionKey),
                OSTools.getString("cancel"),
                OSTools.getString(flow.confirmKey),
            )
            val createdDialog = dialog!!
            createdDialog.setCanceledOnTouchOutside(false)
            createdDialog.setCancelable(true)
            // Back press cancels because the dialog is cancelable, while outside touches do not;
            // the identity check lets only the dialog still owned act.
            createdDialog.setOnCancelListener {
                if (dialog === createdDialog) {
                    dialog = null
                    MDKOSTracker.tracePaymentRestrict(flow.reportType, 3)
                    finishFlow(e)
                }
            }
            // Catches dismissals not routed through the buttons or the cancel listener, and
            // finishes without a tracking event.
            createdDialog.setOnDismissListener {
                if (dialog === createdDialog) {
                    dialog = null
                    finishFlow(e)
                }
            }
            createdDialog.show()
            MDKOSTracker.tracePaymentRestrict(flow.reportType, 1)
        } catch (t: Throwable) {
            LogUtils.e("PaymentAgeGateFlow failed to show dialog", t)
            val dialogToDismiss = dialog
            dialog = null
            dismissSafely(dialogToDismiss)
            finishAsCancelledOnNextLoop(e, flow)
        }
    }

    /**
     * Sets activeError itself because the no-activity path reaches here before claiming it, so new
     * flows stay blocked until the posted task runs. endAgeGateFlow then runs after show has
     * returned; if cancelActiveFlow finishes first, the task finds isHandling false and does
     * nothing.
     */
    private fun finishAsCancelledOnNextLoop(e: APIException, flow: Flow) {
        activeError = e
        Handler(Looper.getMainLooper()).post {
            if (isHandling(e)) {
                MDKOSTracker.tracePaymentRestrict(flow.reportType, 3)
                finishFlow(e)
            }
        }
    }

    private fun openWeb(e: APIException, flow: Flow, context: PaymentAgeGateWebContext) {
        // Every outcome ends the flow. LoadFailed shows a toast first, and TokenInvalid finishes
        // from the token-invalid dialog's callback, or at once when no live activity exists or
        // showing that dialog throws.
        val onResult: (VerifyWebManager.LoadWebAction) -> Unit = { action ->
            if (isHandling(e)) {
                when (action) {
                    VerifyWebManager.LoadWebAction.LoadSuccess -> finishFlow(e)
                    VerifyWebManager.LoadWebAction.LoadFailed -> {
                        ReplaceableUIManager.showToast(PlatformTools.getString("list_token_request_fail"))
                        finishFlow(e)
                    }
                    VerifyWebManager.LoadWebAction.TokenInvalid -> {
                        val currentActivity = ComboApplication.getCurrentActivity()
                        if (currentActivity != null &&
                            !currentActivity.isFinishing &&
                            !currentActivity.isDestroyed
                        ) {
                            try {
                                TokenInvalidAction.invoke(
                                    currentActivity,
                                    OSTools.getString("token_invalid"),
                                    { finishFlow(e) },
                                )
                            } catch (t: Throwable) {
                                LogUtils.e("PaymentAgeGateFlow failed to show token-invalid dialog", t)
                                finishFlow(e)
                            }
                        } else {
                            finishFlow(e)
                        }
                    }
                }
            }
        }
        // The lambda lets VerifyWebManager ask whether this flow is still current; PAYMENT_BLOCKED
        // opens the appeal page and AGE_ASSURANCE the assurance page.
        when (flow) {
            Flow.AGE_ASSURANCE -> VerifyWebManager.openAgeAssuranceWeb(
                context,
                {
                    isHandling(e)
                },
                onResult,
            )
            Flow.PAYMENT_BLOCKED -> VerifyWebManager.openAgeAppealWeb(
                context,
                {
                    isHandling(e)
                },
                onResult,
            )
        }
    }

    /**
     * External abort with no tracking event; dismiss errors are swallowed, and finally ensures
     * finishFlow still runs.
     */
    fun cancelActiveFlow() {
        val expectedError = activeError ?: return
        val dialogToDismiss = dialog
        dialog = null
        try {
            dismissSafely(dialogToDismiss)
        } finally {
            finishFlow(expectedError)
        }
    }

    private fun dismissSafely(dialogToDismiss: PaymentAgeGateDialog?) {
        try {
            dialogToDismiss?.dismiss()
        } catch (t: Throwable) {
            LogUtils.e("PaymentAgeGateFlow failed to dismiss dialog", t)
        }
    }

    /**
     * Ignores any exception other than the active one, so a late callback from a finished flow
     * cannot end a newer flow.
     */
    private fun finishFlow(expectedError: APIException) {
        if (activeError !== expectedError) return
        activeError = null
        dialog = null
        PaymentAgeValidator.endAgeGateFlow()
    }

    /**
     * reportType and primaryActionStage go to the tracker, and the keys are looked up through
     * OSTools.getString; for example, confirming PAYMENT_BLOCKED traces (1, 4).
     */
    private enum class Flow(
        val reportType: Int,
        val primaryActionStage: Int,
        val titleKey: String,
        val descriptionKey: String,
        val confirmKey: String,
    ) {
        PAYMENT_BLOCKED(
            reportType = 1,
            primaryActionStage = 4,
            titleKey = "payment_age_gate_br_U18_blocked_title",
            descriptionKey = "payment_age_gate_br_U18_blocked_description",
            confirmKey = "age_appeal",
        ),
        AGE_ASSURANCE(
            reportType = 2,
            primaryActionStage = 5,
            titleKey = "payment_age_gate_br_adult_assurance_title",
            descriptionKey = "payment_age_gate_br_adult_assurance_description",
            confirmKey = "payment_age_gate_br_adult_assurance_verify_btn",
        ),
    }
}
