/*
 * Lists the product identifiers, each with a short name string, and resolves a raw name back to
 * its entry through fromName.
 */
package com.landaren.platform.account.oversea.sdk

enum class LandaDorProducts(val productName: String) {
    DEFAULT("default"),

    // hoyolab
    HOYOLAB("hoyolab"),

    // 崩坏3
    HONKAI_IMPACT_3RD("bh3"),

    // 星穹铁道
    HONKAI_STAR_RAIL("hkrpg"),

    // 原神
    GENSHIN_IMPACT("hk4e"),

    // 未定
    TEARS_OF_THEMIS("nxx"),

    // 绝区零
    ZENLESS_ZONE_ZERO("nap"),

    ABC("abc"),

    HYG("hyg");

    companion object {
        /**
         * Matching is exact and case-sensitive, and null or any unknown name falls back to
         * DEFAULT. For example, "bh3" gives HONKAI_IMPACT_3RD but "BH3" gives DEFAULT. The string
         * "default" reaches DEFAULT through the else branch.
         */
        fun fromName(name: String?): LandaDorProducts {
            return when (name) {
                HOYOLAB.productName -> HOYOLAB
                HONKAI_IMPACT_3RD.productName -> HONKAI_IMPACT_3RD
                HONKAI_STAR_RAIL.productName -> HONKAI_STAR_RAIL
                GENSHIN_IMPACT.productName -> GENSHIN_IMPACT
                TEARS_OF_THEMIS.productName -> TEARS_OF_THEMIS
                ZENLESS_ZONE_ZERO.productName -> ZENLESS_ZONE_ZERO
                ABC.productName -> ABC
                HYG.productName -> HYG
                else -> DEFAULT
            }
        }
    }
}
