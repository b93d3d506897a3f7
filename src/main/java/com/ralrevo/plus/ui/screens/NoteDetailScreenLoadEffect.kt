package com.ralrevo.plus.ui.screens

import kotlinx.coroutines.CoroutineScope

/** Effect block that runs the given loader once. */
internal fun loadDataLoader(loadData: suspend () -> Unit): suspend CoroutineScope.() -> Unit = {
    loadData()
}
