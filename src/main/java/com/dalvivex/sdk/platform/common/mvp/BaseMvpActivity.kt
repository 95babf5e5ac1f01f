package com.dalvivex.sdk.platform.common.mvp

import android.content.Intent
import com.dalvivex.sdk.platform.SdkActivity

/**
 * A page shown inside the host activity [sdkActivity]: it gets the host's resume and destroy, and
 * its presenter, made once from [presenter], does its work.
 */
abstract class BaseMvpActivity<P : Any>(@JvmField val sdkActivity: SdkActivity, @JvmField val intent: Intent) {

    abstract val presenter: P

    val mPresenter: P by lazy { presenter }

    open fun onResume() {}

    open fun onDestroy() {}
}
