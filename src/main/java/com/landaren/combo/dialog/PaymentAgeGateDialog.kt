package com.landaren.combo.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import com.landaren.combo.views.PaymentAgeGateDialogLayout

/**
 * The payment age-gate dialog: its layout (title, tip, cancel and confirm buttons) over a dimmed
 * screen; the buttons go to [listener].
 */
class PaymentAgeGateDialog(
    activity: Activity,
    listener: PaymentAgeGateDialogLayout.OnClickListener,
    title: String,
    tip: CharSequence,
    cancelText: String,
    confirmText: String,
) : Dialog(activity) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val layout = PaymentAgeGateDialogLayout(activity, title, tip, cancelText, confirmText)
        layout.setOnClickListener(listener)
        setContentView(layout)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
