/*
 * Fetches a permission icon over HTTPS and turns it into a small Bitmap. load rejects bad URLs up
 * front, otherwise enqueues on one shared OkHttp client; onResponse runs decode on OkHttp's
 * background thread and hands every outcome back through one main-looper Handler. decode caps the
 * bytes read, checks the image bounds, then decodes again at a power-of-two sample size.
 */
package com.torvinor.module.ua.korea

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.torvinor.framework.utils.ComboLog
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * 协商弹窗权限图标的网络加载工具, 使用独立的短超时 OkHttp 客户端.
 *
 * - 仅 HTTPS; 1MB / <=4096px 上限防止 bitmap 解码内存 DoS
 * - 失败时通过 callback 传 null | 所有回调派发到主线程
 */
object KoreaPermissionIconLoader {

    /**
     * Cap of 1,048,576 bytes; a body even one byte over it is discarded.
     */
    const val MAX_BYTES = 1024 * 1024
    const val MAX_DIMENSION = 4096
    const val TARGET_DIMENSION = 256

    /**
     * callTimeout bounds the whole call, body reads included; redirects that switch between HTTP
     * and HTTPS are not followed.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(5, TimeUnit.SECONDS)
        .followSslRedirects(false)
        .build()

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 为 [url] 拉取并解码图标. [onResult] 恰好调用一次, 主线程(成功时为 decoded [Bitmap], 任何失败/非 HTTPS 或非法
     * URL/超大图标时为 null). 返回可用于取消的 [Call]-
     * 非 HTTPS 或非法 URL 返回 null(回调仍然收到 null).
     */
    fun load(url: String, onResult: (Bitmap?) -> Unit): Call? {
        // Posting instead of calling directly keeps onResult on the main thread and runs it after
        // load returns.
        if (!url.startsWith("https://", ignoreCase = true)) {
            mainHandler.post { onResult(null) }
            return null
        }

        val request = try {
            Request.Builder().url(url).get().build()
        } catch (_: IllegalArgumentException) {
            ComboLog.i("KoreaPermissions icon URL invalid")
            mainHandler.post { onResult(null) }
            return null
        }

        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A cancelled call returns here without posting, so onResult does not run for it.
                if (call.isCanceled()) return
                // 仅记录异常 class 名, 不记录 URL/message.
                ComboLog.i("KoreaPermissions icon fetch failed: ${e.javaClass.simpleName}")
                mainHandler.post { onResult(null) }
            }

            override fun onResponse(call: Call, response: Response) {
                // Stays null for non-2xx statuses and for exceptions, so the single post below
                // covers every outcome.
                var bitmap: Bitmap? = null
                try {
                    response.use {
                        if (it.isSuccessful) {
                            bitmap = decode(it.body)
                        } else {
                            ComboLog.i("KoreaPermissions icon HTTP status=${it.code}")
                        }
                    }
                } catch (e: Exception) {
                    ComboLog.i("KoreaPermissions icon decode failed: ${e.javaClass.simpleName}")
                }
                mainHandler.post { onResult(bitmap) }
            }
        })
        return call
    }

    /**
     * 用内存防护解码流式传输的 [body]: 累积容量上限字节, 通过有界的 bounds-only pass 验证尺寸,
     * 再用计算值的 `inSampleSize` 重解码, 使全尺寸图标永远不物化在堆上. 任何超限/非 bitmap 返回 null.
     */
    private fun decode(body: ResponseBody?): Bitmap? {
        body ?: return null
        // contentLength() is -1 when the length is unknown, which passes this check; the loop
        // below enforces the cap.
        if (body.contentLength() > MAX_BYTES) return null

        val buffer = ByteArrayOutputStream()
        body.byteStream().use { stream ->
            val chunk = ByteArray(8192)
            while (buffer.size() <= MAX_BYTES) {
                // Total reads never pass MAX_BYTES + 1: with 1,048,570 buffered the limit is 7,
                // the size becomes 1,048,577, the loop stops and the check below returns null.
                val limit = minOf(chunk.size, (MAX_BYTES + 1) - buffer.size())
                val read = stream.read(chunk, 0, limit)
                if (read < 0) break
                buffer.write(chunk, 0, read)
            }
        }
        if (buffer.size() > MAX_BYTES) return null

        val bytes = buffer.toByteArray()

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This decode allocates no pixels; bytes that are not an image leave non-positive sizes
        // and are rejected.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > MAX_DIMENSION || bounds.outHeight > MAX_DIMENSION) {
            return null
        }

        var sample = 1
        // Doubles until the longer side fits: for 1000x600 the longer side divides to 1000, 500,
        // then 250, giving sample 4.
        while (max(bounds.outWidth, bounds.outHeight) / sample > TARGET_DIMENSION) {
            sample *= 2
        }
        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sample }
        // Decodes at about 1/sample per side (250x150 above) and returns null if decoding fails.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions)
    }
}
