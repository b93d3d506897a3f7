/*
 * A content type function that returns null for any argument.
 */
package com.ralrevo.plus.ui.screens

object NullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
