/*
 * Builder configures one base OkHttpClient and fixes the converter factories. url hands out an
 * InitiatedRequest that piles up client and request adjustments. newCall takes a client from
 * client(), which reuses the base client when there is nothing to add, and a converter from
 * converter(). It wraps both in an OkHttpCall whose request is built by a lambda. enqueue finds
 * the body type by reflecting on the callback's class through bodyType.
 */
package com.landaren.combo.net

import com.google.gson.Gson
import com.landaren.combo.net.okhttp.OkHttpCall
import com.landaren.combo.net.okhttp.OkHttpRequestBuilder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.CopyOnWriteArrayList

/**
 * An HTTP client on OkHttp: [url] starts a request, which each caller may adjust (client and
 * request) before it becomes an [ICall]. Bodies are converted by the first converter factory
 * that takes the asked type, else read as JSON with Gson (or kept as text for String).
 */
class NetClient private constructor(
    private val baseClient: OkHttpClient,
    private val converterFactories: List<ResponseConverterFactory>
) {

    /**
     * Interceptors added after build apply to calls made later; a call keeps the client it was
     * given at newCall.
     */
    private val interceptors = CopyOnWriteArrayList<Interceptor>()

    fun url(url: String): InitiatedRequest = InitiatedRequest(this, url)

    fun addInterceptor(interceptor: Interceptor) {
        interceptors.add(interceptor)
    }

    internal fun client(config: ((OkHttpClient.Builder) -> OkHttpClient.Builder)?): OkHttpClient {
        // This is the fast path: with no per-request config and no interceptors, the shared base
        // client is returned unchanged.
        if (config == null && interceptors.isEmpty()) {
            return baseClient
        }
        val builder = baseClient.newBuilder()
        // Interceptors are added before the per-request config runs, so that config already sees
        // them on the builder.
        interceptors.forEach { builder.addInterceptor(it) }
        return (config?.invoke(builder) ?: builder).build()
    }

    /**
     * Factories are tried in the order they were added, and the first non-null converter wins. In
     * the fallback, String gets the raw text even when blank, other types get null for a blank
     * body, and everything else goes through Gson.
     */
    internal fun converter(type: Type): ResponseConverter =
        converterFactories.firstNotNullOfOrNull { it.converter(type) } ?: ResponseConverter { body ->
            when {
                type == String::class.java -> body
                body.isBlank() -> null
                else -> GSON.fromJson<Any?>(body, type)
            }
        }

    class Builder {
        private var clientConfig: ClientConfigProvider? = null
        private val converterFactories = ArrayList<ResponseConverterFactory>()

        fun configClient(provider: ClientConfigProvider): Builder = apply { clientConfig = provider }

        fun addResponseConverterFactory(factory: ResponseConverterFactory): Builder =
            apply { converterFactories.add(factory) }

        fun build(): NetClient {
            val builder = OkHttpClient.Builder()
            // The factory list is copied, so adding to this Builder later does not change a client
            // already built.
            return NetClient((clientConfig?.configure(builder) ?: builder).build(), converterFactories.toList())
        }
    }

    /**
     * A request to [url] not yet sent. Client and request adjustments add up in the order given.
     */
    open class InitiatedRequest(val netClient: NetClient, val url: String) {

        private var clientConfig: ((OkHttpClient.Builder) -> OkHttpClient.Builder)? = null
        private var requestConfig: ((OkHttpRequestBuilder) -> OkHttpRequestBuilder)? = null

        open fun withClientConfig(newClientProvider: (oldClientBuilder: OkHttpClient.Builder) -> OkHttpClient.Builder): InitiatedRequest {
            val before = clientConfig
            // New adjustments wrap earlier ones: withClientConfig(a) followed by
            // withClientConfig(b) yields b(a(builder)).
            clientConfig = if (before == null) newClientProvider else { builder -> newClientProvider(before(builder)) }
            return this
        }

        open fun withRequestConfig(requestBuilderProvider: (oldRequestBuilder: OkHttpRequestBuilder) -> OkHttpRequestBuilder): InitiatedRequest {
            val before = requestConfig
            requestConfig = if (before == null) requestBuilderProvider else { builder -> requestBuilderProvider(before(builder)) }
            return this
        }

        /**
         * The cast to Type selects the private overload, so execute and enqueue share one path.
         */
        open fun <T> newCall(type: Class<T>): ICall<T> = newCall(type as Type)

        open fun <T> execute(type: Class<T>): Response<T> = newCall(type).execute()

        /** The body type is the type argument that the callback's class gives [ICallback]. */
        open fun <T> enqueue(callback: ICallback<T>) {
            newCall<T>(bodyType(callback.javaClass)).enqueue(callback)
        }

        private fun <T> newCall(type: Type): ICall<T> {
            // The local copy pins the request config as it stands at newCall, so later
            // withRequestConfig calls only affect later calls.
            val requestConfig = requestConfig
            return OkHttpCall(netClient.client(clientConfig), netClient.converter(type)) {
                // Each request build starts from a fresh OkHttpRequestBuilder for url.
                val builder = OkHttpRequestBuilder(url)
                (requestConfig?.invoke(builder) ?: builder).build()
            }
        }
    }

    companion object {
        private val GSON = Gson()

        /** The first concrete type argument on the way from the callback's class up to ICallback. */
        internal fun bodyType(callbackClass: Class<*>): Type {
            // Each class's generic superclass and interfaces are checked before moving up. Given
            // class Base<T> : ICallback<T> and class My : Base<User>, the walk from My sees
            // Base<User> and returns User.
            var cls: Class<*>? = callbackClass
            while (cls != null && cls != Any::class.java) {
                val supertypes = listOfNotNull(cls.genericSuperclass) + cls.genericInterfaces
                for (type in supertypes) {
                    if (type is ParameterizedType) {
                        val raw = type.rawType as Class<*>
                        if (ICallback::class.java.isAssignableFrom(raw)) {
                            val argument = type.actualTypeArguments[0]
                            // A type variable such as T is skipped, because it does not name a
                            // concrete body type.
                            if (argument !is java.lang.reflect.TypeVariable<*>) {
                                return argument
                            }
                        }
                    }
                }
                cls = cls.superclass
            }
            // Lambdas and raw callbacks fall back to Any, so the fallback converter lets Gson pick
            // maps, lists, strings or numbers.
            return Any::class.java
        }
    }
}
