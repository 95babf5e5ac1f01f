package com.torvinor.module.ua

/**
 * One request shown on the agreement screen: whose it is (uid and token, none for the launch
 * agreement), whether the agreement was updated, and which agreement pages it links (the
 * agreement_type of each).
 */
class ProtocolPresenter(
    uid: String?,
    private val token: String?,
    val update: Boolean,
    generation: Long,
    val agreementTypes: List<Int>,
) : BasePresenter(ProtocolManager.INTERFACE_ID, uid, generation) {

    fun accept() = accept(uid, token)

    override fun refuseAndDestroy() {
        super.refuseAndDestroy()
        onActivityFinish()
    }
}
