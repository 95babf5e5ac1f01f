/*
 * Stand-in for the SDK's config server ("box"): answers the prod config of the game that the
 * request names (game_biz), read from prod_config.json beside this file.
 */
package server

import org.json.JSONObject
import java.io.File

object ConfigEndpoints : StandInEndpoints {

    const val PROD_CONFIG_PATH = "/combo/box/config"

    /** The configs per game; tests may change them before the SDK starts. */
    val configs: JSONObject by lazy {
        JSONObject(File(System.getProperty("user.dir"), "stubs/host/server/prod_config.json").readText())
    }

    override fun routes(server: StandInServer): Map<String, (StandInRequest) -> StandInResponse?> =
        mapOf(PROD_CONFIG_PATH to ::prodConfig)

    private fun prodConfig(request: StandInRequest): StandInResponse {
        val gameBiz = request.query["game_biz"]
        if (gameBiz.isNullOrEmpty() || request.query["app_id"].isNullOrEmpty()) {
            return envelope(-1, "game_biz and app_id are required", null)
        }
        val config = configs.optJSONObject(gameBiz) ?: return envelope(-101, "unknown game_biz $gameBiz", null)
        return envelope(0, "OK", config)
    }

    fun envelope(retcode: Int, message: String, data: Any?): StandInResponse =
        StandInResponse(200, JSONObject().put("retcode", retcode).put("message", message).put("data", data ?: JSONObject.NULL).toString())
}
