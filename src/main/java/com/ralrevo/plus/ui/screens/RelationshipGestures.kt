/*
 * Turns raw pointer input on the relationship graph into state changes: one finger pans, two
 * fingers pinch-zoom and pan, and a short single-finger press is hit-tested against node positions
 * to select a contact. The gesture loop writes straight into shared MutableState holders (scale,
 * offset, selection, highlight, popup), and hit-testing maps nodes with the same scale and offset
 * those gestures update. buildRelationshipList separately generates nodes and connections from the
 * current settings and emits one lazy-list item holding every node row plus a summary card of
 * connections.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrevo.plus.data.model.Contact

/**
 * 手势检测
 */
internal suspend fun PointerInputScope.detectRelationshipGestures(
    layoutNodes: List<NetworkNode>,
    allContacts: List<Contact>,
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
    layoutMode: MutableState<String>,
    selectedNodeContact: MutableState<Contact?>,
    highlightNodeId: MutableState<Int?>,
    showNodePopup: MutableState<Boolean>
) {
    // totalDrag sums the path length of single-finger movement during one press; downPos keeps
    // where the press began, which is the point hit-tested after release.
    var totalDrag = 0f
    var downPos = Offset.Zero
    // 这里我们使用 awaitPointerEvent 配合 Initial pass 来处理手势
    awaitPointerEventScope {
        while (true) {
            // The Initial pass reaches this handler before child composables, and the changes
            // consumed below are marked as used for later passes.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Events whose first pointer is not pressed are skipped until a press arrives; the
            // outer loop never exits on its own, so it runs until the pointer-input coroutine is
            // cancelled.
            val downEvent = event.changes.firstOrNull()?.takeIf { it.pressed } ?: continue
            downPos = downEvent.position
            totalDrag = 0f
            var isMulti = false

            // 循环处理 move / up
            while (true) {
                val e = awaitPointerEvent(PointerEventPass.Initial)
                val changes = e.changes
                // One gesture ends only when no pointer remains pressed.
                if (!changes.any { it.pressed }) {
                    // 全部抬起：消费本次事件的所有 change
                    changes.forEach { it.consume() }
                    break
                }

                // Three or more pointers match neither branch, so nothing is applied or consumed
                // for that event and isMulti is left unchanged.
                if (changes.size == 1) {
                    // 单指拖动 -> 平移
                    val c = changes[0]
                    if (c.previousPosition != c.position) {
                        val drag = c.position - c.previousPosition
                        // Example: moves of (3,4) then (6,8) add 5 + 10 = 15, which is past the 10
                        // px tap threshold checked after release.
                        totalDrag += drag.getDistance()
                        offset.value = offset.value + drag
                    }
                    c.consume()
                } else if (changes.size == 2) {
                    // 双指缩放/平移
                    val a = changes[0]
                    val b = changes[1]
                    val prevDist = (a.previousPosition - b.previousPosition).getDistance()
                    val currDist = (a.position - b.position).getDistance()
                    // A previous distance of zero would divide by zero, so the scale step is
                    // skipped; spreading from 100 to 150 px multiplies scale by 1.5.
                    if (prevDist > 0f) {
                        scale.value = scale.value * (currDist / prevDist)
                        // Example: 4.0 × 1.5 = 6.0 is clamped to 5, and anything below 0.3 is
                        // raised to 0.3.
                        scale.value = scale.value.coerceIn(0.3f, 5f)
                    }
                    val prevCenter = (a.previousPosition + b.previousPosition) / 2f
                    val currCenter = (a.position + b.position) / 2f
                    // Panning follows the midpoint of the two fingers, so moving both together
                    // drags the graph while spreading them zooms it.
                    offset.value = offset.value + (currCenter - prevCenter)
                    changes.forEach { it.consume() }
                    // After any two-finger event the press can no longer count as a tap, however
                    // small totalDrag is.
                    isMulti = true
                }
            }

            // 在按下到抬起结束后判断是否为单点点击（无多指、无拖动）
            if (!isMulti && totalDrag < 10f) {
                // 计算中心偏移
                val centerX = size.width / 2f
                // Screen position = node coordinate × scale + view centre + offset; e.g. node.x
                // 100, scale 2, width 800, offset.x −50 gives 200 + 400 − 50 = 550.
                val centerY = size.height / 2f
                // 检测是否点击到某个节点
                var tappedNodeId: Int? = null
                for (node in layoutNodes) {
                    val nodeX = node.x * scale.value + centerX + offset.value.x
                    val nodeY = node.y * scale.value + centerY + offset.value.y
                    // Both "树形布局" and "环形布局" use 70·scale with a 45 px floor; otherwise centre
                    // nodes use 22·scale and others 14·scale, each floored at 30 px, so at scale 1
                    // a plain node gets 30 rather than 14.
                    val radius = when {
                        layoutMode.value == "树形布局" -> (scale.value * 70f).coerceAtLeast(45f)
                        layoutMode.value == "环形布局" -> (scale.value * 70f).coerceAtLeast(45f)
                        node.isCenter -> (scale.value * 22f).coerceAtLeast(30f)
                        else -> (scale.value * 14f).coerceAtLeast(30f)
                    }
                    val dx = downPos.x - nodeX
                    val dy = downPos.y - nodeY
                    // Squared distances avoid a square root; the first node in list order within
                    // its radius wins, so overlaps resolve to earlier entries.
                    if (dx * dx + dy * dy <= radius * radius) {
                        tappedNodeId = node.id
                        break
                    }
                }
                // A hit whose id matches no contact changes nothing, not even the highlight.
                if (tappedNodeId != null) {
                    val tappedContact = allContacts.find { it.id == tappedNodeId }
                    if (tappedContact != null) {
                        selectedNodeContact.value = tappedContact
                        highlightNodeId.value = tappedNodeId
                        showNodePopup.value = true
                    }
                } else {
                    // A tap on empty space clears only the highlight; selectedNodeContact and
                    // showNodePopup keep their values.
                    highlightNodeId.value = null
                }
            }
        }
    }
}

/**
 * 构建关系列表
 */
internal fun androidx.compose.foundation.lazy.LazyListScope.buildRelationshipList(
    contacts: List<Contact>,
    layoutMode: MutableState<String>,
    lineIntensity: MutableState<Float>,
    filterType: MutableState<String>,
    nodeSizeMultiplier: MutableState<Float>,
    highlightedNodeId: MutableState<Int?>,
    selectedNodeContact: MutableState<Contact?>
) {
    // 生成节点和连线数据
    val nodes = generateNetworkNodes(contacts, layoutMode.value)
    // Nodes follow the current layoutMode, while connections depend on the current lineIntensity
    // and filterType values read here.
    val connections = generateNetworkConnections(contacts, lineIntensity.value, filterType.value)

    // All node rows and the summary card sit inside one lazy item, so they are composed together
    // as a single block.
    item {
        Column {
            // 节点列表
            nodes.forEach { node: NetworkNode ->
                RelationshipNodeItem(
                    node = node,
                    nodeSizeMultiplier = nodeSizeMultiplier.value,
                    layoutMode = layoutMode.value,
                    isHighlighted = highlightedNodeId.value == node.id,
                    onClick = {
                        highlightedNodeId.value = if (highlightedNodeId.value == node.id) null else node.id
                        // 更新选中节点信息
                        val clickedContact = contacts.find { it.id == node.id }
                        selectedNodeContact.value = clickedContact
                    }
                )
            }
            // 添加关系连接说明
            if (connections.isNotEmpty()) {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(
                            text = "关系统计:",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        connections.take(5).forEach { conn ->
                            val from = nodes.find { it.id == conn.fromId }?.name ?: ""
                            // Only the first five connections are listed; an endpoint id with no
                            // matching node shows as an empty name.
                            val to = nodes.find { it.id == conn.toId }?.name ?: ""
                            Text(
                                text = "$from → $to (${conn.type})",
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(vertical = 2.dp)
                            )
                        }
                        // Example: 8 connections show five lines followed by "... 还有 3 条关系".
                        if (connections.size > 5) {
                            Text(
                                text = "... 还有 ${connections.size - 5} 条关系",
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.padding(vertical = 4.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
