package com.torvinor.support.basewebview

import android.os.Binder

/**
 * Carries an object through an intent's extras as a binder, within this process.
 */
class ObjectWrapperForBinder(val data: Any?) : Binder()
