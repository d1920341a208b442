/*
 * Builds chat message content that carries images as base64 data URLs. isImageFile filters
 * references by lowercase extension, convertImageToBase64 wraps a file's bytes in a data URL, and
 * createMessageWithImages puts these image parts after the text.
 */
@file:JvmName("ImageUtilKt")

package com.github.cyvotia.platform.utils

import com.github.cyvotia.chat.conversation.agent.rpc.ChatCompletionContentPart
import com.intellij.openapi.vfs.VirtualFile
import java.util.Base64

private val ALLOWED_IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "bmp", "gif", "webp")

fun isImageFile(file: VirtualFile): Boolean {
    return file.extension?.lowercase() in ALLOWED_IMAGE_EXTENSIONS
}

/**
 * Yields null for an extension outside the five mapped MIME types or on any read exception;
 * "shot.PNG" becomes "data:image/png;base64,...".
 */
fun convertImageToBase64(virtualFile: VirtualFile): String? {
    return try {
        val bytes = virtualFile.contentsToByteArray()
        val base64 = Base64.getEncoder().encodeToString(bytes)
        val mimeType = when (virtualFile.extension?.lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "bmp" -> "image/bmp"
            "webp" -> "image/webp"
            else -> return null
        }
        "data:$mimeType;base64,$base64"
    } catch (e: Exception) {
        // Ignore file read errors
        null
    }
}

/**
 * Returns the unchanged String when no reference has an allowed extension, otherwise a list that
 * starts with the text part; images that fail to convert are skipped, so the list may hold only
 * the text.
 */
fun createMessageWithImages(content: String, references: List<VirtualFile>): Any {
    val imageFiles = references.filter { isImageFile(it) }
    if (imageFiles.isEmpty()) {
        return content
    }
    val contentParts = mutableListOf<ChatCompletionContentPart>()
    contentParts.add(ChatCompletionContentPart.Text(text = content))
    imageFiles.forEach { imageFile ->
        val base64Image = convertImageToBase64(imageFile)
        if (base64Image != null) {
            contentParts.add(
                ChatCompletionContentPart.ImageUrl(
                    imageUrl = ChatCompletionContentPart.ImageUrl.ImageURL(
                        url = base64Image,
                        detail = ChatCompletionContentPart.ImageUrl.ImageDetail.high
                    )
                )
            )
        }
    }
    return contentParts
}
