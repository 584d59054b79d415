package com.cyletor.desktop

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import javax.swing.SwingUtilities

/**
 * Desktop file dialogs, opened on the Swing thread over the main window.
 */
object Files {
    /** The chosen file, or null when the chooser was cancelled. */
    fun open(title: String, pattern: String): File? =
        dialog(title, FileDialog.LOAD, pattern)?.takeIf(File::isFile)

    /** The chosen destination, or null when the chooser was cancelled. */
    fun save(title: String, suggested: String): File? =
        dialog(title, FileDialog.SAVE, suggested)

    // Native AWT FileDialog, starting in the user's home directory.
    private fun dialog(title: String, mode: Int, file: String): File? {
        var chosen: File? = null
        // The caller blocks until the dialog closes; calling this from the Swing thread itself
        // throws.
        SwingUtilities.invokeAndWait {
            val dialog = FileDialog(window as Frame?, title, mode).apply {
                this.file = file
                directory = System.getProperty("user.home")
                isVisible = true                 // blocks until the user decides
            }
            // A cancelled dialog leaves file null, so chosen stays null.
            if (dialog.file != null) {
                chosen = File(dialog.directory, dialog.file)
            }
        }
        return chosen
    }
}
