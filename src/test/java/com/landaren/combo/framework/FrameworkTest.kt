/*
 * Checks how MHYCombo routes invoke and invokeReturn calls, and how the front activity is tracked
 * under Robolectric. Before each test, a PrintingEngine is installed as the transfer bridge and
 * init runs with environment 0 and language "en". Replies sent through the bridge then collect in
 * engine.received. Tests parse them as JSON and read their ret, index and msg fields.
 */
package com.landaren.combo.framework

import android.app.Activity
import android.app.Application
import com.landaren.combo.MHYCombo
import com.torvinor.openapi.ComboApplication
import engine.PrintingEngine
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FrameworkTest {

    private val engine = PrintingEngine(print = false)

    @Before
    fun start() {
        // The bridge is set before init and before any invoke, so this test's replies land in this
        // engine's received list.
        MHYCombo.setTransferBridge(engine)
        MHYCombo.init(RuntimeEnvironment.getApplication() as Application, 0, "en")
    }

    @Test
    fun invokeOnModuleWhoseClassIsAbsentAnswersMinusTen() {
        // "notice" is registered but its class is absent, as absentRegisteredModuleLoadsAsNull
        // shows. The reply echoes index 7 and names the function "show" in msg.
        MHYCombo.invoke("notice", "show", "{}", 7)

        val reply = JSONObject(engine.received.single().message)
        assertEquals("-10", reply.getString("ret"))
        assertEquals(7, reply.getInt("index"))
        assertTrue(reply.getString("msg").contains("show"))
    }

    @Test
    fun unknownModuleWithNegativeIndexGetsNoReply() {
        // With index -1 nothing is sent to the bridge, even though the module is unknown.
        MHYCombo.invoke("no-such-module", "anything", null, -1)

        assertTrue(engine.received.isEmpty())
    }

    @Test
    fun invokeReturnOnUnknownModuleAnswersMinusTen() {
        // invokeReturn hands its answer back as a string, so the bridge is not involved.
        val reply = JSONObject(MHYCombo.invokeReturn("no-such-module", "anything", null))

        assertEquals("-10", reply.getString("ret"))
    }

    @Test
    fun absentRegisteredModuleLoadsAsNull() {
        assertNull(ModulesManager.loadModule<Any>("notice"))
    }

    @Test
    fun currentActivityFollowsTheActivityInFront() {
        // setup() brings the activity to the front. After pause, stop and destroy, no current
        // activity is left.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        assertSame(controller.get(), ComboApplication.getCurrentActivity())

        controller.pause().stop().destroy()
        assertNull(ComboApplication.getCurrentActivity())
    }
}
