/*
 * Holds device and advertising identifiers for a cloud game channel as a Gson-mapped data class.
 * equals, hashCode and toString are written out by hand so that each can be taken over by this
 * class's own hotfix dispatcher. When m__m is unset or does not redirect a method, equals and
 * hashCode use the same eleven properties, so instances that are equal also hash alike. toString
 * lists those properties in declaration order.
 */
package com.landaren.combo.info

import com.google.gson.annotations.SerializedName
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

data class ThirdPartyCloudGameDeviceInfo(
	@SerializedName("cloud_channel") val cloudChannel: String? = null,
	@SerializedName("os_type") val osType: String? = null,
	val res: String? = null,
	val did: String? = null,
	val oaid: String? = null,
	@SerializedName("android_id") val androidId: String? = null,
	@SerializedName("click_id") val clickId: String? = null,
	@SerializedName("ad_channel") val adChannel: String? = null,
	@SerializedName("caid") val caid: String? = null,
	@SerializedName("idfa") val idfa: String? = null,
	val ua: String? = null
) {

    /**
     * This dispatcher is separate from other classes' m__m fields, so redirecting these methods
     * requires setting this one.
     */
    companion object {
        // Hotfix dispatcher; when set, redirected calls are handled by it
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    /**
     * Both branches run the same chain. Identity returns true and a non-instance returns false.
     * Then the properties are compared with == in declaration order, and the first mismatch
     * returns false; two nulls count as equal.
     */
    override fun equals(other: Any?): Boolean {
        val runtimeDirector = ThirdPartyCloudGameDeviceInfo.m__m
        return if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(25)) {
                runtimeDirector.invocationDispatch(
                    25,
                    this,
                    other
                ) as Boolean
            } else if (this === other) true
            else if (other !is ThirdPartyCloudGameDeviceInfo) false
            else if (cloudChannel != other.cloudChannel) false
            else if (osType != other.osType) false
            else if (res != other.res) false
            else if (did != other.did) false
            else if (oaid != other.oaid) false
            else if (androidId != other.androidId) false
            else if (clickId != other.clickId) false
            else if (adChannel != other.adChannel) false
            else if (caid != other.caid) false
            else if (idfa != other.idfa) false
            else ua == other.ua
        } else if (this === other) true
        else if (other !is ThirdPartyCloudGameDeviceInfo) false
        else if (cloudChannel != other.cloudChannel) false
        else if (osType != other.osType) false
        else if (res != other.res) false
        else if (did != other.did) false
        else if (oaid != other.oaid) false
        else if (androidId != other.androidId) false
        else if (clickId != other.clickId) false
        else if (adChannel != other.adChannel) false
        else if (caid != other.caid) false
        else if (idfa != other.idfa) false
        else ua == other.ua
    }

    override fun hashCode(): Int {
        val runtimeDirector = ThirdPartyCloudGameDeviceInfo.m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(24)) {
            return runtimeDirector.invocationDispatch(
                24,
                this,
                ArrayHelper.EMPTY
            ) as Int
        }
        // Each null property contributes 0. For example, with cloudChannel null and osType "a"
        // (hashCode 97), result starts at 0, becomes 0*31+97 = 97, and each of the nine later
        // properties multiplies it by 31 again before adding its own hash, wrapping on Int
        // overflow.
        var result = cloudChannel?.hashCode() ?: 0
        result = result * 31 + (osType?.hashCode() ?: 0)
        result = result * 31 + (res?.hashCode() ?: 0)
        result = result * 31 + (did?.hashCode() ?: 0)
        result = result * 31 + (oaid?.hashCode() ?: 0)
        result = result * 31 + (androidId?.hashCode() ?: 0)
        result = result * 31 + (clickId?.hashCode() ?: 0)
        result = result * 31 + (adChannel?.hashCode() ?: 0)
        result = result * 31 + (caid?.hashCode() ?: 0)
        result = result * 31 + (idfa?.hashCode() ?: 0)
        result = result * 31 + (ua?.hashCode() ?: 0)
        return result
    }

    /**
     * Both branches build the same text, and null properties print as null.
     */
    override fun toString(): String {
        val runtimeDirector = ThirdPartyCloudGameDeviceInfo.m__m
        return if (runtimeDirector != null) {
            if (runtimeDirector.isRedirect(23)) {
                runtimeDirector.invocationDispatch(
                    23,
                    this,
                    ArrayHelper.EMPTY
                ) as String
            } else "ThirdPartyCloudGameDeviceInfo(cloudChannel=$cloudChannel, osType=$osType, res=$res, did=$did, oaid=$oaid, androidId=$androidId, clickId=$clickId, adChannel=$adChannel, caid=$caid, idfa=$idfa, ua=$ua)"
        } else "ThirdPartyCloudGameDeviceInfo(cloudChannel=$cloudChannel, osType=$osType, res=$res, did=$did, oaid=$oaid, androidId=$androidId, clickId=$clickId, adChannel=$adChannel, caid=$caid, idfa=$idfa, ua=$ua)"
    }
}
