/*
 * Compose button that checks entered credentials, saves them with CredentialVault and reports the
 * outcome through the shared states.
 */
package top.bravebex.campus.school

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class SaveCredentialButton(
    private val ctx: Context,
    private val credUser: MutableState<String>,
    private val credPass: MutableState<String>,
    private val credErr: MutableState<String>,
    private val saveCred: MutableState<Boolean>,
    private val credDialog: MutableState<Boolean>,
    private val credToast: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The remembered click lambda, keyed on ctx, reads each state at click time, so it sees
        // current input.
        TextButton(
            onClick = remember(ctx) {
                {
                    // The user name must be non-blank, but the password need only be non-empty.
                    if (!credUser.value.isBlank() && credPass.value.isNotEmpty()) {
                        // Only the user name is trimmed; success closes the dialog and clears the
                        // password field.
                        if (CredentialVault.save(ctx, credUser.value.trim(), credPass.value)) {
                            saveCred.value = true
                            credDialog.value = false
                            credPass.value = ""
                            credToast.value = "已保存在本机，下次自动登录"
                        } else {
                            credErr.value = "没存上，稍后再试一次"
                        }
                    } else {
                        credErr.value = "账号和密码都要填"
                    }
                }
            },
            content = { Text("保存") },
        )
    }
}
