package com.ralrevo.plus.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

// 解码裁剪结果图片
internal fun decodeCropBitmap(
    resultUri: Uri,
    context: Context
): Bitmap? {
    // Null is passed through unchanged; callers must handle unreadable images.
    return decodeBitmapFromUri(context, resultUri)
}
