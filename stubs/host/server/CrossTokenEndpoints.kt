/*
 * Stand-in for the account server's signed-in page address (a sign-in service, not rebuilt): for
 * a signed-in session token it answers the page address with a one-time ticket that a browser
 * would be signed in with.
 */
package server

import java.net.URLEncoder
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object CrossTokenEndpoints : StandInEndpoints {

    const val CROSS_TOKEN_URL = "/account/cross_token_url"

    /** Ticket to the account it signs in. */
    val tickets = ConcurrentHashMap<String, String>()

    override fun routes(server: StandInServer): Map<String, (StandInRequest) -> StandInResponse?> =
        mapOf(CROSS_TOKEN_URL to ::crossTokenUrl)

    private fun crossTokenUrl(request: StandInRequest): StandInResponse {
        val body = runCatching { JSONObject(request.body) }.getOrElse { JSONObject() }
        val account = body.optString("account_id").ifBlank { body.optString("mid") }
        val dest = body.optString("dest_url")
        return when {
            body.optString("stoken").isBlank() || account.isBlank() -> reply(-100, "session token rejected", null)
            !dest.startsWith("http://") && !dest.startsWith("https://") -> reply(-20540, "invalid dest_url", null)
            else -> {
                val ticket = UUID.randomUUID().toString()
                tickets[ticket] = account
                val url = dest + (if (dest.contains('?')) "&" else "?") + "cross_ticket=" + URLEncoder.encode(ticket, "UTF-8")
                reply(0, "OK", JSONObject().put("url", url))
            }
        }
    }

    private fun reply(retcode: Int, message: String, data: JSONObject?) = StandInResponse(
        200,
        JSONObject().put("retcode", retcode).put("message", message).put("data", data ?: JSONObject.NULL).toString()
    )
}
