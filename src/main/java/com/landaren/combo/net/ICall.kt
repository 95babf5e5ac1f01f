package com.landaren.combo.net

/**
 * One request, sent once: [execute] blocks, [enqueue] answers on the main thread.
 */
interface ICall<T> {
    fun execute(): Response<T>

    fun enqueue(callback: ICallback<T>)

    fun cancel()

    fun isCanceled(): Boolean
}
