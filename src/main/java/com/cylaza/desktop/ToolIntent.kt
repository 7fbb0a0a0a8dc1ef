/*
 * Lists the tools the desktop app offers, each pairing a raw Arabic label with an outlined
 * Material icon. The label is passed through L when read as title. Two computed flags split tools
 * into those that run on their own and those that open in the editor. Entries in neither set, such
 * as OCR or WORD, belong to neither group, and the flags never overlap.
 */
package com.cylaza.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoFixHigh
import androidx.compose.material.icons.outlined.Compress
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Functions
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material.icons.outlined.PhotoSizeSelectSmall
import androidx.compose.material.icons.outlined.Rectangle
import androidx.compose.material.icons.outlined.Slideshow
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.TextSnippet
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order is the order of entries, so any list built from them shows tools in this
 * order.
 */
enum class ToolIntent(val raw: String, val icon: ImageVector) {
    EDIT("تعديل مستند", Icons.Outlined.EditNote), EDIT_TEXT("تعديل نص PDF", Icons.Outlined.TextFields),
    PAGES("إدارة الصفحات", Icons.Outlined.GridView), MERGE("دمج ملفات", Icons.Outlined.Layers),
    SPLIT("استخراج وتقسيم", Icons.Outlined.ContentCut),
    COMPRESS_PDF("ضغط PDF", Icons.Outlined.Compress),
    WORD("إلى Word", Icons.Outlined.Description), EXCEL("إلى Excel", Icons.Outlined.TableChart),
    POWERPOINT("إلى PowerPoint", Icons.Outlined.Slideshow), IMAGES("تحويل PDF إلى صور", Icons.Outlined.Image),
    CONVERT_FILES("تحويل الملفات", Icons.Outlined.SwapHoriz),
    OCR("استخراج النص", Icons.Outlined.TextSnippet),
    TRANSLATE("ترجمة النص", Icons.Outlined.Translate),
    FORMULA("نص المعادلات", Icons.Outlined.Functions),
    SIGNATURE("توقيع وختم", Icons.Outlined.Draw),
    BACKGROUND_REMOVAL("إزالة الخلفية", Icons.Outlined.PersonRemove),
    PHOTO_RESTORE("توضيح الصور القديمة", Icons.Outlined.AutoFixHigh),
    COMPRESS_IMAGES("ضغط الصور", Icons.Outlined.PhotoSizeSelectSmall),
    PASSWORD("كلمة مرور", Icons.Outlined.Lock),
    WATERMARK("علامة مائية", Icons.Outlined.WaterDrop),
    REDACT("إخفاء دائم", Icons.Outlined.Rectangle);

    /**
     * This is a getter, so L is called again on every read rather than the result being cached.
     */
    val title get() = L(raw)
    /**
     * True only for these five tools; the set shares no member with inEditor, so no tool is both.
     */
    val standalone get() = this in setOf(BACKGROUND_REMOVAL, PHOTO_RESTORE, COMPRESS_IMAGES, CONVERT_FILES, MERGE)
    /**
     * True only for these five editor tools; a tool such as OCR or WATERMARK gets false here and
     * from standalone.
     */
    val inEditor get() = this in setOf(EDIT, EDIT_TEXT, PAGES, REDACT, SIGNATURE)
}
