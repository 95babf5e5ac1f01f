/*
 * Stand-in for the pay server's external-payment side (a billing service, not rebuilt): which pay
 * platforms a purchase may use (listAppPayPlat), taking a Google external transaction token
 * (submitToken), and a plain checkout page with the page of a payment method that it opens.
 * The platforms come per store country from pay_plats.json beside this file ("*" for any other
 * country); tests and the example host may set [payPlats] to use one list for every country.
 */
package server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object ExternalPayEndpoints : StandInEndpoints {

    const val LIST_APP_PAY_PLAT = "/pay/listAppPayPlat"
    const val SUBMIT_TOKEN = "/pay/submitToken"

    /** The checkout page, under each cluster that create-order names. */
    const val CHECKOUT_PAGE = "/payment/global-platform/checkout/index.html"

    /** A payment method's own page, opened over the checkout page. */
    const val METHOD_PAGE = "/payment/global-platform/method/index.html"

    val CLUSTERS = listOf("os_usa", "os_euro", "os_asia")

    /** The Google billing options that submitToken takes a token for. */
    private val TOKEN_OPTIONS = setOf("google_external_offers", "google_user_choice_billing", "google_external_payments")

    /** Store country to its pay platforms. */
    val platsByCountry: JSONObject by lazy {
        JSONObject(File(System.getProperty("user.dir"), "stubs/host/server/pay_plats.json").readText())
    }

    /** When set, the pay platforms of every store country. */
    @Volatile
    var payPlats: List<String>? = null

    private val next = AtomicLong()

    /** Intention id to the token it was given for. */
    val intentions = ConcurrentHashMap<String, String>()

    override fun routes(server: StandInServer): Map<String, (StandInRequest) -> StandInResponse?> =
        mapOf(
            LIST_APP_PAY_PLAT to ::listAppPayPlat,
            SUBMIT_TOKEN to ::submitToken,
            METHOD_PAGE to ::methodPage
        ) + CLUSTERS.associate { "/$it$CHECKOUT_PAGE" to ::checkoutPage }

    fun platsFor(storeCountry: String): List<String> {
        payPlats?.let { return it }
        val list = platsByCountry.optJSONArray(storeCountry.uppercase()) ?: platsByCountry.optJSONArray("*")
            ?: JSONArray()
        return (0 until list.length()).map { list.getString(it) }
    }

    private fun listAppPayPlat(request: StandInRequest): StandInResponse {
        val body = runCatching { JSONObject(request.body) }.getOrElse { JSONObject() }
        return when {
            body.optString("game_token").isBlank() -> reply(-100, "login required", null)
            body.optString("goods_id").isBlank() -> reply(-1001, "goods_id is required", null)
            body.optString("store_currency").isBlank() -> reply(-1003, "store_currency is required", null)
            else -> {
                val plats = platsFor(body.optString("store_country"))
                val cashier = plats.filter { it !in TOKEN_OPTIONS && it != "googleplay" }
                reply(
                    0, "OK",
                    JSONObject()
                        .put("pay_plats", JSONArray(plats.map { JSONObject().put("name", it) }))
                        .put("show_order_list", cashier.isNotEmpty())
                        .put("show_notice", plats.size > 1)
                )
            }
        }
    }

    private fun submitToken(request: StandInRequest): StandInResponse {
        val body = runCatching { JSONObject(request.body) }.getOrElse { JSONObject() }
        val option = body.optString("billing_option")
        val country = body.optString("store_country")
        return when {
            body.optString("game_token").isBlank() || body.optString("account").isBlank() ->
                reply(-100, "login required", null)
            body.optString("raw_token").isBlank() -> reply(-1301, "raw_token is required", null)
            option !in TOKEN_OPTIONS -> reply(-1302, "unknown billing_option $option", null)
            option !in platsFor(country) -> reply(-1303, "$option is not open in store country $country", null)
            else -> {
                val intentionId = "intent-%d%04d".format(System.currentTimeMillis() / 1000, next.incrementAndGet())
                intentions[intentionId] = body.optString("raw_token")
                reply(0, "OK", JSONObject().put("intention_id", intentionId))
            }
        }
    }

    /**
     * The checkout page: it reads payment_params and pay_plats from its address, shows the goods
     * and one button per platform, and talks to the SDK through the WebCheckoutBridge.
     */
    private fun checkoutPage(request: StandInRequest): StandInResponse {
        val params = runCatching { JSONObject(request.query["payment_params"] ?: "") }.getOrNull()
            ?: return StandInResponse(400, "<html><body>payment_params missing</body></html>", "text/html")
        val goods = params.optJSONObject("goods") ?: JSONObject()
        val plats = runCatching { JSONArray(request.query["pay_plats"] ?: "[]") }.getOrElse { JSONArray() }
        val buttons = (0 until plats.length()).joinToString("\n") {
            val plat = html(plats.getString(it))
            "<button onclick=\"pay('$plat')\">$plat</button>"
        }
        val page = """
            <!DOCTYPE html>
            <html><head><meta name="viewport" content="width=device-width"><title>Checkout</title></head>
            <body style="font-family:sans-serif;background:#fff;color:#222">
            <h3>${html(goods.optString("goods_title"))}</h3>
            <p>${html(goods.optString("amount"))} ${html(goods.optString("currency"))} &middot; order ${html(params.optString("order_no"))}</p>
            $buttons
            <button onclick="post('openGpbAndCloseCheckoutPage')">Google Play</button>
            <button onclick="post('closeWebview')">Close</button>
            <script>
            var orderNo = ${JSONObject.quote(params.optString("order_no"))};
            function post(action, data) { WebCheckoutBridge.postMessage(JSON.stringify({action: action, data: data || {}})); }
            function pay(plat) {
              post('loadUrl', {url: location.origin + '$METHOD_PAGE?plat=' + encodeURIComponent(plat) + '&order_no=' + orderNo, apm: plat, is_action: true});
            }
            window.onWebCheckoutMessage = function (m) {
              if (m.action === 'payNewToken' && m.data.code === 0) { orderNo = m.data.order_no; }
              if (m.action === 'actionResult' && m.data.redirect_result === 'paid') { post('paySuccess', {order_id: orderNo}); }
            };
            post('payReady');
            </script>
            </body></html>
        """.trimIndent()
        return StandInResponse(200, page, "text/html")
    }

    /** A payment method's page: paying sends the player back to the SDK's cashier address. */
    private fun methodPage(request: StandInRequest): StandInResponse {
        val plat = html(request.query["plat"] ?: "")
        val orderNo = html(request.query["order_no"] ?: "")
        val back = "torvinor://combocashier/back?redirect_result=paid&hyv_payment_id=$plat-$orderNo"
        val page = """
            <!DOCTYPE html>
            <html><body style="font-family:sans-serif">
            <h3>$plat</h3><p>order $orderNo</p>
            <a href="$back">Pay</a>
            </body></html>
        """.trimIndent()
        return StandInResponse(200, page, "text/html")
    }

    private fun html(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

    private fun reply(retcode: Int, message: String, data: JSONObject?) = StandInResponse(
        200,
        JSONObject().put("retcode", retcode).put("message", message).put("data", data ?: JSONObject.NULL).toString()
    )
}
