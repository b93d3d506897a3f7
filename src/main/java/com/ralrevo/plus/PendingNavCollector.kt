/*
 * Turns each non-null pending navigation request into NavHostController calls, after first calling
 * MainActivity.consumeNav. Before navigating it sets followUpInitialTab: follow-up requests pick
 * tab 1 and the others pick tab 0, so the contact detail screen can read which tab to open. Null
 * emissions do nothing.
 */
package com.ralrevo.plus

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.ralrevo.plus.navigation.Screen
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * 待处理导航收集器
 */
class PendingNavCollector(
    private val navController: NavHostController,
    private val followUpInitialTab: MutableState<Int>
) : FlowCollector<MainActivity.PendingNav?> {
    override suspend fun emit(nav: MainActivity.PendingNav?) {
        if (nav != null) {
            MainActivity.consumeNav()

            // 确保 NavController 已就绪，避免 currentDestination 为 null
            if (navController.currentDestination == null) {
                // This is one fixed 200 ms wait, not a retry, and navigation goes ahead afterwards
                // either way.
                delay(200)
            }

            try {
                when (nav) {
                    is MainActivity.PendingNav.OpenNote -> {
                        followUpInitialTab.value = 0
                        // 只弹出 ContactList 上面的页面，保留 ContactList 基础帧
                        navController.popBackStack(route = Screen.ContactList.route, inclusive = false)
                        navController.navigate(Screen.Notebook.route)
                        // Notebook is pushed before NoteDetail, so going back from the note lands
                        // on the notebook and then on the contact list.
                        navController.navigate(Screen.NoteDetail.createRoute(nav.noteId))
                    }
                    is MainActivity.PendingNav.OpenContactFollowUp -> {
                        followUpInitialTab.value = 1
                        navController.navigate(Screen.ContactDetail.createRoute(nav.contactId))
                    }
                    is MainActivity.PendingNav.OpenContact -> {
                        followUpInitialTab.value = 0
                        navController.navigate(Screen.ContactDetail.createRoute(nav.contactId))
                    }
                }
            } catch (e: Exception) {
                // Errors are logged and swallowed, so the collector keeps receiving later
                // requests.
                Log.e("MainActivity", "通知导航失败: ${e.message}", e)
            }
        }
    }
}
