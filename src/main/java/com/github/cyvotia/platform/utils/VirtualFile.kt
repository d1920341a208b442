package com.github.cyvotia.platform.utils

import com.github.cyvotia.lang.agent.lsp.VirtualFileUri
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCoreUtil
import com.intellij.openapi.project.ProjectLocator
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vcs.FileStatus
import com.intellij.openapi.vcs.FileStatusManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.nio.file.Paths

/**
 * Returns a unique identifier (URI) for this file.
 * This is a wrapper around [VirtualFileUri.from] that provides a more conventional
 * property-style API.
 */
val VirtualFile.uri: String
    get() = VirtualFileUri.from(this).uri

/**
 * Checks if this file is an internal IDE file (project or workspace file).
 */
val VirtualFile.isIdeFile: Boolean
    get() = ProjectCoreUtil.isProjectOrWorkspaceFile(this)

/**
 * Checks if this file is a Java source file.
 */
val VirtualFile.isJavaFile: Boolean
    get() = extension.equals("java", true)

/**
 * Checks if this file is a compiled class file.
 */
val VirtualFile.isClassFile: Boolean
    get() = extension.equals("class", true)

/**
 * Retrieves the text content of the file. It first attempts to get the content from an
 * in-memory document if the file is open in an editor. If not, it falls back to reading
 * the content from disk.
 */
val VirtualFile.text: String
    get() = runReadAction {
        // Editor document text is used first so unsaved edits are returned; disk bytes, decoded
        // with the file's own charset, are read only when no document exists.
        val document: Document? = FileDocumentManager.getInstance().getDocument(this)
        document?.text ?: String(contentsToByteArray(), charset)
    }

/**
 * Attempts to guess the project that this virtual file belongs to.
 * Returns null if the project cannot be determined.
 */
fun VirtualFile.findProject(): Project? {
    return ProjectLocator.getInstance().guessProjectForFile(this)
}

/**
 * Checks if the file is ignored by Git according to the [FileStatusManager].
 */
fun VirtualFile.isGitIgnored(fileStatusManager: FileStatusManager): Boolean {
    return fileStatusManager.getStatus(this) == FileStatus.IGNORED
}

/**
 * Checks if the file or directory is ignored by the IDE's indexing/filter rules.
 */
fun VirtualFile.isIdeIgnored(fileIndex: ProjectFileIndex): Boolean {
    // Each check takes its own read action, and any() stops at the first true, so exclusion is not
    // queried for files already under an ignored path.
    val conditions = listOf(
        { file: VirtualFile -> runReadAction { fileIndex.isUnderIgnored(file) } },
        { file: VirtualFile -> runReadAction { fileIndex.isExcluded(file) } },
    )

    return conditions.any { it(this) }
}

/**
 * Converts a URI string to a [java.io.File].
 * Throws [IllegalArgumentException] if the string is not a valid file URI.
 */
fun String.uriToIoFile(): java.io.File {
    // Any parse or conversion failure, such as malformed syntax, a relative URI or an unsupported
    // scheme, is rethrown as IllegalArgumentException with the original as cause.
    try {
        return Paths.get(URI(this)).toFile()
    } catch (e: Exception) {
        throw IllegalArgumentException("Invalid URI: $this", e)
    }
}

/**
 * Converts a URI string to a [com.intellij.openapi.vfs.VirtualFile].
 * Throws [VirtualFileNotFoundException] if the file cannot be found.
 */
fun String.toVirtualFileByUrl(): VirtualFile {
    return try {
        // Percent-escapes are decoded before lookup, e.g. "%20" becomes a space; URLDecoder also
        // turns "+" into a space.
        val uri = URLDecoder.decode(this, StandardCharsets.UTF_8)
        VirtualFileManager.getInstance().findFileByUrl(uri)
            ?: throw Exception("Cannot find virtual file for URL: $this")
    } catch (ex: Exception) {
        // The fallback parses the original undecoded string; if that parse fails, its
        // IllegalArgumentException propagates rather than VirtualFileNotFoundException.
        val file = uriToIoFile()
        LocalFileSystem.getInstance().findFileByIoFile(file)
            ?: throw VirtualFileNotFoundException("Cannot find virtual file for URL: $this", ex)
    }
}

/**
 * Safely converts a URI string to a [com.intellij.openapi.vfs.VirtualFile].
 * Returns null if conversion fails.
 */
fun String.toVirtualFileByUrlOrNull(): VirtualFile? {
    // Throwable is caught, so an invalid URI and a missing file both yield null.
    return try {
        this.toVirtualFileByUrl()
    } catch (_: Throwable) {
        null
    }
}
