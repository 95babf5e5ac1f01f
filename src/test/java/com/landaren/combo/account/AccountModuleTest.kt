/*
 * Checks that an account set through the "login" invoke path reaches every reader of it, and that
 * logout clears it from all of them. Before each test the host property is pointed at the server,
 * a PrintingEngine becomes the transfer bridge, the SDK is initialised with env 2 and set_account
 * is invoked with index 1. After each test a logout runs and the server is closed. The account is
 * read back through MHYCombo.accountModule, through IAccountModule's login data and name, and
 * through the passport-os module's current account.
 */
package com.landaren.combo.account

import android.app.Application
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.framework.ModulesManager
import com.landaren.combo.interf.IAccountModule
import com.torvinor.module.passport.platform.os.IPassportPlatformOSModuleInternal
import engine.PrintingEngine
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class AccountModuleTest {

    private val engine = PrintingEngine(print = false)
    private val server = StandInServer()

    /**
     * A getter, so each read fetches the module as it is after init rather than one captured when
     * the instance was built.
     */
    private val login get() = MHYCombo.accountModule() as IAccountModule
    /**
     * The module is loaded by name on every read, and the !! fails the test if no passport-os
     * module is registered.
     */
    private val passport get() = ModulesManager.loadModule<IPassportPlatformOSModuleInternal>("passport-os")!!

    @Before
    fun start() {
        System.setProperty(ConfigCenter.HOST_PROPERTY, server.url)
        MHYCombo.setTransferBridge(engine)
        MHYCombo.init(RuntimeEnvironment.getApplication() as Application, 2, "en")
        // This call's answer is the only one the engine holds when a test body starts;
        // setAccountReachesEveryReader relies on that through single().
        MHYCombo.invoke("login", "set_account", """{"uid":"1001","token":"tk-1001","account":"player"}""", 1)
    }

    @After
    fun stop() {
        // Logs out so the account set here does not carry into the next test's setup.
        MHYCombo.invoke("login", "logout", null, -1)
        server.close()
    }

    @Test
    fun setAccountReachesEveryReader() {
        assertEquals("0", JSONObject(engine.received.single().message).getString("ret"))
        assertEquals("1001", MHYCombo.accountModule()!!.accountId)
        assertEquals("tk-1001", login.getLoginData()!!.token)
        assertEquals("player", login.getAccountName())
        assertEquals("1001", passport.getCurrentAccount()!!.aid)
    }

    @Test
    fun logoutForgetsTheAccountEverywhere() {
        MHYCombo.invoke("login", "logout", null, 2)

        assertEquals("0", JSONObject(engine.received.last().message).getString("ret"))
        // The readers show absence differently: the id and the name read back as empty strings,
        // while the login data and the passport account read back as null.
        assertEquals("", MHYCombo.accountModule()!!.accountId)
        assertNull(login.getLoginData())
        assertEquals("", login.getAccountName())
        assertNull(passport.getCurrentAccount())
    }
}
