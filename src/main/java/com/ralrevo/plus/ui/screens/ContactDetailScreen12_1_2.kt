package com.ralrevo.plus.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** 顶部栏返回按钮 */
@Composable
internal fun ContactBackButton(onBack: () -> Unit) {
    // The icon content is a shared singleton, so only onBack varies here.
    IconButton(onClick = onBack, content = ComposableSingletonsContactDetailScreen.lambda1)
}
