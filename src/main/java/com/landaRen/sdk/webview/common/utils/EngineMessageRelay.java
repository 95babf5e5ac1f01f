/*
 * Holds engine-bound messages back while any web page has the engine marked unreachable, and sends
 * them once every mark is released. onEngineUnreachable and onEngineReachable move a shared depth
 * counter up and down. deferIfUnreachable queues a message while the depth is positive and
 * take-over is not switched off. The release that brings the depth back to zero drains the queue
 * through the transfer bridge. The pending list is guarded by its own monitor, which both queueing
 * and draining take. Each method first checks m__m, and when isRedirect reports its index the call
 * goes to invocationDispatch in place of the method's own body.
 */
package com.landaRen.sdk.webview.common.utils;

import android.text.TextUtils;

import com.landaRen.sdk.webview.constants.UniWebViewMessage;
import com.landaren.combo.bridge.ITransferBridge;
import com.landaren.combo.bridge.TransferBridgeFactory;
import com.landaren.combo.config.ConfigCenter;
import com.landaren.hotfix.runtime.helper.ArrayHelper;
import com.landaren.hotfix.runtime.patch.RuntimeDirector;
import com.torvinor.support.constants.ComboConfigKeys;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class EngineMessageRelay {
    public static RuntimeDirector m__m;

    /**
     * Cap on queued messages. At the cap the oldest entry is evicted, so with 32 queued a 33rd
     * call removes index 0 and appends the new message.
     */
    public static final int MAX_PENDING = 32;

    /**
     * Count of marks not yet released. With two pages open it is 2, the first release leaves 1 and
     * only the second one flushes.
     */
    public static final AtomicInteger unreachableDepth = new AtomicInteger();

    /**
     * Deferred messages in arrival order, read and changed only while holding this list's own
     * lock.
     */
    public static final List<PendingMessage> pending = new ArrayList<>();

    private EngineMessageRelay() {
    }

    /**
     * Raises the depth by one per call, and each call must be matched by exactly one
     * onEngineReachable or queued messages are never sent.
     */
    public static void onEngineUnreachable() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(0, null, ArrayHelper.EMPTY);
        } else {
            LogUtils.i("engine unreachable, depth:" + unreachableDepth.incrementAndGet());
        }
    }

    public static void onEngineReachable() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
            runtimeDirector.invocationDispatch(1, null, ArrayHelper.EMPTY);
            return;
        }
        // A release without a matching mark would make the depth negative. Clamping it to 0 keeps
        // later marks balanced, and the zero result still runs flush, which returns at once on an
        // empty queue.
        int remaining = unreachableDepth.decrementAndGet();
        if (remaining < 0) {
            remaining = 0;
            unreachableDepth.set(0);
        }
        LogUtils.i("engine reachable, depth:" + remaining);
        if (remaining == 0) {
            flush();
        }
    }

    /**
     * Returns true when the message was queued, so the caller must not send it now; false means
     * the caller sends it directly. The first depth check runs without the lock to keep the common
     * reachable case cheap.
     */
    public static boolean deferIfUnreachable(String gameObject, String func, String message) {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
            return (Boolean) runtimeDirector.invocationDispatch(2, null, gameObject, func, message);
        }
        if (unreachableDepth.get() <= 0) {
            return false;
        }
        if (!isTakeOverEnabled()) {
            return false;
        }
        synchronized (pending) {
            // Checked again under the lock that flush takes: a last close that flushed meanwhile
            // would otherwise leave this message queued until a later close.
            if (unreachableDepth.get() <= 0) {
                return false;
            }
            // bgm命令只生效最后一条
            dropStaleBgmState(gameObject, message);
            // Stale bgm entries are removed before the size check, so a bgm toggle can free its
            // own slot instead of evicting the oldest message.
            if (pending.size() >= MAX_PENDING) {
                PendingMessage dropped = pending.remove(0);
                LogUtils.w("pending queue is full, drop:" + dropped.func + "," + dropped.message);
            }
            pending.add(new PendingMessage(gameObject, func, message));
        }
        LogUtils.i("defer engine message:" + gameObject + ",func:" + func + ",message:" + message);
        return true;
    }

    /**
     * Reads the take-over switch from the production config. The text comparison is exact, so
     * "FALSE" or "False" still leave take-over on. A failed read is logged and also leaves it on.
     */
    public static boolean isTakeOverEnabled() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
            return (Boolean) runtimeDirector.invocationDispatch(3, null, ArrayHelper.EMPTY);
        }
        // 只有显式配置 "false" 才关
        try {
            Object value = ConfigCenter.INSTANCE.prodConfig().getConfig().get(ComboConfigKeys.ENABLE_WEBVIEW_UNI_COMMAND_TAKE_OVER);
            return value == null || !"false".equals(value.toString());
        } catch (Throwable t) {
            LogUtils.e("read uni command take over switch failed", t);
            return true;
        }
    }

    /**
     * Copies and clears the queue under the lock, then sends outside it, so bridge calls never
     * hold up deferIfUnreachable. Messages go out in queue order, and a failing send is logged
     * without stopping the rest.
     */
    private static void flush() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(4)) {
            runtimeDirector.invocationDispatch(4, null, ArrayHelper.EMPTY);
            return;
        }
        List<PendingMessage> drained;
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            drained = new ArrayList<>(pending);
            pending.clear();
        }
        ITransferBridge bridge = TransferBridgeFactory.INSTANCE.loadITransferBridge();
        for (PendingMessage message : drained) {
            LogUtils.i("flush engine message:" + message.gameObject + ",func:" + message.func + ",message:" + message.message);
            try {
                bridge.sendMessage(message.gameObject, message.func, message.message);
            } catch (Throwable t) {
                LogUtils.e("flush engine message failed:" + message.message, t);
            }
        }
    }

    /**
     * The caller must hold the pending lock. For a bgm toggle, every queued bgm toggle for the
     * same game object is removed: [MUTEBGM for A, X for A] plus a new UNMUTEBGM for A becomes [X,
     * UNMUTEBGM], while toggles for other game objects stay.
     */
    private static void dropStaleBgmState(String gameObject, String message) {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(5)) {
            runtimeDirector.invocationDispatch(5, null, gameObject, message);
        } else {
            if (!isBgmState(message)) {
                return;
            }
            Iterator<PendingMessage> it = pending.iterator();
            while (it.hasNext()) {
                PendingMessage m = it.next();
                if (TextUtils.equals(m.gameObject, gameObject) && isBgmState(m.message)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * A bgm toggle is an exact match with one of the two mute constants, and any other text,
     * including parameters appended to them, is not one.
     */
    private static boolean isBgmState(String message) {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(6)) {
            return (Boolean) runtimeDirector.invocationDispatch(6, null, message);
        }
        return TextUtils.equals(message, UniWebViewMessage.MUTEBGM) || TextUtils.equals(message, UniWebViewMessage.UNMUTEBGM);
    }

    /**
     * Immutable record of one deferred sendMessage call, replayed by flush with the same three
     * arguments.
     */
    private static final class PendingMessage {
        final String gameObject;
        final String func;
        final String message;

        PendingMessage(String gameObject, String func, String message) {
            this.gameObject = gameObject;
            this.func = func;
            this.message = message;
        }
    }
}
