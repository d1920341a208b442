/*
 * Bridges the abstract Project and ProjectFile types to IntelliJ platform objects through
 * extension properties. Each platform lookup first casts to PlatformProjectWrapper or File. Any
 * other implementation gets null instead of an exception, and that null passes through chained
 * getters such as sdk and modules. The files and subDirectories listings leave out ignored
 * children.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.project.Project as PlatformProject

/**
 * Wraps each platform project in PlatformProjectWrapper, so users of the shared ProjectService
 * receive this package's Project type.
 */
fun ProjectService(): com.github.cyvotia.platform.utils.ProjectService<Project> =
    com.github.cyvotia.platform.utils.ProjectService { project -> PlatformProjectWrapper(project) }

/*
 * Project extensions
 */
val Project.directoryMetadata: DirectoryMetadata?
    get() = baseDir?.let { projectFile -> DirectoryMetadata.forDirectory(projectFile) }

val Project.platformProject: PlatformProject?
    get() = (this as? PlatformProjectWrapper)?.project

val Project.rootManager: ProjectRootManager?
    get() = platformProject?.let { ProjectRootManager.getInstance(it) }

val Project.sdk: Sdk?
    get() = rootManager?.projectSdk

val Project.moduleManager: ModuleManager?
    get() = platformProject?.let { ModuleManager.getInstance(it) }

val Project.modules: Array<Module>?
    get() = moduleManager?.modules

/*
 * ProjectFile extensions
 */
val ProjectFile.files: List<ProjectFile>
    get() = children.filter { !it.isDirectory && !it.isIgnored }

val ProjectFile.subDirectories: List<ProjectFile>
    get() = children.filter { it.isDirectory && !it.isIgnored }

/**
 * Null when the file has no extension; otherwise the result comes from Language.forFileExtension,
 * which may also return null.
 */
val ProjectFile.language: Language?
    get() = extension?.let { Language.forFileExtension(it) }

val ProjectFile.virtualFile: VirtualFile?
    get() = (this as? File)?.virtualFile

val ProjectFile.platformProject: PlatformProject?
    get() = (this as? File)?.project

val ProjectFile.module: Module?
    get() = (this as? File)?.let { ModuleUtil.findModuleForFile(it.virtualFile, it.project) }

/**
 * This returns the module's ModuleRootManager, so sdk below reads the module SDK rather than the
 * project SDK.
 */
val ProjectFile.moduleManager: ModuleRootManager?
    get() = module?.let { ModuleRootManager.getInstance(it) }

val ProjectFile.sdk: Sdk?
    get() = moduleManager?.sdk

internal fun ProjectFile(virtualFile: VirtualFile, project: PlatformProject): ProjectFile = File(virtualFile, project)
