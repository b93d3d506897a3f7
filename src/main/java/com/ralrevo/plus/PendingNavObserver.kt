/*
 * Suspends while collecting MainActivity.pendingNav, and hands each emitted value to a
 * PendingNavCollector bound to the given controller and tab state.
 */
package com.ralrevo.plus

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * 观察 pendingNav 变化并处理导航
 */
suspend fun observePendingNav(
    navController: NavHostController,
    followUpInitialTab: MutableState<Int>
) {
    MainActivity.pendingNav.collect(PendingNavCollector(navController, followUpInitialTab))
}
