package com.dalvivex.sdk.platform.constants

/** The asset path of a platform image; a path already under sdk/ is kept, a bare name goes under sdk/img/. */
object Icon {
    @JvmStatic
    fun getIconPath(path: String): String = if (path.startsWith("sdk/")) path else "sdk/img/" + path.removePrefix("/")
}
