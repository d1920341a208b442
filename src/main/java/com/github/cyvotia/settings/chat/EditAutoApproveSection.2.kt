package com.github.cyvotia.settings.chat

import com.github.cyvotia.lang.agent.commands.FileSafetyRule
import com.github.cyvotia.settings.CopilotApplicationState

/**
 * Computed once when this file's class is loaded, not on each access.
 */
val DEFAULT_EDIT_SAFETY_RULES: List<FileSafetyRule> = CopilotApplicationState.DEFAULT_EDIT_AUTO_APPROVE_RULES.map {
    FileSafetyRule(
        pattern = it.pattern,
        isAutoApprove = it.isAutoApprove,
        description = it.description
    )
}
