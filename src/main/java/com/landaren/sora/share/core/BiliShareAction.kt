package com.landaren.sora.share.core

/**
 * A share to the Bilibili app; [kind] is the share type that ShareManager hands the platform.
 */
open class BiliShareAction internal constructor(val kind: String) {
    companion object {
        const val KIND_DYNAMIC = "dynamic"

        @JvmStatic
        fun shareDynamic(): DynamicAction = DynamicAction()
    }
}

/** A "dynamic" (feed post): text, local or remote images, and one topic. */
class DynamicAction internal constructor() : BiliShareAction(KIND_DYNAMIC) {
    var shareText: String = ""
    var imgList: ArrayList<String> = ArrayList()
    var topic: String = ""
}
