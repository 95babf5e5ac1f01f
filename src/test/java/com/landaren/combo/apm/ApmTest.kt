/*
 * Drives the APM module "apm" through MHYCombo.invoke and invokeReturn, and reads the reports that
 * ApmEndpoints records on the local server. setUp resets Astrolabe, clears the recorded events,
 * chunks and the executor's pending tasks, installs a new PrintingEngine and initialises with env
 * 2. tearDown resets Astrolabe again and closes the server. Each test starts the APM with a JSON
 * config, invokes functions, and then turns the main looper through waitFor until events, chunks
 * or file deletions appear. Crash events are picked out by the CrashType in each event's
 * uploadContent.PluginData.
 */
package com.landaren.combo.apm

import android.app.Application
import android.content.Context
import android.os.Looper
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.common.executor
import com.landaren.astrolabe.crash_plugin.attachment.AttachmentFileConfig
import com.landaren.astrolabe.utils.native_.astrolabeNativeWrapper
import com.landaren.combo.MHYCombo
import engine.PrintingEngine
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ApmEndpoints
import server.StandInServer
import java.io.File
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * The APM through the game's own path: MHYCombo.invoke on the extern module "apm", with the
 * report server stood in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class ApmTest {
    private lateinit var server: StandInServer
    private lateinit var engine: PrintingEngine
    private lateinit var app: Application

    @Before
    fun setUp() {
        server = StandInServer()
        // Set before init, the same order the other suites use with ConfigCenter.HOST_PROPERTY, so
        // that the reports go to this server.
        System.setProperty("combo.host", server.url)
        // The recorded lists are read statically and outlive a test, so they are emptied here so
        // that single() only counts this test's uploads.
        ApmEndpoints.events.clear()
        ApmEndpoints.chunks.clear()
        Astrolabe.resetForTesting()
        // Start-up dump checks still scheduled by an earlier test's start.
        (executor as ScheduledThreadPoolExecutor).queue.clear()
        engine = PrintingEngine(print = false)
        MHYCombo.setTransferBridge(engine)
        app = RuntimeEnvironment.getApplication()
        // Environment 2: an oversea game, where the under-13 privacy switch applies.
        MHYCombo.init(app, 2, "en")
    }

    @After
    fun tearDown() {
        Astrolabe.resetForTesting()
        server.close()
    }

    /**
     * The index defaults to -1; only unknownNamesAnswerMinusTen passes one and then reads the
     * answer that carries it.
     */
    private fun invoke(fn: String, params: String, index: Int = -1) = MHYCombo.invoke("apm", fn, params, index)

    /**
     * The default config turns on crash and gamelog, which is why the first test expects exactly
     * CrashPlugin and GameLogPlugin.
     */
    private fun start(config: String = """{"crash":true,"gamelog":true}""") = invoke("start", config)

    /**
     * Crash dumps are .xcrash files in this folder; tests write them here and wait for them to be
     * deleted.
     */
    private fun tombstoneDir() = File(app.filesDir, "tombstones")

    /** Runs the main looper until the condition holds (or fails after the timeout). */
    private fun waitFor(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        // The condition is checked before any idling, so a condition that already holds returns at
        // once. Main-looper work only runs when the looper is idled, which is why the loop idles
        // it on every round.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * getJSONObject throws if an event has no PluginData, while optString turns a missing
     * CrashType into "" so that it matches no type.
     */
    private fun crashEvents(type: String) = ApmEndpoints.events.map { it.getJSONObject("uploadContent") }
        .filter { it.getJSONObject("PluginData").optString("CrashType") == type }

    /**
     * The text mimics a java dump with a crash type, a time and a stack. pad appends that many "x"
     * characters to push the file past a size limit.
     */
    private fun writeTombstone(name: String, stack: String = "java.lang.IllegalStateException: old\n\tat a.B.c(B.java:1)", pad: Int = 0) =
        File(tombstoneDir().apply { mkdirs() }, name).apply {
            writeText("Crash type: 'java'\nCrash time: '2026-01-01T00:00:00.000+0000'\n\njava stacktrace:\n$stack\n\n" + "x".repeat(pad))
        }

    @Test
    fun startBuildsTheRegisteredPluginsAndReportsTheStartUp() {
        start()
        val apm = Astrolabe.getAPM()!!
        // Sorted, so the order in which the plugins were registered does not matter.
        assertEquals(listOf("CrashPlugin", "GameLogPlugin"), apm.getAllPlugins().map { it.NAME }.sorted())
        waitFor("the start-up trace") {
            ApmEndpoints.events.any { it.getJSONObject("uploadContent").getJSONObject("PluginData").has("StartUp") }
        }
    }

    @Test
    fun idsReachAstrolabeAndTheNativeConfigAndThePrivacySwitchHidesThem() {
        start()
        invoke("config", """{"game_version":"1.2","symbol_id":"s1","a_id":"a1","user_id":"u1","user_device_id":"d1"}""")
        invoke("set_server_id", "region-7")
        invoke("set_box_config", """{"sample":"0.5"}""")
        assertEquals("0.5", Astrolabe.getBoxConfigByKey("sample"))
        val native = astrolabeNativeWrapper.config
        // The native config takes user_id, a_id and user_device_id, with the server id stored as
        // Region.
        assertEquals(listOf("u1", "a1", "d1", "region-7"), listOf(native["UserId"], native["Aid"], native["UserDeviceId"], native["Region"]))
        invoke("set_ftc_switch", "1")
        invoke("set_lrsag", "1")
        // With both switches set to 1, all three ids read back empty.
        assertEquals(listOf("", "", ""), listOf(Astrolabe.userId, Astrolabe.accountId, Astrolabe.userDeviceId))
        assertEquals(1, app.getSharedPreferences("apm_base_sp", Context.MODE_PRIVATE).getInt("apm_ftc_switch", -1))
        invoke("set_lrsag", "0")
        // Setting lrsag back to 0 returns the configured ids, so they were hidden but kept.
        assertEquals(listOf("u1", "a1", "d1"), listOf(Astrolabe.userId, Astrolabe.accountId, Astrolabe.userDeviceId))
    }

    @Test
    fun javaCrashIsUploadedDeletedAndFlaggedForTheNextLaunch() {
        start()
        invoke("crash_add_custom_key_value", """{"key":"stage","value":3}""")
        // Idled before the crash, so anything the key-value call posted to the main looper has run
        // before the crash is written.
        shadowOf(Looper.getMainLooper()).idle()
        invoke("crash_in_java", "boom")
        waitFor("the java crash event") { crashEvents("java").isNotEmpty() }
        val event = crashEvents("java").single()
        assertTrue(event.getJSONObject("PluginData").getString("Stack").contains("crash_in_java: boom"))
        assertEquals("3", event.getJSONObject("CustomData").getString("stage"))
        waitFor("the tombstone to go") { tombstoneDir().listFiles { f -> f.name.endsWith(".xcrash") }!!.isEmpty() }
        // Still false in this launch, because the flag describes the previous launch.
        assertEquals("false", MHYCombo.invokeReturn("apm", "is_last_launch_crashed", null))

        // The next launch reads the flag the crash left.
        Astrolabe.resetForTesting()
        start()
        assertEquals("true", MHYCombo.invokeReturn("apm", "is_last_launch_crashed", null))
    }

    @Test
    fun extraDataWrittenAtCrashTimeComesBackInTheEvent() {
        start()
        invoke("set_uid", "player-9")
        invoke("set_custom_data", """{"level":"castle"}""")
        shadowOf(Looper.getMainLooper()).idle()
        invoke("crash_in_java", "")
        waitFor("the java crash event") { crashEvents("java").isNotEmpty() }
        Astrolabe.resetForTesting()
        Astrolabe.userId = "someone-else"
        val event = crashEvents("java").single()
        assertEquals("player-9", event.getJSONObject("AppInfo").getString("UserId"))
        assertEquals("castle", event.getJSONObject("CustomData").getString("level"))
    }

    @Test
    fun anrIsCapturedAndUploaded() {
        start("""{"crash":true,"anr":true}""")
        invoke("make_anr", "")
        // Given a longer limit than the 20 s default.
        waitFor("the anr event", 30_000) { crashEvents("anr").isNotEmpty() }
        val stack = crashEvents("anr").single().getJSONObject("PluginData").getString("Stack")
        // The stack is the failure message, so a mismatch shows what was captured.
        assertTrue(stack, stack.contains("AstrolabeModule"))
    }

    @Test
    fun startUpDumpCheckPrunesOldAndOversizeTombstonesAndUploadsTheRest() {
        // The 20-digit zero-padded numbers make the name order match the number order, 1 to 13.
        for (i in 1..12) writeTombstone("tombstone_%020d_1__app.java.xcrash".format(i), stack = "java.lang.Error: n$i\n\tat a.B.c(B.java:$i)")
        // Number 13 is 10 MiB plus one byte.
        writeTombstone("tombstone_%020d_1__app.java.xcrash".format(13), pad = 10 * 1024 * 1024 + 1)
        // crash_record holds k1 to k12 as longs plus a "junk" string; the checks below expect k1
        // and k2 gone, while k3 to k12 and junk remain.
        val records = app.getSharedPreferences("crash_record", Context.MODE_PRIVATE).edit()
        for (i in 1..12) records.putLong("k$i", i.toLong())
        records.putString("junk", "not a time").commit()
        start("""{"crash":true}""")
        // The three oldest go for the count (13 > 10), then the oversize one; nine are sent.
        val sent = (4..12).map { "java.lang.Error: n$it" }.toSet()
        // Compares only the first stack line of each java event with n4 to n12, and keeps waiting
        // while any upload is missing or extra.
        waitFor("the uploads") { crashEvents("java").map { it.getJSONObject("PluginData").getString("Stack").lines()[0] }.toSet() == sent }
        val kept = app.getSharedPreferences("crash_record", Context.MODE_PRIVATE).all.keys
        assertFalse(kept.contains("k1") || kept.contains("k2"))
        assertTrue(kept.containsAll((3..12).map { "k$it" } + "junk"))
        waitFor("the uploaded tombstones to go") { tombstoneDir().listFiles { f -> f.name.endsWith(".xcrash") }!!.isEmpty() }
    }

    @Test
    fun attachmentOfACrashIsUploadedThroughTheNativeWrapper() {
        val dir = File(app.filesDir, "player-logs").apply { mkdirs() }
        // The file is 3 MiB plus 5 bytes; with chunk_size 1 taken as 1 MiB, the 4 chunks expected
        // below are three full chunks and one of 5 bytes.
        File(dir, "session-42.zip").writeBytes(ByteArray(3 * 1024 * 1024 + 5) { it.toByte() })
        // The uuid matches the zip's base name, and it comes back as the msg_id of every chunk.
        start("""{"crash":true,"crash_config":{"uuid":"session-42","attachment_path":"${dir.absolutePath}","enable_attachment_upload":true,"chunk_size":1,"max_large_file_chunk_timeout":30}}""")
        assertEquals(30, AttachmentFileConfig.maxLargeFileChunkTimeout)
        invoke("crash_in_java", "")
        waitFor("the attachment chunks") { ApmEndpoints.chunks.size == 4 }
        assertEquals(setOf("session-42"), ApmEndpoints.chunks.map { it["msg_id"] }.toSet())
        // The attachment is deleted once its chunks are sent.
        waitFor("the uploaded attachment to go") { !File(dir, "session-42.zip").exists() }
    }

    @Test
    fun gamelogReportIsSentAsAnEvent() {
        start()
        // A second start changes nothing.
        start()
        // customData is expected to come back under the event's CustomData, and title under
        // PluginData.Title.
        invoke("gamelog_report", """{"logType":"exception","stackTrace":"at Game.Update()","title":"NullReference","isHighPriority":true,"customData":{"scene":"boss"}}""")
        waitFor("the game log event") {
            ApmEndpoints.events.any { it.getJSONObject("uploadContent").getJSONObject("PluginData").optString("LogType") == "exception" }
        }
        val event = ApmEndpoints.events.map { it.getJSONObject("uploadContent") }
            .first { it.getJSONObject("PluginData").optString("LogType") == "exception" }
        assertEquals("NullReference", event.getJSONObject("PluginData").getString("Title"))
        assertEquals("boss", event.getJSONObject("CustomData").getString("scene"))
    }

    @Test
    fun deleteUnsentDumpClearsTheTombstones() {
        start()
        writeTombstone("tombstone_%020d_1__app.java.xcrash".format(1))
        invoke("crash_delete_unsent_dump", "")
        // Checked with no waiting, so the deletion has finished by the time the invoke returns.
        assertTrue(tombstoneDir().listFiles { f -> f.name.endsWith(".xcrash") }!!.isEmpty())
    }

    @Test
    fun unknownNamesAnswerMinusTen() {
        // Runs without start(): an unknown name answers ret "-10" with the caller's index, and
        // invokeReturn gives the same ret as a JSON string.
        invoke("no_such_function", "{}", 4)
        val answer = JSONObject(engine.received.single().message)
        assertEquals(listOf(4, "-10"), listOf(answer.getInt("index"), answer.getString("ret")))
        assertEquals("-10", JSONObject(MHYCombo.invokeReturn("apm", "no_such_function", null)).getString("ret"))
    }
}
