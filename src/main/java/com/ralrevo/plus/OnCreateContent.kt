/*
 * Builds the Activity's Compose content: it reads the activation state once, shows the
 * permission-guide, trial-expired and renewal dialogs, and hosts the navigation graph with every
 * route. Nothing is composed unless the app is activated or in read-only mode. All tab switches go
 * through one lambda that keeps the contact list as the root of the back stack and saves and
 * restores each tab's stack. Two effects run beside the graph. One forwards pending navigation
 * from notifications. The other reacts only to the first destination shown.
 */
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

/**
 * Written as an extension on MainActivity so the dialogs and destinations can read the Activity's
 * showPermissionGuideDialog field and receive the Activity itself.
 */
@Composable
internal fun MainActivity.OnCreateContent() {
    // Starts from the Activity's field. The LaunchedEffect below copies it again whenever the
    // Activity's field changes (e.g. when the permission request is denied).
    var showPermissionGuideDialog by remember {
        mutableStateOf(this@OnCreateContent.showPermissionGuideDialog)
    }
    val navController = rememberNavController()
    // These values are read only once, inside remember, so a later change in ActivationManager
    // does not show here until this state is created again.
    val isActivated = remember { ActivationManager.isActivated() }
    val isReadOnly = remember { ActivationManager.isReadOnlyMode }
    val lockReason = remember { ActivationManager.getLockReason() }
    var showTrialExpiredDialog by remember {
        // The trial-expired dialog starts open exactly when read-only mode was set at first
        // composition.
        mutableStateOf(isReadOnly)
    }
    // Kept inside remember so the call runs on first composition only, not on every recomposition.
    // A null result means no renewal dialog is shown.
    val renewalPromptDays = remember { ActivationManager.consumeRenewalPromptDays() }
    var showRenewalReminderDialog by remember {
        mutableStateOf(renewalPromptDays != null)
    }
    val noteViewModel: NoteViewModel = viewModel()
    // Incremented once by the startup-destination effect below when the first route is Settings.
    var reindexTrigger by remember { mutableStateOf(0) }

    // When the app is neither activated nor read-only, this composes nothing: no dialogs and no
    // NavHost.
    if (isActivated || isReadOnly) {
        // 同步 Activity 中「权限引导」弹窗的显示状态
        LaunchedEffect(this@OnCreateContent.showPermissionGuideDialog) {
            showPermissionGuideDialog = this@OnCreateContent.showPermissionGuideDialog
        }

        // 「权限引导」弹窗
        if (showPermissionGuideDialog) {
            // Both dismiss paths clear only this local copy. If the Activity's field stays true,
            // the effect keyed on it does not run again, so the dialog stays closed until the
            // field changes value.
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
                onActivateClick = {
                    showTrialExpiredDialog = false
                    navController.navigate(Screen.Settings.route)
                },
                mode = lockReason
            )
        }
        // The null check also smart-casts renewalPromptDays, so it can be passed as non-null
        // remainingDays.
        if (showRenewalReminderDialog && renewalPromptDays != null) {
            RenewalReminderDialog(
                remainingDays = renewalPromptDays,
                onDismiss = { showRenewalReminderDialog = false },
                onRenew = {
                    showRenewalReminderDialog = false
                    navController.navigate(Screen.Settings.route)
                }
            )
        }

        // rememberSaveable keeps these across Activity recreation, unlike the plain remember
        // state above: the category the contact detail hands to the list, and the tab the
        // contact detail opens on (1 = follow-ups, set by a follow-up reminder).
        val selectedCategoryId = rememberSaveable { mutableStateOf<Int?>(null) }
        val followUpInitialTab = rememberSaveable { mutableStateOf(0) }
        // Every tab switch goes through here. For example, on Calls, tapping Notes pops and saves
        // Calls' entries above ContactList and pushes Notebook. Tapping Calls again restores its
        // saved stack, and launchSingleTop prevents a second copy of a tab that is already on top.
        val navigateToTab: (AppTab) -> Unit = { tab ->
            val targetRoute = when (tab) {
                AppTab.Contacts -> Screen.ContactList.route
                AppTab.Calls -> Screen.CallHistory.route
                AppTab.Notes -> Screen.Notebook.route
                AppTab.Settings -> Screen.Settings.route
            }
            if (tab == AppTab.Contacts) {
                // Contacts does not navigate. It pops back to the existing ContactList entry (not
                // inclusive) and saves the state of the popped entries, so only one list instance
                // stays at the root.
                navController.popBackStack(Screen.ContactList.route, false, true)
            } else {
                navController.navigate(targetRoute) {
                    popUpTo(Screen.ContactList.route) {
                        saveState = true
                    }
                    launchSingleTop = true
                    restoreState = true
                }
            }
        }
        // Each route hands its composable scope and back-stack entry to a destination builder,
        // which receives the shared state it needs.
        NavHost(
            navController = navController,
            startDestination = Screen.ContactList.route
        ) {
            composable(Screen.ContactList.route) {
                ContactListDestination(selectedCategoryId, navController, navigateToTab)(this, it)
            }
            composable(
                route = Screen.ContactDetail.route,
                arguments = listOf(navArgument("contactId") { type = NavType.IntType })
            ) {
                MainActivityNavContactDetailRoute(navController, selectedCategoryId, followUpInitialTab)(this, it)
            }
            composable(route = Screen.CallHistory.route) {
                MainActivityNavCallHistoryRoute(navController, navigateToTab)(this, it)
            }
            composable(
                route = Screen.AddContact.route,
                arguments = listOf(
                    navArgument("categoryId") {
                        type = NavType.StringType
                        nullable = true
                    },
                    navArgument("phoneNumber") {
                        type = NavType.StringType
                        nullable = true
                    }
                )
            ) {
                MainActivityNavAddContactRoute(navController)(this, it)
            }
            composable(
                route = Screen.EditContact.route,
                arguments = listOf(navArgument("contactId") { type = NavType.IntType })
            ) {
                MainActivityNavEditContactRoute(navController)(this, it)
            }
            composable(route = Screen.Categories.route) {
                CategoriesDestination(navController)(this, it)
            }
            composable(
                route = Screen.FollowUp.route,
                arguments = listOf(
                    navArgument("contactId") { type = NavType.IntType }
                )
            ) {
                FollowUpDestination(navController)(this, it)
            }
            composable(route = Screen.ImportContacts.route) {
                ImportContactsDestination(navController)(this, it)
            }
            composable(route = Screen.CsvImport.route) {
                CsvImportDestination(navController)(this, it)
            }
            composable(route = Screen.Settings.route) {
                // Settings also receives the Activity and the tab lambda.
                SettingsDestination(navController, navigateToTab, this@OnCreateContent)(this, it)
            }
            composable(route = Screen.ExportContacts.route) {
                ExportContactsDestination(navController)(this, it)
            }
            composable(route = Screen.Permission.route) {
                MainActivityNavPermission(navController)(this, it)
            }
            composable(route = Screen.Notebook.route) {
                // noteViewModel is created once above the NavHost, so the notebook, note detail
                // and note reading routes share one instance instead of each back-stack entry
                // getting its own.
                MainActivityNavNotebook(navController, navigateToTab, noteViewModel)(this, it)
            }
            composable(
                route = Screen.NoteDetail.route,
                arguments = listOf(
                    navArgument("noteId") { type = NavType.IntType }
                )
            ) {
                NoteDetailRoute(noteViewModel, navController, this@OnCreateContent)(this, it)
            }
            composable(
                route = Screen.NoteReading.route,
                arguments = listOf(navArgument("noteId") { type = NavType.IntType })
            ) {
                NoteReadingRoute(navController, noteViewModel)(this, it)
            }
            composable(route = Screen.Deduplicate.route) {
                DeduplicateRoute(navController)(this, it)
            }
            composable(route = Screen.ManageCategories.route) {
                ManageCategoriesRoute(navController)(this, it)
            }
            composable(
                route = Screen.Relationships.route,
                arguments = listOf(navArgument("contactId") { type = NavType.IntType })
            ) {
                MainActivityNavRelationshipRoute(navController)(this, it)
            }
        }
        // A tapped notification (MainActivity.requestNav) opens its note or contact.
        LaunchedEffect(navController) {
            // Keyed on navController, so it starts once and is cancelled when this content leaves
            // composition.
            observePendingNav(navController, followUpInitialTab)
        }
        // 仅处理启动时的首个目的地
        LaunchedEffect(navController) {
            // The flag lives in this coroutine. The flow emits the current entry and then each
            // change, and only the first emission is acted on. Collection keeps running afterwards
            // but ignores every later entry.
            var startupDestinationHandled = false
            navController.currentBackStackEntryFlow.collect { backStackEntry ->
                if (!startupDestinationHandled) {
                    startupDestinationHandled = true
                    when (backStackEntry.destination.route) {
                        Screen.ExportContacts.route -> {
                            // If the first destination is ExportContacts, a contact-pick event is
                            // emitted once, after the graph exists.
                            AppEvent.pickContact.emit(Unit)
                            android.util.Log.d("MainActivity", "NavGraph ready, emitted AppEvent.pickContact for startup navigation")
                        }
                        Screen.Settings.route -> {
                            // If the first destination is Settings, reindexTrigger goes from 0 to
                            // 1.
                            reindexTrigger++
                        }
                    }
                }
            }
        }

    }
}
