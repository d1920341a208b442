/*
 * Builds the default RuntimeLogsService, which reads the text of the console shown in the
 * project's selected run content.
 */
@file:JvmName("RuntimeLogsServiceKt")

package com.github.cyvotia.chat.conversation.agent.context.skill.runtime

import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.platform.utils.runContentManager
import com.github.cyvotia.platform.utils.runOnEdtAndWait
import com.intellij.execution.impl.ConsoleViewImpl

fun RuntimeLogsService(): RuntimeLogsService {
    return object : RuntimeLogsService {
        override fun getOutput(): String? {
            val selectedContent = project.runContentManager.selectedContent ?: return null
            // The console lookup goes through runOnEdtAndWait, and any console that is not a
            // ConsoleViewImpl yields null, the same as having no selected run.
            val executionConsole = runOnEdtAndWait {
                selectedContent.executionConsole
            } as? ConsoleViewImpl ?: return null
            return executionConsole.text
        }
    }
}
