package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.data.model.FollowUp

// Small state getters and setters used by the follow-up screen's lambdas: reading
// the follow-up list and contact, and writing text, selection and follow-up state.

private fun State<List<FollowUp>>.followUpsOf() = value

/**
 * Returns null while no contact is held.
 */
fun State<Contact?>.contactOf() = value

fun MutableState<String>.setFollowUpContent(s: String) { value = s }

fun MutableState<String>.setReminderDate(s: String) { value = s }

/**
 * Passing null clears the held follow-up.
 */
fun MutableState<FollowUp?>.setShowDeleteDialog(followUp: FollowUp?) { value = followUp }

fun MutableState<FollowUp?>.setShowActionDialog(followUp: FollowUp?) { value = followUp }

fun MutableState<String>.setReminderInterval(s: String) { value = s }

fun MutableState<String>.setReminderIntervalUnit(s: String) { value = s }

private fun MutableState<Set<Int>>.setSelectedWeekDays(set: Set<Int>) { value = set }

/**
 * Replaces the whole selection set; Compose readers of this state pick up the new set when they
 * next recompose.
 */
fun MutableState<Set<Int>>.setSelectedMonthDays(set: Set<Int>) { value = set }

fun MutableState<String>.setReminderTime(s: String) { value = s }
