package com.landaren.combo.interf

import android.view.Window

/**
 * The watermark that covers the SDK's screens while they show.
 */
interface IWaterMarkModuleInternal {
    fun coverWaterMark(window: Window)

    fun removeWaterMark(window: Window)
}
