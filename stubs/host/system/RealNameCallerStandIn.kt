/*
 * Stand-in for the callers of the Korea and Vietnam real-name pages: the login screens, which are
 * not in this version. It opens a page as they would (example host: `realname kr|kr-guardian|vn`).
 */
package system

import com.dalvivex.sdk.platform.module.realname.RealNameManager

object RealNameCallerStandIn {

    /** `kr`, `kr-guardian` (guardian consent needed) or `vn`. */
    fun open(page: String) {
        when (page) {
            "vn" -> RealNameManager.getInstance().open()
            "kr", "kr-guardian" -> RealNameManager.getInstance().openBrowser(page == "kr-guardian")
            else -> println("unknown real-name page: $page")
        }
    }
}
