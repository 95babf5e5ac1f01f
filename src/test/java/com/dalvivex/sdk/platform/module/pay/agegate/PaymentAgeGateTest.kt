package com.dalvivex.sdk.platform.module.pay.agegate

import android.app.AlertDialog
import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.dalvivex.sdk.platform.PassportWebGame
import com.landaRen.sdk.webview.MiHoYoWebview
import com.landaRen.support.http.APIException
import com.landaren.combo.R
import okhttp3.Headers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import system.PageBridgeStandIn

@RunWith(RobolectricTestRunner::class)
class PaymentAgeGateTest {

    private val game = PassportWebGame()

    @Before
    fun start() = game.start()

    @After
    fun stop() = game.stop()

    /** As the pay client does with a create-order answer of [code] and the age-gate headers. */
    private fun ageGate(code: Int, payload: String = "pl-$code"): APIException {
        val headers = Headers.headersOf(
            PaymentAgeValidator.X_RPC_AGE_GATE_PAYLOAD, payload,
            PaymentAgeValidator.X_RPC_AGE_GATE_TYPE, "br_v2"
        )
        val e = APIException(code, "age gate")
        val context = PaymentAgeValidator.getPaymentAgeGateWebContext(headers)!!
        if (code == PaymentAgeValidator.AGE_GATE_NEED_ASSURANCE) {
            PaymentAgeValidator.showAgeGateNeedAssurance(e, context)
        } else {
            PaymentAgeValidator.showBrPaymentForbidden(e, context)
        }
        return e
    }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Taps the button of the age-gate dialog and waits until the flow has moved on. */
    private fun click(id: Int, done: () -> Boolean = { true }) {
        dialog().findViewById<View>(id)!!.performClick()
        game.settle(done)
    }

    @Test
    fun confirmOpensTheAssurancePageWithLoginCookiesAndThePageClosesItself() {
        ageGate(PaymentAgeValidator.AGE_GATE_NEED_ASSURANCE)
        assertTrue(dialog().isShowing)
        assertEquals("Age Verification Required", dialog().findViewById<TextView>(R.id.text_oversea_two_bt_title)!!.text)

        click(R.id.button_oversea_two_bt_confirm) { game.page() != null }

        val (name, url) = game.page()!!
        assertEquals("payment_age_gate", name)
        assertTrue(url, url.startsWith(game.server.url + "/account/web-v2?"))
        assertTrue(url, url.contains("ticket_payload=pl-153") && url.contains("age_gate_type=br_v2"))
        assertTrue(url, url.endsWith("#/age-assurance"))
        assertTrue(game.cookies(url).contains("cookie_token_v2=ct.4."))
        assertTrue(game.cookies(url).contains("account_id_v2=1001"))
        assertEquals(1, game.payEnds)

        assertTrue(PageBridgeStandIn.call("closeWeb"))
        game.settle()
        assertFalse(MiHoYoWebview.contains("payment_age_gate"))
        assertNull(game.page())
        assertEquals(1, game.payEnds)
    }

    @Test
    fun appealOfABlockedPurchaseOpensTheAppealPage() {
        ageGate(PaymentAgeValidator.AGE_GATE_BR_FORBIDDEN)
        assertEquals("Purchase Unavailable", dialog().findViewById<TextView>(R.id.text_oversea_two_bt_title)!!.text)

        click(R.id.button_oversea_two_bt_confirm) { game.page() != null }

        assertTrue(game.page()!!.second.endsWith("#/age-appeal"))
        assertEquals(1, game.payEnds)
    }

    @Test
    fun oneFlowAtATimeAndTheCancelOfThePayScreenEndsIt() {
        val first = ageGate(PaymentAgeValidator.AGE_GATE_NEED_ASSURANCE)
        val second = ageGate(PaymentAgeValidator.AGE_GATE_BR_FORBIDDEN)

        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertTrue(PaymentAgeValidator.isDirectAgeGateFlowActive(first))
        assertFalse(PaymentAgeValidator.isDirectAgeGateFlowActive(second))

        PaymentAgeValidator.cancelDirectAgeGateFlow()
        game.settle()

        assertFalse(dialog().isShowing)
        assertFalse(PaymentAgeValidator.isDirectAgeGateFlowActive(first))
        assertEquals(1, game.payEnds)
        assertEquals(0, game.exchanges())
    }

    @Test
    fun cancelEndsTheFlowWithoutAPage() {
        ageGate(PaymentAgeValidator.AGE_GATE_NEED_ASSURANCE)

        click(R.id.button_oversea_two_bt_cancel)

        assertFalse(dialog().isShowing)
        assertNull(game.page())
        assertEquals(1, game.payEnds)
        assertEquals(0, game.exchanges())
    }

    @Test
    fun aRefusedTokenAsksToLogInAgainAndThenEndsTheFlow() {
        // Signed out: the account server refuses the empty game token.
        game.signOut()
        ageGate(PaymentAgeValidator.AGE_GATE_NEED_ASSURANCE)

        click(R.id.button_oversea_two_bt_confirm) { ShadowDialog.getLatestDialog() is AlertDialog }

        val tokenDialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(tokenDialog.isShowing)
        assertEquals("Your login has expired. Please log in again.", shadowOf(tokenDialog).message)
        assertEquals(1, game.exchanges())
        assertNull(game.page())
        assertEquals(0, game.payEnds)

        tokenDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        game.settle()
        assertEquals(1, game.payEnds)
    }

    @Test
    fun anUnreachableTokenServerShowsAToastAndEndsTheFlow() {
        ageGate(PaymentAgeValidator.AGE_GATE_NEED_ASSURANCE)
        game.server.close()

        click(R.id.button_oversea_two_bt_confirm) { game.payEnds > 0 }

        assertEquals("Could not open the page. Please try again later.", ShadowToast.getTextOfLatestToast())
        assertNull(game.page())
        assertEquals(1, game.payEnds)
    }
}
