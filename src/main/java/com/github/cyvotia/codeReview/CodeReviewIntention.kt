/*
 * An editor intention that offers a snippet review and hands the work to CodeSnippetsReviewAction.
 * isAvailable requires three things: the file must be enabled in the inline status service, the
 * feature flag must be on, and the document must be non-empty. invoke builds a data context
 * holding the project and editor, then calls the action's actionPerformed directly. The intention
 * is listed only after register has been called.
 */
package com.github.cyvotia.codeReview

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.inline.status.CachingInlineChatStatusService
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.platform.utils.newActionEvent
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Iconable
import com.intellij.psi.PsiFile
import javax.swing.Icon

/**
 * Intention that runs Copilot's code snippets review in the current editor.
 *
 * Delegates to the existing [CodeSnippetsReviewAction] so the review logic is not duplicated.
 */
class CodeReviewIntention(val inlineStatusService: CachingInlineChatStatusService = CachingInlineChatStatusService()) :
    IntentionAction,
    Iconable {
    override fun getIcon(flags: Int): Icon = CopilotIcons.CodeReview

    override fun getText(): String = CopilotBundle.get("action.copilot.codeSnippetsReview.text")

    override fun getFamilyName(): String = "Copilot"

    /**
     * False because invoke only dispatches the action and does not edit the document itself.
     */
    override fun startInWriteAction(): Boolean = false

    override fun isAvailable(
        project: Project,
        editor: Editor?,
        file: PsiFile?,
    ): Boolean {
        // The uri is null when there is no editor or no virtual file, which makes the intention
        // unavailable.
        val uri = editor?.virtualFile?.let { it.uri }
        if (uri != null && inlineStatusService.isEnabledForFile(uri)) {
            // An empty document, with a text length of 0, hides the intention even in an enabled
            // file.
            return FeatureFlagManager.isCodeReviewEnabled && (editor?.document?.textLength ?: 0) > 0
        }
        return false
    }

    override fun invoke(
        project: Project,
        editor: Editor?,
        file: PsiFile?,
    ) {
        // A null editor makes the invocation a no-op.
        editor?.let {
            CodeSnippetsReviewAction().apply {
                // The context carries only PROJECT and EDITOR, so the action sees no other data
                // keys.
                val dataContext = SimpleDataContext.builder()
                    .add(CommonDataKeys.PROJECT, project)
                    .add(CommonDataKeys.EDITOR, editor)
                    .build()
                val event = project.newActionEvent(
                    place = "CodeReviewIntention",
                    context = dataContext,
                )
                // Inside apply, this resolves to the new action instance's actionPerformed.
                actionPerformed(event)
            }
        }
    }

    companion object {
        fun register() {
            // Registers a fresh instance that uses the default status service.
            IntentionManager.getInstance().addAction(CodeReviewIntention())
        }
    }
}
