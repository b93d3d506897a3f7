package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.ralrevo.plus.viewmodel.NoteViewModel

/** Re-runs NoteDetailScreen with the captured arguments when its scope is recomposed. */
class NoteDetailScreenRecomposeLambda(
    val `$mask`: Int,
    val `$onBack`: () -> Unit,
    val `$onSelect`: (String) -> Unit,
    val `$onChange`: (String) -> Unit,
    val `$onSave`: () -> Unit,
    val `$onDelete`: () -> Unit,
    val `$onRefresh`: () -> Unit,
    val `$model`: NoteViewModel,
    val `$parent`: Int,
    val `$default`: Int
) : Function2<Composer?, Int, Unit> {
    // The second argument is not used; the captured flags are passed on instead.
    override fun invoke(composer: Composer?, changed: Int) {
        // The lowest bit is set on the captured flags before they are passed on; the incoming
        // changed value is ignored, so the original call's flags are reused.
        NoteDetailScreen(`$mask`, `$onBack`, `$onSelect`, `$onChange`, `$onSave`, `$onDelete`, `$onRefresh`, `$model`, composer, updateChangedFlags(`$parent` or 0b0001), `$default`)
    }
}
