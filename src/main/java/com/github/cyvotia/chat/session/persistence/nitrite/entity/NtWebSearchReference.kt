package com.github.cyvotia.chat.session.persistence.nitrite.entity

/**
 * Web search reference — uses [type][NtReference.type] = `"web_search"`.
 *
 * @property url URL of the web page.
 */
class NtWebSearchReference : NtReference() {
    var url: String? = null

    /**
     * Fixes the discriminator at construction, so every instance carries the web search type.
     */
    init {
        type = "web_search"
    }
}
