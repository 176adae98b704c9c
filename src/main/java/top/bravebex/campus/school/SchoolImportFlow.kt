package top.bravebex.campus.school

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import top.bravebex.campus.data.local.CampusDb

private suspend fun receiveTimetableWork(
    raw: String,
    db: CampusDb,
    ctx: Context,
    attemptMessage: MutableState<String>
) {
    try {
        val parsed = Json.parseToJsonElement(raw) as JsonArray
        // Every course needs exact "HH:mm" start and end times before anything is saved.
        require(parsed.all { course ->
            listOf("startTime", "endTime").all { key ->
                ((course as JsonObject)[key] as? JsonPrimitive)?.content?.matches(Regex("\\d{2}:\\d{2}")) == true
            }
        }) { "已识别课程，但缺少学校精确作息时间；尚未保存，原课表未改变" }
        // A time such as 25:00 matches the pattern but makes parse throw, and equal or reversed
        // times fail here. Either way nothing is saved.
        parsed.forEach { course ->
            val obj = course as JsonObject
            require(
                LocalTime.parse((obj.getValue("startTime") as JsonPrimitive).content) <
                    LocalTime.parse((obj.getValue("endTime") as JsonPrimitive).content)
            ) { "学校时间不合法，原课表未改变" }
        }
        // Saving starts only after every course has passed both checks.
        val result = withContext(Dispatchers.IO) { saveTimetableResult(db, raw) }
        if (!result.imported) throw IllegalStateException("没有可保存课程，原课表未改变")
        withContext(Dispatchers.Main) { showSavedHint(ctx) }
        attemptMessage.value = "已保存 ${result.counts["courses"] ?: 0} 门课。请核对周次、时间和地点。"
    } catch (e: Exception) {
        // Any exception, including a failed cast of the JSON, ends here and its message is shown
        // to the user.
        attemptMessage.value = e.message ?: "读取失败，原课表未改变"
    }
}
