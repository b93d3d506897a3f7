package com.ralrevo.plus.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// javaClass: com.ralrevo.plus.ui.screens.NoteReadingScreenKt$NoteReadingScreen$2$2
 class NoteReadingScreenBackLambda(
    val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // onBack runs only on click. The icon content is the shared lambda1.
        IconButton(
            onClick = { onBack() },
            content = ComposableSingletonsNoteReadingScreenKt.lambda1,

        )
    }

}
