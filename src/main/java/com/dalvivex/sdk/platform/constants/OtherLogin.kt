/*
 * Groups login-screen constants: two integer view size codes, and the short string keys that
 * identify each login option, including a guest entry and a "more" entry.
 */
package com.dalvivex.sdk.platform.constants

object OtherLogin {

    object ViewSizeInfo {
        const val Small = 0
        const val Big = 1
    }

    object Platform {
        const val HOYOLAB = "hoyolab"

        const val TOURIST = "ts"

        const val TWITTER = "tw"

        const val DISCORD = "dc"

        const val GOOGLE = "gl"

        const val FACEBOOK = "fb"

        const val MORE = "more"
    }

}
