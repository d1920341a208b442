/*
 * Represents chat message content as a sealed set of parts, text or image URL, each tagged by a
 * default type string.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

sealed interface ChatCompletionContentPart {
    data class Text(
        val type: String = "text",
        val text: String,
    ) : ChatCompletionContentPart

    data class ImageUrl(
        val type: String = "image_url",
        val imageUrl: ChatCompletionContentPart.ImageUrl.ImageURL,
    ) : ChatCompletionContentPart {
        data class ImageURL(
            val url: String,
            val detail: ChatCompletionContentPart.ImageUrl.ImageDetail? = null,
        )

        enum class ImageDetail { low, high }
    }
}
