package com.landaren.combo.common

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.landaren.combo.net.ResponseConverter
import com.landaren.combo.net.ResponseConverterFactory
import java.lang.reflect.Type

/** Reads every body as the `{retcode, message, data}` envelope, with data of the asked type. */
class ComboNetClientConverterFactory : ResponseConverterFactory {

    override fun converter(type: Type): ResponseConverter {
        val envelope = TypeToken.getParameterized(BaseResponse::class.java, type).type
        return ResponseConverter { body -> GSON.fromJson<BaseResponse<*>>(body, envelope) }
    }

    private companion object {
        val GSON = Gson()
    }
}
