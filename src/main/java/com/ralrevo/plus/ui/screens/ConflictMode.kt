/*
 * Conflict policy: skip all, overwrite all, or ask for each.
 */
package com.ralrevo.plus.ui.screens

enum class ConflictMode {
    SKIP_ALL,
    OVERWRITE_ALL,
    ASK_EACH,
}
