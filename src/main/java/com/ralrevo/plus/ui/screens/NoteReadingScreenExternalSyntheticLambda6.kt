package com.ralrevo.plus.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

// javaClass: com.ralrevo.plus.ui.screens.NoteReadingScreenKt$$ExternalSyntheticLambda6
 class NoteReadingScreenExternalSyntheticLambda6(
    val preferences: SharedPreferences,
    val state: MutableState<*>,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
) : () -> Any {
    /**
     * Forwards the captured preferences and four states unchanged to noteReadingScreenLambda and
     * returns its result.
     */
    override fun invoke(): Any {

        return noteReadingScreenLambda(preferences, state, state1, state2, state3)
    }
}
