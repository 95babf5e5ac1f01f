/*
 * Stand-in for the account server (a sign-in service, not rebuilt): the Discord presence data of
 * a game role. It trusts any non-blank game token and answers from the request.
 */
package server

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

object AccountEndpoints : StandInEndpoints {

    const val DISCORD_ROLE_PRESENCE = "/account/discord/role_presence"

    /** Seconds for which an access token is good. */
    const val TOKEN_LIFETIME = 3600L

    private val issued = AtomicInteger()

    override fun routes(server: StandInServer): Map<String, (StandInRequest) -> StandInResponse?> = mapOf(
        DISCORD_ROLE_PRESENCE to ::rolePresence
    )

    private fun rolePresence(request: StandInRequest): StandInResponse {
        val body = runCatching { JSONObject(request.body) }.getOrElse { JSONObject() }
        val account = body.optString("mid").ifBlank { body.optString("account_id") }
        val gameBiz = body.optString("game_biz")
        val region = body.optString("region")
        val roleId = body.optString("game_uid")
        return when {
            body.optString("game_token").isBlank() -> reply(100, "session token rejected", null)
            account.isBlank() -> reply(3203, "session user not found", null)
            gameBiz.isBlank() || region.isBlank() || roleId.isBlank() ->
                reply(3001, "game_biz, region and game_uid are required", null)
            else -> {
                val now = System.currentTimeMillis() / 1000
                val activity = JSONObject()
                    .put("name", gameBiz)
                    .put("type", "Playing")
                    .put("details", "Server $region")
                    .put("state", "Role $roleId")
                    .put("assets", JSONObject().put("large_image", gameBiz).put("large_text", gameBiz))
                    .put("timestamps", JSONObject().put("start", now))
                    .put("party", JSONObject().put("current_size", 1).put("max_size", 4))
                    .put("buttons", JSONArray().put(JSONObject().put("label", "Play $gameBiz").put("url", "")))
                reply(
                    0, "OK",
                    JSONObject()
                        .put("access_token", "dc.$account.${issued.incrementAndGet()}")
                        .put("scope", "activities.write")
                        .put("expire_at", now + TOKEN_LIFETIME)
                        .put("activity", activity)
                )
            }
        }
    }

    private fun reply(retcode: Int, message: String, data: JSONObject?) = StandInResponse(
        200,
        JSONObject().put("retcode", retcode).put("message", message).put("data", data ?: JSONObject.NULL).toString()
    )
}
