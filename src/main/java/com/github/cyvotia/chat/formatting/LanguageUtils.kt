package com.github.cyvotia.chat.formatting

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Picks the IDE language used to highlight a code snippet.
 */
object LanguageUtils {
    /**
     * From a hint, which may be a language id or name ("kotlin", "Java") or a file extension
     * ("kt", "py"): a registered language of that id or name wins, then the language of the file
     * type registered for it as an extension, then the language of the file's own type, and plain
     * text when nothing matches.
     */
    fun determineLanguage(project: Project?, file: VirtualFile, hint: String?): Language {
        val trimmedHint = hint?.trim().orEmpty()
        if (trimmedHint.isNotEmpty()) {
            Language.getRegisteredLanguages().firstOrNull {
                it.id.equals(trimmedHint, ignoreCase = true) || it.displayName.equals(trimmedHint, ignoreCase = true)
            }?.let { return it }
            (FileTypeManager.getInstance().getFileTypeByExtension(trimmedHint) as? LanguageFileType)?.let {
                return it.language
            }
        }
        (file.fileType as? LanguageFileType)?.let { return it.language }
        return PlainTextLanguage.INSTANCE
    }

    /**
     * The same for a markdown code fence, whose info string is the hint.
     */
    fun determineLanguage(project: Project?, file: VirtualFile, partial: Markdown.MarkdownPartial): Language =
        determineLanguage(project, file, partial.language)
}
