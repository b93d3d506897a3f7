/*
 * Calls the stored contact click callback with the fixed related contact id.
 */
package com.ralrevo.plus.ui.screens

internal class ContactClickAction(
    private val onContactClick: (Int) -> Unit,
    private val relatedId: Int
) : () -> Unit {
    override fun invoke() {
        onContactClick(relatedId)
    }
}
