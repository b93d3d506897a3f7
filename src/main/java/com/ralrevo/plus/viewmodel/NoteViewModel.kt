package com.ralrevo.plus.viewmodel

private const val PREFS_NAME = "NotePrefs"

/**
 * Key inside the NotePrefs preferences file that holds the last category id.
 */
private const val KEY_LAST_CATEGORY_ID = "last_category_id"
