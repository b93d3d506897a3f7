package com.ralrevo.plus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.ralrevo.plus.navigation.Screen
import com.ralrevo.plus.ui.components.AppTab
import com.ralrevo.plus.ui.screens.RenewalReminderDialog
import com.ralrevo.plus.ui.screens.TrialExpiredDialog
import com.ralrevo.plus.utils.ActivationManager
import com.ralrevo.plus.viewmodel.NoteViewModel

@Composable
internal fun MainActivity.OnCreateContent() {
    // Starts from the Activity's field. The LaunchedEffect below copies it again once after the
    // first composition.
    var showPermissionGuideDialog by remember {
        mutableStateOf(this@OnCreateContent.showPermissionGuideDialog)
    }
    val navController = rememberNavController()
    // These remember blocks have no keys, so activation status is read once. Later changes in
    // ActivationManager are not seen until this composable leaves and re-enters composition.
    val isActivated = remember { ActivationManager.isActivated() }
    val isReadOnly = remember { ActivationManager.isReadOnlyMode() }
    val lockReason = remember { ActivationManager.lockReason }
    var showTrialExpiredDialog by remember {
        // Read-only mode opens the trial-expired dialog at start.
        mutableStateOf(isReadOnly)
    }
    // Kept in remember so the consume call runs once while this composition lives, not on every
    // recomposition.
    val renewalPromptDays = remember { ActivationManager.consumeRenewalPromptDays() }
    var showRenewalReminderDialog by remember {
        mutableStateOf(renewalPromptDays != null)
    }
    // Created outside the NavHost, so Notebook, NoteDetail and NoteReading all share this one
    // instance rather than each getting one per back-stack entry.
    val noteViewModel: NoteViewModel = viewModel()
    var reindexTrigger by remember { mutableStateOf(0) }

    // When neither activated nor read-only, nothing is composed: no dialogs and no NavHost.
    if (isActivated || isReadOnly) {
        // 同步 Activity 中「权限引导」弹窗的显示状态
        LaunchedEffect(Unit) {
            showPermissionGuideDialog = this@OnCreateContent.showPermissionGuideDialog
        }

        // 「权限引导」弹窗
        if (showPermissionGuideDialog) {
            Dialog(onDismissRequest = { showPermissionGuideDialog = false }) {
                CreatePermissionGuideDialog(
                    act = this@OnCreateContent,
                    onDismiss = { showPermissionGuideDialog = false }
                )
            }
        }

        if (showTrialExpiredDialog) {
            TrialExpiredDialog(
                onDismiss = { showTrialExpiredDialog = false },
                onRenew = {
                    showTrialExpiredDialog = false
                    navController.navigate(Screen.Settings.route)
                },
                lockReason = lockReason
            )
        }
        // The null check also smart-casts renewalPromptDays to a non-null value for daysRemaining.
        if (showRenewalReminderDialog && renewalPromptDays != null) {
            RenewalReminderDialog(
                daysRemaining = renewalPromptDays,
                onDismiss = { showRenewalReminderDialog = false },
                onRenew = {
                    showRenewalReminderDialog = false
                    navController.navigate(Screen.Settings.route)
                }
            )
        }

        // rememberSaveable keeps this id across Activity recreation, unlike the plain remember
        // state above.
        var launchedContactId by rememberSaveable { mutableStateOf<Int?>(null) }
        val selectedTab: (AppTab) -> Unit = { tab ->
            val targetRoute = when (tab) {
                AppTab.Contacts -> Screen.ContactList.route
                AppTab.Calls -> Screen.CallHistory.route
                AppTab.Notes -> Screen.Notebook.route
                AppTab.Settings -> Screen.Settings.route
            }
            if (tab == AppTab.Contacts) {
                // Pops back to the existing ContactList start entry instead of pushing a new one;
                // the third argument saves the popped tabs' state so restoreState can bring it
                // back later.
                navController.popBackStack(Screen.ContactList.route, false, true)
            } else {
                // Bottom-tab pattern: clear everything above ContactList and save it, skip a
                // duplicate when the tab is already on top, and restore any state saved for the
                // target tab.
                navController.navigate(targetRoute) {
                    popUpTo(Screen.ContactList.route) {
                        saveState = true
                    }
                    launchSingleTop = true
                    restoreState = true
                }
            }
        }
        NavHost(
            navController = navController,
            startDestination = Screen.ContactList.route
        ) {
            composable(Screen.ContactList.route) {
                ContactListScreen(
                    launchedContactId = launchedContactId,
                    onLaunchedContactIdChange = { launchedContactId = it },
                    navController = navController,
                    currentTab = AppTab.Contacts,
                    onTabSelected = selectedTab
                )
            }
            composable(
                route = Screen.ContactDetail.route,
                arguments = listOf(navArgument("contactId") { type = NavType.IntType })
            ) {
                ContactDetailScreen(
                    navController = navController,
                    launchedContactId = launchedContactId,
                    reindex = reindexTrigger
                )
            }
            composable(route = Screen.CallHistory.route) {
                CallHistoryScreen(
                    navController = navController,
                    currentTab = AppTab.Calls,
                    onTabSelected = selectedTab
                )
            }
            composable(
                route = Screen.AddContact.route,
                arguments = listOf(
                    navArgument("categoryId") {
                        type = NavType.StringType
                        // Nullable, so AddContact can be opened without a category or phone
                        // number.
                        nullable = true
                    },
                    navArgument("phoneNumber") {
                        type = NavType.StringType
                        nullable = true
                    }
                )
            ) {
                AddContactScreen(
                    navController = navController
                )
            }
            composable(
                route = Screen.EditContact.route,
                arguments = listOf(navArgument("contactId") { type = NavType.IntType })
            ) {
                EditContactScreen(
                    navController = navController
                )
            }
            composable(route = Screen.Categories.route) {
                CategoriesScreen(
                    navController = navController
                )
            }
            composable(
                route = Screen.FollowUp.route,
                arguments = listOf(
                    navArgument("contactId") { type = NavType.IntType }
                )
            ) {
                FollowUpScreen(
                    navController = navController
                )
            }
            composable(route = Screen.ImportContacts.route) {
                ImportContactsScreen(
                    navController = navController
                )
            }
            composable(route = Screen.CsvImport.route) {
                CsvImportScreen(
                    navController = navController
                )
            }
            composable(route = Screen.Settings.route) {
                SettingsScreen(
                    navController = navController,
                    onTabSelected = selectedTab,
                    act = this@OnCreateContent
                )
            }
            composable(route = Screen.ExportContacts.route) {
                ExportContactsScreen(
                    navController = navController
                )
            }
            composable(route = Screen.Permission.route) {
                PermissionScreen(
                    navController = navController
                )
            }
            composable(route = Screen.Notebook.route) {
                NotebookScreen(
                    navController = navController,
                    currentTab = AppTab.Notes,
                    onTabSelected = selectedTab,
                    noteViewModel = noteViewModel
                )
            }
            composable(
                route = Screen.NoteDetail.route,
                arguments = listOf(
                    navArgument("noteId") { type = NavType.IntType }
                )
            ) {
                NoteDetailScreen(
                    noteViewModel = noteViewModel,
                    navController = navController,
                    act = this@OnCreateContent
                )
            }
            composable(
                route = Screen.NoteReading.route,
                arguments = listOf(navArgument("noteId") { type = NavType.IntType })
            ) {
                NoteReadingScreen(
                    navController = navController,
                    noteViewModel = noteViewModel
                )
            }
            composable(route = Screen.Deduplicate.route) {
                DeduplicateScreen(navController = navController)
            }
            composable(route = Screen.ManageCategories.route) {
                ManageCategoriesScreen(navController = navController)
            }
            composable(
                route = Screen.Relationships.route,
                arguments = listOf(navArgument("contactId") { type = NavType.IntType })
            ) {
                RelationshipsScreen(navController = navController)
            }
        }
        // 仅处理启动时的首个目的地
        LaunchedEffect(navController) {
            // This flag lives in the coroutine, so only the first back-stack entry ever emitted is
            // checked. Later navigations are still collected but ignored until this effect
            // restarts.
            var startupDestinationHandled = false
            navController.currentBackStackEntryFlow.collect { backStackEntry ->
                if (!startupDestinationHandled) {
                    startupDestinationHandled = true
                    // Depending on the first route shown, either emits a contact-pick event or
                    // bumps reindexTrigger.
                    when (backStackEntry.destination.route) {
                        Screen.ExportContacts.route -> {
                            AppEvent.pickContact.emit(Unit)
                            android.util.Log.d("MainActivity", "NavGraph ready, emitted AppEvent.pickContact for startup navigation")
                        }
                        Screen.Settings.route -> {
                            // reindexTrigger is passed to ContactDetailScreen as reindex, so this
                            // bump changes the value that screen receives.
                            reindexTrigger++
                        }
                    }
                }
            }
        }

    }
}
