/*
 * Stand-in for the pay client's part in the age gate and the Japan pay limit (the pay screen is
 * another area's, not in this build yet): as the pay client does on a create-order answer with
 * code 153 or 154 and the age-gate headers, it hands the error to the age-gate flow and sets the
 * callback that ends the payment; for the Japan pay limit it opens the page and ends the payment
 * on its outcome. It prints what reaches the pay client.
 */
package system

import com.dalvivex.sdk.platform.module.other.passport.VerifyWebManager
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeValidator
import com.dalvivex.sdk.platform.module.realname.RealNameManager
import com.landaRen.support.http.APIException
import okhttp3.Headers

object PayClientStandIn {

    /**
     * `agegate assurance|forbidden PAYLOAD TYPE`, `jplimit`, `realname kr|kr-guardian|vn`,
     * `cancel` (the pay screen goes away while the age gate is up).
     */
    fun command(words: List<String>) {
        when (words.getOrNull(0)) {
            "agegate" -> ageGate(words[1] == "assurance", words[2], words[3])
            "jplimit" -> VerifyWebManager.openJapanPayLimitWeb { println("PAY CLIENT <- Japan pay-limit page: ${it.javaClass.simpleName}; pay screen closed, purchase cancelled") }
            "realname" -> when (words[1]) {
                "vn" -> RealNameManager.getInstance().open()
                else -> RealNameManager.getInstance().openBrowser(words[1] == "kr-guardian")
            }
            "cancel" -> PaymentAgeValidator.cancelDirectAgeGateFlow()
            else -> println("unknown pay call: ${words.joinToString(" ")}")
        }
    }

    private fun ageGate(assurance: Boolean, payload: String, type: String) {
        val code = if (assurance) PaymentAgeValidator.AGE_GATE_NEED_ASSURANCE else PaymentAgeValidator.AGE_GATE_BR_FORBIDDEN
        val headers = Headers.headersOf(
            PaymentAgeValidator.X_RPC_AGE_GATE_PAYLOAD, payload,
            PaymentAgeValidator.X_RPC_AGE_GATE_TYPE, type
        )
        val context = PaymentAgeValidator.getPaymentAgeGateWebContext(headers) ?: return println("PAY CLIENT <- no age-gate context")
        val error = APIException(code, "age gate $code")
        if (assurance) {
            PaymentAgeValidator.showAgeGateNeedAssurance(error, context)
        } else {
            PaymentAgeValidator.showBrPaymentForbidden(error, context)
        }
        if (PaymentAgeValidator.isDirectAgeGateFlowActive(error)) {
            PaymentAgeValidator.setAgeGateFlowCallback {
                println("PAY CLIENT <- age gate flow ended: pay screen closed, purchase cancelled")
            }
        } else {
            println("PAY CLIENT <- age gate not taken up: payment fails with ${error.code}")
        }
    }
}
