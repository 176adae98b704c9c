/*
 * Wraps CampusApi.learningSearch as a suspend function of query and scope, so it fits wherever
 * that function type is expected.
 */
package top.bravebex.campus.ui.library

import top.bravebex.campus.net.ApiResult
import top.bravebex.campus.net.CampusApi
import top.bravebex.campus.net.LearningSearchResult

internal class LearningSearchCall(private val api: CampusApi) : suspend (String, String) -> ApiResult<LearningSearchResult> {
    override suspend fun invoke(query: String, scope: String): ApiResult<LearningSearchResult> {
        // The scope argument is not forwarded, so every call searches with "all".
        return api.learningSearch(query, "all")
    }
}
