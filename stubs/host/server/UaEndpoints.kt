/*
 * Stand-in for the user agreement back end, which cannot be had here: the agreement version
 * check, the agreement pages, and the Korea permissions notice. It holds the current agreement
 * version and the permission groups per app id and answers each request from them.
 */
package server

import org.json.JSONArray
import org.json.JSONObject

object UaEndpoints : StandInEndpoints {
    const val COMPARE = "/ua/version/compare"
    const val AGREEMENT = "/ua/agreement"
    const val KR_PERMISSIONS = "/combo/korea/permissions"

    /** The agreement version (major to minimum) per app id; an app id not listed has DEFAULT_VERSION. */
    val versions: MutableMap<String, Pair<Long, Long>> = java.util.concurrent.ConcurrentHashMap()
    val DEFAULT_VERSION = 1L to 0L

    /** App ids whose permissions notice is switched off (answered with retcode -115). */
    val unavailableKrAppIds: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** How long the permissions notice takes to answer, as on a slow network. */
    @Volatile
    var krDelayMillis = 0L

    /** Permission groups per app id (type 1 required, 0 optional); an app id not listed has DEFAULT_KR_GROUPS. */
    val krGroups: MutableMap<String, JSONArray> = java.util.concurrent.ConcurrentHashMap()
    val DEFAULT_KR_GROUPS: JSONArray get() = JSONArray()
        .put(group(1, "전화" to "게임 계정의 본인 확인에 사용합니다.", "계정" to "로그인 정보를 저장합니다."))
        .put(group(0, "마이크" to "음성 채팅에 사용합니다.", "알림" to "게임 소식을 알려 드립니다.", "주소록" to "친구 초대에 사용합니다."))

    private fun group(type: Int, vararg permissions: Pair<String, String>) = JSONObject()
        .put("type", type)
        .put("permissions", JSONArray(permissions.map { JSONObject().put("title", it.first).put("desc", it.second).put("icon", "") }))

    override fun routes(server: StandInServer): Map<String, (StandInRequest) -> StandInResponse?> = mapOf(
        COMPARE to ::compare,
        AGREEMENT to ::agreement,
        KR_PERMISSIONS to ::krPermissions,
    )

    /** modified when the version the client holds (major, minimum) is not the current one. */
    private fun compare(request: StandInRequest): StandInResponse {
        val appId = request.query["app_id"] ?: return error(-1, "app_id is required")
        val major = request.query["major"]?.toLongOrNull() ?: 0L
        val minimum = request.query["minimum"]?.toLongOrNull() ?: 0L
        val current = versions[appId] ?: DEFAULT_VERSION
        val data = JSONObject()
            .put("modified", current != major to minimum)
            .put("user_agreement", JSONObject()
                .put("appid", appId.toLongOrNull() ?: 0L)
                .put("language", request.query["language"] ?: "")
                .put("major", current.first)
                .put("minimum", current.second))
        return ok(data)
    }

    private fun agreement(request: StandInRequest): StandInResponse {
        val type = request.query["type"] ?: "1"
        val appId = request.query["app_id"] ?: ""
        val version = versions[appId] ?: DEFAULT_VERSION
        return StandInResponse(
            200,
            "<html><body><h1>Agreement $type</h1><p>app $appId, language ${request.query["language"]}, " +
                "version ${version.first}.${version.second}</p></body></html>",
            "text/html; charset=utf-8"
        )
    }

    private fun krPermissions(request: StandInRequest): StandInResponse {
        Thread.sleep(krDelayMillis)
        val appId = request.query["app_id"] ?: return error(-1, "app_id is required")
        if (appId in unavailableKrAppIds) {
            return error(-115, "permissions notice unavailable")
        }
        return ok(JSONObject().put("data", krGroups[appId] ?: DEFAULT_KR_GROUPS))
    }

    private fun ok(data: JSONObject) =
        StandInResponse(200, JSONObject().put("retcode", 0).put("message", "OK").put("data", data).toString())

    private fun error(code: Int, message: String) =
        StandInResponse(200, JSONObject().put("retcode", code).put("message", message).put("data", JSONObject.NULL).toString())
}
