package com.cylaza.desktop

import com.cylaza.desktop.imaging.CapturedPage

/** A scan to run, with the callback that receives its pages. */
class ScanRequest(val files: Boolean = true, val deliver: (List<CapturedPage>) -> Unit)
