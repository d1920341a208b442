package com.github.cyvotia.services

import com.github.cyvotia.platform.utils.FileUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager

internal data class SearchResultsFilter(private val project: Project) {
	private val excludedFileExtensions = setOf(
		// Image formats
		"tiff", "tif", "ico", "raw", "indd", "ai", "eps",
		// PDF & Binary files
		"pdf", "bin", "exe", "dat", "dll", "so", "class", "jar", "app", "dmg", "iso", "img",
		// Microsoft Office Files
		"docx", "pptx", "xlsx",
		// Audio and video formats
		"mp3", "wav", "flac", "mp4", "avi", "mov"
	)

	/**
	 * Directories, search-excluded files, listed extensions and binary file types are excluded.
	 * The PSI lookup runs last.
	 */
	fun isExcluded(item: PsiFileSystemItem): Boolean {
		if (item.isDirectory) {
			return true
		}

		// check if the file is excluded from file search
		if (FileUtil.isFileSearchExcludedFile(item.virtualFile!!)) {
			return true
		}

		// check extension
		val extension = item.virtualFile.extension?.lowercase()
		if (excludedFileExtensions.contains(extension)) {
			return true
		}

		// check if the file is binary
		return PsiManager.getInstance(project).findFile(item.virtualFile)?.fileType?.isBinary == true
	}

	fun isNotExcluded(item: PsiFileSystemItem): Boolean = !isExcluded(item)
}
