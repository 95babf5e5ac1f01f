package com.landaren.combo.example

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Intent
import android.os.Looper
import android.view.View
import com.facebook.FacebookSdk
import com.dalvivex.sdk.platform.module.pay.GooglePay
import com.dalvivex.sdk.platform.module.pay.action.AbstractPayClient
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.torvinor.openapi.ComboApplication
import com.android.billingclient.api.StandInStore
import engine.PrintingEngine
import org.json.JSONObject
import org.json.JSONTokener
import server.ConfigEndpoints
import server.ExternalPayEndpoints
import server.PayEndpoints
import system.CheckoutPageStandIn
import java.util.Locale
import server.StandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import system.ActivityManagerStandIn
import system.PageBridgeStandIn
import system.RealNameCallerStandIn
import system.PageStandIn
import tiktok.StandInTikTokApp
import java.io.File
import java.time.Duration

/**
 * The game's part, and no more: starts the SDK in a Robolectric-hosted application, hands it
 * the engine stand-in, and runs the calls in the file named by -Dhost.calls, one a line:
 *   init ENV LANGUAGE
 *   invoke MODULE FUNCTION INDEX [PARAMS...]
 *   invokeReturn MODULE FUNCTION [PARAMS...]
 *   onGameInitStart | onGameInitSuccess | onGameEnter USER REGION | onGameExit | onGameReconnection
 *   wait MILLIS
 *   network on|off   (the device's connection)
 *   page URL   (the page in front opens URL, as its script would)
 *   click VIEW_ID   (taps the view with that R.id name on the dialog or screen in front)
 *   back   (the back key on the screen in front)
 *   bridge METHOD    (the page in front calls its SDK bridge method, as its script would)
 *   showpage         (prints the URL of the page in front and its cookies)
 *   realname kr|kr-guardian|vn   (opens a real-name page, as the login screens would)
 *   store ID:PRICE_MICROS:CURRENCY:TITLE[,...]   (the products the billing stand-in knows)
 *   buy PRODUCT ORDER AMOUNT CURRENCY   (the game's purchase, GooglePay.pay; the result is printed)
 *   refuse UID CODE [TYPE]   (the pay server refuses the create orders of account UID with CODE,
 *                    153/154 with the age-gate type TYPE, else without headers; CODE 0 ends it)
 *   config KEY VALUE   (the config server's prod config entry KEY, VALUE as JSON; before init)
 *   country CC       (the device's country, the Play store country of the billing stand-in)
 *   payplats NAME[,NAME...] | none | country   (the pay platforms the pay server answers)
 *   checkout ACTION [DATA]   (the checkout page in front sends ACTION, as its script would)
 *   screenshot FILE.png
 *   tiktok install | uninstall | answer CODE   (the TikTok app stand-in)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHost {

    @Test
    fun run() {
        val calls = File(System.getProperty("host.calls") ?: error("-Dhost.calls=FILE is required"))
            .readLines().map { it.trim() }.filter { it.isNotEmpty() }
        val application = RuntimeEnvironment.getApplication() as Application
        MHYCombo.setTransferBridge(PrintingEngine())
        // The SDK's back ends, on this machine; every URL of the SDK points at it.
        val server = StandInServer()
        System.setProperty(ConfigCenter.HOST_PROPERTY, server.url)
        // The SDK's application hook, set up at process start before any activity is created.
        ComboApplication.init(application)
        // The game initialises the Facebook SDK itself, before the SDK starts.
        FacebookSdk.sdkInitialize(application)
        // The game's own activity, in front while the SDK runs, and again when the SDK's screens close.
        application.startActivity(Intent(application, Activity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        ActivityManagerStandIn.drive()
        for (line in calls) {
            println("GAME -> $line")
            val word = line.split(Regex("\\s+"))
            when (word[0]) {
                "init" -> MHYCombo.init(application, word[1].toInt(), word[2])
                "invoke" -> MHYCombo.invoke(word[1], word[2], rest(line, 4), word[3].toInt())
                "invokeReturn" -> println("RETURN <- " + MHYCombo.invokeReturn(word[1], word[2], rest(line, 3)))
                "onGameInitStart" -> MHYCombo.onGameInitStart()
                "onGameInitSuccess" -> MHYCombo.onGameInitSuccess()
                "onGameEnter" -> MHYCombo.onGameEnter(word[1], word[2])
                "onGameExit" -> MHYCombo.onGameExit()
                "onGameReconnection" -> MHYCombo.onGameReconnection()
                "wait" -> idleFor(word[1].toLong())
                "network" -> network(application, word[1] == "on")
                "page" -> if (!PageStandIn.open(word[1])) println("no page in front")
                "click" -> click(application, word[1])
                "back" -> @Suppress("DEPRECATION") ComboApplication.getCurrentActivity()?.onBackPressed()
                "screenshot" -> screenshot(File(word[1]))
                "tiktok" -> StandInTikTokApp.command(word.drop(1))
                "buy" -> buy(word[1], word[2], word[3].toInt(), word[4])
                "bridge" -> if (!PageBridgeStandIn.call(word[1])) println("no page with a bridge in front")
                "realname" -> RealNameCallerStandIn.open(word[1])
                "refuse" -> if (word[2] == "0") PayEndpoints.refusals.remove(word[1])
                    else PayEndpoints.refusals[word[1]] = PayEndpoints.Refusal(word[2].toInt(), word.getOrNull(3))
                "showpage" -> println("PAGE " + (PageBridgeStandIn.describe() ?: "none in front"))
                "config" -> ConfigEndpoints.configs.getJSONObject("demo_global").put(word[1], JSONTokener(rest(line, 2)).nextValue())
                "store" -> System.setProperty(StandInStore.PRODUCTS_PROPERTY, rest(line, 1) ?: "")
                "country" -> Locale.setDefault(Locale.Builder().setLanguage("en").setRegion(word[1]).build())
                "payplats" -> ExternalPayEndpoints.payPlats = when (word[1]) {
                    "country" -> null
                    "none" -> emptyList()
                    else -> word[1].split(",")
                }
                "checkout" -> if (CheckoutPageStandIn.post(word[1], JSONObject(rest(line, 2) ?: "{}"))) {
                    idleFor(50)
                    println("CHECKOUT PAGE <- " + CheckoutPageStandIn.lastSent())
                } else {
                    println("no checkout page in front")
                }
                else -> println("unknown call: ${word[0]}")
            }
            idleFor(50)
        }
        server.requests.forEach { request ->
            val rpc = request.headers.filterKeys { it.startsWith("x-rpc-") }
            println("SERVER <- ${request.method} ${request.path} ${request.query} $rpc")
        }
        server.close()
    }

    /** The game buys [productId] through the SDK's start; the result is printed. */
    private fun buy(productId: String, orderId: String, amount: Int, currency: String) {
        val activity = ComboApplication.getCurrentActivity() ?: return println("no activity in front")
        GooglePay.pay(
            activity, productId, "1", orderId, amount, currency, null, productId, "https://game.example/notify",
            object : AbstractPayClient.PayResultCallback {
                override fun onSuccess(orderNo: String) = println("PAY RESULT <- success $orderNo")
                override fun onCancel(message: String) = println("PAY RESULT <- cancel $message")
                override fun onFailure(message: String, code: Int) = println("PAY RESULT <- failure $code $message")
            }
        )
    }

    /** The words of the line from the given one on, as written; null when there are none. */
    private fun rest(line: String, from: Int): String? =
        line.split(Regex("\\s+"), from + 1).getOrNull(from)

    private fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            // The main thread's clock moves on with the wall clock, so the SDK's timers fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            ActivityManagerStandIn.drive().forEach { println("SYSTEM <- opens ${it.action} ${it.dataString}") }
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    private var connected: android.net.NetworkInfo? = null

    @Suppress("DEPRECATION")
    private fun network(application: Application, on: Boolean) {
        val manager = application.getSystemService(android.net.ConnectivityManager::class.java)!!
        if (!on) connected = manager.activeNetworkInfo ?: connected
        shadowOf(manager).setActiveNetworkInfo(if (on) connected else null)
    }

    private fun click(application: Application, idName: String) {
        val id = application.resources.getIdentifier(idName, "id", application.packageName)
        val view = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(id)
            ?: ComboApplication.getCurrentActivity()?.findViewById(id)
            ?: return println("no view $idName in front")
        view.performClick()
    }

    private fun screenshot(file: File) {
        val activity = ComboApplication.getCurrentActivity() ?: return println("no activity in front")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        // A dialog is a window of its own over the screen: drawn where it shows, in the middle.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let {
            canvas.translate((view.width - it.width) / 2f, (view.height - it.height) / 2f)
            it.draw(canvas)
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT ${activity.javaClass.name} -> ${file.absolutePath}")
    }
}
