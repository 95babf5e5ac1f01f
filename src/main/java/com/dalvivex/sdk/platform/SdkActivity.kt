package com.dalvivex.sdk.platform

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.dalvivex.sdk.platform.common.mvp.BaseMvpActivity
import com.dalvivex.sdk.platform.module.pay.PayActivity

/**
 * The SDK's host activity: it shows the page its intent names (PAGE extra) and hands its
 * resume and destroy to it. An intent naming no known page closes it.
 */
class SdkActivity : Activity() {

    private var page: BaseMvpActivity<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = when (intent.getStringExtra(PAGE)) {
            PAGE_PAY -> PayActivity(this, intent)
            else -> null
        }
        if (page == null) {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        page?.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        page?.onDestroy()
        page = null
    }

    companion object {
        const val PAGE = "page"
        const val PAGE_PAY = "pay"

        /** The intent that opens [page] in the host activity. */
        @JvmStatic
        fun intent(context: Context, page: String): Intent =
            Intent(context, SdkActivity::class.java).putExtra(PAGE, page)
    }
}
