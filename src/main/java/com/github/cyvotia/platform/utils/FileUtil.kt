package com.github.cyvotia.platform.utils

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.openapi.application.runInEdt
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.swing.Icon

/**
 * Utility class for file operations in the IntelliJ IDEA environment.
 */
object FileUtil {
    private val log: Logger = GitHubLogger(FileUtil::class.java)

    /**
     * File extensions that should be excluded from processing (opening, creating, etc.).
     * These are typically binary or large data files that shouldn't be opened in editors.
     */
    private val excludedFileExtensions = setOf(
        "tif", "ico", "raw","indd","ai","eps", "pdf", "bin", "exe", "dat", "dll", "so", "class", "jar","app","dmg", "iso", "img",
        "docx", "pptx", "xlsx",  "mp3", "wav", "flac", "mp4", "avi", "mov",
    )

    /**
     * Normalizes a file path for consistent comparison and storage.
     * Converts to lowercase and uses platform-specific separators.
     */
    private fun normalizePath(path: String): String {
        return if (SystemInfoRt.isWindows) {
            path.replace('/', '\\').lowercase()
        } else {
            path.replace('\\', '/').lowercase()
        }
    }

    /**
     * Gets the full path of a file.
     */
    fun getFullPath(file: VirtualFile): String? {
        return normalizePath(file.presentableUrl)
    }

    /**
     * Gets the path of a file relative to the project root.
     */
    fun getRelativePath(file: VirtualFile): String? {
        val project = file.findProject() ?: return file.presentableUrl
        val basePath = project.basePath ?: return file.presentableUrl
        val baseDir = VfsUtil.findFileByIoFile(File(basePath), true) ?: return file.presentableUrl
        val relativePath = VfsUtil.getRelativePath(file, baseDir)
        return if (relativePath.isNullOrEmpty()) {
            // If we can't get a relative path, return the full path
            normalizePath(file.presentableUrl)
        }else{
            // Normalize the relative path for consistent formatting across platforms
            normalizePath(relativePath)
        }
    }

    /**
     * Gets the appropriate icon for a file based on its type.
     *
     * This method attempts to get the most accurate icon available for the file by:
     * 1. Using the PSI (Program Structure Interface) to get the file-specific icon, which accounts
     *    for language-specific features and plugins
     * 2. Falling back to the file type icon if PSI is not available
     * 3. Falling back to the file type derived from the filename's extension
     * 4. Returning a default "Any Type" icon if all else fails
     *
     * @param project The current project
     * @param virtualFile The virtual file to get the icon for (optional)
     * @param filename The filename as a fallback if virtualFile is not available
     * @return The appropriate icon for the file
     */
    fun getFileIcon(project: Project, virtualFile: VirtualFile? = null, filename: String): Icon {
        // If we have a virtual file, try to get the file type icon from it first
        if (virtualFile != null) {
            val icon = try {
                // Try PSI first for more accurate icon, then fall back to VirtualFile's fileType
                PsiManager.getInstance(project).findFile(virtualFile)?.getIcon(0) ?: virtualFile.fileType.icon
            } catch (e: Exception) {
                // Ignore exceptions and continue to fallback
                null
            }
            if (icon != null) {
                return icon
            }
        }

        // Fallback to using filename to determine file type
        val extension = filename.substringAfterLast('.', "")
        val fileType = FileTypeManager.getInstance().getFileTypeByExtension(extension)
        return fileType.icon ?: AllIcons.FileTypes.Any_type
    }

    /**
     * Opens a file in the editor or shows a diff if there are changes.
     */
    @RequiresEdt
    fun openFileOrShowDiff(project: Project, file: VirtualFile, hasChanges: Boolean, showDiff: () -> Unit) {
        if (hasChanges) {
            showDiff.invoke()
        } else {
            FileEditorManager.getInstance(project).openFile(file, true)
        }
    }

    /**
     * Finds a file in the workingSet Files
     */
    fun findFileInWorkingSet(workingSetFiles: List<VirtualFile>, filename: String): VirtualFile? {
        return workingSetFiles.firstOrNull { it.name == filename }
    }

    /**
     * Opens a file in the editor from an LSP file URI.
     * 
     * This method:
     * 1. Resolves the URI to a virtual file
     * 2. Opens the file using FileEditorManager.openFile()
     * 3. Handles errors gracefully
     *
     * @param project The current project
     * @param uri The LSP file URI (e.g., "file:///path/to/file.java")
     * @return True if the file was opened successfully, false otherwise
     */
    @RequiresEdt
    fun openFileFromUri(project: Project, uri: String): Boolean {
        return try {
            val virtualFile = uri.toVirtualFileByUrl()
            // Open the file with navigate=true to focus the editor
            val editors = FileEditorManager.getInstance(project).openFile(virtualFile, true)
            
            // Return true if we got at least one editor (meaning the file was opened)
            editors.isNotEmpty()
        } catch (e: Exception) {
            // Any errors during file resolution or opening
            false
        }
    }

    /**
     * Checks if a file should be excluded from the file search palette.
     * Diff files, read-only files and mock files are excluded.
     * 
     * @param file The file to check
     * @return true if the file should be excluded, false otherwise
     */
    fun isFileSearchExcludedFile(file: VirtualFile): Boolean {
       if(file.fileType.name == "DIFF" || !file.isWritable || file.url.startsWith("mock://")) {
           return true;
       }
        return false;
    }

    /**
     * Gets the document for a virtual file with proper read lock handling.
     * 
     * @receiver FileDocumentManager instance for document operations
     * @param file The virtual file to get document for
     * @return The document for the file, null if not available
     */
    fun FileDocumentManager.getDocumentWithReadAction(file: VirtualFile): Document? {
        return ApplicationManager.getApplication().runReadAction<Document?> {
            this.getDocument(file)
        }
    }

    /**
     * Updates the content of a file in the editor.
     * 
     * @param project The current project
     * @param file The virtual file to update
     * @param content The new content for the file
     */
    fun updateDocumentContent(project: Project, file: VirtualFile, content: String) {
        val fileDocumentManager = FileDocumentManager.getInstance()
        val document = fileDocumentManager.getDocumentWithReadAction(file)
        if (document != null) {
            WriteCommandAction.runWriteCommandAction(project) {
                document.setText(content)
            }
        }
    }

    /**
     * Gets the current document content of a file.
     * 
     * @param file The virtual file to get content from
     * @return The content of the file, or an empty string if not available
     */
    fun getOriginalContent(file: VirtualFile): String {
        val fileDocumentManager = FileDocumentManager.getInstance()
        val document = fileDocumentManager.getDocumentWithReadAction(file)
        return document?.text ?: ""
    }

    /**
     * Checks if the new content differs from the original document content.
     * 
     * @param file The virtual file to compare
     * @param newContent The new content to compare with original
     * @return true if the content has changed, false otherwise
     */
    fun contentHasChanges(file: VirtualFile, newContent: String): Boolean {
        val fileDocumentManager = FileDocumentManager.getInstance()
        val document = fileDocumentManager.getDocumentWithReadAction(file)
        val originalContent = document?.text ?: return false
        return originalContent != newContent
    }

    /**
     * Creates a new file with the given content or updates an existing file with the given path and content.
     * If the file already exists, its content will be replaced with the provided content.
     * If the file does not exist, it will be created with the provided content.
     * 
     * @param project The current project where the file operation should take place
     * @param filePath The file system path of the file to create or update
     * @param content The content to write to the file
     * @param timeoutSeconds The timeout for the operation in seconds (default: 30)
     * @return A CompletableFuture with the created or updated VirtualFile (null on failure) and a status message
     */
    fun createOrUpdateFileWithTimeout(
        project: Project,
        filePath: String,
        content: String,
        timeoutSeconds: Long = 30L
    ): CompletableFuture<Pair<VirtualFile?, String>> {
        return createOrUpdateFile(project, filePath, content)
            .orTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .handle { result, throwable ->
                when {
                    throwable is TimeoutException -> {
                        Pair(null, "Operation timed out for file: $filePath")
                    }
                    throwable != null -> {
                        Pair(null, "Operation failed for file $filePath: ${throwable.message}")
                    }
                    else -> result
                }
            }
    }

    /**
     * Creates a new file with the given content or updates an existing file.
     * This internal method handles the actual EDT execution and file creation/update.
     * 
     * @param project The current project where the file operation should take place
     * @param filePath The file system path of the file to create or update
     * @param content The content to write to the file
     * @return A CompletableFuture with the VirtualFile (null on failure) and a status message
     */
    private fun createOrUpdateFile(
        project: Project,
        filePath: String,
        content: String
    ): CompletableFuture<Pair<VirtualFile?, String>> {
        log.debug("Starting file creation/update for path: $filePath in project: ${project.name}")
        val future = CompletableFuture<Pair<VirtualFile?, String>>()
        
        if (project.isDisposed) {
            future.complete(Pair(null, "Failed to update file: $filePath - project is disposed"))
            return future
        }
        
        if (filePath.isBlank()) {
            future.complete(Pair(null, "Failed to create file: file path cannot be blank"))
            return future
        }

        try {
            runInEdt {
                // Check again in case project was disposed while waiting for EDT
                if (project.isDisposed) {
                    future.complete(Pair(null, "Failed to process file: $filePath - project disposed"))
                    return@runInEdt
                }

                try {
                    // Check if file already exists
                    val existingVFile = ApplicationManager.getApplication().runReadAction<VirtualFile?> {
                        LocalFileSystem.getInstance().findFileByIoFile(File(filePath))
                    }
                    
                    if (existingVFile != null && existingVFile.isValid) {
                        updateExistingFile(project, existingVFile, filePath, content, future)
                    } else {
                        createNewFile(project, filePath, content, future)
                    }
                    
                } catch (e: Exception) {
                    if (!future.isDone) {
                        future.complete(Pair(null, "Failed to process file $filePath: ${e.message}"))
                    }
                }
            }
        } catch (e: Exception) {
            log.warn("Error scheduling file operation for $filePath in project ${project.name}", e)
            if (!future.isDone) {
                future.complete(Pair(null, "Failed to schedule file operation for $filePath: ${e.message}"))
            }
        }
        
        log.debug("returning future for file create/update: $filePath in project: ${project.name}")

        return future
    }

    /**
     * Updates an existing file with new content.
     */
    private fun updateExistingFile(
        project: Project,
        existingVFile: VirtualFile,
        filePath: String,
        content: String,
        future: CompletableFuture<Pair<VirtualFile?, String>>
    ) {
        try {
            WriteCommandAction.runWriteCommandAction(project) {
                // Triple-check project hasn't been disposed
                if (project.isDisposed) {
                    if (!future.isDone) {
                        future.complete(Pair(null, "Failed to update file: $filePath - project disposed during operation"))
                    }
                    return@runWriteCommandAction
                }

                if (existingVFile.isValid) {
                    log.debug("Updating existing file: $filePath in project: ${project.name}")
                    VfsUtil.saveText(existingVFile, content)
                    if (!future.isDone) {
                        future.complete(Pair(existingVFile, "Successfully updated file: $filePath"))
                    }
                } else {
                    if (!future.isDone) {
                        future.complete(Pair(null, "Failed to update file: $filePath - file became invalid"))
                    }
                }
            }
        } catch (e: Exception) {
            log.warn("Error updating existing file: $filePath in project ${project.name}", e)
            if (!future.isDone) {
                future.complete(Pair(null, "Failed to update file $filePath: ${e.message}"))
            }
        }
    }

    /**
     * Creates a new file.
     */
    private fun createNewFile(
        project: Project,
        filePath: String,
        content: String,
        future: CompletableFuture<Pair<VirtualFile?, String>>
    ) {
        val ioFile = File(filePath)
        val fileName = ioFile.name
        val parentIoFile = ioFile.parentFile
        
        if (parentIoFile == null) {
            log.warn("Cannot determine parent directory for file: $filePath")
            future.complete(Pair(null, "Cannot determine parent directory for: $filePath"))
            return
        }

        try {
            WriteCommandAction.runWriteCommandAction(project) {
                // Check one more time if project is disposed before file operations
                if (project.isDisposed) {
                    if (!future.isDone) {
                        future.complete(Pair(null, "Failed to create file: $filePath - project disposed"))
                    }
                    return@runWriteCommandAction
                }

                try {
                    // Get or create parent directory
                    var parentVFile: VirtualFile? = LocalFileSystem.getInstance().findFileByIoFile(parentIoFile)
                    
                    if (parentVFile == null) {
                        parentVFile = VfsUtil.createDirectories(parentIoFile.absolutePath)
                    }

                    if (parentVFile == null) {
                        if (!future.isDone) {
                            future.complete(Pair(null, "Failed to create parent directory: ${parentIoFile.absolutePath}"))
                        }

                        return@runWriteCommandAction
                    }

                    log.debug("Starting file creation: $filePath in project: ${project.name}")
                    // Reuse an existing child with the same name, otherwise create it
                    val vFile = parentVFile.findChild(fileName) ?: parentVFile.createChildData(this, fileName)
                    if (vFile.isValid) {
                        log.debug("Creating new file: $filePath in project: ${project.name}")
                        VfsUtil.saveText(vFile, content)
                        if (!future.isDone) {
                            future.complete(Pair(vFile, "Successfully created file: $filePath"))
                        }
                    } else {
                        log.warn("Failed to create file: $filePath - file is invalid")
                        if (!future.isDone) {
                            future.complete(Pair(null, "Failed to create file: $filePath - file is invalid"))
                        }
                    }
                } catch (e: Exception) {
                    if (!future.isDone) {
                        future.complete(Pair(null, "Failed to create file $filePath: ${e.message}"))
                    }
                }
            }
        } catch (e: Exception) {
            log.warn("Error creating new file: $filePath in project ${project.name}", e)
            if (!future.isDone) {
                future.complete(Pair(null, "Failed to create file $filePath: ${e.message}"))
            }
        }
    }


    /**
     * Gets the editor for a virtual file.
     * 
     * @param project The current project
     * @param file The virtual file to get editor for
     * @param fileEditorManager Optional FileEditorManager instance to use
     * @return The EditorEx for the file, null if not available
     */
    @RequiresEdt
    fun getEditorForFile(project: Project, file: VirtualFile, fileEditorManager: FileEditorManager? = null): EditorEx? {
        val currentFileEditorManager = fileEditorManager ?: FileEditorManager.getInstance(project)
        val fileEditor = currentFileEditorManager.getSelectedEditor(file)

        if (fileEditor is TextEditor) {
            return fileEditor.editor as? EditorEx
        } else {
            currentFileEditorManager.openFile(file, true)
            val openedEditor = currentFileEditorManager.getSelectedEditor(file)
            if (openedEditor is TextEditor) {
                return openedEditor.editor as? EditorEx
            }
        }
        return null
    }

    /**
     * Gets the currently selected file in the editor.
     * 
     * @param project The current project
     * @return The first selected file, null if none is selected
     */
    fun getCurrentFile(project:Project): VirtualFile? {
        return ApplicationManager.getApplication().runReadAction<VirtualFile?> {
            FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
        }
    }

    /**
     * Checks if a file should be excluded from processing (opening, creating, etc.).
     * Uses extension-based filtering and the file type's binary flag.
     * Also respects the file search exclusion rules.
     * 
     * @param file The file to check
     * @return true if the file should be excluded, false otherwise
     */
    fun isExcludedFile(file: VirtualFile): Boolean {
        // Always exclude directories
        if (file.isDirectory) {
            return true
        }
        
        // Check file search exclusion rules
        if (isFileSearchExcludedFile(file)) {
            return true
        }

        // Get file extension and check against excluded list
        val extension = file.extension?.lowercase()
        if (extension != null && excludedFileExtensions.contains(extension)) {
            return true
        }
        return file.fileType.isBinary
    }

}
