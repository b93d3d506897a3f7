package com.ralrevo.plus.ui.screens

// Default content type for lazy list items: always null
private val NullContentType: (Any?) -> Any? = { null }
