/*
 * Sends a message to a named engine game object. The message is first offered to
 * EngineMessageRelay, which may queue it while a web page has the engine marked unreachable.
 * Otherwise it goes straight to the transfer bridge.
 */
package com.landaRen.sdk.webview.common.utils;

import com.landaren.combo.bridge.TransferBridgeFactory;
import com.landaren.hotfix.runtime.patch.RuntimeDirector;

public class UnityUtils {
    public static RuntimeDirector m__m;

    /**
     * 向unity发送消息
     */
    public static void sendUnityMessage(String gameObjectName, String methodName, String message) {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(0, null, gameObjectName, methodName, message);
            return;
        }
        LogUtils.i("send unity message:" + gameObjectName + ",func :" + methodName + ",message:" + message);
        // A true result means the relay now holds the message and will send it on flush, so
        // sending it here as well would deliver it twice.
        if (EngineMessageRelay.deferIfUnreachable(gameObjectName, methodName, message)) {
            return;
        }
        TransferBridgeFactory.INSTANCE.loadITransferBridge()
                .sendMessage(gameObjectName, methodName, message);
    }
}
