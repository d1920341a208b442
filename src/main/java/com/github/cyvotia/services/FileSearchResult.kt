/*
 * Bundles a found virtual file with its source, icon, display name and presentable path; being a
 * data class, equality compares all five fields.
 */
package com.github.cyvotia.services

import com.intellij.openapi.vfs.VirtualFile

import javax.swing.Icon

data class FileSearchResult(
    val source: FileSource,
    val file: VirtualFile,
    val icon: Icon,
    val name: String,
    val presentablePath: String
)
