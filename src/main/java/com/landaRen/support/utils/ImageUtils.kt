package com.landaRen.support.utils

/**
 * Images given inline as data urls: "data:image/<format>;base64,<data>".
 */
object ImageUtils {
    private val DATA_URL = Regex("^data:image/([a-zA-Z0-9.+-]+);base64,", RegexOption.IGNORE_CASE)

    @JvmStatic
    fun isBase64Image(image: String): Boolean = DATA_URL.containsMatchIn(image)

    /** The format named in the data url, such as "png" or "jpeg"; null when it names none. */
    @JvmStatic
    fun getBase64ImageFormat(image: String): String? =
        DATA_URL.find(image)?.groupValues?.get(1)?.lowercase()
}
