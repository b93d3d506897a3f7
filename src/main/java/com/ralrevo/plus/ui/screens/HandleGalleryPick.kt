/*
 * Decodes a gallery URI on the IO dispatcher, then passes the bitmap to the crop launcher, or
 * shows a short toast when decoding yields null.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleGalleryPick(
    launchCrop: (Bitmap) -> Unit,
    context: Context,
    uri: Uri
) {
    val bmp = withContext(Dispatchers.IO) {
        decodeGalleryBitmap(uri, context)
    }
    if (bmp != null) {
        launchCrop(bmp)
    } else {
        Toast.makeText(context, "无法读取图片", Toast.LENGTH_SHORT).show()
    }
}
