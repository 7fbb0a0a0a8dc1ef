package com.cylaza.desktop

import androidx.compose.runtime.MutableState
import com.cylaza.desktop.ai.DocRes
import com.cylaza.desktop.imaging.CapturedPage
import com.cylaza.desktop.imaging.Picture
import com.cylaza.desktop.imaging.Pipeline
import com.cylaza.desktop.imaging.ScanLook
import java.util.concurrent.ConcurrentHashMap

/** Finishes the page with the current look, reusing the light maps cached for this page. */
internal fun reviewLightFinish(
    base: Picture,
    ai: Boolean,
    lights: ConcurrentHashMap<Long, DocRes.LightMaps>,
    p: CapturedPage,
    rim: Boolean,
    look: MutableState<ScanLook>,
) =
    Pipeline.finish(
        base,
        look.value,
        ai = ai,
        keep = lights.getOrPut(p.id) { DocRes.LightMaps() },
        rim = rim,
    )
