/*
 * Stand-in for the pay server (a billing service, not rebuilt): create order, verify/finish of a
 * Google purchase, and the age-gate ticket. Order numbers are made per request; a finish is
 * accepted only for an order it created, paid for the same product with a purchase token.
 * An order also gets the token its checkout page is opened with (jwt) and the cluster that keeps
 * it: the one the request names (x-rpc-cluster), else the one of the order's country.
 * The host may have it refuse every create order of an account with a code (refusals): an age
 * gate (148/149 with the age-gate payload header; 153/154 with payload and type headers when it
 * names a type), the Japan pay limit (-2001), a risk (-2002) or any other refusal.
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

    /** A refusal of the create orders of an account: its code and, for 153/154, the age-gate type. */
    class Refusal(val code: Int, val ageGateType: String? = null)

    /** The accounts (uid) whose create orders are refused, as the host sets them. */
    val refusals = ConcurrentHashMap<String, Refusal>()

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
            refusals.containsKey(body.optString("uid")) -> refuse(body, refusals.getValue(body.optString("uid")))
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

    /** The refusal with the headers its code carries; the payload names the account and the game's order. */
    private fun refuse(body: JSONObject, refusal: Refusal): StandInResponse {
        val payload = "age-gate." + body.optString("uid") + "." + body.optString("ext_order_no")
        val headers = when (refusal.code) {
            148, 149 -> mapOf("X-Rpc-Age_gate_payload" to payload)
            153, 154 -> refusal.ageGateType?.let { mapOf("X-Rpc-Age_gate_payload" to payload, "X-Rpc-Age_gate_type" to it) }
            else -> null
        }
        val message = when (refusal.code) {
            148 -> "parental consent needed"
            149 -> "parental consent pending"
            153 -> "age assurance needed"
            154 -> "payment forbidden"
            -2001 -> "monthly pay limit reached"
            -2002 -> "risky purchase"
            else -> "order refused"
        }
        return reply(refusal.code, message, null, headers.orEmpty())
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

    private fun reply(retcode: Int, message: String, data: JSONObject?, headers: Map<String, String> = emptyMap()) = StandInResponse(
        200,
        JSONObject().put("retcode", retcode).put("message", message).put("data", data ?: JSONObject.NULL).toString(),
        headers = headers
    )
}
