/*
 * Turns markdown message content into a bordered MarkdownPane. It listens for data changes on the
 * content and passes each new text and annotation pair to the same pane, so the component updates
 * in place and is never rebuilt.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.markdown.MarkdownPane
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project
import java.awt.Component

@Suppress("UnstableApiUsage")
open class MarkdownRenderer(val project: Project) : MessageContentRenderer<MessageContent.Markdown> {
    override val contentType: Class<MessageContent.Markdown> = MessageContent.Markdown::class.java

    override fun render(content: MessageContent.Markdown): Component {
        val (text, annotations) = content.data
        val markdown = MarkdownPane(project, text, annotations)
        markdown.border = Style.Borders.defaultHorizontalBorder
        // A null new data value is skipped, so the pane keeps the last text it was given.
        content.addDataChangeListener { _, newData ->
            newData?.let { (newText, newAnnotations) ->
                markdown.update(newText, newAnnotations)
            }
        }
        return markdown
    }
}
