// Stand-in for the IntelliJ Platform: Project.stateStore (the project's .idea folder and a workspace id derived from its path), written from the plug-in's call sites.
@file:JvmName("ProjectStoreKt")
package com.intellij.project

import com.intellij.openapi.components.impl.stores.IProjectStore
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.UUID

val Project.stateStore: IProjectStore
    get() {
        val project = this
        return object : IProjectStore {
            override fun getProjectBasePath(): Path =
                Path.of(project.basePath ?: System.getProperty("user.home"))

            override fun getDirectoryStorePath(): Path = getProjectBasePath().resolve(Project.DIRECTORY_STORE_FOLDER)

            override fun getProjectWorkspaceId(): String =
                UUID.nameUUIDFromBytes((project.basePath ?: project.name).toByteArray()).toString()
        }
    }
