/*
 * Shows a note for reading and keeps the reader's display settings. NoteReadingScreen loads font
 * size, family and colours from one preferences file and the follow-up sort order from another
 * into Compose states. It also loads follow-ups and their comments from the view model and passes
 * these states to the content and settings composables, which read them during composition, so any
 * change redraws the text. Each settings change is written back to preferences as it happens.
 * resetReadingSettings removes those keys, so the next load falls back to the first entry of each
 * option list and the default size.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.data.model.NoteFollowUpComment
import com.ralrevo.plus.utils.FollowUpCommentHelper
import com.ralrevo.plus.viewmodel.NoteViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A size in sp, used both as the load default and by resetReadingSettings.
 */
private const val DEFAULT_FONT_SIZE = 18f

/**
 * Pairs of family and display name; the name is what gets saved under font_family and matched on
 * load, so a saved name with no entry here falls back to the first, default, entry.
 */
private val readingFontFamilies = listOf(
    FontFamily.Default to "默认",
    FontFamily.Serif to "宋体",
    FontFamily.SansSerif to "黑体",
    FontFamily.Monospace to "等宽",
    FontFamily.Cursive to "手写"
)

/**
 * The first entry of each colour list is its default; choices are saved as ARGB ints with toArgb
 * and rebuilt with Color(int).
 */
private val readingFontColors = listOf(
    Color(0xFF222222) to "黑色",
    Color(0xFF555555) to "深灰",
    Color(0xFF5D4037) to "棕色",
    Color(0xFF1A237E) to "深蓝"
)

private val readingBgColors = listOf(
    Color(0xFFFFFFFF) to "白色",
    Color(0xFFF5F0E1) to "米黄",
    Color(0xFFCCE8CF) to "护眼绿",
    Color(0xFFE0E0E0) to "浅灰"
)

/**
 * Puts the reading settings back to their defaults, in the screen and in the saved preferences.
 */
fun resetReadingSettings(
    preferences: SharedPreferences,
    fontSize: MutableState<Float>,
    fontFamily: MutableState<FontFamily>,
    fontColor: MutableState<Color>,
    backgroundColor: MutableState<Color>
) {
    // The states change first so the screen redraws at once; the keys are then removed rather than
    // rewritten, so the next load gets the getters' defaults, which are these same first entries.
    fontSize.value = DEFAULT_FONT_SIZE
    fontFamily.value = readingFontFamilies.first().first
    fontColor.value = readingFontColors.first().first
    backgroundColor.value = readingBgColors.first().first
    preferences.edit()
        .remove("font_size")
        .remove("font_family")
        .remove("font_color")
        .remove("background_color")
        .apply()
}

/**
 * Reading mode: the note's title, body and follow-ups with their comments, scrolled vertically or
 * paged horizontally, in the font size, family and colours saved in the reading preferences.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoteReadingScreen(
    noteId: Int,
    onBack: () -> Unit,
    sharedNoteViewModel: NoteViewModel
) {
    val context = LocalContext.current
    // Two separate files: display settings live here and the follow-up sort order in the second;
    // remember limits the lookups to once each time the screen enters composition.
    val prefs = remember { context.getSharedPreferences("note_reading_prefs", Context.MODE_PRIVATE) }
    val followUpPrefs = remember { context.getSharedPreferences("note_followup_prefs", Context.MODE_PRIVATE) }

    val allNotes by sharedNoteViewModel.allNotes.collectAsState()
    // Null while allNotes lacks the id, for example before the list arrives or after the note is
    // gone; the body then stays empty under the top bar.
    val currentNote = remember(allNotes, noteId) { allNotes.find { it.id == noteId } }

    // Saved values are read only when these states are first created; after that, the settings
    // callbacks update state and preferences together.
    val fontSize = remember { mutableStateOf(prefs.getFloat("font_size", DEFAULT_FONT_SIZE)) }
    val fontFamily = remember {
        val saved = prefs.getString("font_family", null)
        // A missing saved name, or one not in the list, falls back to the first family.
        mutableStateOf<FontFamily>(readingFontFamilies.find { it.second == saved }?.first ?: readingFontFamilies.first().first)
    }
    val fontColor = remember { mutableStateOf(Color(prefs.getInt("font_color", readingFontColors.first().first.toArgb()))) }
    val backgroundColor = remember { mutableStateOf(Color(prefs.getInt("background_color", readingBgColors.first().first.toArgb()))) }
    // Defaults to descending, latest followDate first, when nothing has been saved.
    val isFollowUpDescending = remember { mutableStateOf(followUpPrefs.getBoolean("followup_sort_descending", true)) }
    // Not saved: each visit starts in vertical mode on page 0, and any value other than "vertical"
    // selects the paged layout.
    val scrollMode = remember { mutableStateOf("vertical") }
    val currentPage = remember { mutableStateOf(0) }
    val showSettings = remember { mutableStateOf(false) }

    val followUps = remember { mutableStateOf<List<NoteFollowUp>>(emptyList()) }
    val followUpComments = remember { mutableStateOf<Map<Int, List<NoteFollowUpComment>>>(emptyMap()) }
    // Keyed on noteId, so a new id cancels the old collection. Each emitted list replaces the
    // follow-ups first and then rebuilds the comment map, keyed by follow-up id, on the IO
    // dispatcher. Until that finishes, cards read the previous map.
    LaunchedEffect(noteId) {
        sharedNoteViewModel.getFollowUpsByNoteId(noteId).collect { list ->
            followUps.value = list
            followUpComments.value = withContext(Dispatchers.IO) {
                list.associate { it.id to FollowUpCommentHelper.getComments(it) }
            }
        }
    }
    // Sorted again on every recomposition from the raw list; both sorts are stable, so follow-ups
    // with equal followDate keep the flow's order.
    val sortedFollowUps = if (isFollowUpDescending.value) {
        followUps.value.sortedByDescending { it.followDate }
    } else {
        followUps.value.sortedBy { it.followDate }
    }

    // The top bar and the page share backgroundColor, so the bar blends with the reading area.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { NoteReadingTitle(currentNote)() },
                navigationIcon = { NoteReadingBackButton(onBack)() },
                actions = {
                    with(NoteReadingTopBarActions(scrollMode, currentPage, showSettings)) { invoke() }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = backgroundColor.value)
            )
        },
        containerColor = backgroundColor.value
    ) { innerPadding ->
        val note = currentNote
        if (note != null) {
            if (scrollMode.value == "vertical") {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 12.dp)
                ) {
                    // The content gets both the sorted and the unsorted follow-ups, along with the
                    // sort state and its preferences file.
                    NoteReadingScreenContent(
                        note, sortedFollowUps, fontSize, fontFamily, fontColor, followUps,
                        followUpPrefs, isFollowUpDescending, followUpComments
                    )
                }
            } else {
                // One page per paragraph of the body; the follow-ups are read in the vertical mode.
                val allContentParts = remember(note.content) {
                    // Text splits wherever a blank line, or a line holding only whitespace,
                    // separates paragraphs, so three such paragraphs give three pages; blank
                    // pieces are dropped, and content with no non-blank piece becomes a single
                    // page, so the page count is never zero.
                    note.content.split(Regex("\n\\s*\n")).filter { it.isNotBlank() }.ifEmpty { listOf(note.content) }
                }
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .padding(horizontal = 20.dp, vertical = 12.dp)
                ) {
                    // weight(1f) gives the page text all the height left over, so the page
                    // controls stay at the bottom while a long paragraph scrolls inside this box.
                    Box(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
                        NoteReadingPageContent(allContentParts, currentPage, fontSize, fontFamily, fontColor)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The two enabled checks keep currentPage within 0 to size - 1; with 3
                        // pages, index 2 reads 3/3 and only the previous-page button is enabled.
                        TextButton(
                            onClick = { currentPage.value-- },
                            enabled = currentPage.value > 0
                        ) { Text("上一页") }
                        Text("${currentPage.value + 1}/${allContentParts.size}", color = fontColor.value)
                        TextButton(
                            onClick = { currentPage.value++ },
                            enabled = currentPage.value < allContentParts.size - 1
                        ) { Text("下一页") }
                    }
                }
            }
        }
    }

    if (showSettings.value) {
        Dialog(onDismissRequest = { showSettings.value = false }) {
            Card(shape = RoundedCornerShape(16.dp)) {
                // Each change callback sets its state and then writes preferences with apply(),
                // which saves in the background; the font family is stored by its display name
                // from readingFontFamilies.
                ReadingSettingsDialogContent(
                    backgroundColor = backgroundColor.value,
                    fontSize = fontSize.value,
                    fontFamilies = readingFontFamilies,
                    fontColors = readingFontColors,
                    fontColor = fontColor.value,
                    onFontColorChange = {
                        fontColor.value = it
                        prefs.edit().putInt("font_color", it.toArgb()).apply()
                    },
                    bgColors = readingBgColors,
                    onBackgroundColorChange = {
                        backgroundColor.value = it
                        prefs.edit().putInt("background_color", it.toArgb()).apply()
                    },
                    onDismiss = { showSettings.value = false },
                    fontFamily = fontFamily.value,
                    onFontSizeChange = {
                        fontSize.value = it
                        prefs.edit().putFloat("font_size", it).apply()
                    },
                    onFontFamilyChange = { family ->
                        fontFamily.value = family
                        prefs.edit().putString("font_family", readingFontFamilies.find { it.first == family }?.second).apply()
                    },
                    onReset = { ResetReadingSettingsAction(prefs, fontSize, fontFamily, fontColor, backgroundColor)() }
                )
            }
        }
    }
}

/**
 * One follow-up in reading mode: its number and date, its text, its reminder and its comments, in
 * the reading font.
 */
@Composable
fun ColumnScope.FollowUpCard(
    index: Int,
    followUp: NoteFollowUp,
    fontSize: MutableState<Float>,
    fontFamily: MutableState<FontFamily>,
    fontColor: MutableState<Color>,
    followUpComments: MutableState<Map<Int, List<NoteFollowUpComment>>>
) {
    // The header and reminder use fontSize - 4 and the comments fontSize - 2, with line height 1.6
    // times the size: at the default 18 that gives 14 sp headers, an 18 sp body on 28.8 sp lines,
    // and 16 sp comments.
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
        Text(
            text = "${index + 1}. ${formatDateTime(followUp.followDate)}",
            color = fontColor.value.copy(alpha = 0.6f),
            fontSize = (fontSize.value - 4).sp,
            fontFamily = fontFamily.value
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = followUp.content,
            color = fontColor.value,
            fontSize = fontSize.value.sp,
            fontFamily = fontFamily.value,
            lineHeight = (fontSize.value * 1.6f).sp
        )
        // Shown only for an active reminder whose reminderType is above zero.
        if (followUp.isActiveReminder && followUp.reminderType > 0) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = formatReminderTime(followUp),
                color = Color(0xFF2196F3),
                fontSize = (fontSize.value - 4).sp,
                fontFamily = fontFamily.value
            )
        }
        // orEmpty covers follow-ups that have no entry in the map yet, for example while their
        // comments are still loading.
        followUpComments.value[followUp.id].orEmpty().forEach { comment ->
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "· ${comment.content}",
                color = fontColor.value.copy(alpha = 0.8f),
                fontSize = (fontSize.value - 2).sp,
                fontFamily = fontFamily.value,
                lineHeight = ((fontSize.value - 2) * 1.6f).sp
            )
        }
    }
}

/**
 * Colour choices laid out `columns` to a row: a round swatch with its name, ringed when selected.
 */
@Composable
fun ColorPickerRow(
    options: List<Pair<Color, String>>,
    selected: Color,
    onSelect: (Color) -> Unit,
    columns: Int
) {
    // chunked requires columns above zero; 4 options in 3 columns give one row of 3 and one row of
    // 1.
    options.chunked(columns).forEach { rowOptions ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            rowOptions.forEach { (color, name) ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { onSelect(color) }
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Selection is plain Color equality, so a selected colour that matches no
                    // option leaves every swatch unringed.
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(color)
                            .border(
                                if (color == selected) 2.dp else 1.dp,
                                if (color == selected) Color(0xFF2196F3) else Color(0xFFDDDDDD),
                                CircleShape
                            )
                    )
                    Text(
                        name,
                        fontSize = 12.sp,
                        color = if (color == selected) Color(0xFF1976D2) else Color(0xFF666666),
                        fontWeight = if (color == selected) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
            // A short last row keeps its cells the width of the others.
            repeat(columns - rowOptions.size) { Spacer(modifier = Modifier.weight(1f)) }
        }
        // The gap follows every row, including the last.
        Spacer(modifier = Modifier.height(6.dp))
    }
}
