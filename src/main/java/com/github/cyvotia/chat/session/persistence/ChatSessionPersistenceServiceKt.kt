/*
 * Chooses which chat session store a project uses and adds convenience helpers on top of it. If
 * the data migration feature flag reports the migration as done, the factory returns the Nitrite
 * project service directly. Otherwise it wraps both the Nitrite and the Xodus stores in a
 * migrating service that runs on the plugin's coroutine scope.
 */
@file:JvmName("ChatSessionPersistenceServiceKt")

package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.chat.session.persistence.nitrite.NitriteChatSessionPersistenceService
import com.github.cyvotia.chat.session.persistence.xodus.XdChatSessionPersistenceService
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.util.ApplicationUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

internal fun ChatSessionPersistenceService(platformProject: Project, user: String): ChatSessionPersistenceService {
    val currentImpl = platformProject.service<NitriteChatSessionPersistenceService>()
    return if (FeatureFlagManager.isDataMigrationCompleted) {
        currentImpl
    } else {
        // Fully qualified because the imported Project is the platform type, while the legacy
        // store takes this package's Project wrapper.
        val legacyImpl = XdChatSessionPersistenceService(
            com.github.cyvotia.chat.session.persistence.Project(platformProject),
            user
        )
        MigrationChatSessionPersistenceService(
            project = platformProject,
            coroutineScope = CopilotPluginService.getInstance(platformProject).coroutineScope,
            newImplementation = currentImpl,
            oldImplementation = legacyImpl
        )
    }
}

/**
 * Uses this project only if it is neither disposed nor the default one; otherwise it falls back to
 * the current project, then to project.
 */
internal fun Project.chatSessionsPersistenceService(user: String): ChatSessionPersistenceService {
    // If this project is disposed or is the default project, the first non-null of the current
    // project and project is used instead.
    return ChatSessionPersistenceService(
        this.takeIf { it.isDisposed.not() && it.isDefault.not() }
            ?: ApplicationUtil.findCurrentProject()
            ?: project,
        user
    )
}

internal fun ChatSessionPersistenceService.renameSession(
    session: PersistedChatSession, newName: String, source: PersistedChatSessionNameSource
) = session.also {
    // The store is updated first, and then the in-memory session is given the same name and
    // source, so the caller receives the updated object.
    renameSession(session.id, newName, source)
    it.name.value = newName
    it.name.source = source
}

/**
 * Relies on the default DESCENDING order with limit 1, and returns null when there are no
 * sessions.
 */
internal fun ChatSessionPersistenceService.getLastActiveSession() = getSessions(limit = 1).firstOrNull()
