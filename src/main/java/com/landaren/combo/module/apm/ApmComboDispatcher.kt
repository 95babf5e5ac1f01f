/*
 * Routes named calls from the extern bridge to AstrolabeModule. invoke handles commands: it parses
 * params once, hands the raw text to most handlers, and uses the parsed JSON only for CONFIG and
 * SET_CUSTOM_KEY_VALUE. invokeReturn handles queries that must answer with a String.
 */
package com.landaren.combo.module.apm

import com.landaren.combo.extern.api.IComboExternDispatcher
import com.landaren.combo.module.apm.IAPMModule.APMConfigParamsName
import com.landaren.combo.module.apm.IAPMModule.APMInvokeName
import org.json.JSONObject

object ApmComboDispatcher : IComboExternDispatcher {


    override fun invoke(functionName: String, params: String?, callback: Int) {
        // Null params become "", so every branch that forwards paramsText gets a non-null string.
        val paramsText = params ?: ""
        // Bad or empty text falls back to an empty object, so the optString lookups give "" and
        // optBoolean gives false. For example, null params become "", JSONObject("") throws, and
        // CONFIG then receives five empty strings and false.
        val jParams = try {JSONObject(paramsText)} catch (e: Exception) {
            JSONObject()
        }
        when(functionName) {
            APMInvokeName.START -> AstrolabeModule.start(paramsText)
            APMInvokeName.SET_FTC_SWITCH -> AstrolabeModule.setFtcSwitch(paramsText)
            APMInvokeName.CONFIG -> AstrolabeModule.initConfig(
                jParams.optString(APMConfigParamsName.GAME_VERSION),
                jParams.optString(APMConfigParamsName.SYMBOL_ID),
                jParams.optString(APMConfigParamsName.AID),
                jParams.optString(APMConfigParamsName.UID),
                jParams.optString(APMConfigParamsName.USER_DEVICE_ID),
                jParams.optBoolean(APMConfigParamsName.USE_DEVICE_NAME)
            )
            APMInvokeName.SET_SERVER_ID -> AstrolabeModule.setServerId(paramsText)
            APMInvokeName.SET_BOX_CONFIG -> AstrolabeModule.setBoxConfig(paramsText)
            APMInvokeName.SET_UID -> AstrolabeModule.setUid(paramsText)
            APMInvokeName.SET_AID -> AstrolabeModule.setAid(paramsText)
            APMInvokeName.SET_USER_DEVICE_ID -> AstrolabeModule.setUserDeviceId(paramsText)
            APMInvokeName.SET_LRSAG -> AstrolabeModule.setLrsag(paramsText)
            APMInvokeName.SET_CUSTOM_DATA -> AstrolabeModule.setCustomData(paramsText)
            // opt keeps the value's JSON type (number, boolean or nested object), or gives null
            // when "value" is missing, whereas the key falls back to "".
            APMInvokeName.SET_CUSTOM_KEY_VALUE -> AstrolabeModule.setCustomKey(jParams.optString("key"), jParams.opt("value"))
            APMInvokeName.CRASH_IN_JAVA -> AstrolabeModule.crashInJava(paramsText)
            APMInvokeName.MAKE_ANR -> AstrolabeModule.makeANR(paramsText)
            APMInvokeName.BLOCK_REPORT -> AstrolabeModule.blockReport(paramsText)
            APMInvokeName.GAMELOG_REPORT -> AstrolabeModule.gamelogReport(paramsText)
            APMInvokeName.DELETE_UNSENT_DUMP -> AstrolabeModule.deleteUnsentReports()
            // Passes the caller's callback id together with the matched function name.
            APMInvokeName.CALLBACK -> AstrolabeModule.callbackMethod(callback, functionName)
            else -> {
               // A not-found result is reported only for a callback id of zero or more; a negative
               // id drops unknown names silently.
               if (callback >= 0) {
                   AstrolabeModule.dealCallbackFunctionNotFound(callback, "")
               }
            }
        }
    }

    override fun invokeReturn(functionName: String, params: String?): String {
        return when(functionName) {
            // The Boolean result is returned as the text "true" or "false".
            APMInvokeName.IS_LAST_LAUNCH_CRASHED -> AstrolabeModule.isLastLaunchCrashed().toString()
            // unknown method: report an error result to the caller
            else -> "{\"ret\":\"-10\",\"msg\":\"no such method: ${functionName} found in ${this.javaClass.name}\"}"
        }
    }



}
