package com.landaren.sora.share.core

import android.app.Activity
import java.io.File

/**
 * A share to the two community apps: what kind of post it makes and
 * what goes in it. [kind] is also the share type that ShareManager hands the platform.
 */
class MysShareBean private constructor(val kind: String, val packageName: String) {
    var title: String = ""
    var text: String = ""
    var forumId: String = ""
    var appId: String = ""
    var gameId: String = ""
    var postId: String = ""
    var instantId: String = ""

    /** The name the community app shows on its way back to the game. */
    var disPlayName: String = ""

    /** (url, title) pairs. */
    val links = mutableListOf<Pair<String, String>>()
    val topics = mutableListOf<String>()
    val filterTemplates = mutableListOf<String>()
    val localImages = mutableListOf<String>()
    val remoteImages = mutableListOf<String>()

    var hoyolabGameId: String? = null
        private set
    var templateId: String? = null
        private set
    var eventId: String? = null
        private set
    var source: String? = null
        private set
    var categoryId: String? = null
        private set

    fun addLink(url: String, title: String) {
        links.add(url to title)
    }

    fun addTopic(topic: String) {
        topics.add(topic)
    }

    fun addFilterTemplates(templateId: String) {
        filterTemplates.add(templateId)
    }

    /** A relative path is taken inside the activity's files directory; a missing file is skipped. */
    fun addLocalImage(activity: Activity, path: String) {
        val file = File(path).let { if (it.isAbsolute) it else File(activity.filesDir, path) }
        if (file.isFile) {
            localImages.add(file.absolutePath)
        } else {
            ShareLog.w("local image $path is missing, skipped")
        }
    }

    fun addRemoteImage(url: String) {
        remoteImages.add(url)
    }

    fun setHoyolabConfig(gameId: String?, templateId: String?, eventId: String?, source: String?, categoryId: String?) {
        this.hoyolabGameId = gameId
        this.templateId = templateId
        this.eventId = eventId
        this.source = source
        this.categoryId = categoryId
    }

    companion object {
        const val KIND_POST = "post"
        const val KIND_IMG_POST = "img_post"
        const val KIND_INSTANT = "instant"
        const val KIND_FORWARD = "forward"
        const val KIND_TEMPLATE = "template"
        const val KIND_COMMENT = "comment"

        @JvmStatic
        fun post(packageName: String) = MysShareBean(KIND_POST, packageName)

        @JvmStatic
        fun imgPost(packageName: String) = MysShareBean(KIND_IMG_POST, packageName)

        @JvmStatic
        fun instant(packageName: String) = MysShareBean(KIND_INSTANT, packageName)

        @JvmStatic
        fun forward(packageName: String) = MysShareBean(KIND_FORWARD, packageName)

        @JvmStatic
        fun template(packageName: String) = MysShareBean(KIND_TEMPLATE, packageName)

        @JvmStatic
        fun comment(packageName: String, postId: String) = MysShareBean(KIND_COMMENT, packageName).also {
            it.postId = postId
        }
    }
}
