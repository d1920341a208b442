/*
 * On project startup, the platform runs this suspend activity, which asks the project's migration
 * service to migrate the sessions.
 */
package com.github.cyvotia.chat.session.persistence

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

internal class MigrateToAgentSessionPersistenceActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        project.service<MigrateToAgentSessionPersistenceService>().migrate()
    }
}
