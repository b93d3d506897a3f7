package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.ralrevo.plus.data.model.Contact

/**
 * 关系图屏幕中列表的内容
 */
internal fun relationshipGraphListContent(
    contacts: List<Contact>,
    layoutMode: MutableState<String>,
    lineIntensity: MutableState<Float>,
    filterType: MutableState<String>,
    nodeSizeMultiplier: MutableState<Float>,
    highlightedNodeId: MutableState<Int?>,
    selectedNodeContact: MutableState<Contact?>
): LazyListScope.() -> Unit = {
    buildRelationshipList(
        contacts,
        layoutMode,
        lineIntensity,
        filterType,
        nodeSizeMultiplier,
        highlightedNodeId,
        selectedNodeContact
    )
}
