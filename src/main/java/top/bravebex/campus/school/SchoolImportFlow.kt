/*
 * Runs the school timetable import as a three-stage screen held in `stage`. Intro collects the
 * options (keep manual courses, remember login, save credentials) and opens Web, which hosts
 * `SchoolWebLogin`. The raw text captured there goes to `handleRaw`, which imports it locally,
 * marks the timetable updated, refreshes the widget and switches to Summary. Cloud upload starts
 * only from Summary, after `CloudConsentDialog` is accepted, through `consentCloud`.
 * `checkAndSaveReceivedTimetable` is a separate path that validates a JSON course list before
 * saving it and reports the outcome through a message state.
 */
package top.bravebex.campus.school

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import top.bravebex.campus.BuildConfig
import top.bravebex.campus.alarm.DailyTimetableCheck
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.EamsLocalImport
import top.bravebex.campus.net.ApiResult
import top.bravebex.campus.net.CampusApi
import top.bravebex.campus.ui.theme.C
import top.bravebex.campus.widget.TodayWidgetProvider

/**
 * Reports success or failure only by writing to `attemptMessage`. Any exception lands in the
 * single catch, including a cast failure when `raw` is not an array of objects, and its message is
 * shown, or the fallback text if it has none.
 */
internal suspend fun checkAndSaveReceivedTimetable(
    raw: String,
    db: CampusDb,
    ctx: Context,
    attemptMessage: MutableState<String>
) {
    try {
        // `matches` needs the whole string to fit, so "08:00" passes while "8:00" or "08:00:00"
        // fails the check below. "25:00" passes the regex, but `LocalTime.parse` then throws in
        // the next loop.
        val parsed = Json.parseToJsonElement(raw) as JsonArray
        // Every course needs exact "HH:mm" start and end times before anything is saved.
        require(parsed.all { course ->
            listOf("startTime", "endTime").all { key ->
                ((course as JsonObject)[key] as? JsonPrimitive)?.content?.matches(Regex("\\d{2}:\\d{2}")) == true
            }
        }) { "已识别课程，但缺少学校精确作息时间；尚未保存，原课表未改变" }
        // The start time must be strictly earlier than the end time. For example, "10:00"/"09:00"
        // fails, and so does an equal pair such as "08:00"/"08:00".
        parsed.forEach { course ->
            val obj = course as JsonObject
            require(
                LocalTime.parse((obj.getValue("startTime") as JsonPrimitive).content) <
                    LocalTime.parse((obj.getValue("endTime") as JsonPrimitive).content)
            ) { "学校时间不合法，原课表未改变" }
        }
        // Storage is touched only after both checks pass, which is why the failure messages can
        // say the existing timetable is unchanged. The write runs on the IO dispatcher.
        val result = withContext(Dispatchers.IO) { importReceivedTimetable(db, raw) }
        // Throwing here sends this text through the same catch, so it becomes `attemptMessage`.
        if (!result.imported) throw IllegalStateException("没有可保存课程，原课表未改变")
        // The Toast is posted on the Main dispatcher because this suspend function may be resumed
        // on another thread.
        withContext(Dispatchers.Main) { showSavedHint(ctx) }
        // A result without a "courses" count reports 0 courses.
        attemptMessage.value = "已保存 ${result.counts["courses"] ?: 0} 门课。请核对周次、时间和地点。"
    } catch (e: Exception) {
        attemptMessage.value = e.message ?: "读取失败，原课表未改变"
    }
}

/** 收到的课表已存进本机。 */
internal fun showSavedHint(ctx: Context) {
    Toast.makeText(ctx, "课表已保存到本机", Toast.LENGTH_SHORT).show()
}

/**
 * 联网登录（WebView）→ 本地导入 →（可选）云端同步。
 */
@Composable
fun SchoolImportFlow(
    db: CampusDb,
    api: CampusApi,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // 当前学校固定；清理之前保存过的学校选择
    val school = SchoolRegistry.cupk
    // Inside `remember`, the preference removal runs once when this composable enters composition,
    // not on every recomposition. `runCatching` discards any failure.
    remember { runCatching { ctx.getSharedPreferences("school_choice", Context.MODE_PRIVATE).edit().remove("id").apply() } }

    // While this is non-null, the dialog below is shown. Closing or dismissing the dialog sets it
    // back to null.
    var attemptMessage by remember { mutableStateOf<String?>(null) }

    val receiveTimetable: (String) -> Unit = remember(scope, db, ctx) {
        { raw ->
            scope.launch {
                attemptMessage = EamsLocalImport.receiveTimetable(ctx, db, raw)
            }
        }
    }
    if (attemptMessage != null) {
        AlertDialog(
            onDismissRequest = { attemptMessage = null },
            confirmButton = { TextButton(onClick = { attemptMessage = null }) { Text("关闭") } },
            title = { Text("正在请求…") },
            text = { Text(attemptMessage!!) },
        )
    }

    // Drives the `when` below. It starts at Intro and is changed by the login button, the web
    // callbacks and `handleRaw`.
    var stage by remember { mutableStateOf(Stage.Intro) }
    var err by remember { mutableStateOf<String?>(null) }
    var imported by remember { mutableStateOf<EamsLocalImport.ImportResult?>(null) }
    // Second element of the `importRaw` result; it stays empty until an import succeeds.
    // `consentCloud` refuses to run while this is blank.
    var cleanedActivities by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var cloudMessage by remember { mutableStateOf<String?>(null) }
    var cloudSynced by remember { mutableStateOf(false) }
    var showCloudConsent by remember { mutableStateOf(false) }
    // 登录会话：已记住，或从未询问过时默认勾选。
    var rememberLogin by remember {
        // True when a session is already remembered or the question was never asked. On a fresh
        // install, `asked` is false, so the box starts checked.
        mutableStateOf(
            SchoolSession.remembered(ctx) || !SchoolSession.asked(ctx)
        )
    }
    // 勾选「记住登录」前的确认框。
    var confirmRemember by remember { mutableStateOf(false) }
    // 是否把账号密码也记住（登录页自动填好），与会话复用独立；初值取本机是否已保存。加密落本机。
    var saveCred by remember { mutableStateOf(CredentialVault.has(ctx)) }
    // State for the credential dialog: whether it is open, the typed account and password, an
    // inline error, and a pending Toast text.
    var credDialog by remember { mutableStateOf(false) }
    var credUser by remember { mutableStateOf("") }
    var credPass by remember { mutableStateOf("") }
    var credErr by remember { mutableStateOf<String?>(null) }
    var credToast by remember { mutableStateOf<String?>(null) }
    // 取消记住或清除会话后的提示
    var forgetNotice by remember { mutableStateOf(false) }
    // Passed straight to `importRaw` as its last argument, so the checkbox value at the moment of
    // capture decides how the import runs.
    var keepManual by remember { mutableStateOf(true) }

    // The import runs on the IO dispatcher. On success, the result is stored, any earlier cloud
    // message is cleared, the timetable is marked updated, the widget is refreshed and the flow
    // moves to Summary. On failure, `err` is set and the flow returns to Intro, where the error
    // box shows it.
    fun handleRaw(raw: String) {
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    EamsLocalImport.importRaw(db, school, raw, keepManual)
                }
                imported = result.first
                cleanedActivities = result.second
                cloudMessage = null
                // 标记课表已更新，并刷新桌面小组件。
                DailyTimetableCheck.markUpdated(ctx)
                TodayWidgetProvider.refresh(ctx)
                stage = Stage.Summary
                // 云端同步不自动触发，需用户同意。
            } catch (e: Exception) {
                err = e.message ?: "本地导入失败"
                stage = Stage.Intro
            }
        }
    }

    // 同步进行中时忽略系统返回。
    val safeBack: () -> Unit = remember(onCancel) {
        { if (!busy) onCancel() }
    }
    BackHandler(onBack = safeBack)

    // Checking "remember login" only opens this dialog. `rememberLogin` becomes true, and the
    // choice is persisted, only when the confirm button is pressed.
    if (confirmRemember) {
        AlertDialog(
            onDismissRequest = { confirmRemember = false },
            confirmButton = {
                TextButton(onClick = {
                    SchoolSession.setRemembered(ctx, true, school); rememberLogin = true; confirmRemember = false
                }) { Text("仍要记住") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemember = false }) { Text("取消") }
            },
            title = { Text("记住关闭") },
            text = { Text("确认后，记住学校后台会话？。保存完整会话后，App 的\n首次打开绑定界面时会自动完成登录；会话过期需重新登录，\n不保证长期在线，且会话存在本机的安全加密区。") },
        )
    }

    // 凭据相关结果用 Toast 提示。
    LaunchedEffect(credToast) {
        val msg = credToast ?: return@LaunchedEffect
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
        credToast = null
    }

    if (credDialog) {
        // Dismiss and cancel both read `saveCred` back from the vault, so the checkbox returns to
        // unchecked unless credentials were actually stored.
        AlertDialog(
            onDismissRequest = { credDialog = false; saveCred = CredentialVault.has(ctx) },
            confirmButton = {
                TextButton(onClick = {
                    if (credUser.isBlank() || credPass.isEmpty()) {
                        credErr = "请填写账号和密码"
                    } else {
                        CredentialVault.save(ctx, credUser, credPass)
                        // The checkbox takes the vault's answer rather than a hard-coded true, so
                        // it reflects whatever `save` actually stored.
                        saveCred = CredentialVault.has(ctx)
                        credDialog = false
                        credToast = "已加密保存账号密码"
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { credDialog = false; saveCred = CredentialVault.has(ctx) }) { Text("取消") } },
            title = { Text("账号密码也记住？") },
            text = {
                Column {
                    Text(
                        "只存在这台手机，用系统密钥库加密，不上传、不参与云同步。" +
                        "共用手机不建议开启；关闭开关即删除。",
                        color = C.txt2, fontSize = 12.sp, lineHeight = 18.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = credUser, onValueChange = { credUser = it },
                        modifier = Modifier.fillMaxWidth(), singleLine = true,
                        label = { Text("学号 / 账号") },
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = credPass, onValueChange = { credPass = it },
                        modifier = Modifier.fillMaxWidth(), singleLine = true,
                        label = { Text("密码") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    )
                    credErr?.let { Spacer(Modifier.height(8.dp)); Text(it, color = C.red, fontSize = 12.sp) }
                }
            },
        )
    }

    // Shown after remembering is turned off or the session is cleared.
    if (forgetNotice) {
        AlertDialog(
            onDismissRequest = { forgetNotice = false },
            confirmButton = { TextButton(onClick = { forgetNotice = false }) { Text("知道了") } },
            title = { Text("会话过期的说明") },
            text = { Text("勾选记住一次登录会将账号密码在本机保留，以备之后的自动登录。若会话过期；可以随时取消勾选，并在「管理登录会话」里重新登录，学校端可能强制登录失效；App 会停止刷新并提示。") },
        )
    }

    when (stage) {
        // The empty `clickable` consumes taps so they do not reach whatever lies beneath this
        // full-screen column.
        Stage.Intro -> Column(
            modifier = Modifier
                .fillMaxSize()
                .background(C.bg)
                .clickable(enabled = true) {}
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 30.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "← 返回",
                    color = C.txt3,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .clickable { onCancel() }
                        .padding(vertical = 6.dp),
                )
            }
            Spacer(Modifier.height(18.dp))
            Text("导入官方教务课表", color = C.txt, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            Text(
                "课表默认只导入到你自己的手机里，不会发给任何服务器。\n" +
                    "登录发生在学校官方页面 ${school.origin}；App 默认不读取、不保存你的教务密码。",
                color = C.txt2,
                fontSize = 13.sp,
                lineHeight = 21.sp,
            )
            // Holds the message from a failed local import or a failed web login; it is cleared
            // only when replaced.
            err?.let { message ->
                Spacer(Modifier.height(16.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0x1FE5484D), RoundedCornerShape(10.dp))
                        .padding(12.dp),
                ) { Text(message, color = Color(0xFFC4454A), fontSize = 12.sp) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = keepManual, onCheckedChange = { keepManual = it })
                Text(
                    "保留本机手动课表\n" +
                    "取消勾选：使用官方课程时段替换；早晚自习保留",
                    color = C.txt2,
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Checking opens the confirmation dialog instead of setting the flag. Unchecking
                // persists false at once and shows the notice.
                Checkbox(
                    checked = rememberLogin,
                    onCheckedChange = {
                        if (it) {
                            confirmRemember = true   // 勾选 → 先弹确认框
                        } else {
                            SchoolSession.setRemembered(ctx, false, school)
                            rememberLogin = false
                            forgetNotice = true      // 取消勾选 → 弹出提示
                        }
                    },
                )
                Text(
                    "登录一次，以后进入自动登录\n" +
                    "只在本机保留登录会话，默认不保存密码",
                    color = C.txt2,
                    fontSize = 13.sp,
                )
            }
            if (rememberLogin) {
                Text(
                    "有效会话会复用，过期需重新登录；不保证永久在线。",
                    color = C.txt2, fontSize = 12.sp,
                )
                // Forgets the stored session for this school and unchecks the box, then shows the
                // same notice.
                TextButton(onClick = {
                    SchoolSession.forget(ctx, school)
                    rememberLogin = false
                    forgetNotice = true   // 清除后再提示一下
                }) { Text("清除当前会话") }
            }
            // 第二个独立开关：账号密码也记住（登录页自动填好）。
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Checking clears the fields and error and opens the credential dialog. Unchecking
                // deletes the saved credentials immediately and queues a Toast.
                Checkbox(
                    checked = saveCred,
                    onCheckedChange = {
                        if (it) {
                            credUser = ""; credPass = ""; credErr = null; credDialog = true
                        } else {
                            CredentialVault.clear(ctx)
                            saveCred = false
                            credToast = "已删掉本机保存的账号密码"
                        }
                    },
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text("账号密码也记住（自动登录）", color = C.txt2, fontSize = 13.sp)
                    Text(
                        if (saveCred) "已加密保存在本机；登录页会自动填好并提交"
                        else "不勾选：只保留登录会话，学校那边会话过期就要重新输",
                        color = C.txt3, fontSize = 11.sp, lineHeight = 16.sp,
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
            // 打开登录页
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(C.violet, RoundedCornerShape(10.dp))
                    .clickable {
                        // Marking the question as asked and saving the current choice means the
                        // initial `rememberLogin` value on the next visit follows this choice
                        // rather than the default.
                        SchoolSession.markAsked(ctx, school)
                        // 把当前勾选一并记录为该校偏好
                        SchoolSession.setRemembered(ctx, rememberLogin, school)
                        stage = Stage.Web
                    }
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) { Text("打开官方教务登录", color = MaterialTheme.colorScheme.onPrimary, fontSize = 14.sp) }
            Spacer(Modifier.height(16.dp))
            Text(
                "联网后可从「课表 → 更新课表」重新导入；本机内容可离线查看。",
                color = C.txt3, fontSize = 12.sp, lineHeight = 19.sp,
            )
            Spacer(Modifier.height(30.dp))
        }

        // Captured raw data goes to `handleRaw`. A failure returns to Intro with its message
        // shown, and cancelling leaves the whole flow through `onCancel`.
        Stage.Web -> SchoolWebLogin(
            profile = school,
            onCapture = ::handleRaw,
            onFailed = { e -> err = e; stage = Stage.Intro },
            onCancel = onCancel,
        )

        Stage.Summary -> Column(
            modifier = Modifier
                .fillMaxSize()
                .background(C.bg)
                .clickable(enabled = true) {}
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 30.dp),
        ) {
            Text(if (cloudSynced) "已同步到云端" else "已导入本机", color = C.txt, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            // `imported` can still be null here, so each count falls back to 0 when there is no
            // result or the key is missing.
            val result = imported
            Text(
                "读到 ${result?.counts?.get("courses") ?: 0} 门课 · ${result?.counts?.get("slots") ?: 0} 个上课时段。" +
                    "已有收藏和活动记录没有被改动。",
                color = C.txt2, fontSize = 13.sp, lineHeight = 21.sp,
            )
            Spacer(Modifier.height(20.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(C.violet, RoundedCornerShape(10.dp))
                    .clickable { onDone() }
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (cloudSynced) "完成" else "完成，仅保存在本机",
                    color = MaterialTheme.colorScheme.onPrimary, fontSize = 14.sp,
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(
                "可选：阅读并同意条款后才上传课表用于云端同步。" +
                    "已有账号会用现有账号；没有账号会新建一个随机访客账号，" +
                    "访客账号约 30 天过期，卸载/重装后无法找回（本机不会把它当学校学号信任）。",
                color = C.txt2, fontSize = 12.sp, lineHeight = 19.sp,
            )
            Spacer(Modifier.height(10.dp))
            // 云端地址含 example.invalid 时视为未连接云端
            val cloudConfigured = !BuildConfig.API_BASE.contains("example.invalid")
            // The button is tappable only when no sync is running, none has succeeded yet, and a
            // cloud address is configured.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(C.card, RoundedCornerShape(10.dp))
                    .clickable(enabled = !busy && !cloudSynced && cloudConfigured) { showCloudConsent = true }
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // While a sync runs, a spinner replaces the label. `busy` is cleared by
                // `consentCloud` when the request returns.
                if (busy) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.height(16.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.height(8.dp))
                        Text("正在同步…", color = C.txt2, fontSize = 13.sp)
                    }
                } else {
                    Text(
                        if (cloudSynced) "已同步，无需重复上传"
                        else if (!cloudConfigured) "此测试包未连接云端（仅本机导入）"
                        else "同意并同步到云端（可选）",
                        color = C.violet, fontSize = 14.sp,
                    )
                }
            }
            cloudMessage?.let { message ->
                Spacer(Modifier.height(16.dp))
                Text(message, color = C.violet, fontSize = 12.sp, lineHeight = 19.sp)
            }
            Spacer(Modifier.height(20.dp))
        }
    }

    // On agreement, the current `busy` and `cloudSynced` values are passed as snapshots, together
    // with setters that write back into this composable's state.
    if (showCloudConsent) {
        CloudConsentDialog(
            onCancel = { showCloudConsent = false },
            onAgree = {
                showCloudConsent = false
                consentCloud(scope, busy, { busy = it }, cloudSynced, { cloudSynced = it }, cleanedActivities, { cloudMessage = it }, ctx, db, api)
            },
        )
    }
}

/**
 * Takes plain values plus setter callbacks because it runs outside composition. Busy is raised
 * before the coroutine starts and lowered after the result arrives. Synced becomes true only for
 * `ApiResult.Ok`, whose value is shown as the message; an `Err` shows its message with a prefix.
 */
private fun consentCloud(
    scope: CoroutineScope,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    cloudSynced: Boolean,
    setCloudSynced: (Boolean) -> Unit,
    cleanedActivities: String,
    setCloudMessage: (String?) -> Unit,
    ctx: Context,
    db: CampusDb,
    api: CampusApi,
) {
    // UI 已禁用，这里再挡一次，防止重复上传。同步开始即置 busy。
    if (busy || cloudSynced || cleanedActivities.isBlank()) return
    setBusy(true)
    setCloudMessage(null)
    scope.launch {
        // The upload sends only the cleaned activities text from the last local import.
        val outcome = withContext(Dispatchers.IO) {
            api.syncTimetable(ctx, db, cleanedActivities)
        }
        setCloudSynced(outcome is ApiResult.Ok)
        setCloudMessage(
            when (outcome) {
                is ApiResult.Ok -> outcome.value
                is ApiResult.Err -> "云端同步没完成：${outcome.message}"
            },
        )
        setBusy(false)
    }
}

/**
 * Both the dismiss button and an outside dismissal call `onCancel`; only the confirm button calls
 * `onAgree`.
 */
@Composable
fun CloudConsentDialog(onCancel: () -> Unit, onAgree: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { TextButton(onClick = onAgree) { Text("同意并上传") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("只保留本机") } },
        title = { Text("是否上传课表用于云端同步？") },
        text = {
            Text(
                "只有你点击同意后才会发送。用于跨设备查看和本学期提醒，不会索要教务密码。" +
                    "已有账号直接同步；没有则新建约 30 天后过期的随机访客账号，" +
                    "访客账号无法在卸载/重装后找回，且 App 只把它当这台设备的随机身份，" +
                    "不会当学校学号使用。",
            )
        },
    )
}
