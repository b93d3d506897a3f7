/*
 * Shows FollowUpScreen for the contact whose ID is in the route arguments, and pops the back stack
 * when the screen asks to go back.
 */
package com.ralrevo.plus

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrevo.plus.ui.screens.FollowUpScreen

/** 联系跟进路由入口，联系人 ID 从回退栈条目的参数中读取。 */
internal class FollowUpDestination(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing arguments bundle or a missing contactId key both yield 0; for example, a route
        // carrying 42 gives 42, but one with no arguments gives 0.
        val contactId = backStackEntry.arguments?.getInt("contactId") ?: 0
        val onBackClick: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        FollowUpScreen(
            contactId = contactId,
            onBack = onBackClick
        )
    }
}
