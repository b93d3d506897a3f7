/*
 * Recognizes an already decoded bitmap on the IO dispatcher, raising a busy flag around the call,
 * then publishes the result; unlike the crop handler it neither decodes nor warns on empty
 * results.
 */
package com.ralrevo.plus.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.utils.BusinessCardRecognizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun recognizeFromCrop(
    bitmap: Bitmap,
    isRecognizing: MutableState<Boolean>,
    recognizedInfo: MutableState<BusinessCardRecognizer.RecognizedContactInfo?>,
    showRecognitionResult: MutableState<Boolean>
) {
    isRecognizing.value = true
    val result = withContext(Dispatchers.IO) {
        recognizeBitmap(bitmap)
    }
    isRecognizing.value = false
    recognizedInfo.value = result
    showRecognitionResult.value = true
}
