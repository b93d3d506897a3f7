/*
 * Renders the About and license section of the settings screen and runs the manual update check.
 * SettingsUpdateCardContent holds MutableState handles that its caller owns, and Content reads or
 * writes them; it never creates them. The check-update button sets isCheckingUpdate and launches
 * checkForUpdate in the caller's scope. That function fetches VersionInfo on the IO dispatcher,
 * then either fills the update-dialog fields and raises showUpdateDialog or shows a toast. License
 * figures come from ActivationStorage and ActivationManager and are cached per licenseEpoch value,
 * so code that changes activation has to bump that counter before the card shows the change.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import com.ralrevo.plus.utils.ActivationManager
import com.ralrevo.plus.utils.ActivationStorage
import com.ralrevo.plus.utils.AppUpdateManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Stateless holder for the card: every field is shared state passed in by the screen, so dialogs
 * opened here (update, activation, agreement) are shown by whoever observes those same states.
 */
internal class SettingsUpdateCardContent(
    private val scope: CoroutineScope,
    private val isCheckingUpdate: MutableState<Boolean>,
    private val latestVersion: MutableState<String>,
    private val updateDescription: MutableState<String>,
    private val updateUrl: MutableState<String>,
    private val updateForce: MutableState<Boolean>,
    private val updateDownloading: MutableState<Boolean>,
    private val updateProgress: MutableIntState,
    private val updateDownloadedBytes: MutableLongState,
    private val updateTotalBytes: MutableLongState,
    private val updateError: MutableState<String?>,
    private val showUpdateDialog: MutableState<Boolean>,
    private val licenseEpoch: MutableState<Int>,
    private val activationDialogIsRenew: MutableState<Boolean>,
    private val showActivationDialog: MutableState<Boolean>,
    private val showAgreementDialog: MutableState<Boolean>,
) {
    /**
     * Declared on ColumnScope so it can only be called inside the settings screen's column; it
     * adds one padded inner column with the version row, the description lines and the license
     * status row.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("关于", style = MaterialTheme.typography.bodyLarge.copy(fontSize = 20.sp))
            Spacer(Modifier.height(8.dp))
            val context = LocalContext.current
            // Read on every recomposition; a null versionName falls back to "1.0", the same
            // default checkForUpdate uses for comparison.
            val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("业务通讯录 v$version", style = MaterialTheme.typography.bodyMedium.copy(fontSize = 18.sp), fontWeight = FontWeight.Medium)
                // Disabled while a check is running, and onCheckUpdateClick sets the flag before
                // launching, so a second tap cannot start a parallel request.
                TextButton(
                    onClick = {
                        onCheckUpdateClick(
                            scope = scope,
                            context = context,
                            isCheckingUpdate = isCheckingUpdate,
                            latestVersion = latestVersion,
                            updateDescription = updateDescription,
                            updateUrl = updateUrl,
                            updateForce = updateForce,
                            updateDownloading = updateDownloading,
                            updateProgress = updateProgress,
                            updateDownloadedBytes = updateDownloadedBytes,
                            updateTotalBytes = updateTotalBytes,
                            updateError = updateError,
                            showUpdateDialog = showUpdateDialog
                        )
                    },
                    enabled = !isCheckingUpdate.value
                ) {
                    CheckUpdateButtonContent(isCheckingUpdate = isCheckingUpdate)
                }
            }
            Text("功能丰富的本地通讯录应用", style = MaterialTheme.typography.bodyMedium.copy(fontSize = 18.sp))
            Text("使用售后，微信:example_support", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall.copy(fontSize = 16.sp))

            // License state is re-read whenever licenseEpoch changes
            val lv = licenseEpoch.value
            // Each value below is keyed on lv, so storage is queried once per epoch rather than on
            // every recomposition; a new epoch recomputes all of them together.
            val isActivated = remember(lv) { ActivationStorage.isActivated() }
            // Two separate activation sources: isActivated (storage) picks the status text and
            // buttons, while isActivatedState (manager) picks the icon and whether the expiry line
            // is shown.
            val isActivatedState = remember(lv) { ActivationManager.isActivated() }
            val isInTrial = remember(lv) { ActivationStorage.isInTrialPeriod() }
            val remainingTrialDays = remember(lv) { ActivationStorage.getRemainingTrialDays() }
            // Type 3 counts as a year card only when storage also reports activation, so a
            // non-activated install is never treated as a year card here.
            val isYearCard = remember(lv) { isActivated && ActivationStorage.getActivationType() == 3 }
            // The -1 and empty-string placeholders are never displayed, because the expiry line
            // below is guarded by isYearCard.
            val remainingYearDays = remember(lv) { if (isYearCard) ActivationManager.getRemainingYearDays() else -1L }
            val yearExpireDateText = remember(lv) { if (isYearCard) ActivationManager.getYearExpireDateText() else "" }
            // Mismatch and clock checks run only for activated installs; otherwise both stay false
            // and the trial branches below are reached.
            val isDeviceMismatch = remember(lv) { isActivated && ActivationStorage.isDeviceMismatch() }
            val isClockTampered = remember(lv) { isActivated && ActivationStorage.isClockTampered() }

            Divider()
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The icon and its tint follow the manager's answer, so they can differ from the
                // storage-based status text beside it.
                Icon(
                    imageVector = if (isActivatedState) Icons.Filled.Check else Icons.Filled.Settings,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (isActivatedState) Color(0xFF4CAF50) else Color(0xFFFF9800)
                )
                Column(modifier = Modifier.weight(1f)) {
                    val statusText = when {
                        isActivated && isYearCard -> "版本状态：年卡"
                        isActivated -> "版本状态：永久版"
                        isYearCard -> "版本状态：年卡（已到期）"
                        else -> "版本状态：试用版"
                    }
                    Text(
                        text = statusText,
                        color = when {
                            isActivated && isYearCard -> Color(0xFF4CAF50)
                            isActivated -> Color(0xFF4CAF50)
                            else -> Color(0xFFFF9800)
                        },
                        style = MaterialTheme.typography.bodyMedium.copy(fontSize = 18.sp),
                        fontWeight = FontWeight.Medium
                    )
                    if (isActivatedState && isYearCard) {
                        val expireDateText = yearExpireDateText
                        // Urgency colour from days left: with 5 days the first colour is used,
                        // with 20 the second, and with 45 the theme's onSurfaceVariant.
                        val daysColor = when {
                            remainingYearDays <= 7L -> Color(0xFFF44336)
                            remainingYearDays <= 30L -> Color(0xFFFF9800)
                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                        }
                        Text(
                            "有效期至 $expireDateText · 剩余 ${remainingYearDays} 天",
                            color = daysColor,
                            style = MaterialTheme.typography.bodySmall.copy(fontSize = 16.sp)
                        )
                    } else if (isYearCard && !isDeviceMismatch && !isClockTampered) {
                        Text("年卡已到期，请续费年卡或升级永久版", color = Color(0xFFF44336), style = MaterialTheme.typography.bodySmall.copy(fontSize = 16.sp))
                    } else if (isClockTampered) {
                        Text("系统时间异常，已进入只读模式，请恢复正确时间", color = Color(0xFFF44336), style = MaterialTheme.typography.bodySmall.copy(fontSize = 16.sp))
                    } else if (isDeviceMismatch) {
                        Text("激活信息与本机不匹配，请联系客服微信：example_support", color = Color(0xFFF44336), style = MaterialTheme.typography.bodySmall.copy(fontSize = 16.sp))
                    } else if (!isActivated && isInTrial) {
                        Text("剩余使用时间：${remainingTrialDays} 天", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall.copy(fontSize = 16.sp))
                    } else if (!isActivated) {
                        Text("试用期已结束，请输入激活码激活", color = Color(0xFFF44336), style = MaterialTheme.typography.bodySmall.copy(fontSize = 16.sp))
                    }
                }
                // Button choice follows the same priority: a year card always offers renewal, even
                // when expired, before mismatch or plain non-activation are considered.
                if (isYearCard) {
                    TextButton(
                        onClick = {
                            activationDialogIsRenew.value = true
                            showActivationDialog.value = true
                        },
                        enabled = true
                    ) {
                        Text("续费年卡", style = MaterialTheme.typography.labelLarge.copy(fontSize = 16.sp))
                    }
                } else if (isDeviceMismatch) {
                    // Storage is cleared before the epoch increment, so the recomputed values
                    // above see a non-activated state; the agreement dialog then starts activation
                    // again.
                    TextButton(
                        onClick = {
                            ActivationStorage.clear()
                            licenseEpoch.value += 1
                            showAgreementDialog.value = true
                        },
                        enabled = true
                    ) {
                        Text("重新激活", style = MaterialTheme.typography.labelLarge.copy(fontSize = 16.sp))
                    }
                } else if (!isActivated) {
                    // Non-activated installs go through the agreement dialog first rather than
                    // opening the activation dialog directly.
                    TextButton(
                        onClick = { showAgreementDialog.value = true },
                        enabled = true
                    ) {
                        Text("激活", style = MaterialTheme.typography.labelLarge.copy(fontSize = 16.sp))
                    }
                }
            }
            if (isActivated || licenseEpoch.value >= 0) HorizontalDivider()
        }
    }

    /**
     * Takes the state handles as parameters and forwards them unchanged; it only adds the
     * synchronous flag flip so the button reacts before the coroutine starts.
     */
    private fun onCheckUpdateClick(
        scope: CoroutineScope,
        context: Context,
        isCheckingUpdate: MutableState<Boolean>,
        latestVersion: MutableState<String>,
        updateDescription: MutableState<String>,
        updateUrl: MutableState<String>,
        updateForce: MutableState<Boolean>,
        updateDownloading: MutableState<Boolean>,
        updateProgress: MutableIntState,
        updateDownloadedBytes: MutableLongState,
        updateTotalBytes: MutableLongState,
        updateError: MutableState<String?>,
        showUpdateDialog: MutableState<Boolean>
    ) {
        isCheckingUpdate.value = true
        // The launched job belongs to the caller's scope, so if that scope is cancelled the
        // request is cancelled with it.
        scope.launch {
            checkForUpdate(
                context = context,
                latestVersion = latestVersion,
                updateDescription = updateDescription,
                updateUrl = updateUrl,
                updateForce = updateForce,
                updateDownloading = updateDownloading,
                updateProgress = updateProgress,
                updateDownloadedBytes = updateDownloadedBytes,
                updateTotalBytes = updateTotalBytes,
                updateError = updateError,
                showUpdateDialog = showUpdateDialog,
                isCheckingUpdate = isCheckingUpdate
            )
        }
    }
}

/** 「检查更新」按钮内容：检查中显示转圈。 */
@Composable
private fun RowScope.CheckUpdateButtonContent(isCheckingUpdate: MutableState<Boolean>) {
    // The spinner and spacer are added before the label, so the button keeps its text and only
    // gains an indicator while checking.
    if (isCheckingUpdate.value) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    Text("检查更新", style = MaterialTheme.typography.labelLarge.copy(fontSize = 16.sp))
}

/** 版本信息地址；系统属性 update.info.url 可指向其它服务器。 */
private const val UPDATE_INFO_URL = "https://activation.example/jihuo/version.php"

/**
 * 从更新服务器读取版本信息（VersionInfo JSON），比本机新时填好更新弹窗的状态并打开它，
 * 否则提示已是最新版本。
 */
private suspend fun checkForUpdate(
    context: Context,
    latestVersion: MutableState<String>,
    updateDescription: MutableState<String>,
    updateUrl: MutableState<String>,
    updateForce: MutableState<Boolean>,
    updateDownloading: MutableState<Boolean>,
    updateProgress: MutableIntState,
    updateDownloadedBytes: MutableLongState,
    updateTotalBytes: MutableLongState,
    updateError: MutableState<String?>,
    showUpdateDialog: MutableState<Boolean>,
    isCheckingUpdate: MutableState<Boolean>
) {
    try {
        // Only the network call and JSON parsing run on the IO dispatcher; the code after this
        // block runs back on the scope's own dispatcher, where the state writes and toasts happen.
        val info = withContext(Dispatchers.IO) {
            // System.getProperty returns UPDATE_INFO_URL whenever the update.info.url property is
            // unset.
            val request = Request.Builder().url(System.getProperty("update.info.url", UPDATE_INFO_URL)).build()
            // use closes the response on every path, including the throws below, so a failed or
            // malformed reply does not leave the connection open.
            OkHttpClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw Exception("网络请求失败: ${response.code}")
                // Gson returns null for a null body string, which is turned into an exception here
                // so the caller's catch reports it as a failed check.
                Gson().fromJson(response.body?.string(), VersionInfo::class.java) ?: throw Exception("服务器返回空响应")
            }
        }
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // Both the version name and the numeric code are passed, and AppUpdateManager decides from
        // them whether the server build is newer.
        if (AppUpdateManager.shouldUpdate(info.version, packageInfo.versionName ?: "1.0", info.versionCode, packageInfo.longVersionCode.toInt())) {
            latestVersion.value = info.version
            updateDescription.value = info.description
            updateUrl.value = info.downloadUrl
            updateForce.value = info.forceUpdate
            // The download fields are reset before the dialog opens, so progress, byte counts or
            // an error left over from an earlier attempt are not shown for the new version.
            updateDownloading.value = false
            updateProgress.intValue = 0
            updateDownloadedBytes.longValue = 0L
            updateTotalBytes.longValue = 0L
            updateError.value = null
            showUpdateDialog.value = true
        } else {
            Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Network errors, non-success codes and parse failures all end here with the exception
        // message in the toast.
        Toast.makeText(context, "检查更新失败：${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on success, failure and cancellation alike, which re-enables the check button and
        // stops its spinner.
        isCheckingUpdate.value = false
    }
}
