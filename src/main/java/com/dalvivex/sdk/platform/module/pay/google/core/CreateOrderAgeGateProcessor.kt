/*
 * Receives the age-gate verdicts for one create-order call and routes them. The go-ahead builds
 * the Google order and emits it to the subscriber. Every refusal or error goes to step.onError,
 * and some of these cases first load a ticket or show an age-gate screen through
 * PaymentAgeValidator. Each of the six callbacks checks its own redirect index, 0 to 5, before
 * running.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import com.landaRen.support.http.APIException
import com.landaren.combo.common.BaseResponse
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.agegate.IAgePaymentProcessor
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeGateWebContext
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeValidator
import com.dalvivex.sdk.platform.module.pay.google.core.util.CreateOrderResult
import rx.Subscriber

/**
 * Age gate processor for the [GooglePayClient] create-order flow.
 *
 * Maps age-gate continuations back to the current create-order step and
 * handles the successful post-age-check order creation result.
 */
class CreateOrderAgeGateProcessor(
    private val response: BaseResponse<CreateOrderEntity>,
    private val client: GooglePayClient,
    private val payModel: PayModel,
    private val params: MutableMap<String, Any?>,
    private val trackType: Int,
    private val subscriber: Subscriber<in CreateOrderResult>,
    private val step: CreateOrderStep,
) : IAgePaymentProcessor {

    /**
     * Needs response.data to be non-null. The amount is taken from payModel.filterAmount(params)
     * as a string. Failures from onCreateOrderSuccess or from onNext itself reach
     * subscriber.onError rather than step.
     */
    override fun continuePaymentProcess() {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, *ArrayHelper.EMPTY)
            return
        }
        val orderEntity = response.data!!
        try {
            val googleOrder = client.onCreateOrderSuccess(
                payModel.filterAmount(params).toString(),
                orderEntity,
                trackType,
            )
            subscriber.onNext(CreateOrderResult(googleOrder, orderEntity))
        } catch (t: Throwable) {
            subscriber.onError(t)
        }
    }

    /**
     * The step is failed before the ticket is loaded with the error's code and the server payload.
     */
    override fun continueAgeGateNeedVPC(e: APIException, payload: String) {
        val director = m__m
        if (director != null && director.isRedirect(1)) {
            director.invocationDispatch(1, this, e, payload)
            return
        }
        step.onError(e)
        PaymentAgeValidator.loadTicket(payModel, e.code, payload)
    }

    /**
     * Same order as the VPC case: fail the step, then load a ticket from the code and payload.
     */
    override fun continueAgeGateRestrict(e: APIException, payload: String) {
        val director = m__m
        if (director != null && director.isRedirect(2)) {
            director.invocationDispatch(2, this, e, payload)
            return
        }
        step.onError(e)
        PaymentAgeValidator.loadTicket(payModel, e.code, payload)
    }

    /**
     * Here the assurance screen is shown before the step is failed, the reverse of the ticket
     * cases.
     */
    override fun continueAgeGateNeedAssurance(e: APIException, context: PaymentAgeGateWebContext) {
        val director = m__m
        if (director != null && director.isRedirect(3)) {
            director.invocationDispatch(3, this, e, context)
            return
        }
        PaymentAgeValidator.showAgeGateNeedAssurance(e, context)
        step.onError(e)
    }

    override fun continueBrPaymentForbidden(e: APIException, context: PaymentAgeGateWebContext) {
        val director = m__m
        if (director != null && director.isRedirect(4)) {
            director.invocationDispatch(4, this, e, context)
            return
        }
        PaymentAgeValidator.showBrPaymentForbidden(e, context)
        step.onError(e)
    }

    /**
     * Any other API error just fails the step, with no age-gate UI.
     */
    override fun continueErrorProcess(e: APIException) {
        val director = m__m
        if (director != null && director.isRedirect(5)) {
            director.invocationDispatch(5, this, e)
            return
        }
        step.onError(e)
    }

    companion object {
        // Hotfix hook, set by name at runtime
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
