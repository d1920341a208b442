/*
 * Models a chat completion content part as text or an image URL, each with a default type tag;
 * images may add an optional detail level.
 */
package com.github.cyvotia.chat.message

sealed interface ChatCompletionContentPart {
    data class Text(
        val type: String = "text",
        val text: String,
    ) : ChatCompletionContentPart

    data class ImageUrl(
        val type: String = "image_url",
        val imageUrl: ImageURL,
    ) : ChatCompletionContentPart {
        data class ImageURL(
            val url: String,
            val detail: ImageDetail? = null,
        )

        enum class ImageDetail {
            low,
            high,
        }
    }
}
