package com.landaren.combo.attribution.util

import com.landaren.aerial.core.Aerial
import com.torvinor.framework.utils.ComboLog

/**
 * The aerial attribution SDK, when this build has it; null otherwise, and every report then goes
 * nowhere.
 */
object AerialProxy {

    val aerial: Aerial? by lazy {
        try {
            Aerial.getInstance()
        } catch (e: LinkageError) {
            ComboLog.w("aerial attribution SDK is not in this build")
            null
        }
    }
}
