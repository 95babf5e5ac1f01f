/*
 * Stand-in for the pay server (a billing service, not rebuilt): create order, verify/finish of a
 * Google purchase, and the age-gate ticket. Order numbers are made per request; a finish is
 * accepted only for an order it created, paid for the same product with a purchase token.
 * An order also gets the token its checkout page is opened with (jwt) and the cluster that keeps
 * it: the one the request names (x-rpc-cluster), else the one of the order's country.
 */
package server

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object PayEndpoints : StandInEndpoints {

    const val CREATE_ORDER = "/pay/createOrder"
    const val FINISH_ORDER = "/pay/finishOrder"
    const val AGE_TICKET = "/pay/ageLoadTicket"

    private val next = AtomicLong()

    /** Order number to the product it was created for. */
    private val orders = ConcurrentHashMap<String, String>()

    override fun routes(server: StandInServer): Map<String, (StandInRequest) -> StandInResponse?> = mapOf(
        CREATE_ORDER to ::createOrder,
        FINISH_ORDER to ::finishOrder,
        AGE_TICKET to ::ageTicket
    )

    private fun createOrder(request: StandInRequest): StandInResponse {
        val body = runCatching { JSONObject(request.body) }.getOrElse { JSONObject() }
        val goodsId = body.optString("goods_id")
        return when {
            body.optString("game_token").isBlank() || body.optString("uid").isBlank() ->
                reply(-100, "login required", null)
            goodsId.isBlank() -> reply(-1001, "goods_id is required", null)
            body.optInt("amount") <= 0 -> reply(-1002, "amount must be positive", null)
            else -> {
                val orderNo = "%d%06d".format(System.currentTimeMillis() / 1000, next.incrementAndGet())
                orders[orderNo] = goodsId
                reply(
                    0, "OK",
                    JSONObject().put("order_no", orderNo).put("goods_id", goodsId)
                        .put("currency", body.optString("currency")).put("amount", body.optInt("amount").toString())
                        .put("jwt", "jwt." + java.util.UUID.randomUUID() + "." + orderNo)
                        .put("cluster", request.headers["x-rpc-cluster"] ?: clusterOf(body.optString("country")))
                )
            }
        }
    }

    /** The cluster of a country, among ExternalPayEndpoints.CLUSTERS. */
    private fun clusterOf(country: String): String = when (country.uppercase()) {
        "US", "CA", "MX", "BR" -> "os_usa"
        "DE", "FR", "NL", "IT", "ES", "GB" -> "os_euro"
        else -> "os_asia"
    }

    private fun finishOrder(request: StandInRequest): StandInResponse {
        val body = runCatching { JSONObject(request.body) }.getOrElse { JSONObject() }
        val orderNo = body.optString("order_no")
        val goodsId = orders[orderNo] ?: return reply(-1101, "order $orderNo not found", null)
        val purchase = runCatching { JSONObject(body.optString("purchase_data")) }.getOrNull()
        val products = purchase?.optJSONArray("productIds")
        val paidFor = products != null && (0 until products.length()).any { products.getString(it) == goodsId }
        return when {
            body.optString("purchase_token").isBlank() || purchase == null -> reply(-1102, "no purchase", null)
            !paidFor -> reply(-1103, "the purchase is not for $goodsId", null)
            purchase.optString("purchaseToken") != body.optString("purchase_token") ->
                reply(-1104, "purchase token does not match the purchase", null)
            else -> {
                orders.remove(orderNo)
                reply(0, "OK", JSONObject().put("order_no", orderNo).put("consume", true))
            }
        }
    }

    private fun ageTicket(request: StandInRequest): StandInResponse {
        val body = runCatching { JSONObject(request.body) }.getOrElse { JSONObject() }
        val payload = body.optString("payload")
        return if (payload.isBlank()) {
            reply(-1201, "payload is required", null)
        } else {
            reply(0, "OK", JSONObject().put("ticket", "ticket-" + Integer.toHexString(payload.hashCode())).put("status", 3))
        }
    }

    private fun reply(retcode: Int, message: String, data: JSONObject?) = StandInResponse(
        200,
        JSONObject().put("retcode", retcode).put("message", message).put("data", data ?: JSONObject.NULL).toString()
    )
}
