package com.ralrevo.plus.ui.theme

import androidx.compose.ui.unit.dp

/** Spacing steps; the more X, the smaller. */
object Dimens {
    val spaceXXXXS = 2.dp
}
