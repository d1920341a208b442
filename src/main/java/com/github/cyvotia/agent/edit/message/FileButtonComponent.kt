/*
 * Shows a file name as a borderless, bold, link-coloured button with the file's icon, and opens
 * the file at the given URI when clicked. The constructor resolves the URI to a virtual file once,
 * only to choose the icon. The click handler passes the raw URI string to FileUtil instead.
 * Failures in either step are logged as warnings rather than thrown, so a URI that cannot be
 * resolved still produces a clickable button.
 */
package com.github.cyvotia.agent.edit.message

import com.github.cyvotia.agent.edit.session.EditSessionController
import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.platform.utils.toVirtualFileByUrl
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.JBColor
import com.intellij.util.application

import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.Font

import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.SwingConstants

class FileButtonComponent(
    private val filename: String,
    private val uri: String,
    private val project: Project,
    private val editSessionController: EditSessionController?,
    private val log: Logger = GitHubLogger(FileButtonComponent::class.java),
) : JPanel() {

    private val fileButton: JButton

    init {
        layout = FlowLayout(FlowLayout.LEFT, 0, 0)
        isOpaque = false
        // The empty border adds 8 px above and below and 12 px on the right. The FlowLayout gaps
        // are zero, so the button sits flush at the left edge.
        border = BorderFactory.createEmptyBorder(8, 0, 8, 12)

        // A resolution failure is logged and turned into null, so the icon lookup below still runs
        // with only the file name to go on.
        val virtualFile: VirtualFile? = try {
            uri.toVirtualFileByUrl()
        } catch (e: Exception) {
            log.warn("Unable to get virtual file: $uri", e)
            null
        }
        // The icon lookup runs inside a read action, which the IntelliJ platform requires for
        // reading its file and project model. Computable carries the result back out.
        val fileIcon: Icon? = application.runReadAction(Computable {
            FileUtil.getFileIcon(project, virtualFile, filename)
        })

        // Border, content-area and focus painting are all switched off, so only the icon and bold
        // text show. The hand cursor marks the button as clickable.
        fileButton = JButton(filename, fileIcon).apply {
            isOpaque = false
            isBorderPainted = false
            isContentAreaFilled = false
            isFocusPainted = false
            toolTipText = "Navigate to file"
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addActionListener { handleButtonClick() }
            horizontalAlignment = SwingConstants.LEFT
            border = BorderFactory.createEmptyBorder(2, 6, 2, 6)
            // Uses the theme's named link colour, or blue when the theme does not define one.
            foreground = JBColor.namedColor("Link.activeForeground", JBColor.blue)
            font = font.deriveFont(Font.BOLD)
        }

        add(fileButton)
    }

    /**
     * An exception while opening is only logged, so a failed click leaves the UI unchanged.
     */
    private fun handleButtonClick() {
        try {
            FileUtil.openFileFromUri(project, uri)
        } catch (e: Exception) {
            log.warn("Unable to open file: $uri", e)
        }
    }
}
