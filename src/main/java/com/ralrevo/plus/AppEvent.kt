package com.ralrevo.plus

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * App-wide one-shot events. pickContact is emitted when the app starts on the export screen, so
 * that screen can ask for a contact.
 */
object AppEvent {
    val pickContact = MutableSharedFlow<Unit>()
}
