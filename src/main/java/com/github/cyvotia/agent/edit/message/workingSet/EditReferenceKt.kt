/*
 * Helpers that turn edit references and virtual files into FileEditReference values; the
 * file-level JvmName fixes the class name seen from Java.
 */
@file:JvmName("EditReferenceKt")

package com.github.cyvotia.agent.edit.message.workingSet

import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.platform.utils.uri
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile

fun List<EditReference>.toFileEditReferences(): List<FileEditReference> = filterIsInstance<FileEditReference>()

fun VirtualFile.toFileEditReference(originalContent: String? = null) =
    FileEditReference(uri = this.uri, originalContent = originalContent)


/**
 * Both list overloads erase to the same JVM signature, so this one needs its own JVM name; it
 * drops LightVirtualFile instances and captures each remaining file's original content.
 */
@JvmName("virtualFilesToFileEditReferences")
fun List<VirtualFile>.toFileEditReferences(): List<FileEditReference> =
    filter { it !is LightVirtualFile }.map { file -> file.toFileEditReference(FileUtil.getOriginalContent(file)) }
