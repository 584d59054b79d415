package com.cyletor.desktop

import com.cyletor.elevation.Raster
import com.cyletor.elevation.RasterDecoder

import javax.imageio.ImageIO

/** Desktop [RasterDecoder]: reads image bytes with ImageIO into a [Raster] of ARGB pixels. */
object ImageIoRasterDecoder : RasterDecoder {
    /**
     * Throws IllegalArgumentException for bytes that no installed ImageIO reader accepts.
     */
    override fun decode(bytes: ByteArray): Raster {
        // ImageIO.read returns null when no reader understands the data.
        val img = ImageIO.read(bytes.inputStream())
            ?: throw IllegalArgumentException("not an image")
        // Pixels come back as ARGB ints row by row with a stride equal to the width, so a 4×3
        // image yields 12 entries.
        return Raster(img.width, img.height, img.getRGB(0, 0, img.width, img.height, null, 0, img.width))
    }
}
