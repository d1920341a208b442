package com.github.cyvotia.platform.utils

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import java.util.Base64

object ImageUtil {
    private val log: Logger = GitHubLogger(javaClass)

    /**
     * Case-insensitive. Both image/jpeg and image/jpg are accepted. null means the type is
     * unsupported.
     */
    fun getImageExtensionFromMimeType(mimeType: String): String? {
        return when (mimeType.lowercase()) {
            "image/jpeg" -> "jpeg"
            "image/webp" -> "webp"
            "image/bmp" -> "bmp"
            "image/gif" -> "gif"
            "image/jpg" -> "jpg"
            "image/png" -> "png"
            else -> null // Unsupported MIME type
        }
    }

    /**
     * Creates a VirtualFile image from base64 encoded content with MIME type.
     *
     * @param contentBase64 The base64 encoded image content, optionally with data prefix
     * @param mimeType The MIME type of the image (e.g., "image/png", "image/jpeg")
     * @param suggestedName The suggested name for the image file (without extension)
     * @return A VirtualFile representing the decoded image, or null if parsing fails
     */
    fun createVirtualFileImageFromBytes(contentBase64: String?, mimeType: String, suggestedName: String): VirtualFile? {
        if (contentBase64.isNullOrBlank()) return null

        // Drops a data-URL prefix when present: "data:image/png;base64,AAAA" becomes "AAAA". Input
        // without the prefix is used whole.
        val base64 = contentBase64.substringAfter("base64,", contentBase64).trim()

        // Decode base64
        val bytes = try {
            // The basic decoder throws on characters outside the base64 alphabet, including
            // embedded line breaks. That failure returns null.
            Base64.getDecoder().decode(base64)
        } catch (e: Exception) {
            log.warn("Failed to decode base64 content for $suggestedName: ${e.message}", e)
            return null
        }

        // Determine extension from the MIME type
        val extension = getImageExtensionFromMimeType(mimeType) ?: return null

        val fileName = "$suggestedName.$extension"

        return object : LightVirtualFile(fileName) {
            override fun getFileType(): FileType = FileTypeManager.getInstance().getFileTypeByExtension(extension)
            override fun contentsToByteArray(): ByteArray = bytes
            override fun getLength(): Long = bytes.size.toLong()
        }
    }
}
