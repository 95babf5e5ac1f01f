package com.landaren.sora.share.core

/**
 * Where a platform fell back from its first way of sharing, and why.
 */
class ShareTargetAppInfo(
    val fallbackStage: String? = null,
    val fallbackReason: String? = null
)
