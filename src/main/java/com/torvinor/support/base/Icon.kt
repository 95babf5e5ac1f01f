package com.torvinor.support.base

/**
 * The asset path of an SDK image. Images live under sdk/img/ in the assets; a bare file name is
 * looked up there, a path already under sdk/ is kept.
 */
object Icon {
    private const val IMAGE_FOLDER = "sdk/img/"

    @JvmStatic
    fun getIcon(path: String): String =
        if (path.startsWith("sdk/")) path else IMAGE_FOLDER + path.removePrefix("/")
}
