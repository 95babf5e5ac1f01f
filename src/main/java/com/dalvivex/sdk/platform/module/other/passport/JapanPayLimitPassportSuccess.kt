package com.dalvivex.sdk.platform.module.other.passport

import com.dalvivex.sdk.platform.module.web.WebManager

/**
 * The Japan pay-limit page once its login cookies are set: opened as page type 8, as the older
 * path opens it; unlike the age-gate pages there is no flow that could have moved on meanwhile.
 */
internal class JapanPayLimitPassportSuccess(
    private val url: String,
    private val callback: (VerifyWebManager.LoadWebAction) -> Unit,
) : () -> Unit {

    override fun invoke() {
        WebManager.getInstance().load(url, null, null, 8, "")
        callback.invoke(VerifyWebManager.LoadWebAction.LoadSuccess)
    }
}
