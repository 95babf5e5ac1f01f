package com.torvinor.module.share.sora

/**
 * The result codes of a share other than 0 (success).
 */
object ShareResult {
    const val SHARE_SHARE_FAILED = -1
    const val SHARE_SHARE_NOT_INSTALLED = -2
    const val SHARE_SHARE_CANCEL = -3
}
