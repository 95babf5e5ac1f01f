/*
 * Keeps a BillingClient connected and runs queued callbacks once a setup attempt ends. connect
 * stores the client and then acts on its state: it runs the callback at once when connected,
 * queues it and starts a connection when disconnected, and otherwise only queues it. Both listener
 * methods drain the queue through syncCallback. After a disconnect or a failed setup, they
 * schedule reconnect on a single-thread pool, which sleeps and then calls connect again. That
 * delay grows by five seconds per attempt until a successful setup resets it, and the callbacks
 * list and client are shared under the instance lock.
 */
package com.dalvivex.sdk.platform.module.pay.google.base

import android.os.SystemClock
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.landaRen.support.utils.LogUtils
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.utils.KibanaDataReportUtils
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class GoogleStartConnect : BillingClientStateListener {

    companion object {
        // Hotfix hook, resolved by name at runtime
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    lateinit var billingClient: BillingClient
    /**
     * In practice holds only non-null callbacks, since connect adds one only when it is given.
     */
    @JvmField
    var callbacks: MutableList<((BillingClient) -> Unit)?> = mutableListOf()
    /**
     * One worker with an unbounded queue, so reconnect tasks run one after another and their
     * sleeps add up; the discard policy drops only the tasks the executor rejects.
     */
    @JvmField
    var pool: ExecutorService = ThreadPoolExecutor(
        1, 1, 0L,
        TimeUnit.MILLISECONDS, LinkedBlockingQueue(), ThreadPoolExecutor.DiscardPolicy()
    )
    @JvmField
    val originalInterval = 5 * 1000L
    /**
     * Delay before the next reconnect, in milliseconds; it starts at 5000 and returns to that
     * value after an OK setup.
     */
    @JvmField
    var interval = originalInterval

    fun connect(billingClient: BillingClient) {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, billingClient)
            return
        }
        connect(billingClient, null)
    }

    fun connect(billingClient: BillingClient, callback: ((BillingClient) -> Unit)?) {
        val director = m__m
        if (director != null && director.isRedirect(1)) {
            director.invocationDispatch(1, this, billingClient, callback)
            return
        }
        synchronized(this) {
            // Each call replaces the stored client, so syncCallback and later reconnects use the
            // most recent one.
            this.billingClient = billingClient
            when (billingClient.connectionState) {
                BillingClient.ConnectionState.CONNECTED -> {
                    callback?.invoke(billingClient)
                }
                BillingClient.ConnectionState.DISCONNECTED -> {
                    callback?.let { callbacks.add(callback) }
                    LogUtils.d("BillingClient wait connection...")
                    billingClient.startConnection(this)
                }
                else -> {
                    callback?.let { callbacks.add(callback) }
                }
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        val director = m__m
        if (director != null && director.isRedirect(2)) {
            director.invocationDispatch(2, this, *ArrayHelper.EMPTY)
            return
        }
        LogUtils.d("onBillingServiceDisconnected")
        h5Log("BillingClient disconnected, reconnecting...")
        syncCallback()
        reconnect()
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val director = m__m
        if (director != null && director.isRedirect(3)) {
            director.invocationDispatch(3, this, billingResult)
            return
        }
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        LogUtils.d("onBillingSetupFinished  $responseCode $debugMessage")

        // Callbacks run on a failed setup too, before the reconnect is scheduled, so they may
        // receive a client that is not ready.
        syncCallback()
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                interval = originalInterval
                h5Log("BillingClient connected (code=$responseCode)")
            }
            else -> {
                LogUtils.w("BillingClient setup failed ($responseCode: $debugMessage), reconnecting")
                h5Log("BillingClient setup failed (code=$responseCode: $debugMessage), reconnecting")
                reconnect()
            }
        }
    }

    internal fun syncCallback() {
        val director = m__m
        if (director != null && director.isRedirect(4)) {
            director.invocationDispatch(4, this, *ArrayHelper.EMPTY)
            return
        }
        // Each callback runs while the lock is held and is removed right after, so it is invoked
        // at most once.
        synchronized(this) {
            val iterator = callbacks.iterator()
            while (iterator.hasNext()) {
                iterator.next()?.invoke(billingClient)
                iterator.remove()
            }
        }
    }

    private fun reconnect() {
        val director = m__m
        if (director != null && director.isRedirect(5)) {
            director.invocationDispatch(5, this, *ArrayHelper.EMPTY)
            return
        }
        // Wait with a growing delay, then connect the same client again
        pool.submit {
            val taskDirector = m__m
            if (taskDirector != null && taskDirector.isRedirect(7)) {
                taskDirector.invocationDispatch(7, null, this)
                return@submit
            }
            // Example: after the first failure this sleeps 5000 ms and leaves interval at 10000; a
            // second failure sleeps 10000 ms and leaves 15000, until an OK setup resets it.
            SystemClock.sleep(interval)
            // Goes through the one-argument connect with no callback, so it restarts the
            // connection only if the client reports DISCONNECTED.
            connect(billingClient)
            interval += originalInterval
        }
    }

    private fun h5Log(msg: String) {
        val director = m__m
        if (director != null && director.isRedirect(6)) {
            director.invocationDispatch(6, this, msg)
            return
        }
        // Sends the message as a report tagged with the BillingClientRebuild scene.
        KibanaDataReportUtils.create().apply {
            put("scene", "BillingClientRebuild")
            // google 启动重连
            KibanaDataReportUtils.handleMessage(this, msg)
        }
    }

}
