package com.landaren.platform.utilities

import java.util.UUID

/** The id that ties together the traces of one payment: made at its start from the device id. */
object LifecycleIdHelper {

    enum class AREA { CN, OS }

    @Volatile
    private var paymentLifecycleId: String = ""

    @JvmStatic
    fun initPaymentLifecycleId(area: AREA, deviceId: String) {
        paymentLifecycleId = "${area.name.lowercase()}_${deviceId}_${UUID.randomUUID()}"
    }

    @JvmStatic
    fun getPaymentLifecycleId(): String = paymentLifecycleId
}
