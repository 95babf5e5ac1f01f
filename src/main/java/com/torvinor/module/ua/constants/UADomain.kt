package com.torvinor.module.ua.constants

import java.net.URLEncoder

/**
 * Where the agreement back end lives: one host per environment (1, 3 sandbox; 4, 5 preview;
 * 6, 7 dev; else production). The system property combo.host, when set, replaces the host of
 * every environment.
 */
object UADomain {
    private const val HOST_PROPERTY = "combo.host"
    private const val SANDBOX = "https://ua-sandbox.combo.invalid"
    private const val PREVIEW = "https://ua-preview.combo.invalid"
    private const val DEV = "https://ua-dev.combo.invalid"
    private const val PRODUCTION = "https://ua.combo.invalid"

    const val PATH_AGREEMENT = "/ua/agreement"
    const val PATH_COMPARE = "/ua/version/compare"

    @Volatile
    private var env = 0

    @Volatile
    private var gameBiz = ""

    fun setEnv(env: Int, gameBiz: String) {
        this.env = env
        this.gameBiz = gameBiz
    }

    fun host(): String = System.getProperty(HOST_PROPERTY)?.takeIf { it.isNotBlank() }?.removeSuffix("/")
        ?: when (env) {
            1, 3 -> SANDBOX
            4, 5 -> PREVIEW
            6, 7 -> DEV
            else -> PRODUCTION
        }

    /** The version check of the agreement server. */
    fun compareUrl(): String = host() + PATH_COMPARE

    /** The page of one agreement: 1 user agreement, 2 privacy, 4 minors, 5 third-party privacy. */
    fun getAgreementUrl(type: Int, appId: String, language: String, version: String, gameBiz: String): String =
        host() + PATH_AGREEMENT + "?type=$type" +
            "&app_id=" + encode(appId) +
            "&language=" + encode(language) +
            "&version=" + encode(version) +
            "&game_biz=" + encode(gameBiz.ifEmpty { this.gameBiz })

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
}
