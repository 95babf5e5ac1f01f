package com.landaren.sora.share.core

/**
 * Maps each item with [transform] off the main thread and hands the list, in the same order, to
 * [callback] on the main thread; null when a mapping throws.
 */
class MultiImagesTask<A, B>(
    private val transform: (A) -> B,
    private val callback: (List<B>?) -> Unit
) {
    fun execute(items: List<A>) {
        Utils.background.execute {
            val result = try {
                items.map(transform)
            } catch (e: Exception) {
                ShareLog.w("multi images task failed", e)
                null
            }
            Utils.main.post { callback(result) }
        }
    }
}
