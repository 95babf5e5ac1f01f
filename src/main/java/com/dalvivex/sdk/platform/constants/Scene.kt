package com.dalvivex.sdk.platform.constants

/** Where an order is finished. */
enum class Scene {
    Pay
}
