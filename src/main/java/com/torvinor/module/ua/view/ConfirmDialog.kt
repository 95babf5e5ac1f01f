/*
 * Shows an AlertDialog whose content is a ConfirmLayout, sized to a design width of 560 and with
 * the system bars hidden. onCreate first lets the static RuntimeDirector take over call slot 0.
 * When it redirects, none of the local setup below runs. Otherwise the window is prepared before
 * the content view is set.
 */
package com.torvinor.module.ua.view

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import com.torvinor.support.base.utils.WindowUtils
import com.landaRen.support.utils.ScreenUtils
import com.landaren.hotfix.runtime.patch.RuntimeDirector

class ConfirmDialog(context: Context) : AlertDialog(context) {
    companion object {
        /**
         * While this is null, every call runs the local code.
         */
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        m__m?.let {
            if (it.isRedirect(0)) {
                it.invocationDispatch(0, this, savedInstanceState)
                return
            }
        }

        super.onCreate(savedInstanceState)
        window?.let {
            WindowUtils.onWindowCreate(it)
            // The width is converted from 560 design units by ScreenUtils.getDesignPx, and the
            // height wraps the content.
            it.setLayout(ScreenUtils.getDesignPx(it.context, 560.0f), ViewGroup.LayoutParams.WRAP_CONTENT)

            // API 30 and up use WindowInsetsController, and older versions fall back to the
            // deprecated systemUiVisibility flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                it.setDecorFitsSystemWindows(false)
                it.insetsController?.apply {
                    hide(WindowInsets.Type.systemBars())
                    @Suppress("DEPRECATION")
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION")
                it.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE
            }
        }
        // The content view is set after the window setup, whichever branch above ran.
        setContentView(ConfirmLayout(context))
    }
}
