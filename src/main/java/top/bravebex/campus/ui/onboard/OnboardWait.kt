/*
 * Shows the waiting screen while a class join is processed. WaitingScreen polls api.onboard with
 * the token and keeps the latest OnboardState. WaitingBody only draws that state, the step list
 * and the buttons. When OnboardLogic.settled accepts a result, the cloud plan is fetched and
 * applied to the local database on the IO dispatcher, then onDone runs. A "failed" state stops
 * polling until the retry button toggles retrying, which restarts the polling effect. Skipping
 * also tries to pull the plan, ignoring any failure, and then calls onSkip.
 */
package top.bravebex.campus.ui.onboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.remote.PlanApplier
import top.bravebex.campus.net.ApiResult
import top.bravebex.campus.net.CampusApi
import top.bravebex.campus.net.OnboardState

/**
 * 入班等待：轮询解析进度；就绪后把云端计划拉进本地库再进 App。
 * 失败可重试，也可跳过带模板进；慢时提示可退出重进。
 */

@Composable
private fun StepRow(title: String, status: String) {
    // Only the exact strings "done", "doing" and "fail" count as active states; any other status
    // string is drawn in the faded waiting style and labelled as waiting.
    val done = status == "done"
    val doing = status == "doing"
    val fail = status == "fail"
    val dotColor = when {
        fail -> MaterialTheme.colorScheme.error
        done || doing -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.onBackground.copy(alpha = 0.3f)
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot takes dotColor, then gets its own alpha: 0.9 for any active state, 0.5
        // otherwise, so waiting dots fade twice, once in dotColor and once here.
        Box(modifier = Modifier.size(7.dp).background(dotColor.copy(alpha = if (done || doing || fail) 0.9f else 0.5f), RoundedCornerShape(50)))
        Spacer(Modifier.width(12.dp))
        Text(title, color = MaterialTheme.colorScheme.onBackground.copy(alpha = if (done || doing || fail) 0.9f else 0.42f),
            fontSize = 14.sp, fontWeight = if (doing) FontWeight.Medium else FontWeight.Normal)
        // The weighted spacer pushes the status label to the right edge of the row.
        Spacer(Modifier.weight(1f))
        Text(
            when {
                fail -> "没成功"
                done -> "完成"
                doing -> "进行中"
                else -> "等待"
            },
            color = dotColor, fontSize = 12.sp
        )
    }
}

/** 入班等待纯渲染（无副作用）。retrying=重试中、secs=已等秒数。 */
@Composable
fun WaitingBody(
    st: OnboardState,
    secs: Int = 0,
    retrying: Boolean = false,
    onRetry: () -> Unit = {},
    onSkip: () -> Unit = {}
) {
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 36.dp)) {
        StepDots(1)

        Text(OnboardLogic.headline(st), color = MaterialTheme.colorScheme.onBackground, fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(OnboardLogic.explain(st),
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = if (st.state == "failed") 0.85f else 0.6f),
            fontSize = 13.sp, lineHeight = 21.sp)

        Spacer(Modifier.height(24.dp))

        // The whole step block, including the percent and elapsed-seconds row, is left out when
        // OnboardLogic.steps returns an empty list.
        if (OnboardLogic.steps(st).isNotEmpty()) {
            Column(modifier = Modifier.fillMaxWidth()) {
                OnboardLogic.steps(st).forEach { (title, status) -> StepRow(title, status) }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("已完成 ${OnboardLogic.percentText(st)}", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.45f), fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                Text("已等 $secs 秒", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.45f), fontSize = 12.sp)
            }
        }

        Spacer(Modifier.height(22.dp))
        Box(modifier = Modifier.fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.25f), RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.06f), RoundedCornerShape(10.dp))
            .padding(14.dp)) {
            Text(
                "这期间可以退出 App，服务端会继续跑；\n回来重新打开就能看到进度。第一次大约 1~2 分钟。",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f), fontSize = 12.sp, lineHeight = 19.sp
            )
        }

        // This weighted spacer fills the free height, which pins the retry or hint section to the
        // bottom of the screen.
        Spacer(Modifier.weight(1f))

        // When OnboardLogic.showSkip allows it, retry and skip are offered. Retry is disabled
        // while a restart request is in flight, so a second tap cannot send another restart.
        if (OnboardLogic.showSkip(st)) {
            PrimaryButton("重试", enabled = !retrying, onClick = onRetry)
            Spacer(Modifier.height(6.dp))
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                TextLink("先跳过，用模板进去看看", onClick = onSkip)
            }
        } else {
            // The slow-wait hint, and the skip link under it, depend only on secs, not on the
            // server state.
            Text(
                if (OnboardLogic.showSlowHint(secs)) "比平时慢了一点，再等一会儿；一直不动可以退出去重进" else "请稍等…",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.45f), fontSize = 12.sp
            )
            if (OnboardLogic.showSlowHint(secs)) {
                Spacer(Modifier.height(6.dp))
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    TextLink("先跳过，用模板进去看看", onClick = onSkip)
                }
            }
        }
    }
}

@Composable
fun WaitingScreen(api: CampusApi, db: CampusDb, token: String, onDone: () -> Unit, onSkip: () -> Unit) {
    // onDone=就绪且已拉计划；onSkip=先跳过走模板。
    var state by remember { mutableStateOf(OnboardState(stage = "正在连接服务器")) }
    // secs is not measured time. It grows by 2 after every poll, whatever delay pollMs chose, so
    // five polls always show 10 seconds. It is also not reset when polling restarts.
    var secs by remember { mutableStateOf(0) }
    // retrying is a key of the polling effect, so both the switch to true and the switch back to
    // false cancel the running loop and start a fresh one.
    var retrying by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // 轮询 onboard，settled 停；就绪立刻拉计划入库再进 App。
    // retrying 变化时重启轮询。
    LaunchedEffect(token, retrying) {
        while (true) {
            // A successful poll replaces the whole displayed state with the server's answer.
            when (val r = api.onboard(token)) {
                is ApiResult.Ok -> {
                    state = r.value
                    if (OnboardLogic.settled(r.value)) {
                        // The plan is applied only if the fetch succeeds. onDone runs in either
                        // case, so a failed plan fetch still enters the app.
                        api.plan(token).let { if (it is ApiResult.Ok) withContext(Dispatchers.IO) { PlanApplier.apply(db, it.value) } }
                        onDone(); return@LaunchedEffect
                    }
                }
                is ApiResult.Err -> {
                    // A network error keeps the last known state and only swaps in the error
                    // message. "none" becomes "pending", so a first-poll error shows as pending,
                    // while "failed" stays failed.
                    state = state.copy(state = if (state.state == "none") "pending" else state.state, message = r.message)
                }
            }
            // This check runs after both branches, so a failure reported by the server stops
            // polling just as it would for the kept state.
            if (state.state == "failed") return@LaunchedEffect   // 故障停轮询，等用户点重试
            // pollMs receives the counted seconds, so OnboardLogic can stretch the polling
            // interval as the wait goes on.
            delay(OnboardLogic.pollMs(secs))
            secs += 2
        }
    }

    WaitingBody(
        state, secs, retrying,
        onRetry = {   // 重启；重试中按钮禁用，结束后 retrying 变化重跑轮询
            retrying = true
            scope.launch { api.onboardRestart(token, true); retrying = false }
        },
        onSkip = {   // 先跳过：也拉一遍计划，失败无妨
            scope.launch {
                // The skip path pulls and applies the plan the same way as the ready path. Any
                // error is ignored, and onSkip always runs once the fetch returns.
                api.plan(token).let { if (it is ApiResult.Ok) withContext(Dispatchers.IO) { PlanApplier.apply(db, it.value) } }
                onSkip()
            }
        }
    )
}
