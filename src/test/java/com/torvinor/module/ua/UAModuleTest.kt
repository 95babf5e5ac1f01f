/*
 * Drives the user agreement module end to end under Robolectric. Each test starts the SDK against
 * a local StandInServer, calls the module's functions by name through MHYCombo.invoke, and reads
 * the replies that PrintingEngine collected as the engine bridge, matching them to a call by its
 * "index". start() must run before any SDK call: it points ConfigCenter at the server, clears the
 * endpoint state kept in shared objects, and installs the engine. Nothing is awaited directly:
 * idle() runs the main looper and lets ActivityManagerStandIn move screens, and waitFor repeats
 * that until a condition holds.
 */
package com.torvinor.module.ua

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.torvinor.openapi.ComboApplication
import com.torvinor.module.ua.constants.UAi18n
import com.torvinor.module.ua.korea.KoreaPermissionsActivity
import com.torvinor.support.constants.ComboConfigKeys
import engine.PrintingEngine
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import server.ConfigEndpoints
import server.StandInServer
import server.UaEndpoints
import system.ActivityManagerStandIn

@RunWith(RobolectricTestRunner::class)
class UAModuleTest {

    /**
     * print = false only silences the console; every message is still kept in received, which the
     * reply helpers below read.
     */
    private val engine = PrintingEngine(print = false)
    private lateinit var server: StandInServer
    /**
     * A getter, so each use reads Robolectric's application for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server = StandInServer()
        // Set here, ahead of the MHYCombo.init call in init(), so the SDK's config requests reach
        // this test's server.
        System.setProperty(ConfigCenter.HOST_PROPERTY, server.url)
        // UaEndpoints is an object that lives across tests, so its versions, the Korea app ids to
        // refuse and the Korea delay are reset every time; a delay of 0 makes the Korea notice
        // answer at once.
        UaEndpoints.versions.clear()
        UaEndpoints.unavailableKrAppIds.clear()
        UaEndpoints.krDelayMillis = 0
        MHYCombo.setTransferBridge(engine)
        ActivityManagerStandIn.reset()
    }

    @After
    fun stop() {
        // Clears the skip flag and the signed-in account that tests set, before the server goes
        // away.
        invoke("set_skip_flag", """{"skip":false}""")
        invoke("on_account_logout")
        server.close()
    }

    /** The SDK started as the game starts it (env 0 domestic, 2 oversea), then the game in front. */
    private fun init(env: Int) {
        MHYCombo.init(app, env, "en")
        // Polls until the prod config from ConfigEndpoints has arrived, since the agreement
        // functions are called right after.
        waitFor { ConfigCenter.prodConfig().config.isNotEmpty() }
        // A plain Activity stands for the game; gameInFront() compares against exactly this class.
        app.startActivity(Intent(app, Activity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        idle()
    }

    private fun invoke(function: String, params: String = "{}", index: Int = -1) =
        MHYCombo.invoke("user_agreement", function, params, index)

    /**
     * A reply without "index" counts as -1, the same as the calls made through invoke's default.
     */
    private fun answers(index: Int): List<JSONObject> =
        engine.received.map { JSONObject(it.message) }.filter { it.optInt("index", -1) == index }

    private fun events(index: Int): List<String> = answers(index).map { it.getJSONObject("data").getString("event") }

    /**
     * OnNotify carries its payload as a JSON string under "msg", so each message is parsed twice.
     */
    private fun notifications(): List<JSONObject> =
        engine.received.filter { it.method == "OnNotify" }.map { JSONObject(JSONObject(it.message).getString("msg")) }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        // Looper work can start or finish screens and the screen moves can post more work, so the
        // looper is run on both sides of drive().
        ActivityManagerStandIn.drive()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(condition: () -> Boolean) {
        // At most 500 rounds with a 10 ms sleep each, so a condition gets about five seconds plus
        // the looper's work before the AssertionError.
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun waitForAnswer(index: Int, event: String) = waitFor { event in events(index) }

    /**
     * Throws NullPointerException when no screen is current.
     */
    private fun screen(): Activity = ComboApplication.getCurrentActivity()!!

    private fun gameInFront() = screen().javaClass == Activity::class.java

    private fun click(id: Int) {
        // A view missing from the current screen, such as a button of a dialog, is looked up in
        // the latest dialog instead.
        val view = screen().findViewById(id) ?: ShadowDialog.getLatestDialog().findViewById<android.view.View>(id)
        view!!.performClick()
        // The screen the click finished leaves before the main looper runs a reply that came
        // meanwhile (the Korea notice's), so that reply finds the screen below in front.
        ActivityManagerStandIn.drive()
        idle()
    }

    /**
     * Counts the version-check requests the server saw; tests wait on it so that the reply's
     * effect on the cache has happened before they assert.
     */
    private fun compareReplies() = server.requests.count { it.path == UaEndpoints.COMPARE }

    /**
     * The module's cache: "protocol_external" for the launch agreement and "protocol_<uid>" for
     * the login one; null when the key is absent.
     */
    private fun uaCache(key: String): JSONObject? =
        app.getSharedPreferences("user_agreement", Context.MODE_PRIVATE).getString(key, null)?.let { JSONObject(it) }

    @Test
    fun launchAgreementShowsAndAcceptReachesTheGameThenTheScreenEnd() {
        init(0)
        invoke("show_with_params_with_activity_callback", """{"env":"0","language":"en","game_biz":"demo_global"}""", 1)
        waitForAnswer(1, "shown")
        waitFor { compareReplies() == 1 }
        assertTrue(screen() is UserAgreementActivity)

        click(R.id.button_user_agreement_accept)

        // Accepting answers "accept" before the screen's own "activity_finish", and the cache
        // keeps needShow -1 so the agreement is not shown again.
        assertEquals(listOf("shown", "accept", "activity_finish"), events(1))
        assertTrue(answers(1).last().getJSONObject("data").getBoolean("is_accepted"))
        assertEquals(-1, uaCache("protocol_external")!!.getInt("needShow"))
    }

    @Test
    fun loginAgreementOverseaRefusedAfterConfirmReportsAndKeepsItToShow() {
        init(2)
        invoke("set_enable", """{"enable":true}""")
        invoke("set_data_reporter")
        invoke("show_with_token", """{"uid":"100","token":"t","country_code":"US","guest":false}""", 2)
        waitForAnswer(2, "shown")
        waitFor { compareReplies() == 1 }
        // Every view under the card whose tag is an Int counts as one link; the card is expected
        // to hold 4.
        assertEquals(4, screen().findViewById<android.view.ViewGroup>(R.id.layout_user_agreement).let { card ->
            var links = 0
            fun count(v: android.view.View) {
                if (v.tag is Int) links++
                if (v is android.view.ViewGroup) for (i in 0 until v.childCount) count(v.getChildAt(i))
            }
            count(card!!)
            links
        })

        // The link tagged 5 opens the agreement page of type 5, checked against the loaded URL
        // below.
        screen().findViewById<android.view.View>(R.id.layout_user_agreement)!!.findViewWithTag<TextView>(5).performClick()
        idle()
        val page = screen().findViewById<android.webkit.WebView>(R.id.web_user_agreement)!!
        assertTrue(shadowOf(page).lastLoadedUrl.startsWith(server.url + "/ua/agreement?type=5&app_id=2"))
        click(R.id.button_user_agreement_web_close)

        click(R.id.button_user_agreement_refuse)
        click(R.id.button_ua_confirm_ok)

        assertEquals(listOf("shown", "refuse"), events(2))
        // Refusing after the confirm leaves needShow 1 for uid 100, and exactly one OnNotify
        // reports accepted false.
        assertEquals(1, uaCache("protocol_100")!!.getInt("needShow"))
        assertFalse(notifications().single().getBoolean("accepted"))
    }

    @Test
    fun skipFlagAndDisabledLoginAgreementSkipWithoutScreen() {
        init(2)
        // The skip flag is on only for the show with index 3, then cleared so the disabled check
        // decides index 4.
        invoke("set_skip_flag", """{"skip":true}""")
        invoke("show", "{}", 3)
        invoke("set_skip_flag", """{"skip":false}""")
        invoke("set_enable", """{"enable":false}""")
        invoke("show_with_token", """{"uid":"100","token":"t","country_code":"US"}""", 4)
        idle()

        assertEquals("auto test skip", answers(3).single().getJSONObject("data").getString("reason"))
        assertTrue(answers(4).single().getJSONObject("data").getString("reason").contains("disabled"))
        assertTrue(gameInFront())
    }

    @Test
    fun loginRequestSupersededByLogoutNeverAnswers() {
        init(2)
        invoke("set_enable", """{"enable":true}""")
        // show_with_token runs on another thread and returns before the logout; the logout is
        // expected to drop that request so index 5 never gets an answer.
        Thread { invoke("show_with_token", """{"uid":"100","token":"t","country_code":"US"}""", 5) }
            .apply { start(); join() }
        invoke("on_account_logout")
        idle()

        assertTrue(answers(5).isEmpty())
        assertTrue(gameInFront())
    }

    @Test
    fun koreanLoginAcceptShowsPermissionsNoticeAndAcceptReachesGameAfterConfirm() {
        init(2)
        invoke("set_enable", """{"enable":true}""")
        // The country code is given in lower case here and as "KR" in the tests below.
        invoke("show_with_token", """{"uid":"200","token":"t","country_code":"kr","guest":false}""", 6)
        waitForAnswer(6, "shown")
        waitFor { compareReplies() == 1 }

        click(R.id.button_user_agreement_accept)
        waitFor { ComboApplication.getCurrentActivity() is KoreaPermissionsActivity }
        // After accept only the Korea notice appears; "accept" is held back until the notice is
        // confirmed.
        assertEquals(listOf("shown"), events(6))
        assertNotNull(screen().findViewById<TextView>(R.id.text_korea_permissions_title))

        click(R.id.button_korea_permissions_confirm)

        assertEquals(listOf("shown", "accept"), events(6))
        val korea = app.getSharedPreferences("korea_permissions", Context.MODE_PRIVATE)
        assertTrue(korea.getBoolean("agreed", false))
    }

    @Test
    fun koreanNoticeClosedByBackCountsAsAgreedAndReleasesTheAccept() {
        init(2)
        invoke("set_enable", """{"enable":true}""")
        invoke("show_with_token", """{"uid":"201","token":"t","country_code":"KR"}""", 15)
        waitForAnswer(15, "shown")
        waitFor { compareReplies() == 1 }
        click(R.id.button_user_agreement_accept)
        waitFor { ComboApplication.getCurrentActivity() is KoreaPermissionsActivity }

        @Suppress("DEPRECATION")
        screen().onBackPressed()
        idle()

        assertEquals(listOf("shown", "accept"), events(15))
        assertTrue(app.getSharedPreferences("korea_permissions", Context.MODE_PRIVATE).getBoolean("agreed", false))
        assertTrue(gameInFront())
    }

    @Test
    fun koreanNoticeUnavailableOnTheServerIsResolvedWithoutScreen() {
        // App id "2" matches the app_id=2 seen in the agreement URLs, so the Korea notice request
        // fails and the accept goes through with resolved true and agreed false.
        UaEndpoints.unavailableKrAppIds.add("2")
        init(2)
        invoke("set_enable", """{"enable":true}""")
        invoke("show_with_token", """{"uid":"202","token":"t","country_code":"KR"}""", 16)
        waitForAnswer(16, "shown")
        waitFor { compareReplies() == 1 }
        click(R.id.button_user_agreement_accept)
        waitForAnswer(16, "accept")

        val korea = app.getSharedPreferences("korea_permissions", Context.MODE_PRIVATE)
        assertTrue(korea.getBoolean("resolved", false))
        assertFalse(korea.getBoolean("agreed", false))
        assertTrue(gameInFront())
    }

    @Test
    fun koreanNoticeNotFetchedInTimeReleasesTheAcceptAndIsAskedAgainLater() {
        // With a 1500 ms server delay the notice does not arrive in time; idleFor moves the main
        // looper clock 5 s ahead so the module's timer fires and releases the accept, leaving
        // pending_retry set.
        UaEndpoints.krDelayMillis = 1500
        init(2)
        invoke("set_enable", """{"enable":true}""")
        invoke("show_with_token", """{"uid":"203","token":"t","country_code":"KR"}""", 17)
        waitForAnswer(17, "shown")
        waitFor { compareReplies() == 1 }
        click(R.id.button_user_agreement_accept)
        assertEquals(listOf("shown"), events(17))

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        idle()

        assertEquals(listOf("shown", "accept"), events(17))
        val korea = app.getSharedPreferences("korea_permissions", Context.MODE_PRIVATE)
        assertTrue(korea.getBoolean("pending_retry", false))
        assertFalse(korea.getBoolean("agreed", false))
        assertTrue(gameInFront())
    }

    @Test
    fun koreanNoticeIsNotTriggeredForGuestsOrInstallsThatHadAnAgreement() {
        // uid 300 already has an accepted agreement cached (needShow -1), so it skips; uid 301 is
        // a guest and is shown the agreement; neither sends a Korea notice request.
        app.getSharedPreferences("user_agreement", Context.MODE_PRIVATE).edit()
            .putString("protocol_300", """{"major":1,"minimum":0,"needShow":-1,"isUpdate":false}""").commit()
        init(2)
        invoke("set_enable", """{"enable":true}""")
        invoke("show_with_token", """{"uid":"300","token":"t","country_code":"KR"}""", 7)
        invoke("show_with_token", """{"uid":"301","country_code":"KR","guest":true}""", 8)
        waitFor { answers(8).isNotEmpty() }
        // Both show_with_token calls send a version check, hence 2.
        waitFor { compareReplies() == 2 }

        assertEquals(listOf("skip"), events(7))
        assertEquals(listOf("shown"), events(8))
        assertFalse(server.requests.any { it.path == UaEndpoints.KR_PERMISSIONS })
    }

    @Test
    fun serverVersionRiseShowsTheUpdatedAgreementOnTheNextLaunch() {
        init(0)
        app.getSharedPreferences("user_agreement", Context.MODE_PRIVATE).edit()
            .putString("protocol_external", """{"major":1,"minimum":0,"needShow":-1,"isUpdate":false}""").commit()
        // The cached major is 1 and the server now answers 2: the first show still skips, its
        // version check raises the cached major to 2, and the second show opens the update title.
        UaEndpoints.versions["1"] = 2L to 0L

        invoke("show", "{}", 9)
        waitFor { compareReplies() == 1 }
        waitFor { uaCache("protocol_external")!!.getInt("major") == 2 }
        invoke("show", "{}", 10)
        waitForAnswer(10, "shown")

        assertEquals(listOf("skip"), events(9))
        val title = screen().findViewById<TextView>(R.id.text_user_agreement_title)!!.text.toString()
        assertEquals(UAStrings.get(UAi18n.USER_AGREEMENT_UPDATE_TITLE), title)
    }

    @Test
    fun complianceAgreementDecidedByTheServerReplyAndTracked() {
        init(0)
        invoke("show_with_params_compliance", """{"env":"0","language":"en","game_biz":"demo_global"}""", 11)
        waitForAnswer(11, "shown")

        // Tracking points are read from log lines "track <json>"; the launch agreement is expected
        // to log stage 0 and then stage 1 with ext.update 1.
        val tracked = ShadowLog.getLogs().map { it.msg }.filter { it.startsWith("track ") }
            .map { JSONObject(it.removePrefix("track ")) }.filter { it.getString("event") == "external_ua_v2" }
        assertEquals(listOf(0, 1), tracked.map { it.getInt("stage") })
        assertEquals(1, tracked[1].getJSONObject("ext").getInt("update"))
        assertEquals(1, uaCache("protocol_external")!!.getInt("major"))
    }

    @Test
    fun complianceTimerDecidesFirstWhenTheTimeoutIsZeroAndTheReplyOnlyUpdatesTheCache() {
        // configs is shared by every test, so the timeout is put back in the finally block.
        val config = ConfigEndpoints.configs.getJSONObject("demo_global")
        val timeout = config.get(ComboConfigKeys.LAUNCH_USER_AGREEMENT_TIMEOUT)
        // A timeout of 0 lets the timer answer "skip" before the version check returns; the reply,
        // major 3, then only rewrites the cache to needShow 1 and isUpdate true.
        config.put(ComboConfigKeys.LAUNCH_USER_AGREEMENT_TIMEOUT, 0)
        try {
            init(0)
            app.getSharedPreferences("user_agreement", Context.MODE_PRIVATE).edit()
                .putString("protocol_external", """{"major":1,"minimum":0,"needShow":-1,"isUpdate":false}""").commit()
            UaEndpoints.versions["1"] = 3L to 0L
            invoke("show_with_params_compliance", """{"env":"0","language":"en","game_biz":"demo_global"}""", 12)
            waitFor { answers(12).isNotEmpty() }
            waitFor { uaCache("protocol_external")!!.getInt("major") == 3 }

            assertEquals(listOf("skip"), events(12))
            assertTrue(answers(12).single().getJSONObject("data").getString("reason").contains("timeout"))
            assertEquals(1, uaCache("protocol_external")!!.getInt("needShow"))
            assertTrue(uaCache("protocol_external")!!.getBoolean("isUpdate"))
        } finally {
            config.put(ComboConfigKeys.LAUNCH_USER_AGREEMENT_TIMEOUT, timeout)
        }
    }

    @Test
    fun hideClosesTheAgreementScreenWhichRefuses() {
        init(0)
        invoke("show", "{}", 13)
        waitForAnswer(13, "shown")

        // Hiding closes the agreement screen, and the call that opened it is answered "refuse".
        invoke("hide")
        idle()

        assertTrue(gameInFront())
        assertEquals(listOf("shown", "refuse"), events(13))
    }

    @Test
    fun initRecordsWhetherAnAgreementWasKeptBefore() {
        // A kept launch agreement before init is expected to set preexisting_ua in the Korea
        // preferences.
        app.getSharedPreferences("user_agreement", Context.MODE_PRIVATE).edit()
            .putString("protocol_external", """{"major":1}""").commit()
        init(0)

        val korea = app.getSharedPreferences("korea_permissions", Context.MODE_PRIVATE)
        assertTrue(korea.getBoolean("preexisting_ua", false))
    }

    @Test
    fun urlGettersFollowTheEnvironmentAndLanguage() {
        init(0)
        invoke("set_environment", """{"env":2}""")
        // A value that is not a number leaves the environment as it was.
        invoke("set_environment", """{"env":"abc"}""")
        // A call without env also leaves 2 in place, as the type=2 URL below shows.
        invoke("set_environment", "{}")
        invoke("set_language", """{"language":"ko"}""")

        // invokeReturn gives its reply directly rather than through the engine.
        val reply = JSONObject(MHYCombo.invokeReturn("user_agreement", "get_current_privacy_agreement_url", "{}"))
        val url = reply.getJSONObject("data").getString("url")
        assertTrue(url, url.startsWith(server.url + "/ua/agreement?type=2&app_id=2&language=ko"))
    }

    @Test
    fun unknownFunctionAnswersMinusTen() {
        init(0)
        invoke("no_such_function", "{}", 14)

        // "ret" is read as a string, "-10", for a function name the module does not know.
        assertEquals("-10", answers(14).single().getString("ret"))
    }
}
