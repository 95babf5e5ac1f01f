/*
 * Runs the passport web pages of VerifyWebManager and RealNameManager through PassportWebGame,
 * which starts the SDK against StandInServer before each test, signed in as uid 1001 with token
 * gt-1001, and undoes it after. Each test asks for a page and settles the main looper until the
 * outcome callback fires or a page is in front. It then checks the named web view in front, its
 * URL, the login cookie and how many token exchanges reached the server. The Japan pay-limit tests
 * contrast the default group, which exchanges the token and sets cookies, with the MDK group,
 * whose URL carries uid and token directly.
 */
package com.dalvivex.sdk.platform.module.other.passport

import com.dalvivex.sdk.platform.PassportWebGame
import com.dalvivex.sdk.platform.module.realname.RealNameManager
import com.torvinor.module.passport.platform.os.abtest.ABJpAndKrVerifyConfigEntity
import com.torvinor.module.passport.platform.os.abtest.ABTestHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VerifyWebManagerTest {

    private val game = PassportWebGame()
    /**
     * Every LoadWebAction passed to the open callback lands here, and the tests compare the whole
     * list, so a second report of the same load would fail the assertion.
     */
    private val outcomes = mutableListOf<VerifyWebManager.LoadWebAction>()

    @Before
    fun start() = game.start()

    @After
    fun stop() = game.stop()

    @Test
    fun japanPayLimitOpensThePassportPageAfterTheTokenExchange() {
        VerifyWebManager.openJapanPayLimitWeb { outcomes.add(it) }
        // Settling ends once the callback has reported, then runs ten more steps so that the web
        // activity it started can come to the front before game.page() reads it.
        game.settle { outcomes.isNotEmpty() }

        val (name, url) = game.page()!!
        assertEquals("mdk_web_8", name)
        assertTrue(url, url.startsWith(game.server.url + "/account/pay-limit?lang=en&"))
        assertTrue(url, url.contains("app_id=demo_os"))
        // The cookie set for the page's URL must come from the single token exchange counted on
        // the next lines.
        assertTrue(game.cookies(url).contains("cookie_token_v2=ct.4."))
        assertEquals(1, game.exchanges())
        assertEquals(listOf(VerifyWebManager.LoadWebAction.LoadSuccess), outcomes)
    }

    @Test
    fun japanPayLimitOfTheOlderGroupCarriesTheAccountAndLanguageInItsUrl() {
        ABTestHandler.jpAndKrVerifyTypeConfig =
            ABJpAndKrVerifyConfigEntity(ABJpAndKrVerifyConfigEntity.JpAndKrVerifyType.MDK)

        VerifyWebManager.openJapanPayLimitWeb { outcomes.add(it) }
        game.settle { outcomes.isNotEmpty() }

        assertEquals(game.server.url + "/pay/age-limit?region=jp&uid=1001&token=gt-1001&lang=en", game.page()!!.second)
        assertEquals(0, game.exchanges())
        assertEquals(listOf(VerifyWebManager.LoadWebAction.LoadSuccess), outcomes)
    }

    @Test
    fun japanPayLimitWithARefusedTokenEndsAsTokenInvalid() {
        // Signing out empties the game token, so the exchange is refused: the only outcome is
        // TokenInvalid and no web activity is left in front.
        game.signOut()

        VerifyWebManager.openJapanPayLimitWeb { outcomes.add(it) }
        game.settle { outcomes.isNotEmpty() }

        assertEquals(listOf(VerifyWebManager.LoadWebAction.TokenInvalid), outcomes)
        assertEquals(null, game.page())
    }

    @Test
    fun koreaRealNameOpensThePassportPageWithTheLoginStatus() {
        RealNameManager.getInstance().openBrowser(true)
        // openBrowser gives no outcome callback, so the wait is for a page to reach the front.
        game.settle { game.page() != null }

        val (name, url) = game.page()!!
        assertEquals("open_url_with_login_status", name)
        assertTrue(url, url.startsWith(game.server.url + "/account/login-platform/mobile.html?lang=en&"))
        assertTrue(url, url.contains("is_guardian_required=true") && url.contains("real_name_status=1"))
        assertTrue(url, url.endsWith("#/korea-realname"))
        assertTrue(game.cookies(url).contains("cookie_token_v2=ct.4."))
    }

    @Test
    fun vietnamRealNameOpensItsPageWithTheAccount() {
        RealNameManager.getInstance().open()
        // With the default condition already true, settle skips its loop and runs only its ten
        // fixed steps of 100 ms each.
        game.settle()

        val (name, url) = game.page()!!
        assertEquals("mdk_web_7", name)
        assertEquals(game.server.url + "/account/realname?region=vn&lang=en&uid=1001&token=gt-1001&game_biz=demo_global", url)
    }
}
