package com.cyletor.desktop

import java.awt.Image
import java.awt.image.BufferedImage
import java.util.Properties
import javax.imageio.ImageIO

/**
 * App identity shared by every surface. The version is resolved once, from
 * `topokin-desktop.properties`, falling back to "dev" when it is absent.
 */
object BuildInfo {
    val version: String by lazy {
        val props = Properties()
        // A missing resource leaves the properties empty, so the "dev" default applies; the stream
        // is closed after loading.
        BuildInfo::class.java.getResourceAsStream("/topokin-desktop.properties")?.use(props::load)
        props.getProperty("version", "dev")
    }

    /**
     * The app icon at the common window, taskbar and switcher sizes, plus the
     * full-size original; empty when the icon resource is missing.
     */
    val icons: List<Image> by lazy {
        val base: BufferedImage = BuildInfo::class.java.getResourceAsStream("/icons/icon-512.png")
            ?.use(ImageIO::read)
            ?: return@lazy emptyList<Image>()
        // Every size is scaled down from the one 512-pixel source, and the unscaled original is
        // appended last.
        listOf(16, 24, 32, 48, 64, 128, 256).map {
            base.getScaledInstance(it, it, Image.SCALE_SMOOTH)
        } + base
    }
}
