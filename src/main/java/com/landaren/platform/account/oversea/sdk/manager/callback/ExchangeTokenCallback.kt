package com.landaren.platform.account.oversea.sdk.manager.callback

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

/** The answer of a token exchange; it may arrive off the main thread. */
interface ExchangeTokenCallback {
    fun onSuccess(account: Account)

    fun onFailure(exception: AccountException)
}
