/*
 * Sets up process-wide state when the app starts. In non-debuggable builds it first hashes the
 * signing certificate, which only ever logs a result, and ends its own process if a debugger is
 * attached. Activation storage is initialized before its first-launch time is saved, and then both
 * follow-up comment helpers are initialized. The ObjectBox database is built on a background
 * thread, and the overlay service and auto backup start only when their settings allow.
 */
package com.ralrevo.plus

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Log
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.utils.ActivationStorage
import com.ralrevo.plus.utils.AutoBackupManager
import com.ralrevo.plus.utils.ContactFollowUpCommentHelper
import com.ralrevo.plus.utils.FollowUpCommentHelper
import com.ralrevo.plus.utils.OverlayUtils

open class ContactApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The FLAG_DEBUGGABLE bit is zero only in non-debuggable builds, so debuggable builds skip
        // both checks.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            // 只在release版本中进行安全检查
            // 应用加固检查
            verifyAppSignature()
            // 反调试检查
            if (android.os.Debug.isDebuggerConnected()) {
                // Killing its own pid ends the process at once, so the rest of onCreate never
                // runs.
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }
        
        // 初始化激活信息存储
        ActivationStorage.init(this)
        // 保存首次启动时间
        ActivationStorage.saveFirstLaunchTime()
        
        FollowUpCommentHelper.init(this)
        ContactFollowUpCommentHelper.init(this)
        
        // 初始化ObjectBox数据库（异步，使用线程）
        Thread {
            try {
                // Exceptions are caught and logged, so startup continues, and the database may not
                // be ready when onCreate returns.
                ObjectBoxDatabase.getInstance(this)
            } catch (e: Exception) {
                Log.e("ContactApplication", "db init failed", e)
            }
        }.start()
        
        // 初始化悬浮窗（如果已授予权限）
        if (OverlayUtils.hasOverlayPermission(this) && OverlayUtils.isOverlayEnabled(this)) {
            OverlayUtils.startOverlayService(this)
        }
        
        // 调度自动备份
        if (AutoBackupManager.isAutoBackupEnabled(this)) {
            AutoBackupManager.scheduleAutoBackup(this)
        }
    }

    /**
     * Hashes the first APK-contents signer. A missing signingInfo, an empty signer list or any
     * exception skips the comparison, and a mismatch is only logged, so startup is never blocked
     * here.
     */
    private fun verifyAppSignature() {
        try {
            val packageInfo = packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            )

            val signingInfo = packageInfo.signingInfo
            val signatures = signingInfo?.apkContentsSigners

            if (signatures != null && signatures.isNotEmpty()) {
                val sigBytes = signatures[0].toByteArray()
                val currentHash = calculateSignatureHash(sigBytes)

                // 替换为你的正式签名 Hash
                val expectedHash = "YOUR_SIGNATURE_HASH_HERE"

                if (expectedHash != "YOUR_SIGNATURE_HASH_HERE") {
                    // 生产环境：验证签名
                    if (currentHash != expectedHash) {
                        Log.w("SecurityCheck", "警告：应用签名不匹配，可能被篡改！")
                    }
                } else {
                    // 开发环境：输出当前签名 Hash 供配置
                    Log.d("AppSignature", "当前签名 Hash: $currentHash")
                    Log.d("AppSignature", "请将此 Hash 值配置到 expectedHash 变量中")
                }
            }
        } catch (e: Exception) {
            Log.e("SecurityCheck", "签名校验异常: ${e.message}", e)
        }
    }

    private fun calculateSignatureHash(signatureBytes: ByteArray): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(signatureBytes)
        // Each byte becomes two lowercase hex digits, so the 32-byte digest yields 64 characters.
        // A byte of -1 formats as "ff".
        return hashBytes.joinToString("") { "%02x".format(it) }
    }
}
