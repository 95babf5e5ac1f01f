/*
 * Holds the shared user-agreement and activity-finish callback lists behind one lock, with a
 * generation counter that each login registration or invalidation raises. Holders compare a
 * generation they captured with the current one to learn whether their session was superseded.
 * Login callbacks are wrapped so that, for the generation they belong to, only the first terminal
 * event is passed on.
 */
package com.torvinor.module.ua

import com.landaren.combo.interf.IUAModule.IUAActivityCallback
import com.landaren.combo.interf.IUAModule.IUACallback

@Deprecated("暂无替代，不过不建议新增")
object CallbackManager {

    /**
     * Every read and write of the fields below happens while holding this lock.
     */
    private val lock = Any()

    // 用户是否同意回调列表
    private val callbackList = mutableListOf<IUACallback>()

    /**
     * Never decreases. For example, at 3 a login registration makes it 4, and a presenter that
     * captured 3 then fails isCurrentGeneration.
     */
    private var generation: Long = 0L
    private var activeLoginCallback: IUACallback? = null

    // Activity销毁回调
    private val activityFinishCallbackList = mutableListOf<IUAActivityCallback>()

    // 注册用户是否同意回调
    fun registerCallback(callback: IUACallback): Boolean {
        return synchronized(lock) {
            val activeCallback = activeLoginCallback
            // Plain registration is rejected, without raising the generation, while the wrapped
            // login callback is still listed. Once it is taken or cleared, registration succeeds
            // again.
            if (activeCallback != null && callbackList.contains(activeCallback)) {
                false
            } else {
                generation += 1L
                callbackList.add(callback)
                true
            }
        }
    }

    fun registerLoginCallback(callback: IUACallback): IUACallback {
        return synchronized(lock) {
            // Both lists are cleared, so callbacks from earlier sessions receive nothing from this
            // one.
            val currentGeneration = ++generation
            callbackList.clear()
            activityFinishCallbackList.clear()
            val guardedCallback = object : IUACallback {
                private var completed = false

                override fun onShown() {
                    // onShown does not set completed, so it can be delivered repeatedly until a
                    // terminal event arrives.
                    val shouldNotify = synchronized(lock) {
                        generation == currentGeneration && !completed
                    }
                    if (shouldNotify) {
                        callback.onShown()
                    }
                }

                override fun onSkip(reason: String) {
                    complete { callback.onSkip(reason) }
                }

                override fun onAccept() {
                    complete { callback.onAccept() }
                }

                override fun onRefuse() {
                    complete { callback.onRefuse() }
                }

                private fun complete(action: () -> Unit) {
                    val shouldNotify = synchronized(lock) {
                        // The check and the set happen in one locked step, so when onAccept and
                        // onRefuse race, only one is delivered. The action then runs outside the
                        // lock.
                        if (generation != currentGeneration || completed) {
                            false
                        } else {
                            completed = true
                            true
                        }
                    }
                    if (shouldNotify) {
                        action()
                    }
                }
            }
            callbackList.add(guardedCallback)
            activeLoginCallback = guardedCallback
            guardedCallback
        }
    }

    fun currentGeneration(): Long = synchronized(lock) { generation }

    fun generationFor(callback: IUACallback): Long? = synchronized(lock) {
        // Returns the current generation, not the one in effect at registration, and only when
        // this exact instance is listed; otherwise it returns null.
        generation.takeIf { callbackList.any { it === callback } }
    }

    fun isCurrentGeneration(value: Long): Boolean = synchronized(lock) {
        generation == value
    }

    fun hasCurrentCallback(value: Long): Boolean = synchronized(lock) {
        // Also true when the list holds only plain callbacks added through registerCallback.
        generation == value && callbackList.isNotEmpty()
    }

    fun takeCallbacksIfCurrent(value: Long): List<IUACallback> = synchronized(lock) {
        if (generation != value) {
            emptyList()
        } else {
            // The list is copied and then cleared, so a second call for the same generation
            // returns an empty list.
            callbackList.toList().also {
                callbackList.clear()
                activeLoginCallback = null
            }
        }
    }

    fun invalidateLogin() {
        synchronized(lock) {
            generation += 1L
            callbackList.clear()
            activityFinishCallbackList.clear()
            activeLoginCallback = null
        }
    }

    // 注册Activity销毁回调
    fun registerActivityFinishCallback(callback: IUAActivityCallback) {
        synchronized(lock) {
            activityFinishCallbackList.add(callback)
        }
    }

    fun clearCallback() {
        synchronized(lock) {
            // Leaves the generation and the activity-finish list untouched.
            callbackList.clear()
            activeLoginCallback = null
        }
    }

    fun clearCallback(callback: IUACallback) {
        synchronized(lock) {
            callbackList.remove(callback)
            if (activeLoginCallback === callback) {
                activeLoginCallback = null
            }
        }
    }

    fun clearActivityFinishCallback() {
        synchronized(lock) {
            activityFinishCallbackList.clear()
        }
    }

    fun callbackInvoke(action: (IUACallback) -> Unit) {
        // Actions run on a copy outside the lock. Callbacks removed during iteration are still
        // invoked, and actions may change the lists without disturbing the loop.
        val list = synchronized(lock) { callbackList.toList() }
        list.forEach {
            action(it)
        }
    }

    fun activityFinishCallbackInvoke(action: (IUAActivityCallback) -> Unit) {
        val list = synchronized(lock) { activityFinishCallbackList.toList() }
        list.forEach {
            action(it)
        }
    }
}
