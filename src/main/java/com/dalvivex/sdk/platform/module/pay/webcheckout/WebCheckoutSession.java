package com.dalvivex.sdk.platform.module.pay.webcheckout;

import rx.Observable;
import rx.Subscription;

/**
 * One web checkout payment, as the checkout screen sees it: the screen finds it in
 * {@link WebCheckoutSessionRegistry} by its id and reports the page's outcome to it.
 */
public interface WebCheckoutSession {

    void attachSessionId(String sessionId);

    WebCheckoutTrackingData getTrackingData();

    /** Creates the order again for a fresh JWT when the page's one has expired. */
    Observable<JwtReloadResult> recreateOrderForJwtReload();

    /** Leaves the page for the standard Google Play purchase of the same product. */
    Subscription fallbackToGooglePlayBilling();

    void onWebCheckoutPaySuccess(String orderId);

    void onWebCheckoutPayCancel(String cancelDesc);

    /** The page was closed by the player (close event, back, gamepad close): no description. */
    default void onWebCheckoutPayCancel() {
        onWebCheckoutPayCancel(null);
    }

    void release();
}
