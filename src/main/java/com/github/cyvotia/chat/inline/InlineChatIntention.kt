/*
 * Intention action that offers inline chat in the editor's intention list. It is available only
 * when the editor's file resolves to a URI that the caching status service reports as enabled.
 * Invoking it opens inline chat for that editor. register adds a fresh instance to
 * IntentionManager.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.inline.status.CachingInlineChatStatusService
import com.github.cyvotia.platform.utils.uri
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Iconable
import com.intellij.psi.PsiFile
import javax.swing.Icon

class InlineChatIntention(
    private val inlineStatusService: CachingInlineChatStatusService = CachingInlineChatStatusService(),
) : IntentionAction, Iconable {

    override fun getIcon(flags: Int): Icon = CopilotIcons.CopilotChatIcon
    override fun getText() = CopilotBundleEx.InlineChat.intentionText
    override fun getFamilyName() = "Copilot"
    /**
     * invoke runs without the platform wrapping it in a write action.
     */
    override fun startInWriteAction() = false

    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        // A null editor, a missing virtual file or a missing URI all give false.
        return editor?.virtualFile?.uri?.let { uri ->
            inlineStatusService.isEnabledForFile(uri)
        } ?: false
    }

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        if (editor != null) {
            InlineChatService.openInlineChat(editor)
        }
    }

    companion object {
        /**
         * Each call adds another instance, so it should run once.
         */
        fun register() {
            val intentionManager = IntentionManager.getInstance()
            val intentionAction = InlineChatIntention()
            intentionManager.addAction(intentionAction)
        }
    }
}
