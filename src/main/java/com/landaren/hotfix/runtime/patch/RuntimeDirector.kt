package com.landaren.hotfix.runtime.patch

/**
 * The hot-fix hook: a class whose static director redirects slot n runs the director's dispatch
 * instead of its own body. Nothing in this SDK installs one.
 */
interface RuntimeDirector {
    fun isRedirect(index: Int): Boolean

    fun invocationDispatch(index: Int, receiver: Any?, vararg args: Any?): Any?
}
