package com.cylaza.desktop

import com.cylaza.desktop.imaging.Adjustments
import com.cylaza.desktop.imaging.ScanLook

/** مظهر الصفحة = نمط المسح + ضبط يدوي. */
data class PageLook(
    val look: ScanLook,
    val adjustments: Adjustments = Adjustments(),
)
