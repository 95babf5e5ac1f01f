package com.torvinor.module.ua.data

/**
 * What the device keeps of one agreement: its last known version, whether the agreement is to be
 * shown (1) or not (-1), and whether the version rose since the user last saw it.
 */
class UserAgreementCacheEntity {
    var major: Long = 0L
    var minimum: Long = 0L
    var needShow: Int = 1
    var isUpdate: Boolean = false
}
