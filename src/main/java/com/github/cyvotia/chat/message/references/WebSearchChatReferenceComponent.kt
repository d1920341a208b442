/*
 * Builds a chat chip that shows the reference URL beside the Bing icon. Clicking it opens that URL
 * in the browser through BrowserUtil.
 */
package com.github.cyvotia.chat.message.references

import com.github.cyvotia.CopilotIcons
import com.intellij.ide.BrowserUtil

fun WebSearchChatReferenceComponent(reference: WebSearchChatReference): ChatReferenceComponent {
    return ChatReferenceComponent(CopilotIcons.Bing, reference.url) { BrowserUtil.open(reference.url) }
}
