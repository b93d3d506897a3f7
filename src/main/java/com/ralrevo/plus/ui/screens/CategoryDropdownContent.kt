/*
 * Fills the category dropdown menu in a fixed order: an all-categories entry, an uncategorized
 * entry shown only when some note lacks a category, one entry per category with its note count,
 * and a manage-categories entry, with dividers between the sections. Every selecting entry calls
 * NoteViewModel.selectCategory and then collapses the menu through the shared expanded flag. The
 * manage entry instead collapses the menu and sets the category-manager flag. Click handlers are
 * remembered in their own groups and rebuilt only when what they capture changes.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.data.model.NoteCategory
import com.ralrevo.plus.viewmodel.NoteViewModel

/**
 * The notes, categories and counts states are read during composition, so changes to them make
 * this content recompose. The two MutableState parameters are written only from click handlers.
 */
internal class CategoryDropdownContent(
    private val viewModel: NoteViewModel,
    private val categoryExpandedState: MutableState<Boolean>,
    private val selectedCategoryIdState: State<Int>,
    private val notesState: State<List<Note>>,
    private val allNoteCategoriesState: State<List<NoteCategory>>,
    private val categoryNoteCountState: State<Map<Int, Int>>,
    private val showCategoryManagerState: MutableState<Boolean>
) : Function3<ColumnScope, Composer, Int, Unit> {
  override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) {
    // Skips the whole group when the caller's flags report no change and the composer allows
    // skipping.
    if ((changed and 0x11) == 0x10 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-17161019, changed, -1, "com.ralrevo.plus.ui.screens.NotebookScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NotebookScreen.kt:262)")
      }
      composer.startReplaceGroup(1837756667)
      val viewModelChanged = composer.changedInstance(viewModel)
      var onAllCategoriesClick = composer.rememberedValue()
      // First composition or a new view model instance rebuilds the handler, because the lambda
      // calls that instance.
      if (viewModelChanged || onAllCategoriesClick == Composer.Empty) {
        // The three kinds of entry pass null, -1 and the category's own id to the same
        // selectCategory call, and each then collapses the menu.
        onAllCategoriesClick = {
          viewModel.selectCategory(null)
          categoryExpandedState.value = false
        }
        composer.updateRememberedValue(onAllCategoriesClick)
      }
      composer.endReplaceGroup()
      DropdownMenuItem(
        text = `ComposableSingletons$NotebookScreenKt`.`lambda-1`,
        onClick = onAllCategoriesClick as () -> Unit,
        modifier = null,
        leadingIcon = null,
        trailingIcon = rememberComposableLambda(-344401767, true, AllCategoriesItemContent(selectedCategoryIdState), composer, 54) as (Composer, Int) -> Unit,
        enabled = false,
        colors = null,
        contentPadding = null,
        interactionSource = null,
        composer = composer,
        changed = 24582,
        changed1 = 492
      )
      val currentNotes = notesState.value
      // Scans all notes on every composition: categoryIds [3, null, 5, null] give 2, so the
      // uncategorized row shows with 2.
      val uncategorizedCount = currentNotes.filter { noteIt ->
        noteIt.categoryId == null
      }.size
      // The replace group wraps the conditional part, so the divider, the row and its remembered
      // handler appear and disappear together as the count crosses zero.
      composer.startReplaceGroup(1837793125)
      if (uncategorizedCount > 0) {
        Divider(modifier = null, thickness = 0f, color = 0L, composer = composer, changed = 0, changed1 = 7)
        val uncategorizedText = rememberComposableLambda(-1117905808, true, UncategorizedItemText(uncategorizedCount), composer, 54) as (Composer, Int) -> Unit
        composer.startReplaceGroup(1837801029)
        val uncategorizedViewModelChanged = composer.changedInstance(viewModel)
        var onUncategorizedClick = composer.rememberedValue()
        if (uncategorizedViewModelChanged || onUncategorizedClick == Composer.Empty) {
          onUncategorizedClick = {
            viewModel.selectCategory(-1)
            categoryExpandedState.value = false
          }
          composer.updateRememberedValue(onUncategorizedClick)
        }
        composer.endReplaceGroup()
        DropdownMenuItem(
          text = uncategorizedText,
          onClick = onUncategorizedClick as () -> Unit,
          modifier = null,
          leadingIcon = null,
          trailingIcon = rememberComposableLambda(-779277452, true, UncategorizedItemContent(selectedCategoryIdState), composer, 54) as (Composer, Int) -> Unit,
          enabled = false,
          colors = null,
          contentPadding = null,
          interactionSource = null,
          composer = composer,
          changed = 24582,
          changed1 = 492
        )
      }
      composer.endReplaceGroup()
      Divider(modifier = null, thickness = 0f, color = 0L, composer = composer, changed = 0, changed1 = 7)
      composer.startReplaceGroup(1837841145)
      val allNoteCategories = allNoteCategoriesState.value
      // Each category gets its own replace group inside the loop with no key, so rows are tracked
      // by their position in the list.
      allNoteCategories.forEach { category ->
        val categoryNoteCounts = categoryNoteCountState.value
        // A category missing from the count map shows 0: with counts {1: 4}, category 1 shows 4
        // and category 2 shows 0.
        val count = categoryNoteCounts[category.id] ?: 0
        val categoryText = rememberComposableLambda(711227716, true, CategoryItemText(category, count), composer, 54) as (Composer, Int) -> Unit
        composer.startReplaceGroup(-1230091187)
        // Using or rather than || runs both checks every time, so each records its current value.
        // A changed category rebuilds the lambda that captures it.
        val categoryChanged = composer.changedInstance(viewModel) or composer.changed(category)
        var onCategoryClick = composer.rememberedValue()
        if (categoryChanged || onCategoryClick == Composer.Empty) {
          onCategoryClick = {
            selectCategoryAndCollapse(viewModel, category, categoryExpandedState)
          }
          composer.updateRememberedValue(onCategoryClick)
        }
        composer.endReplaceGroup()
        DropdownMenuItem(
          text = categoryText,
          onClick = onCategoryClick as () -> Unit,
          modifier = null,
          leadingIcon = rememberComposableLambda(1780474401, true, CategoryItemLeadingIcon(category), composer, 54) as (Composer, Int) -> Unit,
          trailingIcon = rememberComposableLambda(-726421568, true, CategoryItemTrailingIcon(category, selectedCategoryIdState), composer, 54) as (Composer, Int) -> Unit,
          enabled = false,
          colors = null,
          contentPadding = null,
          interactionSource = null,
          composer = composer,
          changed = 27654,
          changed1 = 484
        )
      }
      composer.endReplaceGroup()
      // The manage entry always follows a divider, even when the category list is empty.
      Divider(modifier = null, thickness = 0f, color = 0L, composer = composer, changed = 0, changed1 = 7)
      val manageCategoriesText = `ComposableSingletons$NotebookScreenKt`.`lambda-2`
      composer.startReplaceGroup(1837918039)
      var onManageCategoriesClick = composer.rememberedValue()
      // This handler captures only the two MutableState objects, so it is built once at first
      // composition and never rebuilt.
      if (onManageCategoriesClick == Composer.Empty) {
        onManageCategoriesClick = {
          categoryExpandedState.value = false
          showCategoryManagerState.value = true
        }
        composer.updateRememberedValue(onManageCategoriesClick)
      }
      composer.endReplaceGroup()
      DropdownMenuItem(
        text = manageCategoriesText,
        onClick = onManageCategoriesClick as () -> Unit,
        modifier = null,
        leadingIcon = null,
        trailingIcon = null,
        enabled = false,
        colors = null,
        contentPadding = null,
        interactionSource = null,
        composer = composer,
        changed = 54,
        changed1 = 508
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }

  /**
   * Shared by every category row. Selection comes before collapsing, the same order the all and
   * uncategorized entries use.
   */
  private fun selectCategoryAndCollapse(
    viewModel: NoteViewModel,
    category: NoteCategory,
    categoryExpandedState: MutableState<Boolean>
  ) {
    viewModel.selectCategory(category.id)
    categoryExpandedState.value = false
  }
}
