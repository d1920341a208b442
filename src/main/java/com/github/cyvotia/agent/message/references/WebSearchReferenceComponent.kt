/*
 * Shows a web search reference as a chip labeled with its URL; clicking the chip opens that URL.
 */
package com.github.cyvotia.agent.message.references

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.message.references.WebSearchChatReference
import com.intellij.ide.BrowserUtil

import java.awt.event.MouseEvent

class WebSearchReferenceComponent(
    private val reference: WebSearchChatReference,
) : AbstractReferenceComponent(
    icon = CopilotIcons.Bing,
    text = reference.url
) {
    init {
        initialize()
    }
    override fun mouseClicked(e: MouseEvent) {
        // Opens the URL through BrowserUtil, the IDE helper that hands it to the system browser.
        BrowserUtil.open(reference.url)
    }
}
