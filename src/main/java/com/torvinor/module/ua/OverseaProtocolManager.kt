package com.torvinor.module.ua

/**
 * Opens the oversea login agreement screen: the user agreement, privacy, third-party privacy and
 * minors agreements.
 */
object OverseaProtocolManager {
    fun showAgreement(uid: String?, token: String?, update: Boolean, countryCode: String, generation: Long) {
        ProtocolManager.open(ProtocolPresenter(uid, token, update, generation, listOf(1, 2, 5, 4)))
    }
}
