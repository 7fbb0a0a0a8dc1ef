/*
 * Bundles a tool entry's display data with the action it runs; tint and pro default to null and
 * false.
 */
package com.cylaza.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal class ToolItem(
    val title: String,
    val detail: String,
    val keywords: String,
    val icon: ImageVector,
    val group: String,
    val tint: Color? = null,
    val pro: Boolean = false,
    val action: () -> Unit
)
