/*
 * Checks that MHYCombo.init and the game lifecycle calls reach the registered
 * GoogleGameServiceModule. The module's own log lines under the "combo" tag serve as the evidence.
 * init must hand the module the Application, the environment number and the language. Each of the
 * four lifecycle calls must show up as its own log line.
 */
package com.landaren.combo.framework

import android.app.Application
import com.landaren.combo.MHYCombo
import com.torvinor.module.google.pgs.GoogleGameServiceModule
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The framework's start and the game's lifecycle reach a registered module (the Play Games one). */
@RunWith(RobolectricTestRunner::class)
class ModuleLifecycleTest {

    /**
     * Robolectric's ShadowLog keeps android.util.Log output per tag, so this returns every "combo"
     * message logged so far in the test.
     */
    private fun logged(): List<String> = ShadowLog.getLogsForTag("combo").map { it.msg }

    @Test
    fun initHandsEachModuleTheApplicationEnvironmentAndLanguage() {
        val application = RuntimeEnvironment.getApplication() as Application
        // Environment 7 and language "ja" differ from the other tests' values, so the logged
        // setEnvironment:7 and setLanguage:ja lines can only come from this call.
        MHYCombo.init(application, 7, "ja")

        assertSame(application, GoogleGameServiceModule.context)
        assertTrue(logged().contains("setEnvironment:7"))
        assertTrue(logged().contains("setLanguage:ja"))
    }

    @Test
    fun lifecycleCallsReachGameLifecycleModules() {
        MHYCombo.init(RuntimeEnvironment.getApplication() as Application, 2, "en")
        MHYCombo.onGameInitStart()
        MHYCombo.onGameEnter("10001", "os_asia")
        MHYCombo.onGameExit()
        MHYCombo.onGameReconnection()

        // onGameEnter's two arguments appear in one log line, joined by " | ".
        assertTrue(logged().containsAll(listOf("onGameInitStart", "onGameEnter:10001 | os_asia", "onGameExit", "onGameReconnection")))
    }
}
