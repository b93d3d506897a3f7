package com.ralrevo.plus.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

/** The app's own light palette, read by screens that draw outside MaterialTheme's colour scheme. */
object LightThemeColors {
    val Primary = Color(0xFF2196F3)
    val OnSurface = Color(0xFF1A1A1A)
    val Warning = Color(0xFFFF9800)
}
