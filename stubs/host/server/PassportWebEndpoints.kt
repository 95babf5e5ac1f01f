/*
 * Stand-in for the account server's token exchange (a sign-in service, not rebuilt) and for the
 * passport web pages that the SDK opens (age assurance and appeal, the Japan pay limit, the Korea
 * and Vietnam real-name pages). The exchange trusts any non-blank game token, as the account
 * stand-in does, and makes the cookie token from the request; each page is plain HTML that shows
 * what it was opened with (its query and the login cookies it got) and closes itself through the
 * SDK's page bridge.
 */
package server

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

object PassportWebEndpoints : StandInEndpoints {

    const val EXCHANGE_TOKENS = "/account/token/exchange"

    /** The account server's code for a game token it does not accept. */
    const val TOKEN_INVALID = -100

    /** Page path to its title. */
    val PAGES = mapOf(
        "/account/web-v2" to "Account",
        "/account/pay-limit" to "Purchase limit",
        "/pay/age-limit" to "Purchase limit",
        "/account/realname" to "Identity verification",
        "/account/realname/korea" to "Identity verification (Korea)",
        "/account/login-platform/mobile.html" to "Identity verification (Korea)"
    )

    override fun routes(server: StandInServer): Map<String, (StandInRequest) -> StandInResponse?> =
        mapOf<String, (StandInRequest) -> StandInResponse?>(EXCHANGE_TOKENS to ::exchangeTokens) +
            PAGES.mapValues { (_, title) -> { request: StandInRequest -> page(title, request) } }

    private fun exchangeTokens(request: StandInRequest): StandInResponse {
        val body = runCatching { JSONObject(request.body) }.getOrElse { JSONObject() }
        val account = body.optString("account_id").ifBlank { body.optString("mid") }
        val gameToken = body.optString("game_token")
        if (gameToken.isBlank() || account.isBlank()) {
            return reply(TOKEN_INVALID, "game token rejected", null)
        }
        val types = body.optJSONArray("token_types") ?: JSONArray()
        val tokens = JSONArray()
        for (i in 0 until types.length()) {
            val type = types.optInt(i)
            tokens.put(
                JSONObject()
                    .put("token_type", type)
                    .put("token", "ct.$type." + digest("$account:$gameToken:$type"))
                    .put("is_v2", true)
            )
        }
        return reply(0, "OK", JSONObject().put("tokens", tokens))
    }

    private fun page(title: String, request: StandInRequest): StandInResponse {
        val query = request.query.entries.joinToString("") { "<li>${escape(it.key)} = ${escape(it.value)}</li>" }
        val cookies = escape(request.headers["cookie"] ?: "(none)")
        val html = """<!DOCTYPE html>
            |<html><head><meta charset="utf-8"><title>${escape(title)}</title></head>
            |<body><h1>${escape(title)}</h1>
            |<p>Page ${escape(request.path)}</p><ul>$query</ul>
            |<p>Login cookies: $cookies</p>
            |<button onclick="window.comboBridge &amp;&amp; window.comboBridge.postMessage(JSON.stringify({method: 'closeWeb'}))">Close</button>
            |</body></html>""".trimMargin()
        return StandInResponse(200, html, "text/html; charset=utf-8")
    }

    private fun escape(text: String) =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).take(8).joinToString("") { "%02x".format(it) }

    private fun reply(retcode: Int, message: String, data: JSONObject?) = StandInResponse(
        200,
        JSONObject().put("retcode", retcode).put("message", message).put("data", data ?: JSONObject.NULL).toString()
    )
}
