package com.ralrevo.plus.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

// javaClass: com.ralrevo.plus.ui.screens.NoteReadingScreenKt$$ExternalSyntheticLambda6
 class ResetReadingSettingsAction(
    val preferences: SharedPreferences,
    val fontSize: MutableState<Float>,
    val fontFamily: MutableState<FontFamily>,
    val fontColor: MutableState<Color>,
    val backgroundColor: MutableState<Color>,
) : () -> Any {
    /**
     * Forwards the captured preferences and four states unchanged to resetReadingSettings and
     * returns its result.
     */
    override fun invoke(): Any {

        return resetReadingSettings(preferences, fontSize, fontFamily, fontColor, backgroundColor)
    }
}
