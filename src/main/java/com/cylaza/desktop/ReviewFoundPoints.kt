package com.cylaza.desktop

import com.cylaza.desktop.imaging.CapturedPage
import com.cylaza.desktop.imaging.PageDetector

/** Detects the page corners in the captured photo. */
internal fun reviewFoundPoints(p: CapturedPage) =
    PageDetector.detect(p.photo)
