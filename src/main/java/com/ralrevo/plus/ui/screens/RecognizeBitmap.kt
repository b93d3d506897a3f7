/*
 * Passes a bitmap straight to the business-card recognizer and returns its contact info.
 */
package com.ralrevo.plus.ui.screens

import android.graphics.Bitmap
import com.ralrevo.plus.utils.BusinessCardRecognizer

internal suspend fun recognizeBitmap(
    bitmap: Bitmap
): BusinessCardRecognizer.RecognizedContactInfo = BusinessCardRecognizer.recognizeBusinessCard(bitmap)
