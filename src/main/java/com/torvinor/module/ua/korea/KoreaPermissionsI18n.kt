/*
 * Supplies Korean permission-notice strings, resolving each key first from a JSON asset map, then
 * from a built-in table, then returning the key itself. The asset is read and parsed once, on the
 * first lookup and under a lock. The outcome, including an empty map after a failure, is kept in
 * koMap for later calls.
 */
package com.torvinor.module.ua.korea

import android.content.Context
import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication
import com.torvinor.support.base.Tools
import com.landaRen.support.utils.GsonUtils

/**
 * 韩国地区权限说明文案 i18n。
 *
 * 优先读取 assets 中的 sdk/s/ko.json；读取失败或缺少对应键时回退到硬编码韩文，
 * 两者都没有时直接返回键名。
 */
object KoreaPermissionsI18n {
    const val TAG = "KoreaPermissionsI18n"

    const val TITLE = "permissions_tips_title"
    const val DESC = "permissions_tips_desc"
    const val REQUIRED = "permissions_tips_required"
    const val OPTIONAL = "permissions_tips_optional"
    const val CONFIRM = "permissions_tips_confirm"

    const val FONT_LANGUAGE = "ko"

    const val KO_ASSETS_PATH = "sdk/s/ko.json"

    // Fallback: used when sdk/s/ko.json cannot be loaded or lacks a key.
    private val fallback = mapOf(
        TITLE to "접근 권한 안내",
        DESC to "본 안내는 서비스 이용 중 필요할 수 있는 접근 권한에 대해 안내해 드리는 것으로, 권한 요청이나 동의 절차가 아닙니다. 선택 접근 권한에 동의하지 않아도 서비스를 이용할 수 있으나, 일부 기능은 제한될 수 있습니다.",
        REQUIRED to "필수 접근 권한",
        OPTIONAL to "선택 접근 권한",
        CONFIRM to "확인"
    )

    // 加载结果缓存；加载失败时缓存空表，不再重试。
    private var koMap: Map<String, String>? = null

    /**
     * Locking keeps concurrent first lookups from reading the asset more than once.
     */
    @Synchronized
    private fun loadKoMap(context: Context): Map<String, String> {
        koMap?.let { return it }
        val loaded = try {
            val raw = context.assets.open(KO_ASSETS_PATH).bufferedReader()
                .use { it.readText() }
            GsonUtils.toMaps<String>(Tools.unicodeToCn(raw))
        } catch (e: Exception) {
            ComboLog.i("$TAG load sdk/s/ko.json failed, use fallback", e)
            null
        }
        val result: Map<String, String> = loaded ?: emptyMap()
        koMap = result
        return result
    }

    fun getString(key: String): String {
        val context = ComboApplication.getContext()
        val value = loadKoMap(context)[key]
        // An empty asset value counts as absent, so {"permissions_tips_confirm": ""} still yields
        // 확인 from the built-in table.
        if (!value.isNullOrEmpty()) {
            return value
        }
        // A key found in neither map, such as "foo", comes back unchanged.
        return fallback[key] ?: key
    }

    /**
     * Each accessor calls getString with one of the five fixed keys.
     */
    fun title(): String = getString(TITLE)

    fun description(): String = getString(DESC)

    fun requiredTitle(): String = getString(REQUIRED)

    fun optionalTitle(): String = getString(OPTIONAL)

    fun confirm(): String = getString(CONFIRM)
}
