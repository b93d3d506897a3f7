/*
 * Decodes a picked image URI into a bitmap, or null when decoding fails.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal suspend fun decodeGalleryBitmap(uri: Uri, context: Context): Bitmap? =
    decodeBitmapFromUri(context, uri)
