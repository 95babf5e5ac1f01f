package com.landaren.combo.net.rxadapter

/** The outcome of a call as a value: what it answered, or why it failed. */
class Result<T> private constructor(val value: T?, val error: Throwable?) {

    fun isError(): Boolean = error != null

    companion object {
        @JvmStatic
        fun <T> of(value: T): Result<T> = Result(value, null)

        @JvmStatic
        fun <T> error(error: Throwable): Result<T> = Result(null, error)
    }
}
