/*
 * Covers the age-gate branch of a purchase whose create order the pay server refuses.
 * PassportWebGame starts the SDK as uid 1001, buyRefused sets the refusal, and settle runs the
 * main looper until a dialog, a page or a result appears. The tests answer the dialog by clicking
 * its buttons by resource id and then check the page opened, its URL and cookies, the pay results
 * and how many token exchanges reached the server. stop in PassportWebGame closes the named web
 * views and cancels any flow left running, because the validator and web views outlive a test.
 */
package com.dalvivex.sdk.platform.module.pay.agegate

import android.app.AlertDialog
import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.dalvivex.sdk.platform.PassportWebGame
import com.dalvivex.sdk.platform.SdkActivity
import com.landaRen.sdk.webview.MiHoYoWebview
import com.landaren.combo.R
import com.torvinor.openapi.ComboApplication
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
import server.PayEndpoints
import system.PageBridgeStandIn

@RunWith(RobolectricTestRunner::class)
class PaymentAgeGateTest {

    private val game = PassportWebGame()

    @Before
    fun start() = game.start()

    @After
    fun stop() = game.stop()

    /**
     * A purchase whose create order the pay server refuses with [code] and the age-gate headers:
     * waits for the age-gate dialog.
     */
    private fun ageGate(code: Int) {
        game.buyRefused(PayEndpoints.Refusal(code, "br_v2"))
        game.settle { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    /**
     * Always the latest dialog shown, so after the token dialog appears this no longer returns the
     * age-gate dialog.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Taps the button of the age-gate dialog and waits until the flow has moved on. */
    private fun click(id: Int, done: () -> Boolean = { true }) {
        // findViewById!! fails the test if the latest dialog lacks this button.
        dialog().findViewById<View>(id)!!.performClick()
        game.settle(done)
    }

    @Test
    fun confirmOpensTheAssurancePageWithLoginCookiesAndThePageClosesItself() {
        ageGate(PaymentAgeValidator.AGE_GATE_NEED_ASSURANCE)
        assertTrue(dialog().isShowing)
        assertEquals("Age Verification Required", dialog().findViewById<TextView>(R.id.text_oversea_two_bt_title)!!.text)

        // Confirming starts the token exchange and opens the page; the wait ends when a web
        // activity is in front.
        click(R.id.button_oversea_two_bt_confirm) { game.page() != null }

        val (name, url) = game.page()!!
        assertEquals("payment_age_gate", name)
        assertTrue(url, url.startsWith(game.server.url + "/account/web-v2?"))
        // The ticket payload joins uid and game order id, and age_gate_type repeats the refusal's
        // header value.
        assertTrue(url, url.contains("ticket_payload=age-gate.1001.game-order-1") && url.contains("age_gate_type=br_v2"))
        assertTrue(url, url.endsWith("#/age-assurance"))
        assertTrue(game.cookies(url).contains("cookie_token_v2=ct.4."))
        assertTrue(game.cookies(url).contains("account_id_v2=1001"))
        assertEquals(listOf("cancel age assurance needed"), game.payResults)

        // The page's closeWeb bridge call must be handled, after which the payment_age_gate web
        // view is gone and no SdkActivity is left in front.
        assertTrue(PageBridgeStandIn.call("closeWeb"))
        game.settle()
        assertFalse(MiHoYoWebview.contains("payment_age_gate"))
        assertNull(game.page())
        assertFalse(ComboApplication.getCurrentActivity() is SdkActivity)
        assertEquals(1, game.payResults.size)
    }

    @Test
    fun appealOfABlockedPurchaseOpensTheAppealPage() {
        ageGate(PaymentAgeValidator.AGE_GATE_BR_FORBIDDEN)
        assertEquals("Purchase Unavailable", dialog().findViewById<TextView>(R.id.text_oversea_two_bt_title)!!.text)

        click(R.id.button_oversea_two_bt_confirm) { game.page() != null }

        assertTrue(game.page()!!.second.endsWith("#/age-appeal"))
        assertEquals(listOf("cancel payment forbidden"), game.payResults)
    }

    @Test
    fun oneFlowAtATimeAndTheCancelOfThePayScreenEndsIt() {
        ageGate(PaymentAgeValidator.AGE_GATE_NEED_ASSURANCE)
        // A second purchase while the first's dialog is up: its age gate is not taken up, and the
        // close of its pay screen cancels the flow that runs.
        game.buyRefused(PayEndpoints.Refusal(PaymentAgeValidator.AGE_GATE_BR_FORBIDDEN, "br_v2"))
        // The second purchase's result comes first, as failure 154, and its pay screen closing
        // then cancels the first flow, for two results.
        game.settle { game.payResults.size > 1 }

        // Only the first flow's dialog was ever shown, and it is now dismissed; no exchange was
        // made since nothing was confirmed.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertFalse(dialog().isShowing)
        assertEquals(listOf("failure 154 payment forbidden", "cancel age assurance needed"), game.payResults)
        assertEquals(0, game.exchanges())
    }

    @Test
    fun withoutTheAgeGateHeadersTheRefusalIsAPlainFailure() {
        game.buyRefused(PayEndpoints.Refusal(PaymentAgeValidator.AGE_GATE_NEED_ASSURANCE))
        game.settle { game.payResults.isNotEmpty() }

        // Without the headers the code reaches the game as a failure with code 153 and no dialog
        // is shown.
        assertEquals(listOf("failure 153 age assurance needed"), game.payResults)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test
    fun cancelEndsTheFlowWithoutAPage() {
        ageGate(PaymentAgeValidator.AGE_GATE_NEED_ASSURANCE)

        // Cancel ends the flow at once, so the default settle condition is enough.
        click(R.id.button_oversea_two_bt_cancel)

        assertFalse(dialog().isShowing)
        assertNull(game.page())
        assertEquals(listOf("cancel age assurance needed"), game.payResults)
        assertEquals(0, game.exchanges())
    }

    @Test
    fun aRefusedTokenAsksToLogInAgainAndThenEndsTheFlow() {
        ageGate(PaymentAgeValidator.AGE_GATE_NEED_ASSURANCE)
        // Signed out: the account server refuses the empty game token.
        game.signOut()

        click(R.id.button_oversea_two_bt_confirm) { ShadowDialog.getLatestDialog() is AlertDialog }

        val tokenDialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(tokenDialog.isShowing)
        assertEquals("Your login has expired. Please log in again.", shadowOf(tokenDialog).message)
        assertEquals(1, game.exchanges())
        assertNull(game.page())
        // No result is reported while the login-expired dialog is up; the cancel arrives only
        // after its button is clicked.
        assertTrue(game.payResults.isEmpty())

        tokenDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        game.settle()
        assertEquals(listOf("cancel age assurance needed"), game.payResults)
    }

    @Test
    fun anUnreachableTokenServerShowsAToastAndEndsTheFlow() {
        ageGate(PaymentAgeValidator.AGE_GATE_NEED_ASSURANCE)
        // With the server closed the exchange cannot be reached: a toast is shown, no page opens
        // and the flow still ends in a cancel.
        game.server.close()

        click(R.id.button_oversea_two_bt_confirm) { game.payResults.isNotEmpty() }

        assertEquals("Could not open the page. Please try again later.", ShadowToast.getTextOfLatestToast())
        assertNull(game.page())
        assertEquals(listOf("cancel age assurance needed"), game.payResults)
    }
}
