package com.github.cyvotia.activities

import com.github.cyvotia.services.CopilotQuotaService
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity

/**
 * Startup activity to initialize the CopilotQuotaService when the project opens.
 */
class CopilotQuotaServiceStartupActivity : StartupActivity.DumbAware {
    /**
     * Runs during indexing too; fetching the instance is what forces the service to be
     * constructed.
     */
    override fun runActivity(project: Project) {
        // Trigger service initialization by getting the instance
        CopilotQuotaService.getInstance()
    }
}
