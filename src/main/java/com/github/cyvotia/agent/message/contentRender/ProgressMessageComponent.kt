package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.platform.utils.toVirtualFileByUrlOrNull
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.components.JBLabel
import java.awt.Component
import java.awt.Cursor
import java.awt.FlowLayout
import java.util.regex.Pattern
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Component for displaying progress messages in the flow layout.
 * Supports both markdown file link format and plain text.
 * Example: "Fix any errors in the code... [timeline.ts](src/common/timeline.ts)"
 */
class ProgressMessageComponent(private val project: Project) {

    // Pattern to match markdown links: [text](url) where url can contain spaces, hyphens, and other path characters
    private val FILE_LINK_PATTERN = Pattern.compile("(.*)\\[([^]]+)]\\(([^)]+)\\)(.*)")

    fun createComponent(text: String): Component {
        // The greedy prefix group makes the last link in the text the one matched. Any earlier
        // links stay in the prefix as raw text. For example, "Fix errors [a.ts](src/a.ts) now"
        // gives prefix "Fix errors ", link text "a.ts", url "src/a.ts" and suffix " now".
        val matcher = FILE_LINK_PATTERN.matcher(text)

        return if (matcher.find()) {
            // Text contains a markdown link
            val panel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
            panel.isOpaque = false

            val prefix = matcher.group(1)
            val linkText = matcher.group(2)
            val url = matcher.group(3)
            val suffix = matcher.group(4) ?: ""

            // Add prefix text if exists
            if (prefix.isNotEmpty()) {
                val prefixLabel = JBLabel(prefix)
                prefixLabel.foreground = Style.Colors.SECONDARY_TEXT
                panel.add(prefixLabel)
            }

            // Add file link
            val linkLabel = createFileLink(project, linkText, url)
            panel.add(linkLabel)

            // Add suffix text if exists
            if (suffix.isNotEmpty()) {
                val suffixLabel = JBLabel(suffix)
                suffixLabel.foreground = Style.Colors.SECONDARY_TEXT
                panel.add(suffixLabel)
            }

            panel
        } else {
            // Plain text without markdown link - use simple JLabel wrapped in panel for consistent flow behavior
            val panel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
            panel.isOpaque = false
            // The text is escaped before being wrapped in html, so tags in the text are
            // shown rather than interpreted.
            val label = JLabel("<html>${StringUtil.escapeXmlEntities(text)}</html>")
            label.foreground = Style.Colors.SECONDARY_TEXT
            panel.add(label)
            panel
        }
    }

    private fun createFileLink(project: Project, linkText: String, url: String): HyperlinkLabel {
        val linkLabel = HyperlinkLabel(linkText)
        // With no target, a click does not navigate anywhere by itself. Only the listener below
        // acts on it.
        linkLabel.hyperlinkTarget = null // We handle clicks manually
        linkLabel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

        // The tooltip falls back to the raw url when the file can't be resolved, has no full path,
        // or resolving it throws.
        val fullPathForTooltip = try {
            // Try to resolve the file and get its full path for tooltip
            val virtualFile = url.toVirtualFileByUrlOrNull()
            if (virtualFile != null) {
                FileUtil.getFullPath(virtualFile) ?: url
            } else {
                url
            }
        } catch (_: Exception) {
            url
        }

        linkLabel.toolTipText = fullPathForTooltip

        // Add click listener to open the file
        linkLabel.addHyperlinkListener {
            // Failures while opening are swallowed, so a bad url does nothing when clicked.
            try {
                FileUtil.openFileFromUri(project, url)
            } catch (_: Exception) {
                // Silently ignore errors
            }
        }

        return linkLabel
    }
}
