package com.torvinor.module.platform

import android.app.Activity
import android.app.AlertDialog
import com.landaren.combo.MHYCombo
import com.landaren.combo.interf.IAccountModuleInternal
import com.torvinor.module.platform.utils.PlatformTools

/**
 * The server no longer accepts the player's token: the login is forgotten, and a dialog tells the
 * player so; its button runs [onConfirm].
 */
object TokenInvalidAction {

    @JvmStatic
    fun invoke(activity: Activity, msg: String, onConfirm: () -> Unit) {
        (MHYCombo.accountModule() as? IAccountModuleInternal)?.invalidLoginState()
        AlertDialog.Builder(activity)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(PlatformTools.getString("tips_button_confirm")) { dialog, _ ->
                dialog.dismiss()
                onConfirm()
            }
            .show()
    }
}
