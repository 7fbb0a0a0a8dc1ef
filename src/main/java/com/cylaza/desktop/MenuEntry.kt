package com.cylaza.desktop

import androidx.compose.ui.graphics.vector.ImageVector

/** One menu action: a title with an icon, optionally shown in red. */
internal class MenuEntry(val title: String, val icon: ImageVector, val red: Boolean = false, val action: () -> Unit)
