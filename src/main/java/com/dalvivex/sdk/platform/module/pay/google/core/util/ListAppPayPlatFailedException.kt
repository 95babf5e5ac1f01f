package com.dalvivex.sdk.platform.module.pay.google.core.util

/** listAppPayPlat gave no usable answer; the payment falls back to the standard purchase. */
class ListAppPayPlatFailedException(cause: Throwable) : RuntimeException(cause.message, cause)
