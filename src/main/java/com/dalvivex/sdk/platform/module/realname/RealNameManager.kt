/*
 * Opens the real-name verification pages through a lazily created singleton. The three open
 * methods load the same Vietnam URL with the same title string and the value 7, and they differ
 * only in the activity class name passed to WebManager. The openBrowser method logs the guardian
 * flag and hands off to VerifyWebManager instead.
 */
package com.dalvivex.sdk.platform.module.realname

import com.torvinor.framework.utils.ComboLog
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.constants.MDKOverSeaDomain
import com.dalvivex.sdk.platform.module.other.passport.VerifyWebManager
import com.dalvivex.sdk.platform.module.web.WebManager

internal class RealNameManager private constructor() {
    /**
     * The activity name is passed as a plain string, so renaming or moving that class will not be
     * caught at compile time.
     */
    fun open() {
        WebManager.getInstance().load(
            MDKOverSeaDomain.vietnamRealNameUrl,
            "com.dalvivex.sdk.platform.module.login.AccountLoginActivity",
            null,
            7,
            OSTools.getString("title_realname")
        )
    }

    fun openFromSelectUi() {
        WebManager.getInstance().load(
            MDKOverSeaDomain.vietnamRealNameUrl,
            "com.dalvivex.sdk.platform.module.login.SelectUiActivity",
            null,
            7,
            OSTools.getString("title_realname")
        )
    }

    fun openFromMore() {
        WebManager.getInstance().load(
            MDKOverSeaDomain.vietnamRealNameUrl,
            "com.dalvivex.sdk.platform.module.login.MoreLoginActivity",
            null,
            7,
            OSTools.getString("title_realname")
        )
    }

    /**
     * Skips WebManager entirely, so none of the URL or title settings above apply here.
     */
    fun openBrowser(needGuardian: Boolean) {
        ComboLog.i("KR verification open browser: guardian=$needGuardian")
        VerifyWebManager.openKoreaRealNameWeb(needGuardian)
    }

    companion object {
        /**
         * Volatile, so a thread that reads it outside the lock sees a fully built instance.
         */
        @Volatile private var INSTANCE: RealNameManager? = null


        /**
         * Uses double-checked locking: the first read avoids the lock once the instance exists,
         * and the second read inside synchronized stops two threads from each creating one.
         */
        fun getInstance(): RealNameManager = INSTANCE ?: synchronized(this) {
            INSTANCE ?: RealNameManager().also { INSTANCE = it }
        }
    }
}
