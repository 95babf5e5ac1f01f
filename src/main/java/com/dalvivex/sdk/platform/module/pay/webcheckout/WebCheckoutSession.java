package com.dalvivex.sdk.platform.module.pay.webcheckout;

import rx.Observable;
import rx.Subscription;

/**
 * One purchase on the checkout page, as the page's screen calls it. Java, so the cancel may be
 * called with or without its description.
 */
public interface WebCheckoutSession {

    void attachSessionId(String sessionId);

    WebCheckoutTrackingData getTrackingData();

    Observable<JwtReloadResult> recreateOrderForJwtReload();

    Subscription fallbackToGooglePlayBilling();

    void onWebCheckoutPaySuccess(String orderId);

    void onWebCheckoutPayCancel(String cancelDesc);

    default void onWebCheckoutPayCancel() {
        onWebCheckoutPayCancel(null);
    }

    void release();
}
