/*
 * Handles one goods-list response from the goods platform server as an RxJava subscriber, using
 * the constructor values for reporting and fallback. A successful response with a non-empty
 * goods_list array is turned into GoodsProduct objects, logged to the Kibana report and passed to
 * the callback as SUCCESS_NORMAL. Any other response goes to GoodsPlatUtils.onListGoodsError. A
 * transport error either hands the request to the CDN path or goes to the same error handler,
 * depending on enableCDN.
 */
package com.torvinor.forMDKOS.module.goodsplatform.utils

import com.torvinor.framework.utils.ComboLog
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.net.rxadapter.HttpException
import com.dalvivex.sdk.platform.callback.GetGoodsListCallback
import com.dalvivex.sdk.platform.common.utils.KibanaDataReportUtils
import com.dalvivex.sdk.platform.entity.GoodsPlatProductParam
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import rx.Subscriber

/**
 * 处理商品平台服务端返回的商品列表
 */
class FetchGoodsListFromServerSubscriber(
        val enableCDN: Boolean,
        val params: GoodsPlatProductParam,
        val kibanaData: Map<String, Any>,
        val callback: GetGoodsListCallback?) : Subscriber<BaseResponse<JsonObject>>() {

    override fun onCompleted() {
        ComboLog.d("getListgoods onCompleted")
    }

    override fun onError(e: Throwable?) {
        var errCode = -1
        var errMsg = ""
        when (e) {
            is HttpException -> {
                errCode = e.code()
                errMsg = e.message()
            }
            else -> {
                errCode = -1
                errMsg = e?.message ?: "request network error"
            }
        }

        // With the CDN enabled, the error code and message worked out above are not reported, and
        // the CDN request decides the final success or failure.
        if (enableCDN) {
            GoodsPlatCDNUtils.fetchGoodsListFromCDN(params, kibanaData, callback)
        } else {
            GoodsPlatUtils.onListGoodsError(errCode, errMsg, kibanaData, callback)
        }
    }

    override fun onNext(t: BaseResponse<JsonObject>?) {
        val resultData = t?.data
        val goodsList = resultData?.get("goods_list") as? JsonArray
        // A successful response whose goods_list is missing, not an array or empty counts as a
        // failure, so the callback only gets onSuccess with at least one product.
        if (t != null && t.isSuccess && goodsList != null && goodsList.size() > 0) {
            ComboLog.d("getListgoods request success $t")
            MDKOSTracker.trackGoodsPlat(2)
            val goodsListType = object : TypeToken<List<GoodsProduct>>() {}.type
            val products = Gson().fromJson<List<GoodsProduct>>(goodsList, goodsListType)
            KibanaDataReportUtils.handleMessage(kibanaData, "getListgoods request data from server success. start replace channel price data: ${products.joinToString()}")
            callback?.onSuccess(GetGoodsListCallback.SUCCESS_NORMAL, products, resultData)
        } else {
            // The server's retCode is used only when the response is flagged as failed; a null
            // response or a successful but empty list is reported as -1.
            val retCode = if (t != null && !t.isSuccess) {
                t.retCode
            } else {
                -1
            }
            val message = t?.message() ?: "request server null"
            GoodsPlatUtils.onListGoodsError(retCode, message, kibanaData, callback)
        }
    }
}
