package com.dalvivex.sdk.platform.module.pay

import com.dalvivex.sdk.platform.module.pay.action.AbstractPayClient

/** Runs a purchase from the pay page, on its host activity, with the pay server's calls. */
class PayPresenter(private val page: PayActivity) {

    fun pay(client: AbstractPayClient) {
        client.startPayFlow(page.sdkActivity, PayModel())
    }
}
