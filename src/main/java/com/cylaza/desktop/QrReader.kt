/*
 * Decodes the first barcode or 2D code found in a picture with ZXing. read converts the image
 * once, then tries a descending list of sizes, each under a hybrid and a global-histogram
 * binarizer, and returns the text of the first decode that succeeds.
 */
package com.cylaza.desktop

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.cylaza.desktop.imaging.Picture
import com.cylaza.desktop.imaging.Raster
import java.awt.image.BufferedImage

/**
 * Finds a code in a picture.
 *
 * The picture is tried at its own size and then at a few smaller ones, each with two binarizers,
 * and the first code found wins.
 */
object QrReader {

    /**
     * Shared by every decode: extra effort, light-on-dark codes allowed, and only these formats.
     */
    private val hints = mapOf(
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.ALSO_INVERTED to true,
        DecodeHintType.POSSIBLE_FORMATS to listOf(
            BarcodeFormat.QR_CODE,
            BarcodeFormat.DATA_MATRIX,
            BarcodeFormat.AZTEC,
            BarcodeFormat.PDF_417,
            BarcodeFormat.CODE_128,
            BarcodeFormat.CODE_39,
            BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8,
            BarcodeFormat.UPC_A,
            BarcodeFormat.ITF,
        ),
    )

    fun read(image: BufferedImage): String? {
        val whole = Picture.of(image)
        // distinct removes a repeat when the picture's own long side equals one of the fixed
        // sizes.
        val sides = listOf(
            maxOf(whole.width, whole.height), // the picture's own size
            1600,
            1000,
            600,
        ).distinct()
        for (side in sides) {
            // Sizes larger than the picture are skipped, so nothing is enlarged; a 1200-pixel
            // picture is tried at 1200, 1000 and 600.
            if (side > maxOf(whole.width, whole.height)) continue
            val p = Raster.fitted(whole, side)
            val source = RGBLuminanceSource(p.width, p.height, p.px)
            // Each binarizer turns the same source into black and white differently, so a code
            // missed by one can be found by the other.
            for (bitmap in listOf(BinaryBitmap(HybridBinarizer(source)), BinaryBitmap(GlobalHistogramBinarizer(source)))) {
                // decode throws when it finds nothing; runCatching turns that into null so the
                // search moves on.
                runCatching { MultiFormatReader().decode(bitmap, hints) }.getOrNull()?.text?.let { return it }
            }
        }
        // Null means no size and binarizer gave a code.
        return null
    }
}
