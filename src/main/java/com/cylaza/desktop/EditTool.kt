/*
 * Lists the editor's tools, pairing each with its Arabic label in raw and an outlined Material
 * icon for display.
 */
package com.cylaza.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoFixOff
import androidx.compose.material.icons.outlined.BorderColor
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Gesture
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material.icons.outlined.Rectangle
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each ordinal and the order of values(), so anything that iterates the
 * entries, such as a toolbar, shows the tools in this sequence.
 */
enum class EditTool(val raw: String, val icon: ImageVector) {
  /**
   * SELECT is declared first, so it is ordinal 0 and values()[0].
   */
  SELECT("تحديد", Icons.Outlined.PanTool),
  TEXT("نص", Icons.Outlined.TextFields),
  EDIT_TEXT("تعديل الكلمات", Icons.Outlined.EditNote),
  SIGN("توقيع", Icons.Outlined.Draw),
  DRAW("رسم", Icons.Outlined.Gesture),
  HIGHLIGHT("تظليل", Icons.Outlined.BorderColor),
  SHAPE("أشكال", Icons.Outlined.Category),
  IMAGE("صورة", Icons.Outlined.Image),
  WHITEOUT("ممحاة", Icons.Outlined.AutoFixOff),
  REDACT("إخفاء دائم", Icons.Outlined.Rectangle),
  FILTER("فلاتر", Icons.Outlined.Tune),
  /**
   * PAGES is declared last, so it is the final entry when the tools are iterated.
   */
  PAGES("الصفحات", Icons.Outlined.GridView),
}
