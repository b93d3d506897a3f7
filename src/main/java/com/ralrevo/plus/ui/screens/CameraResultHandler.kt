/*
 * Decodes the captured photo on the IO dispatcher and passes it to the crop launcher, or shows a
 * short toast when decoding returns null.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 处理拍照结果
internal suspend fun handleCameraResult(
    launchCrop: (Bitmap) -> Unit,
    context: Context,
    uri: Uri
) {
    val bitmap = withContext(Dispatchers.IO) {
        // 将解码逻辑移到IO调度器
        decodeBitmapFromUri(context, uri)
    }
    bitmap?.let {
        launchCrop(it)
    } ?: run {
        Toast.makeText(context, "无法读取拍摄的照片", Toast.LENGTH_SHORT).show()
    }
}
