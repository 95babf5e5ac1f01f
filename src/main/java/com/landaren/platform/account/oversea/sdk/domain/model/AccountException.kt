package com.landaren.platform.account.oversea.sdk.domain.model

/**
 * A failed account request: the server's (or the SDK's own) code and the message for the log.
 */
class AccountException(val code: Int, val debugMsg: String) : Exception(debugMsg)
