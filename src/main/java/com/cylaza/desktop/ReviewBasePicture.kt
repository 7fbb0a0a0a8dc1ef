package com.cylaza.desktop

import com.cylaza.desktop.imaging.CapturedPage
import com.cylaza.desktop.imaging.Pipeline
import com.cylaza.desktop.imaging.PrepareOptions
import com.cylaza.desktop.imaging.Raster
import com.cylaza.desktop.imaging.ScanMode
import java.util.concurrent.ConcurrentHashMap

/** Runs the geometry pass on a downsized copy of the photo, storing each reported value in
 * [levels] under the page id, and fits the result to 1400. */
internal fun reviewBasePicture(
    p: CapturedPage,
    mode: ScanMode,
    levels: ConcurrentHashMap<Long, Double>,
) =
    Raster.fitted(
        Pipeline.geometry(
            p.copy(photo = Raster.fitted(p.photo, 1_800)),
            mode,
            PrepareOptions(),
            measured = { levels[p.id] = it },
        ),
        1_400,
    )
