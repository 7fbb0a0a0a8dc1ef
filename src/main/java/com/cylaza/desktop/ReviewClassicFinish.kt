package com.cylaza.desktop

import androidx.compose.runtime.MutableState
import com.cylaza.desktop.imaging.Picture
import com.cylaza.desktop.imaging.Pipeline
import com.cylaza.desktop.imaging.ScanLook

/** Finishes the page with the current look's classic grade. */
internal fun reviewClassicFinish(base: Picture, rim: Boolean, look: MutableState<ScanLook>) =
    Pipeline.finish(base, look.value.classic, ai = false, rim = rim)
