package com.dalvivex.sdk.platform.module.pay.action;

import android.app.Activity;

import com.dalvivex.sdk.platform.common.OSException;
import com.dalvivex.sdk.platform.common.utils.BusinessDataReportClient;
import com.dalvivex.sdk.platform.module.pay.PayModel;
import com.landaRen.support.http.APIException;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One purchase as the pay screen runs it: what is bought, and where its result goes. It travels to
 * the pay screen inside an Intent, so it is Serializable; the game's callback stays in this process
 * under {@link #callbackId}, so a copy made on the way still reaches it, once.
 */
public abstract class AbstractPayClient implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The game's answer to a purchase. */
    public interface PayResultCallback {
        void onSuccess(String orderNo);

        void onCancel(String message);

        void onFailure(String message, int code);
    }

    private static final Map<Integer, PayResultCallback> CALLBACKS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    public String productId;
    public String productType;
    public String orderId;
    public int amount;
    public String currency;
    public String priceTier;
    public String productName;
    public String productDesc;
    public String notifyUrl;
    public String goodsPlat;
    public String bizMeta;
    public String expend;
    public boolean cloudExtShop;

    private int callbackId = -1;
    private final BusinessDataReportClient dataReportClient = new BusinessDataReportClient("Pay");

    /** Where this purchase's result goes; a later call replaces it. */
    public void setResultCallback(PayResultCallback callback) {
        callbackId = NEXT_ID.incrementAndGet();
        CALLBACKS.put(callbackId, callback);
    }

    public BusinessDataReportClient getDataReportClient() {
        return dataReportClient;
    }

    /** Runs the purchase from the pay screen [activity]. */
    public abstract void startPayFlow(Activity activity, PayModel payModel);

    /** The trace type of this purchase's pay traces. */
    public int getTrackPayType() {
        return 0;
    }

    /** Whether the purchase comes from a cloud-game shop outside the app. */
    public boolean isCloudExtShop() {
        return cloudExtShop;
    }

    /** Puts what is bought into every later report. */
    public void addBaseReportData() {
        dataReportClient.setData(new kotlin.Pair<>("productId", productId == null ? "" : productId));
        dataReportClient.setData(new kotlin.Pair<>("extOrderNum", orderId == null ? "" : orderId));
        dataReportClient.setData(new kotlin.Pair<>("amount", String.valueOf(amount)));
        dataReportClient.setData(new kotlin.Pair<>("currency", currency == null ? "" : currency));
    }

    /** The message a failure shows: the server's or the SDK's own, else the error's class. */
    public String getErrMsg(Throwable t) {
        if (t == null) {
            return "unknown error";
        }
        if ((t instanceof APIException || t instanceof OSException) && t.getMessage() != null) {
            return t.getMessage();
        }
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }

    /** Ends the purchase early (the pay screen went away): the game hears a cancel if nothing else. */
    public void terminate() {
        onCancel("pay screen closed", false);
    }

    public void onSuccess(String orderNo) {
        PayResultCallback callback = take();
        if (callback != null) {
            callback.onSuccess(orderNo);
        }
    }

    public void onCancel(String message) {
        onCancel(message, true);
    }

    /** [showTip] false: the cancel is an expected end (a pending payment elsewhere). */
    public void onCancel(String message, boolean showTip) {
        PayResultCallback callback = take();
        if (callback != null) {
            callback.onCancel(message == null ? "" : message);
        }
    }

    public void onFailure(String message) {
        onFailure(message, message, -999);
    }

    public void onFailure(String message, String tip, int code) {
        PayResultCallback callback = take();
        if (callback != null) {
            callback.onFailure(message == null ? tip : message, code);
        }
    }

    private PayResultCallback take() {
        return callbackId < 0 ? null : CALLBACKS.remove(callbackId);
    }
}
