/*
 * Shows the current note's title as a single bold titleLarge line that scrolls sideways when it is
 * too long to fit. The note is fixed when the object is built, so showing a new title needs a new
 * instance.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.basicMarquee
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.ralrevo.plus.data.model.Note

// javaClass: com.ralrevo.plus.ui.screens.NoteReadingScreenKt$NoteReadingScreen$2$1
 class NoteReadingTitle(
    val currentNote: Note?,
) {
    @Composable
    operator fun invoke() {
        // A null note gives an empty title instead of failing.
        val title = currentNote?.title ?: ""

        // softWrap false and maxLines 1 keep the title on one line. Clip adds no ellipsis, so the
        // marquee scrolls the full text twice, waiting 800 ms before the first pass and between
        // passes.
        Text(
            text = title,
            modifier = Modifier
                .basicMarquee(
                    iterations = 2,
                    repeatDelayMillis = 800,
                    initialDelayMillis = 800
                ),
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge,
        )
    }

}
