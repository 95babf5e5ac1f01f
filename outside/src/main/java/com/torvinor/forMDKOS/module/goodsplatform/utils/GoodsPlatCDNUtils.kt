/*
 * Fetches the goods list as a static JSON file from a CDN as an alternative to the server request.
 * The file URL is built from config and the requested currency. The call is retried, run on the io
 * scheduler and delivered on the Android main thread. On a successful response the goods array is
 * first cut down in place to the requested ids and types, then its items are flagged if the
 * player's level is too low. A non-empty result goes to the callback as SUCCESS_CDN, and every
 * other outcome goes through onListGoodsCDNError.
 */
package com.torvinor.forMDKOS.module.goodsplatform.utils

import com.torvinor.forMDKOS.module.goodsplatform.ListGoodsApi
import com.torvinor.framework.toIntSafely
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.data.SDKData
import com.torvinor.support.constants.KibanaAlarmCode
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.net.rxadapter.HttpException
import com.landaren.combo.net.rxadapter.RxJavaObservableAdapter
import com.landaren.combo.trace.H5LogProxy
import com.dalvivex.sdk.platform.callback.GetGoodsListCallback
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.GoodsPlatProductParam
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Holds only companion functions, so callers use it without an instance.
 */
class GoodsPlatCDNUtils {
    companion object {
        /**
         * Tracking stage 1 and 2 events are sent only when ListGoodsApi.workMode is 2, while the
         * failure event in onListGoodsCDNError is always sent.
         */
        fun fetchGoodsListFromCDN(params: GoodsPlatProductParam, kibanaData: Map<String, Any>, callback: GetGoodsListCallback?) {
            val needLog = ListGoodsApi.workMode == 2
            if (needLog) MDKOSTracker.trackGoodsPlat(1)
            val call = ComboNetClient.default().requestUrl(assembleUrl(params.currency.orEmpty()))
                    .withClientConfig { }
                    .withRequestConfig { }
                    .newCall(JsonObject::class.java)
            // retry(3) resubscribes after an error up to three more times, so onError runs only
            // after four failed attempts in a row.
            RxJavaObservableAdapter.adaptWithBaseResponse(call)
                    .retry(3)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .unsubscribeOn(Schedulers.io())
                    .subscribe(object : Subscriber<BaseResponse<JsonObject>>() {
                        override fun onCompleted() {
                            ComboLog.d("getListgoods onCompleted")
                        }

                        // Unlike the server subscriber, no further fallback exists here, so a
                        // network error ends in onFailed.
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
                            onListGoodsCDNError(errCode, errMsg, kibanaData, callback)
                        }

                        override fun onNext(t: BaseResponse<JsonObject>?) {
                            val resultData = t?.data
                            val goodsList = if (t != null && t.isSuccess) {
                                resultData?.get("goods_list") as? JsonArray
                            } else {
                                null
                            }

                            // Both filters change the parsed JsonArray itself before the size
                            // check, so a list that the filters empty counts as a failure with
                            // code -1.
                            if (goodsList != null) {
                                localFilterJsonArray(params, goodsList)
                                // Items below the required level are kept but marked, so the
                                // caller still receives them.
                                levelFilterJsonArray(goodsList)
                            }

                            if (goodsList != null && goodsList.size() > 0) {
                                ComboLog.d("getListgoods request success $t")
                                if (needLog) MDKOSTracker.trackGoodsPlat(2)
                                val goodsListType = object : TypeToken<List<GoodsProduct>>() {}.type
                                val products = Gson().fromJson<List<GoodsProduct>>(goodsList, goodsListType)
                                callback?.onSuccess(GetGoodsListCallback.SUCCESS_CDN, products, resultData)
                            } else {
                                // A successful response whose list is missing or filtered to empty
                                // is reported as -1, not with the server retCode.
                                val retCode = if (t != null && !t.isSuccess) {
                                    t.retCode
                                } else {
                                    -1
                                }
                                val message = t?.message() ?: "request server null"
                                onListGoodsCDNError(retCode, message, kibanaData, callback)
                            }
                        }
                    })
        }

        /**
         * Tracks stage 3 with the raw code and raises a Kibana alarm with it, then gives the
         * caller a mapped code: for example 4012 becomes 103, while 500 or -1 passes through
         * unchanged.
         */
        private fun onListGoodsCDNError(errCode: Int, msg: String, kibanaData: Map<String, Any>, callback: GetGoodsListCallback?) {
            MDKOSTracker.trackGoodsPlat(3, hashMapOf("error_code" to errCode))
            H5LogProxy.alarm(KibanaAlarmCode.CODE_GOODS_PLAT_REQUEST_FAILED.code, "getListgoods request CDN data from server failed. code: $errCode, msg: $msg", kibanaData)
            // 4xxx codes are reported to the caller as 103
            val failedCode = if (errCode in 4000..4999) {
                103
            } else {
                errCode
            }
            callback?.onFailed(failedCode, msg)
            ComboLog.d("getListgoods failed! code: $errCode msg: $msg")
        }

        private fun assembleUrl(currency: String): String {
            val config = ConfigCenter.currentConfig()
            // The trailing "?" is removed from the configured base, then five parts are joined by
            // underscores, giving base/<gameBiz>_<region>_googleplay_<currency>_<lang>.json; with
            // currency "USD" the file name contains "_googleplay_USD_". A null currency leaves
            // that part empty.
            return "%s/%s_%s_%s_%s_%s.json".format(config.url("listGoodsCDN").removeSuffix("?"),
                    config.getGameBiz(),
                    SdkConfig.getInstance().gameConfig.region,
                    "googleplay",
                    currency, SdkConfig.getInstance().gameConfig.lang)
        }

        /**
         * Marks, in place, every item whose level_min is higher than the role level, setting
         * purchase_eligible to false and purchase_ineligible_code to 1.
         */
        private fun levelFilterJsonArray(goodsArray: JsonArray) {
            // The role level string is read with toIntSafely(1).
            val level = SDKData.getInstance().gameData.roleLevel.toIntSafely(1)
            for (index in 0 until goodsArray.size()) {
                val obj = goodsArray[index]?.asJsonObject
                // An item without level_min is treated as 0. Example: role level 5 and level_min
                // 10 marks the item, while level_min 5 leaves it unchanged.
                val levelMin = obj?.get("level_min")?.asInt ?: 0
                if (level < levelMin) {
                    obj?.addProperty("purchase_eligible", false)
                    obj?.addProperty("purchase_ineligible_code", 1)
                }
            }
        }

        /**
         * Removes, in place, items not matching the requested goods ids or goods types. A null or
         * empty list in params turns off that filter.
         */
        private fun localFilterJsonArray(params: GoodsPlatProductParam, goodsArray: JsonArray) {
            // Removal goes through the iterator so that deleting an item does not skip the next
            // one, as an index loop would.
            val iterator = goodsArray.iterator()
            while (iterator.hasNext()) {
                val obj = iterator.next()?.asJsonObject
                val goodsId = obj?.get("goods_id")?.asString
                val goodsType = obj?.get("goods_type")?.asString
                val goodsIdList = params.goodsIdList
                // An item without goods_id gives a null id that is not in the list, so it is
                // dropped whenever an id filter is set.
                if (!goodsIdList.isNullOrEmpty() && !goodsIdList.contains(goodsId)) {
                    iterator.remove()
                    continue
                }
                val goodsTypeList = params.goodsTypeList
                // An item must pass both the id filter and the type filter to stay.
                if (!goodsTypeList.isNullOrEmpty() && !goodsTypeList.contains(goodsType)) {
                    iterator.remove()
                }
            }
        }
    }
}
