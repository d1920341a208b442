/*
 * Deprecated path descriptor whose file name is typed by the user in an input dialog.
 * getRelativeFilePath joins subDir, the typed name and the extension, returning null when the
 * dialog is cancelled. enumerateAllFilePaths walks subDir under a base path and keeps regular
 * files ending in the extension. The inner validator decides which typed names the dialog accepts.
 */
package com.github.cyvotia.customization

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.InputValidator
import com.intellij.openapi.ui.Messages
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.Icon
import kotlin.io.path.PathWalkOption
import kotlin.io.path.walk

@Deprecated("Use CustomizationFilePathDescriptor or StaticFilePathDescriptor instead")
sealed interface LegacyCustomizationFilePathDescriptor {
    fun getRelativeFilePath(): Path?
    fun enumerateAllFilePaths(basePath: Path): Sequence<Path>

    /**
     * subDir may be empty to place files directly under the base path; fileNamePattern defaults to
     * letters, digits, dot, underscore and hyphen.
     */
    class UserProvideFileNameViaDialog(
        private val subDir: String,
        private val fileExtension: String,
        private val dialogMessage: String,
        private val dialogTitle: String,
        private val dialogIcon: Icon = Messages.getQuestionIcon(),
        private val fileNamePattern: Regex = Regex("[a-zA-Z0-9._-]+"),
    ) : LegacyCustomizationFilePathDescriptor {
        override fun getRelativeFilePath(): Path? {
            val fileName = this.getFileNameFromUser() ?: return null
            // Example: subDir "prompts", name "review", extension ".md" gives prompts/review.md;
            // an empty subDir gives review.md.
            return if (subDir.isEmpty()) {
                Paths.get("$fileName$fileExtension")
            } else {
                Paths.get(subDir, "$fileName$fileExtension")
            }
        }

        override fun enumerateAllFilePaths(basePath: Path): Sequence<Path> {
            // Resolving an empty subDir yields basePath, so the whole base tree is walked; if the
            // walk cannot be set up, an empty sequence is returned.
            val filePaths = runCatching { basePath.resolve(subDir).walk(PathWalkOption.BREADTH_FIRST) }
                .getOrDefault(sequenceOf())
            return filePaths.filter {
                // Matching is a plain suffix test, so with ".md" both a.md and a.prompt.md are
                // kept.
                Files.isRegularFile(it) && it.fileName.toString().endsWith(fileExtension)
            }
        }

        private fun getFileNameFromUser(): String? {
            // Returns null when the dialog is cancelled, otherwise the accepted text.
            return Messages.showInputDialog(
                null as Project?,
                dialogMessage,
                dialogTitle,
                dialogIcon,
                "",
                FileNameValidator()
            )
        }

        // checkInput enables OK only for non-blank text fully matching fileNamePattern, e.g.
        // "my-file" passes and "my file" fails; canClose rejects only blank text.
        private inner class FileNameValidator : InputValidator {
            override fun checkInput(inputString: String?): Boolean {
                if (inputString.isNullOrBlank()) {
                    return false
                }

                return fileNamePattern.matches(inputString)
            }

            override fun canClose(inputString: String?): Boolean {
                return !inputString.isNullOrBlank()
            }

        }
    }
}
