/*
 * Checks the rules beneath the attribution jobs: Meta's event cache until consent, the device
 * blacklists of Meta and TikTok, and TikTok's state changes. Tests change the meta_config and
 * tiktok_config entries of demo_global in ConfigEndpoints.configs. kept holds their values from
 * construction, and stop writes them back before closing the server. Events are sent through
 * report_event, and login, logout and consent go straight to the internal interface.
 */
package com.landaren.combo.attribution

import android.os.Build
import com.landaren.combo.MHYCombo
import com.landaren.combo.attribution.meta.combo.box.MetaBoxConfigHandler
import com.landaren.combo.attribution.tiktok.TikTokHandler
import com.landaren.combo.attribution.tiktok.combo.box.TikTokBoxConfigHandler
import com.landaren.combo.framework.ComboInternal
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.ConfigEndpoints

/** The rules the attribution jobs rest on: Meta's consent cache, the device blacklists, TikTok's states. */
@RunWith(RobolectricTestRunner::class)
class AttributionRulesTest {

    private val sdk = AttributionFixture()
    /**
     * A shared object that outlives the test, so edits to it must be undone in stop.
     */
    private val box = ConfigEndpoints.configs.getJSONObject("demo_global")
    private val kept = listOf("meta_config", "tiktok_config").associateWith { box.get(it) }

    @After
    fun stop() {
        kept.forEach { (key, value) -> box.put(key, value) }
        sdk.stop()
    }

    private fun attribution() = ComboInternal.attributionInternal()!!

    private fun report(eventName: String) =
        MHYCombo.invoke("attribution", "report_event", JSONObject().put("event_name", eventName).toString(), -1)

    @Test
    fun metaKeepsAtMostFiftyLegalEventsUntilConsentAndDropsThemAfterLogout() {
        sdk.start()
        // "bad name!" is not a legal name; it is followed by 55 legal events, e0 to e54.
        report("bad name!")
        (0 until 55).forEach { report("e$it") }

        attribution().onLogin()

        // Only the first 50 legal events are sent after event_active; e50 to e54 are dropped.
        assertEquals(listOf("event_active") + (0 until 50).map { "e$it" }, sdk.meta.take(51))
        assertFalse(sdk.meta.contains("e50"))
        assertFalse(sdk.meta.contains("bad name!"))

        attribution().onLogout()
        report("after_logout")
        attribution().onLogin()
        // Events reported after onLogout are not cached, so the next login does not send them.
        assertFalse(sdk.meta.contains("after_logout"))
    }

    @Test
    fun aBlacklistedDeviceKeepsMetaAndTikTokOff() {
        // "*" as os_version with this build's model makes the rule match this device.
        val thisDevice = JSONArray().put(JSONObject().put("os_version", "*").put("device_model", Build.MODEL)).toString()
        box.put("meta_config", JSONObject().put("enabled", true).put("device_blacklist", thisDevice))
        box.put("tiktok_config", JSONObject().put("enabled", true).put("device_blacklist", thisDevice))
        sdk.start()
        sdk.signIn()
        report("level_up")
        attribution().onLogin()

        assertEquals(TikTokHandler.State.DISABLED, TikTokHandler.state)
        assertTrue(sdk.meta.isEmpty() && sdk.tiktok.isEmpty())
        // AppsFlyer ignores the blacklist.
        assertTrue(sdk.appsFlyer.contains("logEvent level_up {}"))
    }

    @Test
    fun blacklistRulesMatchModelAndVersionWithOneSideWild() {
        fun list(vararg items: Pair<String, String>) =
            JSONArray(items.map { JSONObject().put("os_version", it.first).put("device_model", it.second) }).toString()
        val model = Build.MODEL
        val version = Build.VERSION.RELEASE

        // The matching cases are an exact pair, a wild version, a wild model, and a match on any
        // entry of several.
        for (matching in listOf(list(version to model), list("*" to model), list(version to "*"), list("0" to "x", version to model))) {
            assertTrue(matching, MetaBoxConfigHandler.isInBlackList(matching))
            assertTrue(matching, TikTokBoxConfigHandler.isInBlackList(matching))
        }
        // No match for both sides wild, a wrong model, a wrong version, an empty string or an
        // empty array.
        for (other in listOf(list("*" to "*"), list(version to "other"), list("0" to model), "", "[]")) {
            assertFalse(other, MetaBoxConfigHandler.isInBlackList(other))
            assertFalse(other, TikTokBoxConfigHandler.isInBlackList(other))
        }
        // A malformed list: Meta falls back to the build-time switch, TikTok counts it as not listed.
        val malformed = mapOf<String, Any?>(
            "meta_config" to """{"enabled":true,"device_blacklist":"not a list"}""",
            "tiktok_config" to """{"enabled":true,"device_blacklist":"not a list"}"""
        )
        assertEquals(MetaBoxConfigHandler.ConfigResult.FAILED, MetaBoxConfigHandler.handleConfig(malformed))
        assertEquals(TikTokBoxConfigHandler.Result.ENABLED, TikTokBoxConfigHandler.handle(malformed))
    }

    @Test
    fun tikTokQueuesUntilStartedDropsWhenDeniedOrLoggedOutAndResumesOnLogin() {
        sdk.start()
        report("before_sign_in")
        sdk.signIn(openId = "100200")
        report("denied")
        attribution().updateAttributionConsent(false, false)
        // A (false, false) consent keeps TikTok waiting; the events after it are queued.
        assertEquals(TikTokHandler.State.WAITING_FOR_CONSENT, TikTokHandler.state)
        report("queued_1")
        report("queued_2")

        // (false, true) starts TikTok, which sends the queue in order.
        attribution().updateAttributionConsent(false, true)

        assertEquals(TikTokHandler.State.STARTED, TikTokHandler.state)
        assertEquals(
            listOf("event queued_1 {event_name=queued_1}", "event queued_2 {event_name=queued_2}"),
            sdk.tiktok.filter { it.startsWith("event ") }
        )

        attribution().onLogout()
        assertEquals(TikTokHandler.State.LOGGED_OUT, TikTokHandler.state)
        report("logged_out")
        // A login with an empty map returns TikTok to STARTED; the event reported while logged out
        // is not sent.
        attribution().reportLogin(emptyMap())

        assertEquals(TikTokHandler.State.STARTED, TikTokHandler.state)
        assertEquals(listOf("logout", "identify 100200", "event event_login {}"), sdk.tiktok.takeLast(3))
        assertFalse(sdk.tiktok.any { it.contains("before_sign_in") || it.contains("denied") || it.contains("logged_out") })
    }
}
