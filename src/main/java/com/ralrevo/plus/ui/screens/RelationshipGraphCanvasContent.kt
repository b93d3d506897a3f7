/*
 * Renders a relationship network card: a toolbar with zoom and fullscreen buttons, then either a
 * Canvas with an optional legend of edge types, or an empty-state message. The caller supplies
 * MutableState objects that this class reads and writes. The buttons set scale, offset and
 * isFullscreen. The canvas reports its size into canvasActualSize and canvasSize, and hands all
 * pointer input to detectRelationshipGestures with the same states. Each draw pass maps a layout
 * coordinate to the screen as canvas center plus coordinate times scale plus offset. In the "环形布局"
 * and "树形布局" modes, edges bow away from the graph center and nodes are pill-shaped name labels; in
 * every other mode, edges bend sideways with arrowheads and nodes are circles with labels placed
 * radially.
 */
package com.ralrevo.plus.ui.screens

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrevo.plus.data.model.Contact
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 关系网络图 Canvas 绘制内容
 */
internal class RelationshipGraphCanvasContent(
    private val isFullscreen: MutableState<Boolean>,
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>,
    private val nodes: List<NetworkNode>,
    private val edges: List<NetworkEdge>,
    private val canvasActualSize: MutableState<IntSize>,
    private val layoutNodes: List<NetworkNode>,
    private val allContacts: List<Contact>,
    private val filteredEdges: List<NetworkEdge>,
    private val density: Float,
    private val canvasSize: MutableState<IntSize>,
    private val layoutMode: MutableState<String>,
    private val selectedNodeContact: MutableState<Contact?>,
    private val highlightNodeId: MutableState<Int?>,
    private val showNodePopup: MutableState<Boolean>,
) {
    /**
     * Declared as an operator extension on ColumnScope, so it can only be invoked inside a column
     * scope; the receiver itself is not used, because the inner Column fills the whole space.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Column 填满卡片
        Column(modifier = Modifier.fillMaxSize()) {

            // ── 顶部工具栏（全屏模式下隐藏）──
            if (!isFullscreen.value) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("关系网络图", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Zooms in by 20% and clamps to 0.3..5; for example, 4.5 * 1.2 = 5.4
                        // becomes 5.
                        Button(
                            onClick = { scale.value = (scale.value * 1.2f).coerceIn(0.3f, 5f) },
                            shape = RoundedCornerShape(4.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2196F3)),
                            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                        ) { Text("+") }
                        // Zooms out by 20% with the same clamp; for example, 0.35 / 1.2 ≈ 0.29
                        // becomes 0.3.
                        Button(
                            onClick = { scale.value = (scale.value / 1.2f).coerceIn(0.3f, 5f) },
                            shape = RoundedCornerShape(4.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2196F3)),
                            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                        ) { Text("-") }
                        // Entering fullscreen sets scale to 1.2 and leaving resets it to 1; both
                        // branches zero the offset so the graph recenters. This toolbar only shows
                        // outside fullscreen, so in practice a press here always enters it.
                        Button(
                            onClick = { isFullscreen.value = !isFullscreen.value; if (isFullscreen.value) { scale.value = 1.2f; offset.value = Offset.Zero } else { scale.value = 1f; offset.value = Offset.Zero } },
                            shape = RoundedCornerShape(4.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2196F3)),
                            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                        ) { Text("全屏") }
                    }
                }
                HorizontalDivider()
            } else {
                // In fullscreen the toolbar is replaced by a single exit button pinned to the top
                // end.
                Box(modifier = Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.TopEnd) {
                    // Restores the same scale 1 and zero offset that the toggle uses when it
                    // leaves fullscreen.
                    Button(
                        onClick = { isFullscreen.value = false; scale.value = 1f; offset.value = Offset.Zero },
                        shape = RoundedCornerShape(4.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2196F3).copy(alpha = 0.8f)),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                    ) { Text("退出") }
                }
            }

            // ── Canvas 或空状态 ──
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White),
            ) {
                // Tests the unfiltered nodes and edges, but the canvas draws layoutNodes and
                // filteredEdges, so a filter that removes every edge still shows an empty canvas
                // instead of the message.
                if (nodes.isNotEmpty() && edges.isNotEmpty()) {
                    // The outer box records its size into canvasActualSize, and the canvas inside
                    // it records into canvasSize; both fill the same box.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .onSizeChanged { canvasActualSize.value = it }
                    ) {
                        // The pointerInput keys restart the gesture coroutine whenever nodes,
                        // scale, offset, canvas size or layout mode change, so hit-testing always
                        // uses current values, including after every pan or zoom.
                        Canvas(
                            modifier = Modifier
                                .fillMaxSize()
                                .onSizeChanged { canvasSize.value = it }
                                .pointerInput(layoutNodes, scale.value, offset.value, canvasSize.value, layoutMode.value) {
                                    // Receives the state holders rather than their values, so the
                                    // handler can write scale, offset, selection, highlight and
                                    // popup visibility back.
                                    detectRelationshipGestures(layoutNodes, allContacts, scale, offset, layoutMode, selectedNodeContact, highlightNodeId, showNodePopup)
                                },
                            onDraw = {
                                drawGraph(filteredEdges, layoutNodes, layoutMode, scale, offset, highlightNodeId, density, this)
                            },
                        )

                        // 环形布局 / 树形布局图例（仅在这两种模式下显示）
                        if (layoutMode.value == "环形布局" || layoutMode.value == "树形布局") {
                            // Types are kept in the order they first appear in filteredEdges,
                            // which sets the legend order.
                            val edgeTypes = filteredEdges.map { it.type }.distinct()
                            // With no filtered edges there is nothing to explain, so the legend is
                            // omitted.
                            if (edgeTypes.isNotEmpty()) {
                                Row(
                                    modifier = Modifier
                                        .align(Alignment.BottomCenter)
                                        .padding(bottom = 8.dp)
                                        .background(
                                            color = Color.White.copy(alpha = 0.85f),
                                            shape = RoundedCornerShape(8.dp),
                                        )
                                        .padding(horizontal = 12.dp, vertical = 6.dp),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    edgeTypes.forEach { type ->
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            // The swatch uses getEdgeColor, the same function that
                                            // colors the drawn edges, so legend and lines match.
                                            Box(
                                                modifier = Modifier
                                                    .size(10.dp)
                                                    .background(
                                                        color = getEdgeColor(type),
                                                        shape = RoundedCornerShape(2.dp),
                                                    ),
                                            )
                                            Spacer(Modifier.width(4.dp))
                                            Text(
                                                text = type,
                                                color = Color(0xFF666666),
                                                fontSize = 11.sp,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // Shown whenever either the node list or the edge list is empty.
                        Text("暂无关系数据，请添加关系后再查看网络图", color = Color(0xFF999999), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        }
    }

    /**
     * Takes the state holders as parameters and reads their current values during the draw pass.
     */
    private fun drawGraph(
        edges: List<NetworkEdge>,
        nodes: List<NetworkNode>,
        layoutModeState: MutableState<String>,
        scaleState: MutableState<Float>,
        offsetState: MutableState<Offset>,
        highlightNodeIdState: MutableState<Int?>,
        density: Float,
        scope: DrawScope,
    ) {
        // The canvas center is the origin of the layout coordinate space.
        val cx = scope.size.width / 2f
        val cy = scope.size.height / 2f
        // A node takes the color of the first edge that mentions it; later edges are ignored. With
        // edges A–B of type X, then B–C of type Y, node B is colored for X.
        val nodeMap = mutableMapOf<Int, Color>()
        val nodeTypeMap = mutableMapOf<Int, String>()
        edges.forEach { e ->
            val c = getEdgeColor(e.type)
            if (!nodeMap.containsKey(e.fromId)) { nodeMap[e.fromId] = c; nodeTypeMap[e.fromId] = e.type }
            if (!nodeMap.containsKey(e.toId)) { nodeMap[e.toId] = c; nodeTypeMap[e.toId] = e.type }
        }

        val isCurvedMode = layoutModeState.value == "环形布局" || layoutModeState.value == "树形布局"

        // These radii trim each edge so it stops at the node's outline. In curved modes they
        // roughly cover the name labels; otherwise they equal the circle radii drawn below. At
        // scale 2 the curved-mode radii are 110/90, otherwise 44/28.
        val centerRadius = if (isCurvedMode) 55f * scaleState.value else 22f * scaleState.value
        val otherRadius = if (isCurvedMode) 45f * scaleState.value else 14f * scaleState.value

        edges.forEach { edge ->
            val from = nodes.find { it.id == edge.fromId }
            val to = nodes.find { it.id == edge.toId }
            if (from != null && to != null) {
                // Example: cx = 500, from.x = 100, scale 1.5, offset.x = -20 gives 500 + 150 - 20
                // = 630.
                val fx = cx + from.x * scaleState.value + offsetState.value.x
                val fy = cy + from.y * scaleState.value + offsetState.value.y
                val tx = cx + to.x * scaleState.value + offsetState.value.x
                val ty = cy + to.y * scaleState.value + offsetState.value.y
                val color = getEdgeColor(edge.type)

                val dx = tx - fx; val dy = ty - fy
                val angle = atan2(dy, dx)

                val fromR = if (from.isCenter) centerRadius else otherRadius
                val toR = if (to.isCenter) centerRadius else otherRadius

                val cosA = cos(angle.toDouble()).toFloat()
                val sinA = sin(angle.toDouble()).toFloat()
                // Moves the start outward from the source by its radius and pulls the end back
                // toward the source by the target's radius, along the straight line between the
                // centers. If two nodes are closer than the sum of their radii, the start and end
                // points cross over.
                val startX = fx + cosA * fromR; val startY = fy + sinA * fromR
                val endX = tx - cosA * toR; val endY = ty - sinA * toR

                if (isCurvedMode) {
                    val adx = endX - startX
                    val ady = endY - startY
                    val aLen = sqrt(adx * adx + ady * ady)
                    // Coincident endpoints draw nothing in curved mode.
                    if (aLen > 0f) {
                        val mx = (startX + endX) / 2f
                        val my = (startY + endY) / 2f
                        // Removing cx and the pan offset gives the vector from the graph's
                        // on-screen center to the chord's midpoint. The control point is pushed
                        // along it, so edges bow away from the center.
                        val dcx = mx - cx - offsetState.value.x
                        val dcy = my - cy - offsetState.value.y
                        val dLen = sqrt(dcx * dcx + dcy * dcy)
                        // A midpoint within 1px of the center gets a zero direction, so the
                        // control point equals the midpoint and the edge is drawn straight.
                        val ndx = if (dLen > 1f) dcx / dLen else 0f
                        val ndy = if (dLen > 1f) dcy / dLen else 0f

                        val bulgeRatio = 0.3f
                        val maxBulgeRaw = aLen * bulgeRatio
                        val maxBulge = maxBulgeRaw.coerceIn(20f, 120f)
                        // aLen is already in screen pixels and is multiplied by scale again.
                        // Example: aLen 200 gives 60 after the ratio, stays 60 after the 20..120
                        // clamp, then becomes 120 at scale 2.
                        val bulge = maxBulge * scaleState.value

                        val path = Path()
                        path.moveTo(startX, startY)

                        val ctrlMx = mx + ndx * bulge
                        val ctrlMy = my + ndy * bulge
                        path.quadraticTo(ctrlMx, ctrlMy, endX, endY)

                        val isHighlighted = highlightNodeIdState.value != null &&
                                (edge.fromId == highlightNodeIdState.value || edge.toId == highlightNodeIdState.value)
                        // With nothing highlighted all edges use 0.75 alpha. Otherwise, edges
                        // touching the highlighted node rise to 0.95 and all others fade to 0.12.
                        val alpha = when {
                            highlightNodeIdState.value == null -> 0.75f
                            isHighlighted -> 0.95f
                            else -> 0.12f
                        }
                        scope.drawPath(
                            path,
                            color.copy(alpha = alpha),
                            style = Stroke(width = if (isHighlighted) 2.5f * scaleState.value else 1.5f * scaleState.value)
                        )
                    }
                } else {
                    val sdx = endX - startX
                    val sdy = endY - startY
                    val length = sqrt(sdx * sdx + sdy * sdy)
                    val defaultEdgeBulgeRatio = 0.2f
                    // Example: a 300px chord gives 60, inside the 15..80 clamp, then 90 at scale
                    // 1.5.
                    val defaultBulge = (length * defaultEdgeBulgeRatio).coerceIn(15f, 80f) * scaleState.value
                    // Rotates the chord's unit vector by 90°. Because the perpendicular flips with
                    // direction, A→B and B→A edges bow to opposite sides and do not overlap.
                    val perpX = -sdy / length; val perpY = sdx / length
                    val ctrlX = (startX + endX) / 2f + perpX * defaultBulge
                    val ctrlY = (startY + endY) / 2f + perpY * defaultBulge

                    val path = Path()
                    path.moveTo(startX, startY)
                    path.quadraticTo(ctrlX, ctrlY, endX, endY)
                    scope.drawPath(path, color.copy(alpha = 0.5f), style = Stroke(width = 2.5f * scaleState.value))

                    // For a quadratic curve, the tangent at the end points from the control point
                    // to the end, so the arrowhead follows the curve rather than the chord.
                    val arrowAngle = atan2(endY - ctrlY, endX - ctrlX)
                    val arrowSize = 10f * scaleState.value
                    // rotate expects degrees, while atan2 returns radians.
                    val ang = Math.toDegrees(arrowAngle.toDouble()).toFloat()
                    val arrowPath = Path()
                    arrowPath.moveTo(endX, endY)
                    // The arrow is built pointing along +x with its tip at the end point: the back
                    // corners sit 1.5 sizes behind and 0.6 sizes to each side, and the notch sits
                    // 0.9 sizes behind. The rotate call below then aims it.
                    arrowPath.lineTo(endX - arrowSize * 1.5f, endY - arrowSize * 0.6f)
                    arrowPath.lineTo(endX - arrowSize * 0.9f, endY)
                    arrowPath.lineTo(endX - arrowSize * 1.5f, endY + arrowSize * 0.6f)
                    arrowPath.close()
                    // 箭头绕终点旋转到曲线末端切线方向
                    scope.rotate(degrees = ang, pivot = Offset(endX, endY)) {
                        drawPath(arrowPath, color.copy(alpha = 0.8f))
                    }
                }
            }
        }

        // Nodes are drawn after all edges so they cover the trimmed edge ends.
        nodes.forEach { node ->
            val baseX = cx + node.x * scaleState.value + offsetState.value.x
            val baseY = cy + node.y * scaleState.value + offsetState.value.y

            // The center node has a fixed color. Nodes that no edge mentions fall back to grey.
            val nodeColor = if (node.isCenter) Color(0xFFE91E63) else (nodeMap[node.id] ?: Color(0xFF90A4AE))

            if (isCurvedMode) {
                // 环形/树形模式：名字框（圆角矩形）
                val nameColor = nodeColor
                // Uses 9 * scale, but never less than 10, then converts to pixels with density. At
                // scale 0.5 this gives 10; at scale 2 with density 3 it gives 18 * 3 = 54px.
                val textSizeVal = (9f * scaleState.value).coerceAtLeast(10f) * density

                val paint = Paint().apply {
                    // Copies only RGB into the native paint, so the label text is fully opaque.
                    color = android.graphics.Color.rgb((nameColor.red * 255).toInt(), (nameColor.green * 255).toInt(), (nameColor.blue * 255).toInt())
                    textSize = textSizeVal
                    isFakeBoldText = node.isCenter
                    isAntiAlias = true
                    textAlign = Paint.Align.CENTER
                }
                // 精确计算文字宽高（包含中文字符）
                val textW = paint.measureText(node.name)
                val fm = paint.fontMetrics
                val textH = fm.descent - fm.ascent
                // Ascent is negative, so this is the offset from the baseline to the text's
                // vertical middle. With ascent -30 and descent 8 it is -11, and the text is drawn
                // 11px below baseY so it centers there.
                val baseline = (fm.ascent + fm.descent) / 2f

                val padH = 8f * scaleState.value
                val padV = 8f * scaleState.value
                // Adds 8 * scale of padding on every side. A corner radius of half the box height
                // below turns the box into a pill.
                val boxW = textW + padH * 2
                val boxH = textH + padV * 2
                val left = baseX - boxW / 2f
                val top = baseY - boxH / 2f

                // 白色半透明背景
                scope.drawRoundRect(
                    color = Color.White.copy(alpha = 0.85f),
                    topLeft = Offset(left, top),
                    size = Size(boxW, boxH),
                    cornerRadius = CornerRadius(boxH / 2f, boxH / 2f),
                )
                // 淡边框
                scope.drawRoundRect(
                    color = nameColor.copy(alpha = 0.3f),
                    topLeft = Offset(left, top),
                    size = Size(boxW, boxH),
                    cornerRadius = CornerRadius(boxH / 2f, boxH / 2f),
                    style = Stroke(width = 1f * scaleState.value),
                )

                // 文字使用 NativeCanvas 精确垂直居中
                paint.setShadowLayer(3f * scaleState.value, 0f, 0f, android.graphics.Color.WHITE)
                // The white shadow set just above acts as a halo that keeps the text readable over
                // edge lines.
                scope.drawContext.canvas.nativeCanvas.drawText(node.name, baseX, baseY - baseline, paint)
            } else {
                // 其他布局：普通圆点
                val r = if (node.isCenter) 22f * scaleState.value else 14f * scaleState.value
                scope.drawCircle(nodeColor, r, center = Offset(baseX, baseY))
                scope.drawCircle(Color.White, r, center = Offset(baseX, baseY), style = Stroke(width = 2f * scaleState.value))

                // Uses the node's layout position relative to the origin, so labels point away
                // from the center. A node at the origin gets atan2(0, 0) = 0, which places its
                // label to the right.
                val radAngle = atan2(node.y, node.x)
                val labelR = r + 18f * scaleState.value
                val labelX = cos(radAngle.toDouble()).toFloat() * labelR
                val labelY = sin(radAngle.toDouble()).toFloat() * labelR

                // Labels are scaled by zoom and converted to pixels with density: 14 units for the
                // center node and 11 for the others.
                val textSizeVal = if (node.isCenter) 14f * scaleState.value * density else 11f * scaleState.value * density
                val paint = Paint().apply {
                    color = android.graphics.Color.parseColor(if (node.isCenter) "#E91E63" else "#333333")
                    textSize = textSizeVal
                    isFakeBoldText = node.isCenter
                    isAntiAlias = true
                    textAlign = Paint.Align.CENTER
                    setShadowLayer(2f * scaleState.value, 1f, 1f, android.graphics.Color.WHITE)
                }
                // Text is drawn from its baseline, so it is nudged down by 4 * scale * density to
                // sit closer to the label point.
                scope.drawContext.canvas.nativeCanvas.drawText(node.name, baseX + labelX, baseY + labelY + 4f * scaleState.value * density, paint)
            }
        }
    }
}
