/*
 * Each test starts the fixture with an environment, logs in when needed, then reaches the module
 * through MHYCombo.invoke, onGameEnter, onGameInitSuccess or the internal attribution interface.
 * It then checks the strings each SDK recorded. Env 2 gives aerial the area os, while env 0 gives
 * it the area cn. The server is closed after every test.
 */
package com.landaren.combo.attribution

import android.os.Looper
import com.landaren.combo.MHYCombo
import com.landaren.combo.attribution.tiktok.TikTokHandler
import com.landaren.combo.framework.ComboInternal
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The attribution module's jobs, through the calls that reach it in the program. */
@RunWith(RobolectricTestRunner::class)
class AttributionModuleTest {

    private val sdk = AttributionFixture()

    @After
    fun stop() = sdk.stop()

    /**
     * The !! fails the test if no attribution module is registered.
     */
    private fun attribution() = ComboInternal.attributionInternal()!!

    @Test
    fun initStartsTheOverseaHandlersAndWaitsForConsent() {
        sdk.start(env = 2)

        // At init, AppsFlyer records only its init, and aerial records nothing until a login.
        assertEquals(listOf("init devKey=demo_appsflyer_dev_key"), sdk.appsFlyer)
        assertEquals(TikTokHandler.State.WAITING_FOR_CONSENT, TikTokHandler.state)
        assertTrue(sdk.aerial.isEmpty())
    }

    @Test
    fun aerialStartsOnceTheProdConfigIsReadyAndTheGameInitSucceeded() {
        sdk.start(env = 0)
        MHYCombo.onGameInitSuccess()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        // Nothing at 2900 ms, but the init is there after 3100 ms, so aerial starts between 2.9 s
        // and 3.1 s after the game init succeeds.
        assertTrue(sdk.aerial.isEmpty())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

        assertTrue(sdk.aerial[0], sdk.aerial[0].startsWith("init appId=demo_aerial_app area=cn env=prod"))
        // The install referrer it found reaches aerial as a referrer event.
        assertTrue(sdk.aerial[1], sdk.aerial[1].contains("event_name=event_referrer_is_null"))
    }

    @Test
    fun reportEventFansOutToEachBackEndWithTheAddedFields() {
        sdk.start(env = 2)
        sdk.login(uid = "100200", roleId = "r-7")

        // count is a JSON number; no back end's record includes it, while the string field level
        // reaches all of them.
        MHYCombo.invoke("attribution", "report_event", """{"event_name":"level_up","level":"3","count":4}""", 1)

        assertTrue(sdk.appsFlyer.contains("logEvent level_up {level=3}"))
        assertTrue(sdk.meta.contains("level_up"))
        assertTrue(sdk.tiktok.contains("event level_up {event_name=level_up, level=3}"))
        val report = sdk.aerial.last()
        // aerial adds gamebiz, takes aid from the login uid and takes uid from the role id.
        for (field in listOf("event_name=level_up", "level=3", "gamebiz=demo_global", "aid=100200", "uid=r-7")) {
            assertTrue(report, report.contains(field))
        }
        assertFalse(report, report.contains("count"))
    }

    @Test
    fun cpsInfoGoesWithTheReportsAndAnUnknownFunctionIsAnswered() {
        sdk.start(env = 2)
        sdk.login()

        MHYCombo.invoke("attribution", "set_cps_info", """{"register_cps":"reg_1","cps":"cps_2"}""", 1)
        MHYCombo.invoke("attribution", "report_event", """{"event_name":"tutorial"}""", 2)
        // This unknown function gets the only answer, ret "-10" with index 3; set_cps_info and
        // report_event add none, or single() would fail.
        MHYCombo.invoke("attribution", "register_kibana_reporter", "{}", 3)

        assertTrue(sdk.aerial.last(), sdk.aerial.last().contains("register_cps=reg_1"))
        assertTrue(sdk.aerial.last(), sdk.aerial.last().contains("cps=cps_2"))
        val answer = JSONObject(sdk.engine.received.single().message)
        assertEquals("-10", answer.getString("ret"))
        assertEquals(3, answer.getInt("index"))
    }

    @Test
    fun anOrderReachesEachBackEnd() {
        sdk.start(env = 2)
        sdk.login()

        // Called on the internal interface directly; the aerial report marks it with
        // isdefaultevent=1.
        attribution().reportOrder(mapOf("order_id" to "o-1"))

        assertTrue(sdk.appsFlyer.contains("logEvent event_create_order {}"))
        assertTrue(sdk.meta.contains("event_create_order"))
        assertTrue(sdk.tiktok.contains("event event_create_order {}"))
        val report = sdk.aerial.last()
        assertTrue(report, report.contains("order_id=o-1") && report.contains("event_name=event_create_order") && report.contains("isdefaultevent=1"))
    }

    @Test
    fun metaEventsWaitForConsentAndTheFirstActiveEventIsRecordedOnce() {
        sdk.start(env = 2)

        MHYCombo.invoke("attribution", "report_event", """{"event_name":"early"}""", -1)
        // Before any login, Meta records nothing.
        assertTrue(sdk.meta.isEmpty())

        sdk.login()
        MHYCombo.invoke("login", "logout", "{}", -1)
        sdk.login()

        // After a login, a logout and a second login, event_active comes first, followed by the
        // held "early" event, and event_active is recorded only once.
        assertEquals(listOf("event_active", "early"), sdk.meta.take(2))
        assertEquals(1, sdk.meta.count { it == "event_active" })
    }

    @Test
    fun loginAndLogoutOfTheLoginModuleReachAttribution() {
        sdk.start(env = 2)

        sdk.login(uid = "100200")

        assertTrue(sdk.appsFlyer.containsAll(listOf("start", "logEvent event_login {aid=100200}")))
        assertTrue(sdk.meta.contains("event_login"))
        assertTrue(sdk.tiktok.containsAll(listOf("identify 100200", "event event_login {}")))
        // Aerial initialises at login with area os here, while the env 0 test expects area cn.
        assertTrue(sdk.aerial.first().startsWith("init appId=demo_aerial_app area=os"))
        assertTrue(sdk.aerial.any { it.contains("event_name=event_login") && it.contains("aid=100200") })

        MHYCombo.invoke("login", "logout", "{}", -1)

        // On logout, AppsFlyer stops, TikTok logs out and aerial is disabled, each as its last
        // record.
        assertEquals("stop", sdk.appsFlyer.last())
        assertEquals("logout", sdk.tiktok.last())
        assertEquals("disable", sdk.aerial.last())
    }

    @Test
    fun enteringTheGameIsReportedToEachBackEnd() {
        sdk.start(env = 2)
        sdk.login()

        MHYCombo.onGameEnter("10001", "os_asia")

        assertTrue(sdk.appsFlyer.contains("logEvent event_server_entry {}"))
        assertTrue(sdk.meta.contains("event_server_entry"))
        assertTrue(sdk.tiktok.contains("event event_server_entry {uid=10001, region=os_asia}"))
        assertTrue(sdk.aerial.last(), sdk.aerial.last().contains("event_name=event_server_entry"))
        // The role the game entered with is the uid of the reports from then on.
        assertTrue(sdk.aerial.last(), sdk.aerial.last().contains("uid=10001"))
        MHYCombo.invoke("attribution", "report_event", """{"event_name":"level_up"}""", -1)
        assertTrue(sdk.aerial.last(), sdk.aerial.last().contains("uid=10001"))
    }
}
