/*
 * Gathers the interface colors as shared singletons, each a Tone built from two ARGB values. The
 * values are written as Long literals because an 0xFF alpha byte pushes them past the Int range.
 */
package com.cylaza.desktop

/** ألوان الواجهة، كلٌّ منها Tone بقيمتين ARGB. */
object Palette {
    val accent = Tone(0xFF127A74L, 0xFF35D0BCL)
    val accentFill = Tone(0xFF13807AL, 0xFF168C80L)
    val accentDeep = Tone(0xFF0E5560L, 0xFF0F5F63L)

    /**
     * Every value in this object starts with alpha 0xFF, so all colors here are fully opaque.
     */
    val navy = Tone(0xFF0F2733L, 0xFF0A1A23L)
    val navyRaised = Tone(0xFF1A3846L, 0xFF16303CL)

    val ink = Tone(0xFF10222CL, 0xFFEDF2F4L)
    val muted = Tone(0xFF63737EL, 0xFF95A6B0L)

    val background = Tone(0xFFF1F4F6L, 0xFF09161EL)
    val surface = Tone(0xFFFFFFFFL, 0xFF12212BL)
    val backdropFoot = Tone(0xFFF1F4F6L, 0xFF08131AL)
    val barGlass = Tone(0xFFFFFFFFL, 0xFF101F29L)
    val brandStart = Tone(0xFF17A294L, 0xFF18A99AL)
    val brandEnd = Tone(0xFF0D7672L, 0xFF0C7C76L)
    val surface2 = Tone(0xFFE9EEF1L, 0xFF1D2E39L)
    val line = Tone(0xFFE0E6EAL, 0xFF273945L)
    val wash = Tone(0xFFDDF2EFL, 0xFF133632L)
    val gold = Tone(0xFFD99A12L, 0xFFF3BF4CL)
    val peach = Tone(0xFFFBEFD5L, 0xFF3A2E14L)

    val orange = Tone(0xFFC2621BL, 0xFFF29A55L)
    val red = Tone(0xFFD3433AL, 0xFFF2766AL)

    val blue = Tone(0xFF2E66D6L, 0xFF82A9F2L)

    val green = Tone(0xFF2C8655L, 0xFF6FD19AL)
    val purple = Tone(0xFF7A4FC2L, 0xFFB79BEAL)

    val teal = Tone(0xFF1C9C93L, 0xFF5DD3C6L)
}
