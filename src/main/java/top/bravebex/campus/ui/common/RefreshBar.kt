/*
 * Shows a tappable card bar with the time of the last plan sync and lets a logged-in user run a
 * refresh. When the bar enters composition, it reads the stored sync time from the meta table on
 * the IO dispatcher. A tap runs the refresh action in the composition's coroutine scope: either
 * the caller's action or a default that calls RemoteSync.sync with the saved token. The result
 * sets a success or failure hint, and then the sync time is read again. The refreshing flag blocks
 * overlapping runs and sets the label, colours and button text, and a failure adds a note line
 * below.
 */
package top.bravebex.campus.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.remote.PlanApplier
import top.bravebex.campus.data.remote.RemoteSync
import top.bravebex.campus.data.remote.TokenStore
import top.bravebex.campus.net.ApiResult
import top.bravebex.campus.net.CampusApi
import top.bravebex.campus.ui.theme.C
import top.bravebex.campus.ui.theme.digits

/**
 * "最近更新"条 + 一键「刷新」。
 *
 * 「最近更新」时间从 meta 表 `plan_synced_at` 读取（刷新条进组合时读、每次刷新后重读）；
 * 没有记录时由 [RefreshLogic.summary] 决定显示内容。
 *
 * @param refresh 抓取+落库的动作，返回 [ApiResult]（仅用于展示成功/失败信息）。默认走
 *   [RemoteSync.sync]。刷新动作之后再统一读库并刷新时间。
 */
@Composable
fun RefreshBar(
  db: CampusDb,
  modifier: Modifier = Modifier,
  refresh: (suspend () -> ApiResult<PlanApplier.Result>)? = null,
) {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  // Stays null until the first read finishes, or when the meta lookup fails; RefreshLogic.summary
  // decides what to show for null.
  var lastSyncedAt by remember { mutableStateOf<String?>(null) }
  var refreshing by remember { mutableStateOf(false) }
  /** 刷新成功的简短结果提示（统计）。 */
  var doneHint by remember { mutableStateOf<String?>(null) }
  /** 刷新失败的提示。 */
  var failHint by remember { mutableStateOf<String?>(null) }
  // The token is checked only when this state is first remembered, and nothing in this function
  // changes it afterwards.
  var loggedIn by remember { mutableStateOf(TokenStore.token(ctx) != null) }

  // 从 meta 读持久化的上次刷新时刻，读失败时为 null。
  suspend fun reloadLastSync() {
    // runCatching turns any DAO exception into null, so a failed read shows the same text as
    // having no record.
    lastSyncedAt = withContext(Dispatchers.IO) {
      runCatching { db.dao().metaGet(RemoteSync.META_SYNCED_AT) }.getOrNull()
    }
  }
  // The Unit key makes this run once each time the bar enters composition.
  LaunchedEffect(Unit) { reloadLastSync() }

  if (!loggedIn) return // 未登录不显示刷新条

  // 默认：用已保存的 token 调 RemoteSync.sync。
  val doRefresh: suspend () -> ApiResult<PlanApplier.Result> = refresh ?: remember(ctx, db) {
    suspend suspend@{
        // The token is read at tap time. If it is missing, the lambda returns a 401 error without
        // any network call, and the bar shows that error's message as a failure hint.
        val token = TokenStore.token(ctx) ?: return@suspend ApiResult.Err(401, "登录已过期，请重新登录")
        RemoteSync.sync(ctx, db, CampusApi(), token)
      }
  }

  fun refreshNow() {
    // Ignores taps while a run is active; the clickable row is also disabled then.
    if (refreshing) return
    refreshing = true
    // Both hints are cleared so the bar shows the progress text, not the previous outcome.
    doneHint = null
    failHint = null
    scope.launch {
      when (val r = doRefresh()) {
        is ApiResult.Ok -> {
          // Missing keys count as 0; for example, counts {courses=12} gives doneText(12, 0, null).
          val c = r.value.counts
          doneHint = RefreshLogic.doneText(c["courses"] ?: 0, c["tasks"] ?: 0, null)
        }
        is ApiResult.Err -> failHint = RefreshLogic.failText(r.message)
      }
      // Runs after both success and failure.
      reloadLastSync() // 刷新后重读，时间即时刷新
      refreshing = false
    }
  }

  Column(modifier.fillMaxWidth().padding(vertical = 6.dp)) {
    Row(
      modifier = Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(9.dp))
          .background(C.card)
          .clickable(enabled = !refreshing) { refreshNow() }
          .padding(horizontal = 11.dp, vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Order of precedence: progress text, then failure, then success, then the summary. A hint
      // stays until the next tap clears it.
      val text = when {
        refreshing -> "正在刷新…"
        failHint != null -> failHint!!
        doneHint != null -> doneHint!!
        else -> RefreshLogic.summary(lastSyncedAt)
      }
      androidx.compose.material3.Text(
        text,
        style = digits,
        color = when {
          refreshing -> C.txt3
          failHint != null -> C.amber
          doneHint != null -> C.green
          else -> C.txt3
        },
        fontSize = 11.sp,
        modifier = Modifier.weight(1f),
      )
      Spacer(Modifier.width(9.dp))
      // After a failure the button reads "重试"; otherwise it reads "刷新", or an ellipsis while
      // refreshing.
      androidx.compose.material3.Text(
        if (refreshing) "…" else if (failHint != null) "重试" else "刷新",
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (refreshing) C.line else C.cyan)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        color = if (refreshing) C.txt3 else C.bg,
        fontSize = 11.5.sp,
        fontWeight = FontWeight.SemiBold,
      )
    }
    // 失败时附一行说明。
    if (failHint != null) {
      Spacer(Modifier.height(3.dp))
      androidx.compose.material3.Text(
        "刷新只取已保存的云端内容；教务课表变化需重新导入",
        modifier = Modifier.padding(start = 2.dp),
        color = C.txt3,
        fontSize = 10.sp,
      )
    }
  }
}
