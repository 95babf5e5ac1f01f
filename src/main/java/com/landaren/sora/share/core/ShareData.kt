package com.landaren.sora.share.core

/**
 * What a platform shares: one image or several, the text, and for a web page its title and url.
 * A community share (MysShareBean, BiliShareAction) travels whole in [action].
 */
class ShareData(
    val img: ImageEntity? = null,
    val images: List<ImageEntity>? = null,
    val content: String = "",
    val title: String = "",
    val url: String = "",
    val action: Any? = null
)
