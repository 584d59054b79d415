package com.cyletor.desktop

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

/** Renders text as a QR code, returned as a PNG data URL ready for an <img>. */
object Qr {
    /** `size` is the PNG edge in px. */
    fun dataUrl(text: String, size: Int = 320): String {
        // Level M corrects about 15% damaged modules; the margin is a quiet zone counted in
        // modules.
        val matrix = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, size, size,
            mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 2),
        )
        // Sized from the matrix, not size, because ZXing enlarges the matrix when the code needs
        // more pixels than size.
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        val black = 0x16232B
        val white = 0xFFFFFF
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            image.setRGB(x, y, if (matrix[x, y]) black else white)
        }
        val png = ByteArrayOutputStream().use { out ->
            ImageIO.write(image, "png", out)
            out.toByteArray()
        }
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png)
    }
}
