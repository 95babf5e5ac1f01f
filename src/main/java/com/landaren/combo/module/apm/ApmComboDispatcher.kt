package com.landaren.combo.module.apm

import com.landaren.combo.extern.api.IComboExternDispatcher
import org.json.JSONObject

object ApmComboDispatcher : IComboExternDispatcher {


    override fun invoke(functionName: String, params: String?, callback: Int) {
        // Null params become "", so every branch that forwards p gets a non-null string.
        val p = params ?: ""
        // Empty or malformed JSON, including "" from null, falls back to an empty object;
        // optString then yields "" and optBoolean yields false instead of throwing.
        val jParams = try {JSONObject(p)} catch (e: Exception) {
            JSONObject()
        }
        // Only "config" and "crash_add_custom_key_value" read JSON fields; all other branches
        // forward the raw string.
        when(functionName) {
            "start" -> AstrolabeModule.start(p)
            "set_ftc_switch" -> AstrolabeModule.setFtcSwitch(p)
            "config" -> AstrolabeModule.initConfig(
                jParams.optString("game_version"),
                jParams.optString("symbol_id"),
                jParams.optString("a_id"),
                jParams.optString("user_id"),
                jParams.optString("user_device_id"),
                jParams.optBoolean("use_device_name")
            )
            "set_server_id" -> AstrolabeModule.setServerId(p)
            "set_box_config" -> AstrolabeModule.setBoxConfig(p)
            "set_uid" -> AstrolabeModule.setUid(p)
            "set_aid" -> AstrolabeModule.setAid(p)
            "set_user_device_id" -> AstrolabeModule.setUserDeviceId(p)
            "set_lrsag" -> AstrolabeModule.setLrsag(p)
            "set_custom_data" -> AstrolabeModule.setCustomData(p)
            "crash_add_custom_key_value" -> AstrolabeModule.setCustomKey(jParams.optString("key"), jParams.opt("value"))
            "crash_in_java" -> AstrolabeModule.crashInJava(p)
            "make_anr" -> AstrolabeModule.makeANR(p)
            "block_report" -> AstrolabeModule.blockReport(p)
            "gamelog_report" -> AstrolabeModule.gamelogReport(p)
            "crash_delete_unsent_dump" -> AstrolabeModule.deleteUnsentReports()
            "callback" -> AstrolabeModule.callbackMethod(callback, functionName)
            else -> {
               // A negative callback id means no callback, so unknown names are dropped silently.
               if (callback >= 0) {
                   AstrolabeModule.dealCallbackFunctionNotFound(callback, "")
               }
            }
        }
    }

    override fun invokeReturn(functionName: String, params: String?): String {
        val p = params ?: ""
        val jParams = try {JSONObject(p)} catch (e: Exception) {
            JSONObject()
        }
        // Result is "true" or "false"; unknown names get a JSON error with ret "-10".
        return when(functionName) {
            "is_last_launch_crashed" -> AstrolabeModule.isLastLaunchCrashed().toString()
            // unknown method: report an error result to the caller
            else -> "{\"ret\":\"-10\",\"msg\":\"no such method: ${functionName} found in ${this.javaClass.name}\"}"
        }
    }



}
