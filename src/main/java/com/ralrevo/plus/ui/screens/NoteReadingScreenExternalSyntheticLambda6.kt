package com.ralrevo.plus.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

// javaClass: com.ralrevo.plus.ui.screens.NoteReadingScreenKt$$ExternalSyntheticLambda6
 class NoteReadingScreenExternalSyntheticLambda6(
    val preferences: SharedPreferences,
    val state: MutableState<Float>,
    val state1: MutableState<FontFamily>,
    val state2: MutableState<Color>,
    val state3: MutableState<Color>,
) : () -> Any {
    /**
     * Forwards the captured preferences and four states unchanged to noteReadingScreenLambda and
     * returns its result.
     */
    override fun invoke(): Any {

        return noteReadingScreenLambda(preferences, state, state1, state2, state3)
    }
}
