/*
 * Shows a one-line notice for annotations of type ip_code_citations. The notice is a label with
 * their count and a link that opens every snippet as a markdown document in an editor tab. Other
 * annotation types are ignored.
 */
package com.github.cyvotia.chat.panels

import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.common.KeyboardAccessibleLink
import com.github.cyvotia.style.Style
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel

class CodeCitationPanel(
    project: Project,
    annotations: List<ChatAnnotation>
) : JPanel() {
    init {
        val codeCitations = annotations.filter { it.type == "ip_code_citations" }
        // With no citations the panel is still built and only hidden, so the label would read "0
        // license types" if it were ever shown.
        if(codeCitations.isEmpty()) {
            isVisible = false
        }

        layout = BoxLayout(this, BoxLayout.X_AXIS)
        border = BorderFactory.createEmptyBorder(16, 8, 0, 0)
        isOpaque = false
        addContent(project, codeCitations)
    }

    private fun addContent(project: Project, codeCitations: List<ChatAnnotation>) {
        // A count of exactly one reads "1 license type". Any other count, including 0, uses the
        // plural form.
        val textContent = if (codeCitations.size == 1) {
            "Similar code found with 1 license type - "
        } else {
            "Similar code found with ${codeCitations.size} license types - "
        }
        val textLabel = JLabel(textContent).apply { foreground = Style.Colors.SECONDARY_TEXT }

        val hyperlinkLabel = KeyboardAccessibleLink("<html><a href='#'>view matches</a></html>") {
            val textContent = codeCitations.joinToString("\n") {
                // NOASSERTION is shown as unknown. A missing citations object makes the string
                // templates print null for the license, URL and snippet.
                val license = when(it.citations?.license){
                    "NOASSERTION" -> "unknown"
                    else -> it.citations?.license
                }
                val url = it.citations?.url
                "## License: $license\n$url\n\n```\n${it.citations?.snippet}\n```\n"
            }
            openTemporaryFile(project, "# Code Citations\n\n$textContent")
        }
        add(textLabel)
        add(hyperlinkLabel)
    }

    private fun openTemporaryFile(project: Project, content: String) {
        // The file exists only in memory. The .md name lets the editor treat the text as markdown,
        // and true asks the editor to focus the new tab.
        val virtualFile: VirtualFile = LightVirtualFile("citations.md", content)
        FileEditorManager.getInstance(project).openFile(virtualFile, true)
    }
}
