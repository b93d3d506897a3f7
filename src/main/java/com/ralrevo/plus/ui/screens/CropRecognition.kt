/*
 * Runs business card recognition on the cropped bitmap, then deletes cache files whose names start
 * with "source_" or "cropped_".
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.graphics.Bitmap
import com.ralrevo.plus.utils.BusinessCardRecognizer

// 识别裁剪后的名片，并清理裁剪临时文件
internal suspend fun recognizeCropInfo(
    bitmap: Bitmap,
    context: Context
): BusinessCardRecognizer.RecognizedContactInfo {
    val info = BusinessCardRecognizer.recognizeBusinessCard(bitmap)
    // Cleanup runs only after recognition returns, so an exception leaves the files in place.
    cleanupCropTempFiles(context)
    return info
}

// 清理裁剪过程中在缓存目录生成的临时文件
internal fun cleanupCropTempFiles(context: Context) {
    // runCatching ignores deletion errors, and a null listing skips cleanup.
    runCatching {
        context.cacheDir.listFiles()?.forEach { file ->
            if (file.name.startsWith("source_") || file.name.startsWith("cropped_")) {
                file.delete()
            }
        }
    }
}
