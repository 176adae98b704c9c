/*
 * Runs a learning search for a fixed query, using the injected search function when one is given
 * and otherwise a new LearningSearchCall over the API.
 */
package top.bravebex.campus.ui.library

import kotlinx.coroutines.CoroutineScope
import top.bravebex.campus.net.ApiResult
import top.bravebex.campus.net.CampusApi
import top.bravebex.campus.net.LearningSearchResult

private class LearningSearchSubmit(private val search: (suspend (String, String) -> ApiResult<LearningSearchResult>)?, private val query: String, private val api: CampusApi) : suspend (CoroutineScope) -> ApiResult<LearningSearchResult> {
    override suspend fun invoke(scope: CoroutineScope): ApiResult<LearningSearchResult> {
        // The CoroutineScope argument is unused, and the scope string is always "all".
        return (search ?: LearningSearchCall(api))(query, "all")
    }
}
