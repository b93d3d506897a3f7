/*
 * A shared callback that does nothing when invoked.
 */
package com.ralrevo.plus.ui.screens

object EmptyCommentAction : () -> Unit {
    override fun invoke() {}
}
