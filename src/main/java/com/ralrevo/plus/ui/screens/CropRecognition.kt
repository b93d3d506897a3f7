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
    // Runs only after recognition returns; an exception leaves the temp files.
    cleanupCropTempFiles(context)
    return info
}
