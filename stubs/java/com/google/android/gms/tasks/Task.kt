/*
 * Stand-in for Google Play services Tasks (com.google.android.gms.tasks), which is not served on
 * Maven Central: a task that is complete when handed out; a listener added to it runs at once.
 */
package com.google.android.gms.tasks

fun interface OnCompleteListener<T : Any> {
    fun onComplete(task: Task<T>)
}

class Task<T : Any> private constructor(private val value: T?, val exception: Exception?) {

    val isSuccessful: Boolean get() = exception == null

    val result: T get() = value ?: throw IllegalStateException("task failed", exception)

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }

    companion object {
        fun <T : Any> forResult(value: T): Task<T> = Task(value, null)

        fun <T : Any> forException(exception: Exception): Task<T> = Task(null, exception)
    }
}
