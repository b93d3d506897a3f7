/*
 * Turns a cropped image URI into recognized contact info and publishes it, with a busy flag,
 * through the caller's Compose states.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.utils.BusinessCardRecognizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleCropResult(
    context: Context,
    resultUri: Uri,
    isRecognizing: MutableState<Boolean>,
    recognizedInfo: MutableState<BusinessCardRecognizer.RecognizedContactInfo?>,
    showRecognitionResult: MutableState<Boolean>
) {
    // A null decode returns early, leaving every state untouched and showing no message.
    val bitmap = withContext(Dispatchers.IO) {
        decodeCropBitmap(resultUri, context)
    } ?: return
    Log.d("OCR_DEBUG", "Cropped bitmap size: ${bitmap.width}x${bitmap.height}")
    // The busy flag is raised only after a successful decode, so a failed decode never shows
    // progress.
    isRecognizing.value = true
    val result = withContext(Dispatchers.IO) {
        recognizeCropInfo(bitmap, context)
    }
    isRecognizing.value = false
    // The info is stored before the show flag is set, so the result view reads the new value.
    recognizedInfo.value = result
    showRecognitionResult.value = true

    // Nothing usable was recognized on the card
    if (result.name.isEmpty() && result.phones.isEmpty() && result.company.isEmpty()) {
        Toast.makeText(context, "未识别到有效信息，请尝试更清晰的图片", Toast.LENGTH_LONG).show()
    }
}
