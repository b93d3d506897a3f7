/*
 * Turns an image Uri into a Bitmap whose longest side is at most maxSize, 3000 by default;
 * decodeCropBitmap is the same call with that default, used for crop results.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log

// 解码裁剪结果图片
internal fun decodeCropBitmap(
    resultUri: Uri,
    context: Context
): Bitmap? {
    return decodeBitmapFromUri(context, resultUri)
}

// 从 Uri 解码图片，最长边超过 maxSize 时按比例缩小
internal fun decodeBitmapFromUri(context: Context, uri: Uri, maxSize: Int = 3000): Bitmap? {
    return try {
        // On API 28 and later, ImageDecoder scales during decoding; the software allocator and the
        // mutable flag give a bitmap whose pixels can be read and changed.
        var bitmap: Bitmap? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.isMutableRequired = true
                val width = info.size.width
                val height = info.size.height
                val maxDimension = maxOf(width, height)
                if (maxDimension > maxSize) {
                    // For a 6000x4000 image, scale is 0.5 and the target is 3000x2000;
                    // coerceAtLeast(1) keeps a very thin image from getting a zero side.
                    val scale = maxSize.toFloat() / maxDimension
                    decoder.setTargetSize(
                        (width * scale).toInt().coerceAtLeast(1),
                        (height * scale).toInt().coerceAtLeast(1)
                    )
                }
            }
        } else {
            // Older versions decode at full size here and rely on the resize step below.
            MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
        }
        // This second pass shrinks bitmaps from the older path; for 6000x4000 it produces
        // 3000x2000 with filtering.
        if (bitmap != null) {
            val maxDimension = maxOf(bitmap.width, bitmap.height)
            if (maxDimension > maxSize) {
                val scale = maxSize.toFloat() / maxDimension
                bitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt().coerceAtLeast(1),
                    (bitmap.height * scale).toInt().coerceAtLeast(1),
                    true
                )
            }
        }
        bitmap
    } catch (e: Exception) {
        // Every decoding failure is logged and becomes null, which callers treat as an unreadable
        // image.
        Log.e("OCR_ERROR", "decode bitmap failed", e)
        null
    }
}
