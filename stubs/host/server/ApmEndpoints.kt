/*
 * Stand-in for the APM's report server: the event endpoint (one path per area), the tracking
 * endpoint of the SDK's self-monitoring, and the chunked attachment upload. Each keeps what it
 * received, and prints one line for it, so a run or a test can show what arrived.
 */
package server

import org.json.JSONObject
import java.util.Base64
import java.util.Collections

object ApmEndpoints : StandInEndpoints {

    /** The events received: the request body, its upload content parsed. */
    val events: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    val tracks: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    /** Attachment chunks received: msg_id, file_name, index, total and the chunk's size. */
    val chunks: MutableList<Map<String, String>> = Collections.synchronizedList(mutableListOf())

    override fun routes(server: StandInServer): Map<String, (StandInRequest) -> StandInResponse?> = mapOf(
        "/apm/os/report" to ::report,
        "/apm/cn/report" to ::report,
        "/apm/track" to ::track,
        "/apm/attachment" to ::attachment,
    )

    private fun report(request: StandInRequest): StandInResponse {
        val body = runCatching { JSONObject(request.body) }.getOrNull()
        val content = body?.optJSONObject("uploadContent")
        val msgId = body?.optString("msgId").orEmpty()
        val dump = body?.optString("dump").orEmpty()
        val dumpOk = dump.isEmpty() || runCatching { Base64.getDecoder().decode(dump) }.isSuccess
        if (request.method != "POST" || content == null || msgId.isEmpty() || !dumpOk) {
            return answer(400, -1, "bad event", null)
        }
        events.add(body)
        val plugin = content.optJSONObject("APMInfo")?.optString("PluginName")
        val data = content.optJSONObject("PluginData")
        println("SERVER <- ${request.path}: $plugin event $msgId" +
            (if (data?.has("StartUp") == true) ", start-up trace" else "") +
            (data?.optString("CrashType")?.takeIf { it.isNotEmpty() }?.let { ", crash type $it" } ?: "") +
            (data?.optString("LogType")?.takeIf { it.isNotEmpty() }?.let { ", log type $it, title ${data.optString("Title")}" } ?: "") +
            (if (dump.isNotEmpty()) ", dump ${Base64.getDecoder().decode(dump).size} bytes" else ""))
        return answer(200, 0, "OK", JSONObject().put("msgId", msgId))
    }

    private fun track(request: StandInRequest): StandInResponse {
        val body = runCatching { JSONObject(request.body) }.getOrNull()
            ?: return answer(400, -1, "bad tracking point", null)
        tracks.add(body)
        println("SERVER <- ${request.path}: ${body.optString("report_tag")}")
        return answer(200, 0, "OK", null)
    }

    private fun attachment(request: StandInRequest): StandInResponse {
        val query = request.query
        val index = query["index"]?.toIntOrNull()
        val total = query["total"]?.toIntOrNull()
        if (query["msg_id"].isNullOrEmpty() || index == null || total == null || index !in 0 until total) {
            return answer(400, -1, "bad chunk", null)
        }
        chunks.add(query + ("size" to request.body.length.toString()))
        println("SERVER <- ${request.path}: ${query["msg_id"]} chunk ${index + 1}/$total of ${query["file_name"]}")
        return answer(200, 0, "OK", null)
    }

    private fun answer(status: Int, retcode: Int, message: String, data: JSONObject?) = StandInResponse(
        status, JSONObject().put("retcode", retcode).put("message", message).put("data", data ?: JSONObject.NULL).toString()
    )
}
