package com.landaren.combo.interf

/**
 * The share module (registry key "share"): shares what the game's JSON describes and lists the
 * usable share channels.
 */
interface IShareModule : IComboModuleInterfaceRoot {

    fun share(params: String?, callback: IShareCallback?)

    /** A JSON array of the combo platform numbers that this build's share config offers. */
    fun usableShareChannels(): String

    /** The one result of a share: 0 on success, else a ShareResult code. */
    interface IShareCallback {
        fun onShareResult(code: Int, message: String)

        fun onShareResult(code: Int, message: String, vararg extras: Pair<String, Any>)
    }
}
