package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.chat.message.HtmlContentComponent
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotChatLocale
import java.awt.Component
import java.util.Locale

/**
 * HTML renderer for HTML content messages
 *
 * @param locale The locale for l10n message rendering. Defaults to the natural language setting.
 */
class HtmlRenderer(
    private val locale: Locale = CopilotChatLocale.getLocaleByDisplayLanguage(
        CopilotApplicationSettings.settings().chatNaturalLanguage
    )
) : MessageContentRenderer<MessageContent.Html> {
    override val contentType: Class<MessageContent.Html>
        get() = MessageContent.Html::class.java

    override fun render(content: MessageContent.Html): Component {
        // The HTML is passed as a lambda, so the component reads it from the content. The locale
        // comes from the chat language setting when the renderer is constructed, so later changes
        // reach only renderers built afterward.
        return HtmlContentComponent({ content.html }, locale = locale)
    }
}
