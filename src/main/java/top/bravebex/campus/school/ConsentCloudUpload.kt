/*
 * Uploads timetable text held in Compose state through CampusApi.syncTimetable.
 */
package top.bravebex.campus.school

import android.content.Context
import androidx.compose.runtime.MutableState
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.net.ApiResult
import top.bravebex.campus.net.CampusApi

/**
 * Reads the state value once when called; the ApiResult passes back unchanged.
 */
private suspend fun consentCloudUpload(
    context: Context,
    db: CampusDb,
    api: CampusApi,
    cleanedActivities: MutableState<String>,
): ApiResult<String> = api.syncTimetable(
    context,
    db,
    cleanedActivities.value,
)
