package com.ralrevo.plus.ui.screens

import kotlin.jvm.internal.Lambda

/**
 * Default `contentType` of `LazyListScope.items`: returns null for every
 * item.
 */
object DefaultItemKey : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * Returning null gives every item the same content type, so any slot can be reused for any
     * item.
     */
    override fun invoke(p1: Any?): Any? = null
}
