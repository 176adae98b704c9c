package top.bravebex.campus.ui.onboard

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.plan.Templates
import top.bravebex.campus.data.remote.TokenStore
import top.bravebex.campus.net.ApiResult
import top.bravebex.campus.net.CampusApi
import top.bravebex.campus.ui.theme.overlaySurface

/** 登录 → 选学习模块（第 0 步）→ 入班等待（第 1 步），走完或中途关掉都回到 App。 */
@Composable
fun LoginFlow(db: CampusDb, api: CampusApi, onClose: () -> Unit) {
    BackHandler(onBack = onClose)
    var token by remember { mutableStateOf<String?>(null) }
    var picked by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().overlaySurface) {
        val t = token
        when {
            t == null -> LoginScreen(api, onLoggedIn = { token = it }, onCancel = onClose)
            !picked -> ModulePickerScreen(db, onDone = { picked = true })
            else -> WaitingScreen(api, db, t, onDone = onClose, onSkip = onClose)
        }
    }
}

/** 账号密码登录；成功后会话存进 [TokenStore]。 */
@Composable
fun LoginScreen(api: CampusApi, onLoggedIn: (String) -> Unit, onCancel: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 36.dp)) {
        Text("登录", color = MaterialTheme.colorScheme.onBackground, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text("登录后课表和学习计划存在云端，换手机也在。", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f), fontSize = 13.sp)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), label = { Text("学号 / 账号") }, singleLine = true)
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            pass, { pass = it }, Modifier.fillMaxWidth(), label = { Text("密码") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        if (err.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text(err, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
        Spacer(Modifier.height(24.dp))
        PrimaryButton(if (busy) "正在登录…" else "登录", enabled = !busy && user.isNotBlank() && pass.isNotEmpty()) {
            busy = true
            err = ""
            scope.launch {
                when (val r = api.login(user.trim(), pass)) {
                    is ApiResult.Ok -> {
                        withContext(Dispatchers.IO) { TokenStore.save(ctx, r.value) }
                        onLoggedIn(r.value.token)
                    }
                    is ApiResult.Err -> err = r.message
                }
                busy = false
            }
        }
        TextLink("先不登录", onClick = onCancel)
    }
}

/** 第 0 步：勾选学习模块包，保存后标记入门完成。 */
@Composable
fun ModulePickerScreen(db: CampusDb, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val tpl = Templates.BUILT_IN
    val picked = remember { mutableStateListOf<String>() }
    val busy = remember { mutableStateOf(false) }
    val row = remember(picked) { ModulePickerItem(tpl.packs, picked) }
    Column(Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 36.dp)) {
        StepDots(0)
        Text("选几个学习模块", color = MaterialTheme.colorScheme.onBackground, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text("勾上的会变成每天 / 每周的学习任务，之后随时可改。", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f), fontSize = 13.sp)
        Spacer(Modifier.height(16.dp))
        LazyColumn(Modifier.weight(1f)) {
            items(tpl.packs.size, key = { tpl.packs[it].id }) { row(this, it) }
        }
        PrimaryButton(if (busy.value) "正在保存…" else "下一步", enabled = !busy.value) {
            busy.value = true
            scope.launch { savePicks(db, tpl, picked, busy, onDone) }
        }
    }
}
